/*
 * Abstract base holding an optional code, message, status and detail, plus a tag string. The
 * four-argument constructor sets the first four fields, while message, status and tag also have
 * setters.
 */
package com.garrobex.mobile.mail.event;

abstract public class MailEvent
{
    protected int code;
    protected String message;
    protected int status;
    protected String detail;

    /**
     * Starts as an empty string, so getTag returns null only after setTag(null).
     */
    private String tag = "";

    /**
     * This form leaves code and status at 0 and message and detail null.
     */
    public MailEvent()
    {
    }

    public MailEvent(int code, String message, int status, String detail)
    {
        this.code = code;
        this.message = message;
        this.status = status;
        this.detail = detail;
    }

    public int getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    public String getDetail()
    {
        return detail;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * status has this setter but no getter here.
     */
    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public String getTag()
    {
        return tag;
    }
}
