/*
 * Uploads a compose draft's local attachments one at a time as multipart POSTs to the configured
 * RPC URL, off the UI thread. doInBackground picks the first local attachment without a part id,
 * sends an AddPart request and the file bytes, and applies the server reply. saveDraft then moves
 * draftId to the returned saved message UID and keeps the old id in previousDraftId. The draft is
 * reloaded under the new id and the loop repeats until nothing is pending, with cancel checks
 * before and between uploads. onPostExecute turns the resulting code pair into an idle state and,
 * unless cancelled, a notification.
 */
package com.garrobex.mobile.mailcore.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.MailProvider;
import com.garrobex.mobile.mailcore.SessionManager;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.cache.MessageJsonWriter;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.LocalAttachment;
import com.garrobex.mobile.mailcore.calendar.RequestTiming;
import com.garrobex.mobile.mailcore.config.AppConfig;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload attachments
 */
public class AttachmentsUploaderTask extends AsyncTask<Void, AttachmentLink, StringPair> {

	private int accountId;
	private int draftId;
	/**
	 * Holds the draft id from before the latest saveDraft; onProgressUpdate passes it on with each
	 * finished attachment.
	 */
	private int previousDraftId;
	private boolean notifyOnFinish;
	/**
	 * Written only by refreshCancelled; doInBackground reads it right after each refresh.
	 */
	private boolean cancelled;
	private Context appContext;
	/**
	 * Replaced by startUploadTracking for every upload, so it is null until the first upload
	 * starts, which submitTracking checks.
	 */
	RequestTiming uploadTracker;
	MailProvider session;

	/**
	 * Attachment list of the most recently parsed draft, replaced after each reload.
	 */
	private ArrayList<AttachmentLink> attachments;

	public AttachmentsUploaderTask(MailProvider session, Context appContext, int accountId, int draftId, boolean notifyOnFinish) {
		this.accountId = accountId;
		this.draftId = draftId;
		// previousDraftId equals draftId until saveDraft takes the message's draft lid.
		this.previousDraftId = draftId;
		this.notifyOnFinish = notifyOnFinish;
		this.cancelled = false;
		this.appContext = appContext;
		this.session = session;
	}

	/**
	 * Reads the stored upload state for the account and draft and counts the task as cancelled
	 * when that state equals DraftManager.DRAFT_FOLDER_ID.
	 */
	public synchronized boolean refreshCancelled(int accountId, int draftId) {
		int updateState = QueryHelper.getUploadState(appContext, accountId, draftId);
		cancelled = (updateState == DraftManager.DRAFT_FOLDER_ID);
		return cancelled;
	}
	
	/**
	 * Builds a one-element JSON array string such as [{"SourceMsgUID":"42","action":"AddPart"}],
	 * with a "tg" entry added only for a non-null account whose auth token is non-empty. On a
	 * JSONException the array built so far is still returned.
	 */
	public String buildAddPartRequest(int partId, Account account) {
		JSONArray requests = new JSONArray();
		try {
			JSONObject request = new JSONObject();
			request.put("SourceMsgUID",String.valueOf(partId));
			request.put("action","AddPart");
			if(account != null && !TextUtils.isEmpty(account.getAuthToken())) {
				request.put("tg",account.getAccessToken());
			}
			requests.put(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return requests.toString();
	}

	/**
	 * Returns the first LocalAttachment that is not remote and whose part id is empty or "0",
	 * stamping the current draftId on it as upload id and progress. Null means no work is left and
	 * ends the upload loop; e.g. part ids "", "12" select the first entry if it is local.
	 */
	LocalAttachment findPendingAttachment(ArrayList<AttachmentLink> attachments) {
		for (AttachmentLink att : attachments) {
			if (TextUtils.isEmpty(att.getPartId()) || att.getPartId().equalsIgnoreCase("0")) {
				if (att instanceof LocalAttachment) {
					LocalAttachment attachment = (LocalAttachment) att;
					if (!attachment.isRemote()) {
						attachment.setUploadId(this.draftId);
						attachment.setProgress(this.draftId);
						return attachment;
					}
				}
			}
		}
		return null;
	}
	
	private void applyUploadResponse(LocalAttachment attachment, JSONArray attServerResponses) {

		// Only the last entry of the server's attachments array is taken as the file just sent;
		// missing keys give "" for id and name and 0 for size.
		JSONObject attServerResp = attServerResponses.optJSONObject(attServerResponses.length()-1);

		attachment.setPartId(attServerResp.optString("id"));
		attachment.setLabel(attServerResp.optString("name"));
		attachment.setSize(attServerResp.optInt("size"));
        // The upload id here is still the draftId set by findPendingAttachment, because
        // doInBackground sets savedMsgUID only after this call.
        attachment.setDownloadUrl(AttachmentLink.buildSaveUrl(attachment,attachment.getUploadId()));

	}

	/**
	 * Must run after the attachment's upload id holds savedMsgUID: that id becomes draftId, the
	 * draft lid and both the draft and source UIDs, with both folders set to "Drafts".
	 */
	void saveDraft(MailMessage messageObj, LocalAttachment savedAttachment) {
		previousDraftId = messageObj.getDraftLid();
		draftId = savedAttachment.getUploadId();

		messageObj.setDraftLid(draftId);
		messageObj.setDraftMsgUid(Integer.toString(savedAttachment.getUploadId()));
		messageObj.setDraftMsgFolder("Drafts");
		messageObj.setSourceMsgUid(Integer.toString(savedAttachment.getUploadId()));
		messageObj.setSourceMsgFolder("Drafts");

		// Clears the original draft context to -1 for both values, keeping only the draft account
		// id.
		messageObj.setOriginalDraftContext(messageObj.getDraftAccountId(), -1, -1);

		String jsonBody=null;
		StringWriter sw = new StringWriter();
		try {
			// If serializing fails, jsonBody stays null and notifyDraftUpdated still receives it.
			MessageJsonWriter.writeMessageSpaced(sw, messageObj, "SaveMessage", false);
			jsonBody = sw.toString();
		} catch (Exception e) {
			Logger2.errorWithCause("AttachmentsUploaderTask", "Exception while creating message json",e);
		} finally{
			try{sw.close();}catch(Exception e){}
		}

		// Tells the session the draft moved from previousDraftId to the new draftId.
		session.notifyDraftUpdated(previousDraftId, this.draftId, this.accountId, jsonBody);

	}

	/**
	 * Unlike the first read in doInBackground, an empty stored body gives null here without
	 * parsing.
	 */
	MailMessage loadMessage(int accountId, int draftId) {
		String messageBody = QueryHelper.getMessageBody(appContext.getContentResolver(), accountId, draftId);
		MailMessage messageObj = !TextUtils.isEmpty(messageBody) ? MessageJsonWriter.parseComposeMessage(messageBody,
				session.getAccountManager2().getAccounts(), accountId) : null;
		return messageObj;
	}

	@Override
	protected StringPair doInBackground(Void... unused) {
		String messageBody = QueryHelper.getMessageBody(appContext.getContentResolver(), this.accountId, this.draftId);
		MailMessage messageObj = MessageJsonWriter.parseComposeMessage(messageBody,
				this.session.getAccountManager2().getAccounts(), this.accountId);
		// "-1" makes onPostExecute send a plain failure notification.
		if (messageObj == null) {
			return new StringPair("-1", "");
		}
		attachments = messageObj.getAttachments();

		// Checked before any network work so a cancelled draft returns "-100001" without a
		// request.
		refreshCancelled(this.accountId, this.draftId);
		if (cancelled) {
			
			return new StringPair("-100001", "");
		}

		LocalAttachment pendingAttachment = findPendingAttachment(attachments);

		while (pendingAttachment != null) {
			Logger2.debug("AttachmentsUploaderTask", "Uploading attachements: " + pendingAttachment.getLabel());
			LocalAttachment attachment = pendingAttachment;
			// The part's content type starts as the attachment's path value and becomes
			// "image/png" only when a sampled copy is written.
			String mimeType = attachment.getPath();
			String pathToFile = attachment.getFilePath();

			String crlf = "\r\n";
			String twoHyphens = "--";
			// The body holds a "requests" JSON part and a "file0" part and ends with the boundary
			// plus "--"; because the boundary itself starts with "--", every delimiter line begins
			// with four hyphens.
			String boundary = "--SomeBoundaryStringThatShouldNotMatter";
			AppConfig conf = AppConfig.getInstance();

			String url =  conf.getRpcUrl();

			FileInputStream fileInputStream = null;
			try {

				Account account = session.getAccountManager2().getAccountById(accountId);
				// Timing starts before the connection opens, so it covers sending and reading the
				// reply.
				startUploadTracking();
				// Opening the connection to Server
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				for (Map.Entry<String, String> entry : account.getHeaders().entrySet()) {
					conn.setRequestProperty(entry.getKey (), entry.getValue());
				}
				// Set after the account headers, so it replaces any Content-Type among them.
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

				DataOutputStream request = new DataOutputStream(conn.getOutputStream());

				request.writeBytes(twoHyphens + boundary + crlf);
				request.writeBytes("Content-Disposition: form-data; name=\"requests\"" + crlf);
				request.writeBytes("Content-Type: application/json" + crlf + crlf);
				// At this point the upload id still equals draftId, so AddPart names the current
				// draft as the source message.
				request.writeBytes(buildAddPartRequest(attachment.getUploadId(), account));
				request.writeBytes(crlf + twoHyphens + boundary + crlf);

				// The label is URL-encoded as UTF-8, so "a b.png" is sent as "a+b.png".
				request.writeBytes("Content-Disposition: form-data; name=\"file0\";filename=" + "\""
						+ URLEncoder.encode(attachment.getLabel(), "UTF-8") + "\"" + crlf);

				// Reading the file

                int sampleSize = attachment.getAttempts();
                // sampled copy of the image, only set when one was written
                File f = null;
                // The attachment's attempts value serves as inSampleSize; 4, for example, decodes
                // about a quarter of the width and height. If decoding gives null or the directory
                // cannot be made, the original file and type are sent.
                if (sampleSize > 1) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    FileInputStream fileInputStream1 = new FileInputStream(new File(pathToFile));
                    Bitmap b1;
                    try {
                        b1 = BitmapFactory.decodeStream(fileInputStream1, null, options);
                    } finally {
                        fileInputStream1.close();
                    }
                    if (b1 != null) {
                        File filetemp = new File(Environment.getExternalStorageDirectory(), "sampledimages");
                        if (filetemp.isDirectory() || filetemp.mkdirs()) {
                            // The sampled PNG is written under external storage in
                            // "sampledimages", named by the attachment label.
                            String sampledPath = filetemp.getPath() + File.separator + File.separator + attachment.getLabel();
                            f = new File(sampledPath);
                            FileOutputStream fOut = new FileOutputStream(f);
                            b1.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                            fOut.close();
                            pathToFile = sampledPath;
                            mimeType = "image/png";
                            Logger2.debug("AttachmentsUploaderTask", "saved file" + pathToFile);
                        }
                    }
                }

				// Written after the optional swap so the header matches the bytes that follow.
				request.writeBytes("Content-Type: " + mimeType + crlf + crlf);

                fileInputStream = new FileInputStream(new File(pathToFile));
                // Chunks are at most 1048576 bytes and sized by available(); the buffer is sized
                // from the first value, so an empty file gives a zero-length buffer and an empty
                // file part.
                int bytesAvailable = Math.min(fileInputStream.available(), 1048576);

				byte[] buffer = new byte[bytesAvailable];

				// Read file
				int bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);

				// Stops when read returns 0 or -1.
				while (bytesRead > 0) {
					Logger2.debug("AttachmentsUploaderTask", "original attachment size " + attachment.getSize());
					// write to RPC
					Logger2.debug("AttachmentsUploaderTask", "Writing " + bytesRead + " bytes to output stream...");
					request.write(buffer, 0, bytesRead);

					bytesAvailable = Math.min(fileInputStream.available(), 1048576);
					bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);

				}

				request.writeBytes(crlf);
				request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

				// Response message from the server
				Logger2.debug("AttachmentsUploaderTask", "Server Upload Response Message: "
						+ conn.getResponseMessage());
				// Read the response
				DataInputStream inStream = new DataInputStream(conn.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
				// Only the first line of the reply is read; it must hold the whole JSON array.
				String response = reader.readLine();

				Logger2.debug("AttachmentsUploaderTask", "Server Upload Response Data: " + response);

				if (fileInputStream != null) {
					fileInputStream.close();
				}

				request.flush();
				request.close();
				inStream.close();

                // Removes the sampled copy once sent; pathToFile points to it only when f was set.
                if (sampleSize > 1 && f != null) {
                    File file = new File(pathToFile);
                    if(file != null){
                        file.delete();
                    }
                }

                // A reply that is not a JSON array with an object first throws and ends as "-1" in
                // the general catch.
                JSONArray resJson = new JSONArray(response);
                JSONObject jsonResp = resJson.getJSONObject(0);

				// A server failure returns its errCode and error text at once, skipping any
				// remaining attachments.
				if (!jsonResp.optBoolean("isSuccess")) {

					Logger2.debug("AttachmentsUploaderTask", "unable to uploading attachements: " + attachment.getLabel());
					String errCode = jsonResp.optString("errCode");
					String  errorDesc = jsonResp.optString("error");
					Logger2.debug("AttachmentsUploaderTask", "unable to uploading attachements: " + attachment.getLabel() + "errCode: "+ errCode+" errorDesc: "+errorDesc);
					return new StringPair(errCode, errorDesc);

				} else {
					JSONArray attResp = jsonResp.optJSONArray("attachments");
					messageObj.updateAttachments(attResp);
					applyUploadResponse(attachment, attResp);

					JSONArray emailInlineAttatchments = jsonResp.optJSONArray("inlines");
					if (emailInlineAttatchments != null && emailInlineAttatchments.length() > 0) {
						messageObj.parseInlineAttachments(emailInlineAttatchments);
					}

					// getInt throws when savedMsgUID is missing, which ends the task with "-1".
					attachment.setUploadId(jsonResp.getInt("savedMsgUID"));

					// Must follow the upload id update above, since saveDraft reads the new id
					// from the attachment.
					saveDraft(messageObj, attachment);

					// The UI-thread handler asks the session to sync this attachment for previousDraftId.
					publishProgress(attachment);
					stopUploadTracking();
					// Records the reply length in characters and the bytes written, as counted by
					// DataOutputStream.size().
					uploadTracker.setTimings(response.length(), request.size(), true);
					
					submitTracking(); 
				}

			} catch (FileNotFoundException e) {
				// A missing file is reported to the session and returned as "-2" with the path as
				// detail.
				String callbackSessionInfo = session.getCallbacks().getSessionInfo();

				session.reportError(new Exception(
						"AttachmentsUploaderTask::doInBackground(), pathToFile:" + pathToFile + ", "
								+ callbackSessionInfo + " " + e.toString()));
				Logger2.error("AttachmentsUploaderTask", "+++ +++ Exception: " + e.toString()
						+ ", pathToFile:" + pathToFile + ", " + callbackSessionInfo);
				return new StringPair("-2", pathToFile);
			} catch (OutOfMemoryError oome) {
				Logger2.errorWithCause("AttachmentsUploaderTask", "Exception: " + oome.getMessage(), oome);
				System.gc();
				return new StringPair("-1", "");
			} catch (Exception e) {
				String callbackSessionInfo = session.getCallbacks().getSessionInfo();

				session.reportError(new Exception(
						"AttachmentsUploaderTask::doInBackground(), pathToFile:" + pathToFile + ", "
								+ callbackSessionInfo + " " + e.toString()));
				Logger2.error("AttachmentsUploaderTask", "+++ +++ Exception: " + e.toString()
						+ ", pathToFile:" + pathToFile + ", " + callbackSessionInfo
						+ ", return new ErrorStatus(\"-1\", \"\")");
				return new StringPair("-1", "");
			} finally {
				// On the success path the stream is already closed, and closing a FileInputStream
				// again does nothing.
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (Exception e) {
					}
				}
			}

			// Checked against the new draftId that saveDraft just set.
			this.refreshCancelled(this.accountId, this.draftId);
			if (cancelled) {

				return new StringPair("-100001", "");
			}

			// Reloads under the new id so the next pending attachment is chosen from the saved
			// draft; a missing body ends with "-1".
			messageObj = loadMessage(this.accountId, this.draftId);
			if (messageObj != null) {
				attachments = messageObj.getAttachments();
				// A null or empty list ends the loop with success.
				pendingAttachment = attachments != null && attachments.size() > 0 ? findPendingAttachment(attachments) : null;
			} else
				return new StringPair("-1", "");
		}

		//success
		return new StringPair("0", "");
	}


	/**
	 * Starts a fresh "AddPart" timing keyed by the account guid, or "" when none, and the RPC URL.
	 */
	protected void startUploadTracking(){
		Account a = session.getAccountManager2().getAccountById(accountId);
		String guid = a.getGuid();
		if(TextUtils.isEmpty(guid)){
			guid = "";
		}
		AppConfig conf = AppConfig.getInstance();
		String url =  conf.getRpcUrl();
		uploadTracker = new RequestTiming("AddPart", guid, url, "1");
		uploadTracker.markStart();
	}
	
	protected void stopUploadTracking(){
		uploadTracker.markEnd();
	}
	
	/**
	 * Dispatches only when both the session manager and a timing exist.
	 */
	protected void submitTracking(){
		SessionManager sessionManager = SessionManager.getInstance();
		if(sessionManager != null && uploadTracker != null){
			sessionManager.dispatch(uploadTracker);
		}
	}
	
	/**
	 * Turns an error code into a numeric string: "-1" and "-2" pass through, text containing "ERR"
	 * loses its first three characters ("ERR205" gives "205"), and "code:17" gives "17". Anything
	 * else, including an empty value or "a:b:c", gives "0".
	 */
	String parseErrorCode(String errorDesc){
		String result = "0";
		if (!TextUtils.isEmpty(errorDesc)) {
			if (errorDesc.equals("-1") || errorDesc.equals("-2")) {
				return errorDesc;
			} else if(errorDesc.contains("ERR")) {
				result = errorDesc.substring(3);
			} else {
				String[] descParts = errorDesc.split(":");
				if (descParts != null && descParts.length == 2) {
					result = descParts[1];
				}
			}
		}
		return result;
	} 

	@Override
	protected void onPostExecute(StringPair receivedResult) {
		// The upload state returns to idle for every result, cancellation included.
		DraftManager.setDraftUploadState(appContext, this.accountId, this.draftId, DraftManager.STATE_IDLE);

		// A cancelled upload ends with no notification.
		if (!"-100001".equals(receivedResult.first)) {

			if ("-1".equals(receivedResult.first)) { 
				session.getNotificationManager().notifyFailure(appContext, this.accountId, this.draftId);
			} else {
				// Parses the code to an int, retrying once on the parsed text; if both fail, -1 is
				// sent. E.g. "ERR12" becomes "12" and then 12.
				String tmpStr = parseErrorCode(receivedResult.first);
				int intToSend = -1;
				try {
					intToSend = Integer.parseInt(tmpStr);
				} catch (Exception e) {
					try{
						intToSend = Integer.parseInt(parseErrorCode(tmpStr));
					}catch(Exception e1){
						
					}
				}

				// For a missing file the second value is the path, passed to the code-only
				// notification.
				if ("-2".equals(receivedResult.first)){
					session.getNotificationManager().notifyFailureWithCode(appContext, this.draftId, this.accountId, intToSend,
							receivedResult.first, receivedResult.second);
				}else{
					session.getNotificationManager().notifyFailureWithCodeAndFlag(this.appContext, this.draftId,
							this.accountId, this.notifyOnFinish, intToSend, receivedResult.first, receivedResult.second);
				}
			}
		}
	}

	@Override
	protected void onProgressUpdate(AttachmentLink... values) {
		if (session != null) {
			// Sends the first published attachment with previousDraftId, the draft id from before
			// the save that followed its upload.
			session.requestAttachmentSync(true, this.previousDraftId, values[0]);
		}
	}

}
