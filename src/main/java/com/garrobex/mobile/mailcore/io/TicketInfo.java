/*
 * Keeps a process-wide registry of mail actions keyed by request name, each carrying a retry
 * count, busy and active flags and error details. getInstance lazily creates the single instance.
 * register and unregister add and remove actions by key, and lookup returns the action for a key
 * while counting down its remaining uses. getActions builds a fixed list of actions from
 * actionTable on its first call.
 */
package com.garrobex.mobile.mailcore.io;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TicketInfo 
{
	static TicketInfo instance;
	
	/**
	 * A second action with the same key replaces the first.
	 */
	public void register(MailAction ma)
	{
		actionsByKey.put(ma.getKey(), ma);
	}
	
	public void unregister(MailAction ma)
	{
		ma.setBusy(false);
		actionsByKey.remove(ma.getKey());
	}
		
	/**
	 * The action registered for a request's key, or null. Unless it is set to always, each lookup
	 * uses up one of its count (kept in status), and the last one unregisters it.
	 */
	public MailAction lookup(String key)
	{
		MailAction ma = actionsByKey.get(key);
		// The post-decrement compares the old count: with status 2 the first lookup leaves 1 and
		// keeps the action, and the second sees 1 and unregisters it. The count is not touched
		// while the action is active.
		if(ma!=null && !ma.isActive() && ma.status-- <= 1) unregister(ma);
		return ma;
	}

	public static synchronized TicketInfo getInstance()
	{
		if(instance==null)instance = new TicketInfo();
		return instance;
	}
	
	HashMap<String, MailAction> actionsByKey;
	
	List<MailAction> actions;
	
	/**
	 * actions is only filled by getActions, so that must run before this is called.
	 */
	public MailAction getAction(int index)
	{
		return actions.get(index);
	}
	
	public class MailAction
	{
		String key, name, errorDetail, errorCode;
		int status;
		boolean active, busy;
		int retries = 0;
		public String getErrorDetail()
		{
			return errorDetail;
		}
		public void setErrorDetail(String errorDetail)
		{
			this.errorDetail = errorDetail;
		}
		public String getErrorCode()
		{
			return errorCode;
		}
		public void setErrorCode(String errorCode)
		{
			this.errorCode = errorCode;
		}
		public int getStatus()
		{
			return status;
		}
		public void setStatus(int status)
		{
			this.status = status;
		}
		/**
		 * -1 means no socket error; otherwise an index into socketErrors.
		 */
		int socketErrorIndex = -1;
		
		public int getSocketErrorIndex() 
		{
			return socketErrorIndex;
		}
		public void setSocketErrorIndex(int socketErrorIndex) 
		{
			this.socketErrorIndex = socketErrorIndex;
		}
		
		public String getKey() {
			return key;
		}
		
		public MailAction(String name, String key)
		{
			
			this.name = name;
			this.key = key;
		}
		public void setActive(boolean active)
		{
			this.active = active;
		}
		
		public boolean isActive()
		{
			return this.active;
		}
		
		public String getName()
		{
			return this.name;
		}
		public boolean isBusy() {
			return busy;
		}
		public void setBusy(boolean busy)
		{
			this.busy = busy;
		}
		public void setRetries(int retries)
		{
			this.retries = retries;
		}
		
		public int getRetries()
		{
			return this.retries;
		}
		public String getErrorMessage()
		{
			// Example: index 1 gives "Socket exception:ConnectException"; a socket error takes
			// precedence over any server error code or detail.
			if(socketErrorIndex>-1) return "Socket exception:"+socketErrors[socketErrorIndex];

			if(TextUtils.isEmpty(getErrorCode()) && TextUtils.isEmpty(getErrorDetail())) return "";
			return "JAS error: "+getErrorCode()+":"+getErrorDetail();
		}

		@Override
		public String toString()
		{
			return name;
		}
		
	}
	
	private TicketInfo()
	{
		actionsByKey= new HashMap<String, MailAction>();
	}
	
	/**
	 * Each row is a display name and a key; two rows share the key reportSpam, so registering both
	 * keeps only the one registered last.
	 */
	String [][] actionTable = new String[][] { 
			{"Validate token", "token"},
			{"Sync Messages", "SyncMessages"}, 
			{"Get Message List", "GetMessageList"},
			{"Get Message", "GetMessage"}, 
			{"Archive", "archive"},
			{"Delete Message", "delete"}, 
			{"Mark as Read", "seen"}, 
			{"Mark as Unread", "unseen"},
			{"Mark as Spam", "reportSpam"},
			{"Mark as Not spam", "reportSpam"}, 
			{"Mark as Star", "flagged"}, 
			{"Mark as Unstar", "unFlagged"}, 
			{"Move Message", "move"},
			{"Message List By Asset Hash", "GetMsgListByAsset"}, 
			{"Get Account Sync Status", "GetSyncStatus"}, 
			{"Get Assets", "GetAssets"}, 
			{"Folder actions", "FolderAction"}, 
			{"Get Captcha URL", "GetCaptchaURL"},
			{"Get Address Boook", "AddressBookListing"}, 
			{"Send Message", "SendMessage"}, 
			{"Save Draft", "SaveMessage"}, 
			{"Download Attachments", "attachment"}, 		
			};
	
	public List<MailAction> getActions()
	{
		if(actions==null)
		{
			actions = new ArrayList<TicketInfo.MailAction>();
			for(int i=0;i<actionTable.length;i++)
			{
				actions.add(new MailAction(actionTable[i][0],  actionTable[i][1]));
			}
		}
		return actions;
	}
	int nextSequence=1;
	static String spamWarningHtml = "The message was not sent because of an error.Your message was not sent. Please click on the URL below, complete the image puzzle, and then resend your message.<br>"
			+"<a href=\"http://challenge.example/en/US/spam.html\" target=\"_blank\">http://challenge.example/en/US/spam.html</a>";
	
	String [] socketErrors = new String[]{"UnknownHostException", "ConnectException", "SSLPeerUnverifiedException", "IOException"};
	

}
