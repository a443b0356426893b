/*
 * Single callback receiving a BaseCommand with success flag, code, description and url.
 */
package com.garrobex.mobile.mailcore;

import com.garrobex.mobile.mailcore.command.BaseCommand;

public interface ActionCallback {
    public void onComplete(BaseCommand baseCommand, boolean success, int code, String description, String url);
}
