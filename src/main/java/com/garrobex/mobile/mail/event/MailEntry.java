/*
 * Extends MailEvent with a type, an enabled flag, a title and paging numbers; the four shared
 * values go straight to the MailEvent constructor, and paging stays zero until setPaging is
 * called.
 */
package com.garrobex.mobile.mail.event;

public class MailEntry extends MailEvent{

    boolean enabled = true;
    int type;
    String title = "";
    int page,pageCount;

    public MailEntry(int type, boolean enabled, int code, String message, int status, String detail, String title) {
        super(code, message, status, detail);
        this.type = type;
        this.enabled = enabled;
        this.title = title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Takes the count first and the page second, so swapping the arguments at a call site silently
     * mixes the two values up.
     */
    public void setPaging(int pageCount,int page){
        this.page = page;
        this.pageCount = pageCount;
    }
    public int getPage(){
        return page;
    }
    public int getPageCount(){
        return pageCount;
    }

    public String getTitle() {
        return title;
    }

}
