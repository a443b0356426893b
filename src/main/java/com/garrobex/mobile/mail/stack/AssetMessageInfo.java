/*
 * Builds a summary of one message from a cursor row. The message, account and label ids, the
 * conversation id and the folder name come from the row itself. When the message id is positive, a
 * second content-provider query by _id fills the subject and sender fields. Any exception during
 * either read is logged and swallowed, so the fields not yet read keep their defaults (0 or null).
 */
package com.garrobex.mobile.mail.stack;

import android.content.Context;
import android.database.Cursor;

import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class AssetMessageInfo 
{		
	public int getLabelId()
	{
		return labelId;
	}
	
	public String getSubject()
	{
		return subject;
	}
	
	public String getFromName()
	{
		return fromName;
	}
	
	public int getAccountId()
	{
		return accountId;
	}
	
	public String getFolderName()
	{
		return folderName;
	}
	
	protected int accountId;
	protected String folderName;
	protected int labelId;
	protected int messageId;
	protected String conversationId;
	protected String subject;
	protected String fromName;
	protected String fromEmail;
	
	/**
	 * The cursor must already be positioned on a row; the constructor reads the current row and
	 * never moves it.
	 */
	public AssetMessageInfo ( Context context, Cursor cursor )
	{
		try
		{
			this.messageId = cursor.getInt(cursor.getColumnIndex("_id"));
			this.accountId = cursor.getInt(cursor.getColumnIndex("aid"));
			this.labelId = cursor.getInt(cursor.getColumnIndex("lid"));
			this.conversationId = cursor.getString(cursor.getColumnIndex("cid"));
			this.folderName = cursor.getString(cursor.getColumnIndex("folder_name"));                
            // For an id of 0 or below no detail query is made, so subject, fromName and fromEmail
            // stay null.
            if( messageId > 0 ) 
            {
	    		Cursor childCursor = context.getContentResolver().query(MailProviderContract.MessageColumns.updateUri, DbQueryHelper.messageSummaryColumns, "_id=?", 
	   			 			new String[] { ""+messageId }, null);

                loadMessageDetails(childCursor);
                        
                if(childCursor != null)
				{
					childCursor.close();	
				}
            }           
        }
        catch(Exception ex)
        {
            Logger2.debug("AssetAssociatedMesageInfo", "Unable to read data from cursor");
            ex.printStackTrace();
        }		
	}
		
	/**
	 * Reads only the first row. A null or empty cursor leaves the three fields untouched.
	 */
	protected void loadMessageDetails(Cursor messageCursor)
	{
		if (messageCursor != null && messageCursor.getCount() > 0 && messageCursor.moveToFirst() ) 
		{		
			this.subject = messageCursor.getString(messageCursor.getColumnIndex("subject"));
			this.fromEmail = messageCursor.getString(messageCursor.getColumnIndex("from_email"));
			this.fromName = messageCursor.getString(messageCursor.getColumnIndex("from_name"));
		}
	}
}
