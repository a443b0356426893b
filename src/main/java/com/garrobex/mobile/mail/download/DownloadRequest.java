package com.garrobex.mobile.mail.download;

/**
 * A queued download: message and button labels, plus progress and attempt counters that
 * callers keep up to date.
 */
public class DownloadRequest
{
    String message;
    String cancelLabel;
    int type;
    int progress, attempts;
    String okLabel;
    String mimeType;
    boolean active;

    /**
     * This short form leaves okLabel, cancelLabel and mimeType null and active false, so
     * DownloadQueue.enqueue shows a dialog for it.
     */
    public DownloadRequest(String message, int type)
    {
        this.message = message;
        this.type = type;
    }

    public DownloadRequest(String message, String okLabel, String cancelLabel, int type, String mimeType)
    {
        this.type = type;
        this.cancelLabel = cancelLabel;
        this.okLabel = okLabel;
        this.message = message;
        this.mimeType = mimeType;
    }

    public void setAttempts(int value)
    {
        attempts = value;
    }

    public void setProgress(int value)
    {
        progress = value;
    }

    public int getAttempts()
    {
        return attempts;
    }

    public int getProgress()
    {
        return progress;
    }

    public String getMessage()
    {
        return message;
    }

    public String getOkLabel()
    {
        return okLabel;
    }

    public String getCancelLabel()
    {
        return cancelLabel;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean value)
    {
        active = value;
    }

    public String getMimeType()
    {
        return mimeType;
    }
}
