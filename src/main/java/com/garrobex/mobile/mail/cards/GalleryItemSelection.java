package com.garrobex.mobile.mail.cards;

/**
 * The album the user picked in the gallery chooser and the media type shown for it
 * (1 images, 2 videos), handed from the album grid to the picker activity.
 */
public class GalleryItemSelection {

    private final String albumName;
    private final int mediaType;

    public GalleryItemSelection(String albumName, int mediaType) {
        this.albumName = albumName;
        this.mediaType = mediaType;
    }

    public String getAlbumName() {
        return albumName;
    }

    public int getMediaType() {
        return mediaType;
    }
}
