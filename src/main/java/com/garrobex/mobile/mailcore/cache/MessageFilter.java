/*
 * Process-wide holder of message local ids marked as blocked or hidden, created lazily by
 * getInstance. isBlocked reports a message as blocked when its own id was blocked or when its
 * sender address matches an account known to the given AccountManager, compared without regard to
 * case.
 */
package com.garrobex.mobile.mailcore.cache;

import android.util.SparseBooleanArray;

import com.garrobex.mobile.mailcore.account.AccountManager;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.MailMessage;

public class MessageFilter {

	private static MessageFilter instance=null;
	SparseBooleanArray trustedIds=new SparseBooleanArray();
	SparseBooleanArray blockedIds=new SparseBooleanArray();
	SparseBooleanArray hiddenIds=new SparseBooleanArray();

	private MessageFilter()
	{
	}

	public static MessageFilter getInstance()
	{
		if(instance==null)
		{
			instance=new MessageFilter();
		}
		
		return instance;
	}
	private boolean hasKnownSender(MailMessage message, AccountManager accountManager)
	{
		EmailAddress fromAddress=message.getSender();
		if(fromAddress!=null)
		{
			String address=fromAddress.getAddress();
			if(accountManager.findAccountByKeyIgnoreCase(address)!=null)
			{
				return true;
			}
		}
		
		return false;
	}
	public boolean isBlocked(MailMessage message,AccountManager accountManager) 
	{
		boolean fromKnownSender=hasKnownSender(message,accountManager);		
		
		int localId=message.getLocalId();		
		
		// Reads and writes of blockedIds are made under that array's own monitor.
		synchronized(blockedIds)
		{
			boolean blockFlagged=blockedIds.get(localId);
			// An id that was never blocked reads as false, so only the sender check can block such
			// a message.
			return fromKnownSender || blockFlagged;
		}
	}
	public void block(int messageLid)
	{
		synchronized(blockedIds)
		{
			blockedIds.put(messageLid, true);
		}
	}
	public void hide(int messageLid)
	{
		hiddenIds.put(messageLid, true);
	}
	
	/**
	 * Suppressing puts the id in both the blocked and the hidden sets.
	 */
	public void suppress(int messageLid)
	{
		block(messageLid);
		hide(messageLid);
	}
}
