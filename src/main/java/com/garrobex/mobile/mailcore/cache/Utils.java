/*
 * Static helpers for the mail code: text cleanup for snippets, names, file names and server error
 * codes, MIME lookup by extension, device checks, and reading, writing and deleting small text
 * files in a per-account private directory. No helper keeps state between calls. The three
 * account-file methods build the same directory name, account_ followed by the uid, so a file
 * written for one uid is only found under that same uid.
 */
package com.garrobex.mobile.mailcore.cache;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.garrobex.mobile.mailcore.account.Account;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Utils {
	/**
	 * Given a filename, returns the mime type
	 */
	public static String getMimeType(String filename) {
		// The extension is whatever follows the last dot, lowercased, so "Report.PDF" looks up
		// "pdf". A name without a dot, or an extension MimeTypeMap does not know, gives null; a
		// null filename throws.
		String mimetype = null;
		if (filename.lastIndexOf(".") != -1) {
			String ext = filename.substring(filename.lastIndexOf(".") + 1);
			mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
		}
		return mimetype;
	}

	/**
	 * Drops the first three characters when ERR appears anywhere, then takes the part after a
	 * single colon, or the whole rest when there is none. "ERR:404" leaves ":404", which splits
	 * into "" and "404" and gives 404; "ERR500" gives 500. Null or empty input and input with two
	 * or more colons give -1, and a non-numeric part gives 0.
	 */
	public static int parseErrorCode(String errStr) {
		int errCode = -1;
		try {
            if(!TextUtils.isEmpty(errStr)) {
                if(errStr.contains("ERR")) {
                    errStr = errStr.substring(3);
                }
                String[] strArray = errStr.split(":");
                if(strArray.length == 2) {
                    errCode = Integer.valueOf(strArray[1]);
                }
                if(strArray.length == 1) {
                    errCode = Integer.valueOf(strArray[0]);
                }
            }
		} catch(Exception e) {
			e.printStackTrace();
			errCode = 0;
		}
		return errCode;
	}

	/**
	 * Java equivalent to JavaScript's join method
	 */
	public static String joinList(List<?> list, String separator){
		// A null or empty list gives an empty string, never null; elements are joined by their
		// toString.
		String ret = "";
		if(list != null && list.size() > 0){
			ret = TextUtils.join(separator, list);
		}
		return ret;
	}
	
	// Strips the body down to maxCharacters chars, removing ">" and "#" lines
	public static String truncateText(String transcript, int maxCharacters) {
		
		// Null input gives null. Only the first 8192 characters are ever cleaned, so text past
		// that point never reaches the snippet.
		String snippet = null;
		
		if ( transcript != null ) {
			
		    // performance optimization: apply regex to first 8k chars only
		    if (transcript.length() > 8192)
		        snippet = transcript.substring(0, 8192);
            else {
                snippet = transcript;
            }

			// The signature pattern runs first and, in DOTALL mode, deletes everything from a line
			// that is "-- " followed by a line break to the end of the text. Later patterns then
			// strip reply attributions, lines ending in a word and colon and runs of 30 or more
			// separator characters, and turn each URL into "...".
			snippet = snippet.replaceAll("(?ms)^-- [\\r\\n]+.*","") // remove any email signatures
							 .replaceAll("(?m)^----.*?$","")		// remove any headers of remaining messages in the thread
							 .replaceAll("(?m)^[#>].*$","")         // remove any lines staring with > or # 
							 .replaceAll("(?m)^\\s*On .*wrote\\S?\\s*$","")
							 .replaceAll("(?m)^.*\\w+:$","")
                             .replaceAll("\\s*([-=_]{30,}+)\\s*"," ") // dashes, underscore or equal === used to separate from prev. messages
                             .replaceAll("https?://\\S+","...")
							 .replace("\\n", " ")       // remove escaped new-lines
							 .replace("\\r", " ")       // remove escaped new-lines
                             .replaceAll("\\s+"," ")    // compress multiple spaces to one
                             .trim();                   
			
			// limit final snippet size
			if( snippet.length() > maxCharacters )
				snippet = snippet.substring(0, maxCharacters);
		}

		return snippet;
	}

    // given a Last Name, First Name format, return First Last format
    public static String reverseName( String inName ) {

        // Only a single ASCII word, a comma and a single word are swapped, so "Smith, Anna"
        // becomes "Anna Smith". Anything else, including null, empty input, names with inner
        // spaces or several commas, is returned unchanged.
        if (inName == null || inName.isEmpty() || (inName.indexOf(',') < 0) || !inName.matches("[a-zA-z]+[ \\t]*,[ \\t]*[a-zA-z]+") )
            return inName;

        String temp = inName.substring(inName.indexOf(',') + 1).trim() + " " + inName.substring(0, inName.indexOf(',')).trim();

        return temp;
    }

	/**
	 * Returns the part after the last forward slash or backslash, so both "a/b/c.txt" and
	 * "a\b\c.txt" give "c.txt". A path without a separator, or null or empty input, comes back as
	 * given, and a trailing separator gives an empty string.
	 */
	public static String getFileName(String fullPath) {
		String ret  = fullPath;
		
		if(!TextUtils.isEmpty(fullPath)) {
			int start = Math.max(fullPath.lastIndexOf('/'), fullPath.lastIndexOf("\\"));
			if(start > -1) {
				ret = fullPath.substring(start + 1, fullPath.length());  
			}
		}
		return ret;
	}
	
    public static boolean isSyncAllowed( Account user, boolean syncValue )  {
        // only new/old accounts are permitted to sync                 
        return user != null && user.isNewOldAccount() && syncValue;
        
    }

	/**
	 * Check for kitkat OS
	 */
	public static boolean isKitKatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
	
	/**
	 * Check low memory
	 */
	@TargetApi(19)
	public static boolean isLowRamDevice(Context c) {
		boolean ret = false;

		// Below API 19 the check is skipped and the device counts as not low on RAM.
		if(isKitKatOrLater()) {
			ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
			ret = (manager != null && manager.isLowRamDevice());
		}
		return ret;
	}
	
	/**
	 * Writes the string to the file named name inside this uid's app-private directory, which
	 * getDir creates if missing, and replaces any old content. Null or empty input writes nothing
	 * and leaves an existing file untouched. The bytes use the platform default charset, the same
	 * one readAccountFile decodes with.
	 */
	public static void writeAccountFile(Context c, int uid, String name, String jsonString) throws IOException {
        final String accountDirPrefix = "account_";
	    File dir = c.getDir(accountDirPrefix + String.valueOf(uid), Context.MODE_PRIVATE);         
        File uidFile = new File(dir, name);
        
        if(jsonString != null && !TextUtils.isEmpty(jsonString)) {             
             
            FileOutputStream fos = new FileOutputStream(uidFile);         
            fos.write(jsonString.getBytes()); 
            fos.close();
        }        
    }
    
    /**
     * Returns the whole file as a string, reading in 4096-byte chunks until end of stream, or null
     * when the file does not exist.
     */
    public static String readAccountFile(Context c, int uid, String name) throws IOException {
        final String accountDirPrefix = "account_";
        
        File dir = c.getDir(accountDirPrefix + String.valueOf(uid), Context.MODE_PRIVATE);         
        File uidFile = new File(dir, name);                 
         
        if(uidFile.exists()) {
            FileInputStream fis = new FileInputStream(uidFile); 
            StringBuffer fileContent = new StringBuffer("");         
            byte[] buffer = new byte[4096];          
            int n; 
            while ((n = fis.read(buffer)) != -1) {
                fileContent.append(new String(buffer, 0, n));
                    
            }
            if (fis != null) {
                fis.close();
            }        
            return new String(fileContent);
        }
        return null;
    }
    
    /**
     * Does nothing when the file is absent, and the result of delete is ignored.
     */
    public static void deleteAccountFile(Context c, int uid, String name) {
        final String accountDirPrefix = "account_";
        
        File dir = c.getDir(accountDirPrefix + String.valueOf(uid), Context.MODE_PRIVATE);         
        File uidFile = new File(dir, name);
        if(uidFile.exists()) {
            uidFile.delete();
        }
    }
    
}
