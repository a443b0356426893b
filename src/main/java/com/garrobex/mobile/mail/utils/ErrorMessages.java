/*
 * Turns a server error code string into a localised user message. It looks the code up in a static
 * table of string resources, built on the first non-empty call, and falls back to a general host
 * error for codes not in the table.
 */
package com.garrobex.mobile.mail.utils;

import android.text.TextUtils;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;

import java.util.HashMap;

public class ErrorMessages 
{		
	private static HashMap<String, Integer> errorCodeMap = null;
	
	private static void buildErrorMap()
	{
		errorCodeMap = new HashMap<String, Integer>();
		
		errorCodeMap.put("401", R.string.error_need_re_enter_account_details);
		errorCodeMap.put("544:15002", R.string.error_need_logout);
		errorCodeMap.put("133", R.string.error_need_logout);
		errorCodeMap.put("500:18012", R.string.error_need_check_name_pswd);
		errorCodeMap.put("462:14052", R.string.error_wrong_recipient_address);
		errorCodeMap.put("500:13053", R.string.error_detect_virus_with_attachment);
		errorCodeMap.put("500:11033", R.string.send_error_attachment_too_big);
		errorCodeMap.put("500:13050", R.string.send_error_spammer);
		errorCodeMap.put("500:13052", R.string.send_error_captcha);
		errorCodeMap.put("131", R.string.send_error_captcha);
		errorCodeMap.put("500:14007", R.string.error_wrong_recipient_address);
		
	}
	
	public static String getErrorMessage(String errorCode)
	{
		// Null or empty codes return an empty string without touching the table.
		String message = "";
		
		if(!TextUtils.isEmpty(errorCode))
		{
			if(errorCode.contains("ERR"))
			{
				// Drops the first three characters, so 'ERR401' becomes '401' and can match the
				// table.
				errorCode = errorCode.substring(3);
			}
			
			if(errorCodeMap == null)
			{
				buildErrorMap();
			}
			
			Integer key = errorCodeMap.get(errorCode);
			if(key == null)
			{
				key = R.string.host_error_general;
			}
			
			message = AppGlobals.appContext.getString(key.intValue());  

		}
		
		return message;
	}
	
}
