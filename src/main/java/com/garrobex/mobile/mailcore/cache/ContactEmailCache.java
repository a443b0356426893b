/*
 * Tracks, per lowercased sender address, whether that address appears in the device contacts, in
 * the mail provider's address table (to_email) or among contact info values of type email, and
 * uses that to set the goodmail flag on messages. markGoodmailAsync starts a thread that runs
 * markGoodmail, which sorts messages through classifyMessages against the cache and sends uncached
 * senders to loadNewAddresses. loadNewAddresses runs the three lookups through queryInBatches,
 * queryBatch and markFoundAddresses, then flags the messages in memory and in the provider.
 * emailCache is shared state, reached only through synchronized methods or their private helpers,
 * so calls on one instance run one at a time.
 */
package com.garrobex.mobile.mailcore.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.MailMessage;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AddressColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AltoContactInfoColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactEmailCache {
	final static String[] emailProjection = {ContactsContract.CommonDataKinds.Email.DATA1};
	
	final static String[] toEmailProjection = {"to_email"};
	final static String[] valueProjection = {"value"};
	/**
	 * Keys are lowercased addresses; values hold either STATE_IS_GOODMAIL (found in a lookup) or
	 * STATE_IS_NEW (looked up and not found), so neither kind is queried again until reloadAll.
	 */
	HashMap<String, CacheEntry> emailCache=new HashMap<String, CacheEntry>();
	ContentResolver resolver;
	Context context;
	/**
	 * Set by each constructor call, so getInstance returns the most recently built cache, or null
	 * before any is built.
	 */
	private static ContactEmailCache instance=null;
	protected final String authority=MailProviderContract.authority;

    public ContactEmailCache(Context context)
    {
        this.context=context;
        resolver=this.context.getContentResolver();
        instance=this;
    }
    
    public static ContactEmailCache getInstance()
    {
    	return instance;
    }
    
    public synchronized void clear()
    {
    	emailCache.clear();
    }
    
    /**
     * An address with no cache entry reports STATE_OPEN, which is never stored, so OPEN means "not
     * yet looked up".
     */
    private synchronized int stateOf(String address)
    {
    	int state=CacheEntry.STATE_OPEN;
    	CacheEntry entry=emailCache.get(address.toLowerCase());
    	if(entry!=null)
    	{
    		state=entry.state;
    	}

    	return state;
    }
    
    /**
     * The worker thread calls the synchronized markGoodmail, so it waits for any running lookup or
     * reload on this instance before it starts.
     */
    public synchronized void markGoodmailAsync(final List<MailMessage> messages)
    {    	
    	new Thread(new Runnable(){
			@Override
			public void run() {
				markGoodmail(messages);
			}
    	}).start();
    }
    
	/**
	 * Marks messages which are goodmail
	 * - stores this information in content resolver
	 * - assigns the goodmail flag to messages
	 */
	private synchronized void markGoodmail(List<MailMessage> messages)
	{
		ArrayList<MailMessage> unknowns=new ArrayList<MailMessage>();
		ArrayList<Integer> longIdsToMark=new ArrayList<Integer>();
		int accountIndex=-1;
		classifyMessages(messages, unknowns, longIdsToMark);
		// The provider update below filters on this single account index, taken from the first
		// message of the list.
		if(messages.size()>0)
		{
			accountIndex=messages.get(0).getAccountIndex();
		}
		
		if(unknowns.size()>0)
		{
			loadNewAddresses(unknowns, longIdsToMark);
		}
		
		// Flagged ids are written to the provider only when at least one id was collected and the
		// account index is positive; the in-memory flags set earlier stay either way.
		if(longIdsToMark.size()>0 && accountIndex>0)
		{			
	        
	        String newMessageIds=Utils.joinList(longIdsToMark,",");
	        ContentValues values=new ContentValues();
	    	values.put("goodmail",1);
	    	// For example, ids 5 and 9 on account 2 give the selection "lid IN (5,9) AND aid=2".
	    	resolver.update(MessageColumns.updateUri, values, "lid IN ("+newMessageIds +")"+ " AND aid="+accountIndex, null);
	    	
		}
	}

	/**
	 * iterate through all messages and find the unknown senders - which we have to query
	 * mark some entries as goodmail, others as unknown (to query for)
	 */
	private synchronized void classifyMessages(List<MailMessage> messages,
			ArrayList<MailMessage> unknowns, ArrayList<Integer> longIdsToMark) {
		// Bulk-category messages and messages without a sender address are skipped and never
		// flagged.
		for (int i=0;i<messages.size();i++)
		{
			MailMessage message=messages.get(i);
			if(message.isBulkCategory())
			{
				
				continue;
			}
			
			String address="";
			if(message.getSender()!=null)
			{
				address=message.getSender().getAddress();
			}
			
			if(TextUtils.isEmpty(address))
			{
				continue;
			}
			
	        int state=stateOf(address.toLowerCase());
	        // Addresses cached as STATE_IS_NEW match neither case, so their messages stay
	        // unflagged and are not queried again.
	        switch(state)
	        {
	        	case CacheEntry.STATE_OPEN:
	        		unknowns.add(message);
	        		break;
	        	case CacheEntry.STATE_IS_GOODMAIL:
	        		message.getFlags().goodMail=true; // flag message as goodmail
	        		
	        		longIdsToMark.add(message.getLocalId());	        		
	        		break;
	        }
		}
	}
	
	
	/**
	 * Query a batch of unknown senders
	 */
	public synchronized void loadNewAddresses(List<MailMessage> unknowns, ArrayList<Integer> longIdsToMark)
	{
		HashMap<String, CacheEntry> newMessagesToQuery=new HashMap<String, CacheEntry>();
		ArrayList<MailMessage> entryMessages=new ArrayList<MailMessage>();
		for(MailMessage message: unknowns)
		{
			EmailAddress fromAddress=message.getSender();
			String address=null;
			if(fromAddress==null
					||TextUtils.isEmpty(address=fromAddress.getAddress()))
			{
				continue;				
			}
			
			String emailLower=address.toLowerCase();
			
			// Senders that some other path has cached in the meantime are skipped here, which
			// keeps each address from being queried twice.
			CacheEntry val=emailCache.get(emailLower);
			if(val!=null)
			{
				continue;
			}
			
			CacheEntry entry=new CacheEntry(emailLower,CacheEntry.STATE_IS_NEW);
			// Several messages from the same sender share one key, so the address is queried once,
			// while every such message stays in entryMessages for flagging below.
			newMessagesToQuery.put(emailLower.toLowerCase(), entry);
			entryMessages.add(message);
		}

		if(newMessagesToQuery.size()>0)
		{	
            // The first pass queries every collected address; the two later passes query only
            // those not yet found, because markFoundAddresses has already moved found entries into
            // emailCache as goodmail.
            queryEmails(newMessagesToQuery, false);
            queryToEmails(newMessagesToQuery, true);
            queryEmailValues(newMessagesToQuery, true);            
		}
        // Flag state is read back from emailCache because found entries were stored there during
        // the queries; unlike classifyMessages, ids that are zero or negative are not collected.
        for (MailMessage message: entryMessages)
        {
        	EmailAddress fromAddress=message.getSender();

        	if(fromAddress!=null)
        	{
        		String address=fromAddress.getAddress();
        		address=address.toLowerCase();
    			CacheEntry entry=emailCache.get(address);
    			if(entry!=null && entry.state==CacheEntry.STATE_IS_GOODMAIL)
    			{
    				message.getFlags().goodMail=true; // flag message as goodmail
    				if(message.getLocalId()>0)
    				{
    					longIdsToMark.add(message.getLocalId());
    				}
    			}
        	}
        }
		// Entries still STATE_IS_NEW were not found by any query; caching them now stops the same
		// sender from being looked up again.
		for(Map.Entry<String, CacheEntry> item:newMessagesToQuery.entrySet())
		{
			String emailLower=item.getKey();
			CacheEntry value=item.getValue();
			if(value.state==CacheEntry.STATE_IS_NEW)
			{
				emailCache.put(emailLower, value);
			}
		}
	}
	
	private void queryEmails(HashMap<String, CacheEntry> messagesToQuery, boolean extendedSearch)
	{
		queryInBatches(messagesToQuery, extendedSearch,ContactsContract.CommonDataKinds.Email.CONTENT_URI,emailProjection,"",ContactsContract.CommonDataKinds.Email.DATA1);
	}
	private void queryToEmails(HashMap<String, CacheEntry> messagesToQuery, boolean extendedSearch)
	{
		queryInBatches(messagesToQuery, extendedSearch,AddressColumns.contentUri,toEmailProjection,"","to_email");
	}	
	
	private void queryEmailValues(HashMap<String, CacheEntry> messagesToQuery, boolean extendedSearch)
	{
		queryInBatches(messagesToQuery, extendedSearch,AltoContactInfoColumns.contentUri,valueProjection, "type='email'","value");
	}
	
	private void queryInBatches(HashMap<String, CacheEntry> messagesToQuery, boolean extendedSearch,
			Uri contentUri, String[] projection,String where, String selectionColumn) {
		// Without extendedSearch every key of messagesToQuery is queried; with it, only keys whose
		// cache entry is missing or still STATE_IS_NEW.
		ArrayList<String> addresses=new ArrayList<String>(messagesToQuery.keySet());
		
		ArrayList<String> toQuery=addresses;
		if(extendedSearch)
		{
			toQuery=new ArrayList<String>();
		}
		
		if(extendedSearch)
		{
			// only addresses not yet known as goodmail
			for (int i=addresses.size()-1;i>=0;i--)
			{
				String item=addresses.get(i);
				CacheEntry entry=emailCache.get(item.toLowerCase());
				if(entry==null || entry.state==CacheEntry.STATE_IS_NEW)
				{
					toQuery.add(item);
				}
			}
		}
		
		// Addresses go out 100 per query; 250 addresses give two full batches here and a final
		// call with the remaining 50.
		final int batchSize=100;
		
		int batchCounter=0;
		ArrayList<String> batchItems=new ArrayList<String>();
		for(String key:toQuery)
		{
			
			batchItems.add(key);
			batchCounter++;
							
			if(batchCounter>=batchSize)
			{
				queryBatch(messagesToQuery, batchItems,contentUri,projection,where,selectionColumn);
				batchItems.clear();
				batchCounter=0;				
			}
		}
		
		// Sends the partial last batch; if the count was an exact multiple of 100 the list is
		// empty and queryBatch returns without querying.
		queryBatch(messagesToQuery, batchItems,contentUri,projection,where,selectionColumn);
	}

	void queryBatch(HashMap<String, CacheEntry> messagesToQuery,
			ArrayList<String> batchItems,
			Uri contentUri, String[] projection,
			String where,
			String selectionColumn) {
		if(batchItems.size()>0)
		{
			String[] emailIn=batchItems.toArray(new String[batchItems.size()]);
			String[] emailQs=new String[batchItems.size()];
			Arrays.fill(emailQs, "?");

			// Three items give "LOWER(to_email) IN (?,?,?) AND type='email'", with the addresses bound as
			// arguments.
			String emailSelection="LOWER("+selectionColumn+") IN ("+TextUtils.join(",", emailQs)+")";
			if(!TextUtils.isEmpty(where))
			{
				emailSelection+=" AND "+where;
			}
			try{
				// Any exception in the query or in marking is caught and ignored, so the addresses
				// of that batch are left as not found.
				Cursor allCur = resolver.query (contentUri, projection, emailSelection, emailIn, null);
				if(allCur!=null)
				{
					if(allCur.getCount()>0)
					{
						// getColumnIndex returns -1 when the cursor lacks the column, and
						// markFoundAddresses then marks nothing.
						int col1=allCur.getColumnIndex(selectionColumn);
						markFoundAddresses(allCur,col1, messagesToQuery, true);
					}
				}
				if(allCur!=null)
				{
					allCur.close();
				}
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Each cursor value is lowercased and looked up among the queried entries; a match is promoted
	 * to goodmail and, with addToCache, stored in emailCache. Values that match no queried key are
	 * ignored.
	 */
	private void markFoundAddresses(Cursor curs,int addressCol, HashMap<String, CacheEntry> messagesToQuery,boolean addToCache)
	{
		if(messagesToQuery!=null && addressCol>-1)
		{
			if(curs!=null && curs.moveToFirst())
			{
				do
				{
					String address="";
					try
					{
						address=curs.getString(addressCol);
					}
					catch(Exception e)
					{
						
					}
					if(!TextUtils.isEmpty(address))
					{
						address=address.toLowerCase();
						CacheEntry entry=messagesToQuery.get(address);
						if(entry!=null)
						{
							entry.state=CacheEntry.STATE_IS_GOODMAIL;
							if(addToCache)
							{
								emailCache.put(address, entry);
							}
						}
					}
				}while(curs.moveToNext());
			}
		}
	}

	public synchronized void refreshAsync() {
		new Thread(new Runnable(){
			@Override
			public void run() {
				reloadAll();
			}
    	}).start();	
	}	

	/**
	 * Resets every cached entry to STATE_IS_NEW, then reruns the three lookups over the whole
	 * cache in place, so senders no longer found in any source stop counting as goodmail.
	 */
	synchronized public void reloadAll()
	{
		ArrayList<String> allKeys=new ArrayList<String>(emailCache.keySet());
		for (int i=allKeys.size()-1;i>=0;i--)
		{
			String item=allKeys.get(i);
			CacheEntry entry=emailCache.get(item);
			if(entry!=null)
			{
				entry.state=CacheEntry.STATE_IS_NEW;				
			}
		}
		queryEmails(emailCache,false);
		queryToEmails(emailCache,true);
		queryEmailValues(emailCache,true);
	}

	/**
	 * STATE_OPEN is only the value stateOf reports for an uncached address; the cache itself holds
	 * entries in the other two states.
	 */
	public static class CacheEntry
	{
		public String address;
		public int state=STATE_IS_NEW;
		final static public int STATE_OPEN=0;
		final static public int STATE_IS_GOODMAIL=1;
		final static public int STATE_IS_NEW=2;
		CacheEntry(String address,int state)
		{
			this.address=address;
			this.state=state;
		}
	}
}
