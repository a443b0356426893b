/*
 * Sends one GetMessage JSON-RPC request for a single message, chosen by folder and uid, and keeps
 * what the response handler parsed from it. The constructor puts the request in the "requests"
 * bundle entry as a one-element JSON array. execute must run after that: it posts the request
 * through a MessageReadHandler and copies the handler's results into message and bodyContent.
 * Several base-class accessors are given other meanings here: getCount returns the uid, getStatus
 * returns the index and getSourceName returns the folder.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.calendar.Capabilities;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.MessageReadHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.DraftInfo;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

/**
 * Represents AOL Get Messages Mail API of JSONRPC
 */
public class GetMessageCommand extends BaseCommand
{
	private int uid;
	private int index;
	private String folder;
	private Capabilities folderInfo;
	private boolean includeQuoted;
	/**
	 * Filled in execute from handler.getConversationId(), so it holds a conversation id rather
	 * than body text, and stays null until execute has run.
	 */
	private String bodyContent;
	private boolean reportOnly;
	/**
	 * Stays null until execute copies the handler's ICS attachment result into it.
	 */
	DraftInfo message;
	
	public GetMessageCommand(CommandListener listener, String folder, int uid, int index, Account account,
							Capabilities capabilities, boolean reportOnly, boolean includeQuoted)
	{
		super(AppConfig.getInstance().getRpcUrl(), 3);
		params = new Bundle();
		this.listener = listener;
		this.account = account;
		this.uid = uid;
		this.index = index;
		this.folderInfo = capabilities;
		this.folder = folder;
		this.reportOnly = reportOnly;
		this.includeQuoted = includeQuoted;
		JSONObject p = new JSONObject();

		try
		{
	        p.put("folder", folder);
	        p.put("uid", uid);
	        p.put("peek", true);
	        p.put("nofr", true);
	        p.put("syn", false);
	        p.put("includeCid", true);
	        p.put("includeConvCount",true);
	        p.put("stripImagesFromUnknownSenders", false);
	        p.put("stripLinksFromUnknownSenders", false);
	        p.put("action", "GetMessage");
	        p.put("detectTracking", true);
	        p.put("detectDate", true);
			p.put("collapseQuoted", true);
			p.put("returnTextPlain", true);
			p.put("elc", true);
	        // The account tag must be added before the object is turned into a string, or the
	        // logged and sent request would not contain it.
	        addTagParam(this.account, p);
			Logger2.debug("CommandMessageRead", "requests[" + p.toString() + "]");
			// Wrapping in brackets sends a batch of exactly one request, for example "[{...}]".
			params.putString("requests", "[" + p.toString() + "]");
		}
		catch (Exception e)
		{
			// If any put fails, the bundle gets no "requests" entry, but the command is still
			// built and execute will post without it.
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void execute(Context context) throws IOException, JSONException
	{
		Logger2.debug("CommandMessageRead", "=======================read:" + uid);
		startAnalytics("GetMessage");
		MessageReadHandler handler = new MessageReadHandler(account, reportOnly, context, includeQuoted);
		// The handler goes into the transaction, so it is filled during the post;
		// getIcsAttachment, getStatus and getConversationId are only read after executePost
		// returns.
		PostTransaction transaction = new PostTransaction(account, context, handler, buildUrl("GetMessage"), getParams(), account.getHeaders(), 80);
		String id = transaction.executePost(1);
		setErrorMessage(id);
		recordAnalytics(1);
		setActive(true);
		message = handler.getIcsAttachment();
		ResponseStatus s = handler.getStatus();
		this.bodyContent = handler.getConversationId();
		// handleResponse runs before reportAnalytics, so listeners hear the outcome before
		// analytics are reported.
		handleResponse(s);
		reportAnalytics(transaction, s);
	}
	
	public DraftInfo getMessage()
	{
		return message;
	}

	@Override
	public int getCount()
	{
		// Returns the message uid, not a count.
		return uid;
	}

	public Capabilities getFolderInfo()
	{
		return folderInfo;
	}

	@Override
	public String getSourceName()
	{
		return folder;
	}
	
	@Override
	public int getStatus()
	{
		// Returns the index passed to the constructor, not the status of the response.
		return index;
	}
	
	@Override
	public String getName()
	{
		return "Get Message:" + uid;
	}
}
