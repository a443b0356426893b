/*
 * Holds a full mail message for display, built either from a server JSON object through
 * fillFromJson or from one database cursor row, on top of the summary fields inherited from
 * MailMessage. In both paths the HTML body goes into preview and the plain text into label, and
 * ModificationParser may rewrite the body and yield smart date events. Goodmail, official or
 * certified messages in either path have their server id passed to MessageFilter.suppress. The
 * JSON path can also build attachment lists and link tracking data, while the cursor path reads
 * only attachment flags and counts. setAttachments later splits a supplied list into regular and
 * inline attachments.
 */
package com.garrobex.mobile.mailcore.data;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.cache.HtmlParser;
import com.garrobex.mobile.mailcore.cache.MessageFilter;
import com.garrobex.mobile.mailcore.cache.ModificationParser;
import com.garrobex.mobile.mailcore.cache.Utils;
import com.garrobex.mobile.mailcore.calendar.MailFolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FullMailMessage extends MailMessage {

	String baseSubject;
	ArrayList<Person> toRecipients;

	String sentTime;
	ArrayList<Attachment> attachments;
	/**
	 * Set from the JSON hasInlines value, from the HASINLINE column, or by setAttachments when any
	 * attachment is inline.
	 */
	boolean hasInlines = false;
	/**
	 * Stays null until fillFromJson runs with withInlines or setAttachments is called; the cursor
	 * constructor never fills it.
	 */
	ArrayList<Attachment> inlineAttachments = null;

	String messageId;
	String spamReason;

	boolean isSuccess;
	String replyToAddrs;
	boolean hasImages, hasAttachments, hasFailedSpfCheck;
	ArrayList<Person> bccRecipients;
	String displayFrom;
	String filename;
	boolean isPlain = false, canUnsubscribe;
	boolean displayCc;

	String snippet;
	boolean displayBcc;
	boolean isLikelyForward;
	String displayTo;
	boolean isVirusRepaired;
	String folderType;
	String firstAttachmentName;
	String firstAttachmentMimeType;
	String inputFrom;
	boolean isVirusScanned;
	ArrayList<Person> ccRecipients;
	String uniqueId;
	boolean hasLinksAndImages;
	/**
	 * Filled from the JSON inlineImgIds array; the cursor path sets it to an empty list.
	 */
	ArrayList<Integer> inlineImgIds;
	boolean knownSender;
	/**
	 * Only the cursor constructor sets the four snooze fields, and only when its snooze columns
	 * exist.
	 */
	boolean popped;
	boolean snoozed;
	long snoozeDate;
	long popDate;

	public boolean canUnsubscribe() {
		return canUnsubscribe;
	}

	public FullMailMessage() {

	}

	/**
	 * Json parsing c-tor
	 * 
	 * @param obj
	 * @param withTracking
	 */
	public FullMailMessage(JSONObject obj, boolean withTracking,
			boolean withSnippet, boolean withInlines, int accountIndex) {
		// accountIndex is assigned before parsing because fillFromJson passes it into each
		// Attachment it builds.
		this.accountIndex = accountIndex;
		fillFromJson(obj, withTracking, withSnippet, withInlines);
	}

	/**
	 * Overwrites this object's fields from a server JSON message; missing keys fall back to
	 * org.json defaults, so absent strings become "" and absent booleans false. The three switches
	 * decide whether the snippet, the link tracking and smart events, and the attachment lists are
	 * rebuilt; when a switch is off those fields keep their previous values. Unlike the cursor
	 * constructor, it catches nothing, so a non-numeric uniqueId or a bad smart event time reaches
	 * the caller.
	 */
	public void fillFromJson(JSONObject obj, boolean withTracking,
			boolean withSnippet, boolean withInlines) {

		serverId = obj.optInt("uid", 0);
		cid = obj.optString("cid");
		uniqueId = obj.optString("uniqueId");
		// uniqueId must be numeric, since Integer.parseInt throws NumberFormatException otherwise;
		// an empty value leaves the message key unchanged.
		if (!TextUtils.isEmpty(uniqueId))
			setMessageKey(Integer.parseInt(uniqueId));

		toRecipients = new ArrayList<Person>();
		JSONArray recipients = obj.optJSONArray("to");
		if (recipients != null) {

			for (int i = 0; i < recipients.length(); i++) {
				JSONObject receipient = recipients.optJSONObject(i);
				if (receipient != null) {
					Person to = new Person(
							receipient.optString("shorterDisplayForm"),
							receipient.optString("userInputForm"));
					toRecipients.add(to);
				}
			}

		}

		// body
		isPlain = obj.optBoolean("isPlain");
		preview = obj.optString("body");
		label = obj.optString("textPlain");

		// With no HTML body the snippet comes from the plain text in label; otherwise the HTML is
		// converted to text first, and either result is cut to 240 by Utils.truncateText.
		if (withSnippet) {
			// snippet, truncate html from body
			String htmlBody = preview;

			if (TextUtils.isEmpty(htmlBody)) {

				this.snippet = Utils.truncateText(label, 240);

			} else {

				try {
					htmlBody = HtmlParser.htmlToText(htmlBody);
				} catch (OutOfMemoryError e) {
					// After an OutOfMemoryError, htmlBody still holds the raw HTML, so the snippet
					// is cut from the markup instead of converted text.
					Logger2.error("MailApp - FullMailMessage",
							"caught OOM when calling HtmlParser.htmlToText(body)");
					e.printStackTrace();
				}
				snippet = Utils.truncateText(htmlBody, 240);
			}

		}

		// can unsubscribe
		canUnsubscribe = obj.optBoolean("canUnsubscribe");

		// links and smartEvents are replaced only when withTracking is set; otherwise they keep
		// whatever they held before.
		if (withTracking) {

			// Links
			links = new ArrayList<LinkTrackingData>();
			JSONArray linksJson = obj
					.optJSONArray("linkTracking");
			if (linksJson != null) {
				for (int i = 0; i < linksJson.length(); i++) {
					JSONObject link = linksJson.optJSONObject(i);
					if (link != null) {
						LinkTrackingData linkData = new LinkTrackingData(
								link.optString("node"),
								link.optInt("number"),
								link.optString("track_url"));
						links.add(linkData);
					}
				}
			}

			// create smart events data if present in the body
			// get modified body
			ModificationParser parser = new ModificationParser();
			// The parser's map signals a rewritten body through a Boolean under "modifications";
			// only then are "body" and "dateEvents" read, and dateEvents is cast to a list of maps
			// and iterated without a null check.
			Map<String, Object> map = parser.parse(preview);

			// get smart data
			if ((map.get("modifications") != null)
					&& (((Boolean) map.get("modifications"))
							.booleanValue())) {
				preview = (String) map.get("body");
				smartEvents = new ArrayList<SmartEventData>();
				// add smart data
				List<?> dateEvents = (List<?>) map.get("dateEvents");

				for (int i = 0; i < dateEvents.size(); i++) {

					Map<?, ?> evMap = (Map<?, ?>) dateEvents.get(i);
					try {

						String node = (String) evMap.get("node");
						String entry = (String) evMap.get("devent_entry");
						String url = (String) evMap.get("devent_url");
						String date = (String) evMap.get("devent_date");
						// devent_time must be a decimal string, because Long.valueOf throws on
						// anything else; the catch prints and rethrows, so one bad event ends
						// fillFromJson at this point.
						long ts = Long.valueOf((String) evMap
								.get("devent_time"));
						SmartEventData sed = new SmartEventData(node, entry, url,
								date, ts);
						smartEvents.add(sed);
					} catch (Exception ex) {
						ex.printStackTrace();
						throw ex;
					}
				}
			}

		}

		// subject
		subject = obj.optString("subject");

		// inline image ids
		inlineImgIds = new ArrayList<Integer>();
		JSONArray images = obj.optJSONArray("inlineImgIds");
		if (images != null) {

			for (int i = 0; i < images.length(); i++) {
				int imageId = images.optInt(i);
				inlineImgIds.add(imageId);
			}

		}

		isSuccess = obj.optBoolean("isSuccess");
		knownSender = obj.optBoolean("knownSender");

		// from
		JSONArray from = obj.optJSONArray("from");
		if (from != null) {

			// Each non-null entry overwrites sender, so with several from entries the last one
			// wins; an empty or missing array leaves sender unchanged.
			for (int i = 0; i < from.length(); i++) {
				JSONObject senderJson = from.optJSONObject(i);
				if (senderJson != null) {
					Person senderPerson = new Person(
							senderJson
									.optString("shorterDisplayForm"),
							senderJson
									.optString("userInputForm"));
					sender = senderPerson;
				}
			}

		}

		baseSubject = obj.optString("baseSubject");
		sentTime = obj.optString("sentTime");

		messageId = obj.optString("messageID");
		displayCc = obj.optBoolean("displayCc");

		if (withInlines) {

			// inlines
			hasInlines = obj.optBoolean("hasInlines");
			JSONArray inlines = obj.optJSONArray("inlines");

			// Both lists are replaced whenever withInlines is set, even when the JSON has neither
			// an inlines nor an attachments array.
			attachments = new ArrayList<Attachment>();
			inlineAttachments = new ArrayList<Attachment>();

			if (inlines != null) {

				for (int i = 0; i < inlines.length(); i++) {
					JSONObject inline = inlines.optJSONObject(i);
					if (inline != null) {
						String baseType = inline.optString("baseType");
						String subType = inline.optString("subType");
						String contentId = inline.optString("contentId");
						Attachment att;
						// An inline entry without a contentId is treated as a regular attachment;
						// one with a contentId goes into inlineAttachments, marked inline, with
						// hasViews and forwarded forced to false.
						if (TextUtils.isEmpty(contentId)) {
							att = new Attachment(
									inline.optInt("size"),
									inline.optString("name"),
									baseType,
									subType,
									inline.optString("id"),
									inline.optString("url"),
									inline.optBoolean("hasViews"),
									messageKey, accountIndex,
									inline.optBoolean("isForwarded"),
									false, null, cid);
							attachments.add(att);
						} else {

							att = new Attachment(
									inline.optInt("size"),
									inline.optString("name"),
									baseType,
									subType,
									inline.optString("id"),
									inline.optString("url"),
									false, messageKey, accountIndex, false,
									true, contentId, cid);
							inlineAttachments.add(att);

						}

					}
				}

			}

			JSONArray attachmentsArray = obj.optJSONArray("attachments");
			if (attachmentsArray != null) {
				for (int i = 0; i < attachmentsArray.length(); i++) {
					JSONObject inline = attachmentsArray.optJSONObject(i);
					if (inline != null) {
						Attachment att = new Attachment(
								inline.optInt("size"),
								inline.optString("name"),
								inline.optString("baseType"),
								inline.optString("subType"),
								inline.optString("id"),
								inline.optString("url"),
								inline.optBoolean("hasViews"),
								messageKey, accountIndex,
								inline.optBoolean("isForwarded"),
								false, null, cid);
						attachments.add(att);
					}
				}

			}

			// Counts regular attachments only: two inlines that carry a contentId plus one file in
			// attachments yield 1.
			attachmentCount = attachments.size();
			if (attachmentCount > 0) {

				Attachment first = attachments.get(0);
				setFirstAttachmentName(first.getName());
				setFirstAttachmentMimeType(first.getMimeType());

			}

		}

		spamReason = obj.optString("spamReason");
		hasLinksAndImages = obj.optBoolean("hasLinksAndImages");

		displayBcc = obj.optBoolean("displayBcc");
		isLikelyForward = obj.optBoolean("isLikelyForward");
		displayTo = obj.optString("displayTo");
		replyToAddrs = obj.optString("replyToAddrs");
		isVirusRepaired = obj.optBoolean("isVirusRepaired");

		// bcc
		bccRecipients = new ArrayList<Person>();
		JSONArray bcc = obj.optJSONArray("bcc");
		if (bcc != null) {
			for (int i = 0; i < bcc.length(); i++) {
				JSONObject receipient = bcc.optJSONObject(i);
				if (receipient != null) {
					Person to = new Person(
							receipient.optString("shorterDisplayForm"),
							receipient.optString("userInputForm"));
					bccRecipients.add(to);
				}
			}

		}

		folderType = obj.optString("folderType");
		inputFrom = obj.optString("inputFrom");
		isVirusScanned = obj.optBoolean("isVirusScanned");

		folder = obj.optString("folder");
		displayFrom = obj.optString("displayFrom");
		receivedTime = obj.optLong("receivedTime");
		hasImages = obj.optBoolean("hasImages");
		hasAttachments = obj.optBoolean("hasAttachments");
		hasFailedSpfCheck = obj.optBoolean("hasFailedSpfCheck");

		// cc
		ccRecipients = new ArrayList<Person>();
		JSONArray cc = obj.optJSONArray("cc");
		if (cc != null) {
			for (int i = 0; i < cc.length(); i++) {
				JSONObject receipient = cc.optJSONObject(i);
				if (receipient != null) {
					Person to = new Person(
							receipient.optString("shorterDisplayForm"),
							receipient.optString("userInputForm"));
					ccRecipients.add(to);
				}
			}

		}

		// flags.spam comes from the folder name through MailFolder.isSpamName, not from a JSON
		// key.
		flags.spam = MailFolder.isSpamName(folder);
		flags.voicemail = obj.optBoolean("isVoicemail");
		flags.draft = obj.optBoolean("isDraft");
		flags.seen = obj.optBoolean("isSeen");
		flags.official = obj.optBoolean("isOfficialMail");
		flags.certified = obj.optBoolean("isCertifiedMail");
		flags.flagged = obj.optBoolean("isFlagged");
		// isRead is inverted, so a response without isRead marks the message unread.
		flags.unread = !obj.optBoolean("isRead");
		// goodMail stays true once set and otherwise follows knownSender.
		flags.goodMail = flags.goodMail ? true : knownSender;
		// Messages counted as good, official or certified have their serverId passed to
		// MessageFilter.suppress.
		if (flags.goodMail || flags.official || flags.certified)
			MessageFilter.getInstance().suppress(serverId);

	}

	/**
	 * Fills the message from the row the cursor currently points at. Any exception, such as
	 * malformed JSON in the recepient, from_list, bcc or cc columns, is caught and logged, leaving
	 * only the fields set before the failure. Here withSnippet controls only smart event parsing;
	 * the snippet itself always comes from the snippet column.
	 */
	public FullMailMessage(Context ctx, Cursor cur, boolean withSnippet) {

		try {

			accountIndex = cur.getInt(cur.getColumnIndex("aid"));
			messageKey = cur.getInt(cur.getColumnIndex("gid"));
			serverId = cur.getInt(cur.getColumnIndex("lid"));
			cid = cur.getString(cur.getColumnIndex("cid"));
			subject = cur.getString(cur.getColumnIndex("subject"));
			// The row has no separate base subject, so baseSubject mirrors subject.
			baseSubject = subject;
			folder = cur.getString(cur.getColumnIndex("folder_name"));
			receivedTime = cur.getLong(cur.getColumnIndex("date"));
			flags.spam = MailFolder.isSpamName(folder);
			flags.draft = cur.getInt(cur.getColumnIndex("draft")) > 0 ? true
					: false;
			flags.seen = cur.getInt(cur.getColumnIndex("seen")) > 0 ? true
					: false;
			flags.official = cur.getInt(cur.getColumnIndex("official")) > 0 ? true
					: false;
			flags.certified = cur.getInt(cur.getColumnIndex("certified")) > 0 ? true
					: false;
			flags.flagged = cur.getInt(cur.getColumnIndex("flagged")) > 0 ? true
					: false;
			flags.goodMail = cur.getInt(cur.getColumnIndex("goodmail")) > 0 ? true
					: false;
			flags.showImages = cur.getInt(cur.getColumnIndex("show_images")) > 0 ? true
					: false;
			flags.enableLinks = cur.getInt(cur.getColumnIndex("enable_links")) > 0 ? true
					: false;
			flags.hasEmbeddedImages = cur.getInt(cur
					.getColumnIndex("hasEmbededImages")) > 0 ? true : false;

			// from
			String name = cur.getString(cur.getColumnIndex("from_name"));
			String email = cur.getString(cur.getColumnIndex("from_email"));
			sender = new Person(name, email);

			// to
			name = cur.getString(cur.getColumnIndex("to_name"));
			email = cur.getString(cur.getColumnIndex("to_email"));
			recipient = new Person(name, email);

			// time
			receivedTime = cur.getLong(cur.getColumnIndex("date"));
			// sentTime reads the same date column as receivedTime, taken as a string.
			sentTime = cur.getString(cur.getColumnIndex("date"));
			attachmentCount = cur.getInt(cur.getColumnIndex("attachmentCount"));

			canUnsubscribe = cur.getInt(cur.getColumnIndex("can_unsubscribe")) > 0 ? true
					: false;

			// toRecipients stays null unless the recepient column holds JSON; getToRecipients then
			// falls back to the single recipient built above.
			toRecipients = null;

			// recepient
			String recs = cur.getString(cur.getColumnIndex("recepient"));
			JSONArray recepArray = recs != null ? new JSONArray(recs) : null;
			if (recepArray != null) {
				toRecipients = new ArrayList<Person>();

				for (int i = 0; i < recepArray.length(); i++) {

					JSONObject recepJSONObject = recepArray.optJSONObject(i);
					if (recepJSONObject != null) {
						Person recep = new Person(
								recepJSONObject
										.optString("shorterDisplayForm"),
								recepJSONObject
										.optString("userInputForm"));
						toRecipients.add(recep);
					}

				}

			}

			replyToAddrs = cur.getString(cur.getColumnIndex("reply_to"));
			isPlain = cur.getInt(cur.getColumnIndex("isplaintext")) > 0;
			filename = cur.getString(cur.getColumnIndex("filename"));

			// A non-empty filename means the body lives in an account file: filename plus ".txt"
			// fills label for plain messages, and filename plus ".html" fills preview otherwise.
			// On IOException the body stays unset and only an error is logged.
			if (!TextUtils.isEmpty(filename)) {
				try {
					if (isPlain)
						label = Utils.readAccountFile(ctx,
								accountIndex, filename + ".txt");
					else
						preview = Utils.readAccountFile(ctx,
								accountIndex, filename + ".html");
				} catch (IOException e) {

					Logger2.error(
							"MailApp - FullMailMessage",
							" Error loading message boyd from file " + filename
									+ " for account " + accountIndex);

				}

			} else {
				if (isPlain)
					label = cur.getString(cur.getColumnIndex("messagebody"));
				else
					preview = cur.getString(cur.getColumnIndex("messagebody"));

			}

			snippet = cur.getString(cur.getColumnIndex("snippet"));

			// smartdata
			if (withSnippet && !TextUtils.isEmpty(preview)) {
				// Smart events are parsed only when withSnippet is true and preview is non-empty.
				// A rethrown parsing exception lands in the outer catch and skips every field read
				// after this point, such as knownSender, cc and the snooze data.
				ModificationParser parser = new ModificationParser();
				Map<String, Object> map = parser.parse(preview);
				if ((map.get("modifications") != null)
						&& (((Boolean) map.get("modifications"))
								.booleanValue())) {

					preview = (String) map.get("body");

					smartEvents = new ArrayList<SmartEventData>();
					List<?> dateEvents = (List<?>) map.get("dateEvents");

					for (int i = 0; i < dateEvents.size(); i++) {
						Map<?, ?> evMap = (Map<?, ?>) dateEvents.get(i);

						try {

							String node = (String) evMap.get("node");
							String entry = (String) evMap.get("devent_entry");
							String url = (String) evMap.get("devent_url");
							String date = (String) evMap.get("devent_date");
							long ts = Long.valueOf((String) evMap
									.get("devent_time"));

							SmartEventData sed = new SmartEventData(node,
									entry, url, date, ts);
							smartEvents.add(sed);

						} catch (Exception ex) {
							ex.printStackTrace();
							throw ex;
						}

					}

				}
			}

			inlineImgIds = new ArrayList<Integer>();

			knownSender = cur.getInt(cur.getColumnIndex("isknownsender")) > 0 ? true
					: false;
			flags.goodMail = flags.goodMail ? true : knownSender;

			// from list
			String fromList = cur.getString(cur.getColumnIndex("from_list"));
			JSONArray fromListJsonArray = fromList != null ? new JSONArray(
					fromList) : null;

			if (fromListJsonArray != null) {

				for (int i = 0; i < fromListJsonArray.length(); i++) {
					JSONObject fromJSONObject = fromListJsonArray
							.optJSONObject(i);
					if (fromJSONObject != null) {
						Person recep = new Person(
								fromJSONObject
										.optString("shorterDisplayForm"),
								fromJSONObject
										.optString("userInputForm"));
						// As in fillFromJson, the last non-null from_list entry becomes sender,
						// replacing the one built from from_name and from_email.
						sender = recep;
					}

				}

			}

			hasLinksAndImages = cur.getInt(cur
					.getColumnIndex("has_link_and_images")) > 0 ? true : false;

			// bccRecipients
			String bcc = cur.getString(cur.getColumnIndex("bcc"));
			bccRecipients = new ArrayList<Person>();
			JSONArray bccArray = bcc != null ? new JSONArray(bcc) : null;

			if (bccArray != null) {

				for (int i = 0; i < bccArray.length(); i++) {

					JSONObject bccJSONObject = bccArray.optJSONObject(i);
					if (bccJSONObject != null) {
						Person recep = new Person(
								bccJSONObject
										.optString("shorterDisplayForm"),
								bccJSONObject
										.optString("userInputForm"));
						bccRecipients.add(recep);
					}
				}

			}

			// Only flags are read for attachments; attachments and inlineAttachments stay null
			// until setAttachments is called.
			hasAttachments = cur.getInt(cur.getColumnIndex("hasattachment")) > 0 ? true
					: false;
			hasInlines = cur.getInt(cur.getColumnIndex("HASINLINE")) > 0 ? true
					: false;

			// cc
			ccRecipients = new ArrayList<Person>();
			String cc = cur.getString(cur.getColumnIndex("cc"));
			JSONArray ccArray = cc != null ? new JSONArray(cc) : null;
			if (ccArray != null) {

				for (int i = 0; i < ccArray.length(); i++) {

					JSONObject ccJSONObject = ccArray.optJSONObject(i);
					if (ccJSONObject != null) {
						Person recep = new Person(
								ccJSONObject
										.optString("shorterDisplayForm"),
								ccJSONObject
										.optString("userInputForm"));
						ccRecipients.add(recep);
					}

				}

			}

			if (flags.goodMail || flags.official || flags.certified)
				MessageFilter.getInstance().suppress(serverId);

			// Snooze columns are optional in the cursor; when they are absent, the four snooze
			// fields keep false and 0.
			int snoozedColumnIndex = cur.getColumnIndex("snoozed");
			if (snoozedColumnIndex > 0) {

				popped = cur.getInt(cur.getColumnIndex("popped")) == 1;
				snoozed = cur.getInt(cur.getColumnIndex("snoozed")) == 1;
				snoozeDate = cur.getLong(cur.getColumnIndex("snoozeDate"));
				popDate = cur.getLong(cur.getColumnIndex("popDate"));

			}

		} catch (Exception ex) {
			Logger2.error("MailApp - FullMailMessage",
					" problem parsing message " + ex.toString());
		}

	}

	/**
	 * Delegates with withSnippet false, so no smart events are taken from the body.
	 */
	public FullMailMessage(Context ctx, Cursor cur) {
		this(ctx, cur, false);
	}

	/**
	 * When only the single recipient is known, a new one-element list is returned on each call, so
	 * changes to it are not kept; the result is null when neither value is set.
	 */
	public ArrayList<Person> getToRecipients() {
		if (toRecipients == null && recipient != null) {
			ArrayList<Person> list = new ArrayList<Person>();
			list.add(recipient);
			return list;
		} else {
			return toRecipients;
		}
	}

	public void setToRecipients(ArrayList<Person> toRecipients) {
		this.toRecipients = toRecipients;
	}

	public String getSentTime() {
		return sentTime;
	}

	public String getMessageId() {
		return messageId;
	}

	public ArrayList<Attachment> getAttachments() {
		return attachments;
	}

	public boolean hasInlines() {
		return hasInlines;
	}

	public ArrayList<Attachment> getInlineAttachments() {
		return inlineAttachments;
	}

	public String getReplyToAddrs() {
		return replyToAddrs;
	}

	public ArrayList<Person> getBccRecipients() {
		return bccRecipients;
	}

	public void setBccRecipients(ArrayList<Person> bccRecipients) {
		this.bccRecipients = bccRecipients;
	}

	public String getDisplayFrom() {
		return displayFrom;
	}

	public ArrayList<Person> getCcRecipients() {
		return ccRecipients;
	}

	public void setCcRecipients(ArrayList<Person> ccRecipients) {
		this.ccRecipients = ccRecipients;
	}

	@Override
	public void setRecipient(Person p) {
		recipient = p;
	}

	public boolean isPlain() {
		return isPlain;
	}

	@Override
	public void setFolder(String folder) {
		this.folder = folder;
	}

	/**
	 * The fragment is the snippet, so getFragment and setFragment share the field that the JSON
	 * and cursor paths fill.
	 */
	@Override
	public String getFragment() {
		return snippet;
	}

	@Override
	public void setFragment(String fragment) {
		this.snippet = fragment;

	}

	@Override
	public boolean isSpam() {
		return (flags != null) ? flags.spam : false;
	}

	@Override
	public boolean isOfficial() {
		return (flags != null) ? flags.isOfficial() : false;
	}

	/**
	 * Resets both lists and both flags, then sorts each attachment by isInline. attachmentCount is
	 * the full input size with inlines included, unlike fillFromJson: three attachments with one
	 * inline give attachmentCount 3, two regular, one inline and hasInlines true. A null or empty
	 * list leaves both lists empty, both flags false and the first-attachment fields unchanged, as
	 * does a list holding only inlines.
	 */
	public void setAttachments(List<Attachment> attachments) {

		hasInlines = false;
		hasAttachments = false;
		attachmentCount = attachments != null ? attachments.size() : 0;
		inlineAttachments = new ArrayList<Attachment>();
		this.attachments = new ArrayList<Attachment>();

		if (attachmentCount > 0) {

			hasAttachments = true;
			for (Attachment att : attachments) {
				if (att.isInline()) {
					inlineAttachments.add(att);
					hasInlines = true;
				} else {
					this.attachments.add(att);
				}
			}

			if (this.attachments != null && this.attachments.size() > 0) {
				Attachment first = this.attachments.get(0);
				setFirstAttachmentName(first.getName());
				setFirstAttachmentMimeType(first.getMimeType());
				hasAttachments = true;

			}

		}

	}

	/**
	 * Checks the lists rather than hasAttachments or attachmentCount, so it returns false for a
	 * cursor-built message until setAttachments fills them.
	 */
	public boolean hasAnyAttachments() {
		return (attachments != null && attachments.size() > 0)
				|| (inlineAttachments != null && inlineAttachments.size() > 0);

	}
	
	public boolean isSnoozed(){
		return snoozed;
	}
	
	public boolean isPopped(){
		return popped;
	}
	
	public long getSnoozeDate(){
		return snoozeDate;
	}
	
	public long getPopDate(){
		return popDate;
	}
	
	
	/**
	 * Name and type of the first regular attachment, for list display.
	 */
	public void setFirstAttachmentName(String name){
		this.firstAttachmentName = name;
	}

	public void setFirstAttachmentMimeType(String mimeType){
		this.firstAttachmentMimeType = mimeType;
	}

}
