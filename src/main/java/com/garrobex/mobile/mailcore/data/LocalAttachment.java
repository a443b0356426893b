/*
 * Extends Attachment with a file path, a random UUID, a mode and extra size-related fields. Each
 * constructor passes its arguments to the superclass and then to initFields, either directly or
 * through initExtended. initFields sets the inherited size: in stream mode it comes from the
 * caller, and in file mode it comes from the caller only when flags2 is positive, otherwise from
 * the file on disk.
 */
package com.garrobex.mobile.mailcore.data;

import java.io.File;
import java.util.UUID;

/**
 * Represents a local message attachment.
 *
 */
public class LocalAttachment extends Attachment
{
    public static int MODE_FILE = 1;
    public static int MODE_STREAM = 2;

    private String filePath;
    private String uuid;
    private int duration;
    private int width;
    private int index;
    /**
     * These initializers run after super returns and before the constructor body, so initFields
     * sees MODE_FILE unless initExtended has changed it first.
     */
    private int flags2 = 0;
    private int mode = MODE_FILE;
    private String contentId2;

    /**
     * Constructor with explicit flags2 (default mode is with files)
     */
    public LocalAttachment(int id, String name, String mimeType, String contentId, boolean allowInline, int flags, int fileSize, int width, String filePath, int flags2, String contentId2)
    {
        super(id, name, mimeType, null, contentId, filePath, allowInline, flags, fileSize, false, false, null, contentId2);
        // The id argument fills initFields' size slot, and flags fills its duration slot.
        initFields(id, name, mimeType, contentId, allowInline, flags, width, filePath, flags2);
    }

    /**
     * Constructor with no flags specified (default mode is with files)
     */
    public LocalAttachment(int id, String name, String mimeType, String contentId, boolean allowInline, int flags, int fileSize, int width, String filePath, String contentId2)
    {
        super(id, name, mimeType, null, contentId, filePath, allowInline, flags, fileSize, false, false, null, contentId2);
        // flags2 is 0 here, so the size is measured from filePath; a null path throws from the
        // File constructor.
        initFields(id, name, mimeType, contentId, allowInline, flags, width, filePath, 0);
    }

    /**
     * Extended constructor that also sets the mode and the second content id
     */
    public LocalAttachment(int id, String name, String mimeType, String contentId, boolean allowInline, int flags, int fileSize, int width, String filePath, String contentId2, int mode, String contentId3)
    {
        super(id, name, mimeType, null, contentId, filePath, allowInline, flags, fileSize, false, false, null, contentId2);
        initExtended(id, name, mimeType, contentId, allowInline, flags, width, filePath, 0, mode, contentId3);
    }

    private void initExtended(int size, String name, String mimeType, String contentId, boolean allowInline, int duration, int width, String filePath, int flags2, int mode, String contentId2)
    {
        // Must come before initFields, which branches on mode; in the other order a stream
        // attachment would be sized from the file.
        setMode(mode);

        this.contentId2 = contentId2;

        // flags2 goes in as 0 whatever was passed, so in file mode the size always comes from the
        // file.
        initFields(size, name, mimeType, contentId, allowInline, duration, width, filePath, 0);
    }

    private void initFields(int size, String name, String mimeType, String contentId, boolean allowInline, int duration, int width, String filePath, int flags2)
    {
        this.filePath = filePath;
        // A fresh random UUID per instance, so two attachments built from identical arguments
        // still differ.
        uuid = UUID.randomUUID().toString();

        if (mode == MODE_STREAM)
        {
            this.size = size;
            this.duration = duration;
        }
        else
        {
            // A positive flags2 keeps the caller's size; otherwise File.length() gives 0 for a
            // missing file, and the int cast wraps for lengths above Integer.MAX_VALUE.
            if (flags2 > 0)
                this.size = size;
            else
                this.size = (int) (new File(this.filePath)).length();
        }

        this.width = duration;
        this.index = 0;
        this.flags2 = flags2;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public String getUuid()
    {
        return uuid;
    }

    public void setDuration(int duration)
    {
        this.duration = duration;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getFlags2()
    {
        return flags2;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public int getMode()
    {
        return mode;
    }

    public boolean isStream()
    {
        return (mode == MODE_STREAM);
    }

    public String getContentId2()
    {
        return contentId2;
    }

    public int getDuration()
    {
        return duration;
    }
};
