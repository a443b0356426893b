/*
 * Describes an image by url and size, plus either a cached flag or a title. The first constructor
 * leaves title null, and the second leaves cached false.
 */
package com.garrobex.mobile.mail.event;

public
class ImageEvent extends MailEvent {

    String url, title;
    boolean cached = false;
    int width, height;

    public
    ImageEvent(String itemUrl, int w, int h, boolean itemCached) {
        this.url = itemUrl;
        this.height = h;
        this.width = w;
        this.cached = itemCached;
        this.title = null;
    }

    public
    ImageEvent(String itemUrl, String itemTitle, int w, int h) {
        this.url = itemUrl;
        this.title = itemTitle;
        // Both constructors take width before height, although the fields are assigned height
        // first.
        this.height = h;
        this.width = w;
        this.cached = false;
    }

    public
    String getUrl() {

        return url;
    }

    public
    int getWidth() {
        return width;
    }

    public
    int getHeight() {
        return height;
    }

    public
    boolean isCached() {
        return cached;
    }

    public
    String getTitle() {
        return title;
    }
}
