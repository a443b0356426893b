/*
 * Holds one message as parsed from a JSON response, with sender, recipient, attachment and flag
 * fields, plus helpers that derive display values from them. Snippet text and recipient lists are
 * computed on first request and cached in non-public fields, so later changes to the arrays are
 * not seen. The nested serializer classes write a From, To, Cc or Bcc entry as a flat JSON object
 * of its three form strings.
 */
package com.garrobex.mobile.mailcore.io.gsonmodel;

import android.text.TextUtils;

import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.cache.HtmlParser;
import com.garrobex.mobile.mailcore.cache.Utils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GetMessageResponse {
	public From[] from;
	public To[] to;
	public Cc[] cc;
	public Bcc[] bcc;
	
	public String body;
	
	public String textPlain;
	
	public String subject;
	public Attachment[] attachments;
	public Inline[] inlines;
	
	public boolean hasAttachments;
	public boolean hasLinksAndImages;
	public boolean hasImages;
	public boolean hasInlines;

	public String spamReasonMsg;
	public String folder;
	public long receivedTime;
	public boolean isRead;
	public boolean isDraft;
	public String uniqueId;
	
	public String folderType;
	
	public boolean isSpam;
	public String spamReason;

	/**
	 * Not public, so it is reached through setFileName and getFileName.
	 */
	String fileName;
	public String baseSubject;
	
	public String replyAllCcAddrs;
	public String replyAllAddrs;
	public String replyToAddrs;
	
	public String displayTo;
	public String displayFrom;
	public String displayCc;
	public String displayBcc;
	
	public String sentTime;
	
	public boolean isSuccess;
	public String errCode;
	public String error;
	
	public class From{
		public String shorterDisplayForm;
		public String userInputForm;
		public String displayForm;
	}
	
	public class To{
		public String shorterDisplayForm;
		public String userInputForm;
		public String displayForm;
		
		public String getEmail() {
			return userInputForm;
		}
		
		public String getName() {
			return shorterDisplayForm;
		}
	}
	
	public class Cc{
		public String shorterDisplayForm;
		public String userInputForm;
		public String displayForm;
		
		public String getEmail() {
			return userInputForm;
		}
		
		public String getName() {
			return shorterDisplayForm;
		}
	}
	
	public class Bcc{
		public String shorterDisplayForm;
		public String userInputForm;
		public String displayForm;
		
		public String getEmail() {
			return userInputForm;
		}
		
		public String getName() {
			return shorterDisplayForm;
		}
	}
	
	public class Attachment{
		public String name;
		public int size;
		public String baseType;
		public String subType;
		public String url;
		public String id;
	}

	/**
	 * Inherits every Attachment field and adds the content id.
	 */
	public class Inline extends Attachment{
		public String contentId; 
	}

	public String messageID;
	public int convCount;

	public boolean isLikelyForward;
	public String cid;
	
	public String staticVersion;
	public int[] inlineImgIds;
	public boolean isFromMe;
	public String uid;
	public String inputFrom;
	public boolean isVoicemail;
	public boolean isSeen;
	public boolean isFlagged;

	public boolean canUnsubscribe;	
	public boolean isVirusScanned;
	public boolean isVirusRepaired;
	public boolean isCertifiedMail;
	public boolean knownSender;
	public boolean isPlain;
	public boolean isOfficialMail;
	
	public int cqstate;
	public boolean hasFailedSpfCheck;

	
	/**
	 * Null arrays count as zero, so two inlines and no attachments array gives 2, and two inlines
	 * with three attachments gives 5.
	 */
	public int getAttachmentCount() {
		int attachmentCount = 0;
		
		if (inlines != null)
			attachmentCount += inlines.length;
	
		if (attachments != null)
			attachmentCount += attachments.length;
		
		return attachmentCount;
	}
	
	/**
	 * Gson skips transient fields, so the snippet is never read from or written to JSON and is
	 * only built or set in code.
	 */
	transient String snippet;
	
	/**
	 * HTML body text wins over textPlain whenever body is non-empty; either source is cut to 240
	 * characters. An empty result is not cached, so it is recomputed on each call.
	 */
	public String getSnippet() {
		if(TextUtils.isEmpty(snippet)){											
			if(TextUtils.isEmpty(body)){
				snippet = Utils.truncateText(textPlain, 240);		
			}else {							
				snippet = Utils.truncateText(HtmlParser.toPlainText(body), 240);
			}
		}
		
		return snippet;
	}
	
	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}
	
	/**
	 * "image" and "png" give "image/png"; a base type with no subtype gives "image"; an empty base
	 * type gives "" even when a subtype is present.
	 */
	String joinTypeParts(String subType, String baseType) {
		String reachType = "";

		if (TextUtils.isEmpty(subType) == false && TextUtils.isEmpty(baseType) == false)
			reachType = baseType + "/" + subType;
		else if (TextUtils.isEmpty(subType) && TextUtils.isEmpty(baseType) == false)
			reachType = baseType;

		return reachType;
	}
	
	/**
	 * The first inline takes precedence over the first attachment; with neither, the result is an
	 * empty string rather than null.
	 */
	public String getAssetName(){
		if(inlines != null && inlines.length > 0)
			return inlines[0].name;
		else if(attachments != null && attachments.length > 0)
			return attachments[0].name;
		
		return "";
	}
	
	/**
	 * Uses the same inline-first precedence as getAssetName, so name and type describe the same
	 * element.
	 */
	public String getAssetContentType(){
		if(inlines != null && inlines.length > 0)
			return joinTypeParts(inlines[0].subType, inlines[0].baseType);
		else if(attachments != null && attachments.length > 0){
			return joinTypeParts(attachments[0].subType, attachments[0].baseType);
		}
		
		return "";
	}
	
	/**
	 * Matches "SENT" in any letter case; a null or empty folderType gives false.
	 */
	public boolean isSentMessage() {
		if(!TextUtils.isEmpty(this.folderType) && this.folderType.equalsIgnoreCase("SENT"))
			return true;
		
		return false;
	}
	
	/**
	 * Null field values are stored as JSON nulls, so all three keys are always present in the
	 * output.
	 */
	public static class FromSerializer implements JsonSerializer<From>{

		@Override
		public JsonElement serialize(From src, Type typeOfSrc,
				JsonSerializationContext context) {
			
			JsonObject from = new JsonObject();
			from.addProperty("shorterDisplayForm", src.shorterDisplayForm);
			from.addProperty("userInputForm", src.userInputForm);
			from.addProperty("displayForm", src.displayForm);
			
			return from;
		}
		
	}
	
	public static class ToSerializer implements JsonSerializer<To>{

		@Override
		public JsonElement serialize(To src, Type typeOfSrc,
				JsonSerializationContext context) {
			
			JsonObject obj = new JsonObject();
			obj.addProperty("shorterDisplayForm", src.shorterDisplayForm);
			obj.addProperty("userInputForm", src.userInputForm);
			obj.addProperty("displayForm", src.displayForm);
			
			return obj;
		}
		
	}
	
	public static class BccSerializer implements JsonSerializer<Bcc>{

		@Override
		public JsonElement serialize(Bcc src, Type typeOfSrc,
				JsonSerializationContext context) {
			
			JsonObject obj = new JsonObject();
			obj.addProperty("shorterDisplayForm", src.shorterDisplayForm);
			obj.addProperty("userInputForm", src.userInputForm);
			obj.addProperty("displayForm", src.displayForm);
			
			return obj;
		}
		
	}
	
	public static class CcSerializer implements JsonSerializer<Cc>{

		@Override
		public JsonElement serialize(Cc src, Type typeOfSrc,
				JsonSerializationContext context) {
			
			JsonObject obj = new JsonObject();
			obj.addProperty("shorterDisplayForm", src.shorterDisplayForm);
			obj.addProperty("userInputForm", src.userInputForm);
			obj.addProperty("displayForm", src.displayForm);
			
			return obj;
		}
		
	}
	
	/**
	 * Only the first entry is used, and this getter and each one below return null when the array
	 * is null or empty.
	 */
	public String getFromName() {
		return from != null && from.length > 0 ? from[0].shorterDisplayForm : null;
	}
	
	public String getFromEmail() {
		return from != null && from.length > 0 ? from[0].userInputForm : null;
	}
	
	public String getToName() {
		return to != null && to.length > 0 ? to[0].shorterDisplayForm : null;
	}
	
	public String getToEmail() {
		return to != null && to.length > 0 ? to[0].userInputForm : null;
	}

	public String getCcName() {
		return cc != null && cc.length > 0 ? cc[0].shorterDisplayForm : null;
	}

	public String getCcEmail() {
		return cc != null && cc.length > 0 ? cc[0].userInputForm : null;
	}
	

	public String getBccName() {
		return bcc != null && bcc.length > 0 ? bcc[0].shorterDisplayForm : null;
	}
	
	public String getBccEmail() {
		return bcc != null && bcc.length > 0 ? bcc[0].userInputForm : null;
	}

	public String getGid() {
		return uniqueId;
	}
	
	public void setFileName(String fname) {
		fileName = fname;
	}
	
	public String getFileName() {
		return fileName;
	}

	/**
	 * Filled on the first call to the matching getter and returned unchanged afterwards.
	 */
	List<EmailAddress> ccRecipients;
	List<EmailAddress> bccRecipients;
	List<EmailAddress> toRecipients;

	/**
	 * Returning null for an empty email lets the list builders drop entries that have only a name.
	 */
	static EmailAddress newRecipient(String name, String email) {
		if (!TextUtils.isEmpty(email))
			return new EmailAddress(name, email);
		else
			return null;
	}

	/**
	 * The cached list is mutable and handed out directly, so any edit by a caller shows up in
	 * later calls.
	 */
	public List<EmailAddress> getCCList() {

		if (ccRecipients != null)
			return ccRecipients;
		ccRecipients = new ArrayList<EmailAddress>();

		if ((cc != null) && (cc.length > 0))
			for (Cc r : cc) {
				// getName and getEmail map the shorter display form and the user input form into
				// the address.
				EmailAddress addr = newRecipient(r.getName(), r.getEmail());
				if (addr != null)
					ccRecipients.add(addr);
			}

		return ccRecipients;
	}

	/**
	 * Built the same way as the CC list, from the bcc array.
	 */
	public List<EmailAddress> getBCCList() {

		if (bccRecipients != null)
			return bccRecipients;
		bccRecipients = new ArrayList<EmailAddress>();

		if ((bcc != null) && (bcc.length > 0))
			for (Bcc r : bcc) {
				EmailAddress addr = newRecipient(r.getName(), r.getEmail());
				if (addr != null)
					bccRecipients.add(addr);
			}

		return bccRecipients;
	}

	/**
	 * Built the same way as the CC list, from the to array.
	 */
	public List<EmailAddress> getToList() {

		if (toRecipients != null)
			return toRecipients;
		toRecipients = new ArrayList<EmailAddress>();

		if ((to != null) && (to.length > 0))
			for (To r : to) {
				EmailAddress addr = newRecipient(r.getName(), r.getEmail());
				if (addr != null)
					toRecipients.add(addr);
			}

		return toRecipients;
	}
}
