/*
 * Callback receiving a command's outcome together with a string map of extra details.
 */
package com.garrobex.mobile.mailcore.cache;

import com.garrobex.mobile.mailcore.command.BaseCommand;

import java.util.HashMap;

public interface DetailCallback {
	abstract public void onResultWithDetails(BaseCommand command, HashMap<String,String> details, boolean success, int errorCode,  String errorString, String resultString);
}
