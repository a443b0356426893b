package com.garrobex.mobile.mail.event;

/**
 * The reply to a login code request: the login id to poll with as token, and the QR code image as
 * base64 PNG.
 */
public class QrCodeResponse extends MailEvent
{
    boolean success;
    String token, qrCodeImage;

    public QrCodeResponse(boolean success, String token, String qrCodeImage)
    {
        this.success = success;
        this.token = token;
        this.qrCodeImage = qrCodeImage;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public String getToken()
    {
        return token;
    }

    public String getQrCodeImage()
    {
        return qrCodeImage;
    }
}
