package com.garrobex.mobile.mail.cards;

/**
 * A MediaStore row a gallery thumbnail is made from: the row id, the thumbnail kind to ask for,
 * the orientation in degrees, and the media type (1 image, otherwise video).
 */
public class PhotoInfo
{
    int id, thumbnailKind, orientation, mediaType;

    public PhotoInfo(int id, int thumbnailKind, int orientation, int mediaType)
    {
        this.id = id;
        this.thumbnailKind = thumbnailKind;
        this.orientation = orientation;
        this.mediaType = mediaType;
    }

    public int getId()
    {
        return id;
    }

    public int getThumbnailKind()
    {
        return thumbnailKind;
    }

    public int getOrientation()
    {
        return orientation;
    }

    public int getMediaType()
    {
        return mediaType;
    }
}
