package com.garrobex.mobile.mail.download;

/**
 * A queued download: source URL, target path and name, plus progress and attempt counters that
 * callers keep up to date.
 */
public class DownloadRequest
{
    String url;
    String name;
    int type;
    int progress, attempts;
    String path;
    String mimeType;
    boolean active;

    /**
     * This short form leaves path, name and mimeType null and active false, so
     * DownloadQueue.enqueue shows a dialog for it.
     */
    public DownloadRequest(String url, int type)
    {
        this.url = url;
        this.type = type;
    }

    public DownloadRequest(String url, String path, String name, int type, String mimeType)
    {
        this.type = type;
        this.name = name;
        this.path = path;
        this.url = url;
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

    public String getUrl()
    {
        return url;
    }

    public String getPath()
    {
        return path;
    }

    public String getName()
    {
        return name;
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
