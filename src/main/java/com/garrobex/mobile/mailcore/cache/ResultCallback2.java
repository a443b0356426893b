/*
 * Callback receiving a command with its success flag, error code, error text and result string.
 */
package com.garrobex.mobile.mailcore.cache;

import com.garrobex.mobile.mailcore.command.BaseCommand;

public interface ResultCallback2 {
	abstract public void onResult(BaseCommand command, boolean success, int errorCode,  String errorString, String resultString);	
}
