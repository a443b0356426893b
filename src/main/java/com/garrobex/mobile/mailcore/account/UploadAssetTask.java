/*
 * Uploads a stack's cover bitmap as a PNG in a multipart POST to the RPC URL, together with a JSON
 * request part, running on an AsyncTask background thread. doInBackground sends the request, then
 * parses the first line of the reply as a JSON array. On success it stores the returned id in the
 * stacks table and dispatches the request timings. The result is a StringPair of code and message,
 * for example "0" when there is no image or nothing failed, "-1" for an exception or
 * out-of-memory, or the server's errCode and error. onPostExecute then hands the result to
 * handleResult.
 */
package com.garrobex.mobile.mailcore.account;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.MailProvider;
import com.garrobex.mobile.mailcore.SessionManager;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.RequestTiming;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadAssetTask extends AsyncTask<Void, Void, StringPair>{

	
	private int accountId;
	private String stackId;
	private String collectionId;
	/**
	 * A null image makes the task return "0" without any network call.
	 */
	private Bitmap coverImage;
	private boolean cancelled;
	private Context context;
	MailProvider provider;
	private String assetId;
	/**
	 * Created in startRequest and dispatched by logUpload only after a successful reply.
	 */
	RequestTiming request;
	
	public UploadAssetTask(MailProvider provider,Context context,int accountId,String stackId,String collectionId,Bitmap coverImage) {
		this.accountId = accountId;
		this.stackId = stackId;
		this.collectionId = collectionId;
		cancelled = false;
		this.context = context;
		this.provider = provider;
		this.coverImage = coverImage;
	}
	
	/**
	 * The fileName argument goes under the collectionId key, and doInBackground passes the
	 * collection id. The access token is added only when the auth token is non-empty. If any put
	 * throws, the object is never added and "[]" is returned.
	 */
	public String buildRequestJson(String fileName,Account a) {
		JSONArray jarray = new JSONArray();
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("collectionId", fileName);
			jObj.put("action", "UploadAsset");
			
			if (a != null && !TextUtils.isEmpty(a.getAuthToken())) {
				jObj.put("tg", a.getAccessToken());
			}
			
			jarray.put(jObj);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return jarray.toString();
	}
	
	@Override
	protected StringPair doInBackground(Void... params) {
		
		
			final String attachmentFileName;

			if(coverImage != null) {

				String attachmentUrl = AppConfig.getInstance().getRpcUrl();
				HttpURLConnection conn = null;
				DataOutputStream dos = null; 
				DataInputStream inStream = null;
				try {
						// An unknown account id makes startRequest or getHeaders throw
						// NullPointerException, which the catch below turns into "-1".
						Account a = provider.getAccountManager2().findAccountById(accountId);
						startRequest();

						String exsistingFileName = "stackcover.png";
						
						String lineEnd = "\r\n";
						String twoHyphens = "--";
						String boundary =  "--SomeBoundaryStringThatShouldNotMatter";

						URL url = new URL(attachmentUrl);
						conn = (HttpURLConnection)url.openConnection();
						conn.setDoInput(true);
						conn.setDoOutput(true);
						conn.setUseCaches(false);

						conn.setRequestMethod("POST");
						conn.setRequestProperty("Connection", "Keep-Alive");
						
						
						// The account headers are set first, so the multipart Content-Type set
						// next replaces any header of the same name.
						Map<String,String> headers = a.getHeaders();
						for(Map.Entry<String, String> entry : headers.entrySet()) {
							conn.setRequestProperty(entry.getKey(), entry.getValue());
						}
						conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

						dos = new DataOutputStream(conn.getOutputStream());
						// Body layout: a JSON part named requests, then a PNG part named file0,
						// then the closing boundary; every delimiter line is two hyphens followed
						// by the boundary.
						dos.writeBytes(twoHyphens + boundary + lineEnd);
						dos.writeBytes("Content-Disposition: form-data; name=\""+"requests"+"\""+lineEnd);
						dos.writeBytes("Content-Type: application/json"+lineEnd);
						dos.writeBytes(lineEnd);
						dos.writeBytes(buildRequestJson(collectionId, a));
						dos.writeBytes(lineEnd);

						attachmentFileName = exsistingFileName;
						dos.writeBytes(twoHyphens + boundary + lineEnd);
						dos.writeBytes("Content-Disposition: form-data; name=\"file0\";filename=\"" + URLEncoder.encode(attachmentFileName,"UTF-8") +"\"" +lineEnd);
						dos.writeBytes("Content-Type: " + "image/png" + lineEnd);
						dos.writeBytes(lineEnd);
												
						Logger2.info("UploadAssetTask", "uploading bytes : " + coverImage.getByteCount());
						if (coverImage != null) {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							// PNG is lossless, so the quality value is ignored; the whole image is
							// buffered in memory, which is where the OutOfMemoryError handled
							// below can arise.
							coverImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
							byte[] byteArray = stream.toByteArray();
							dos.write(byteArray, 0, byteArray.length);
						}

						// send multipart form data necesssary after file data...
						dos.writeBytes(lineEnd);

						dos.writeBytes(lineEnd);
						dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

						// Reading the response message completes the request, so nothing written
						// after this line reaches the server.
						String serverResponseMessage = conn.getResponseMessage();
						Logger2.info("UploadAssetTask", "Server Upload Response Message: "+serverResponseMessage);
						inStream = new DataInputStream ( conn.getInputStream() );
						BufferedReader  reader = new BufferedReader(new InputStreamReader(inStream));
						// Only the first reply line is read; unless it holds a JSON array whose
						// first element is an object, parsing throws and "-1" is returned.
						String jResponse = reader.readLine();
						Logger2.info("UploadAssetTask", "Server Upload Response Data: "+jResponse);

						dos.flush();
						dos.close();
						inStream.close();

						dos.flush();
						dos.close();
						inStream.close();     
						
						JSONArray objArray = new JSONArray(jResponse);
						JSONObject jObj = objArray.getJSONObject(0);

						// A missing isSuccess counts as a failure.
						if (!jObj.optBoolean("isSuccess")) {
							Logger2.debug("UploadAssetTask", "unable to uploading asset: " + stackId);
							String cerr = jObj.optString("errCode");
							String msg = jObj.optString("error");
							Logger2.debug("UploadAssetTask", "unable to uploading asset for : " + stackId + "errCode: " + cerr + " errorDesc: " + msg);
							return new StringPair(cerr, msg);
						} else {
							// On success the stored id is saved, the reply length and bytes
							// written are recorded, and the timing is dispatched.
							saveAssetId(jObj);
							request.setTimings(jResponse.length(), dos.size(), true);
							logUpload();
						}

				} catch (Exception  e) {
					Logger2.debug("UploadAssetTask", "Exception: " + e.toString());
					return new StringPair("-1", "");
				} catch (OutOfMemoryError err) {
					Logger2.errorWithCause("UploadAssetTask", "Exception: " + err.getMessage(), err);
					System.gc();

					return new StringPair("-1", "");
				} finally {
					// The finally block runs on every path, including the early returns above, so
					// the streams and connection are closed each time.
					if (dos != null) {
						try {
							dos.close();
						} catch (IOException ignored) {
						}
					}
					if (inStream != null) {
						try {
							inStream.close();
						} catch (IOException ignored) {
						}
					}
					if (conn != null) {
						conn.disconnect();
					}
				}
				 if (cancelled) {
		        	return new StringPair("-100001", "");
		         }
			 }
			return new StringPair("0", "");
	}
	
	

	/**
	 * Must run before logUpload; a null or empty guid is sent as an empty string.
	 */
	protected void startRequest() {
		Account a = provider.getAccountManager2().findAccountById(accountId);
		final String email = a.getGuid();
		request = new RequestTiming("UploadAsset", TextUtils.isEmpty(email) ? "" : email, AppConfig.getInstance().getRpcUrl(), "1");
		request.markStart();
	}
	
	protected void logUpload() {
		final SessionManager manager =  SessionManager.getInstance();
		if(manager != null && request != null){
			manager.dispatch(request);
		}
	}
	
	@Override
	protected void onPostExecute(StringPair pair) {
		handleResult(pair);
	}
	
	protected void handleResult(StringPair pair) {
		
		super.onPostExecute(pair);
		
		// The provider is updated only when saveAssetId stored a non-empty id.
		if(!TextUtils.isEmpty(assetId)){
			provider.updateStackAssetId(stackId,assetId);
		}
	}
	
	
	private void saveAssetId(JSONObject jObj) {
		// optString returns an empty string rather than null when id is missing, so the row update
		// below runs then too, while handleResult skips its provider call.
		assetId = jObj.optString("id");
		if(assetId != null){
			ContentValues cv = new ContentValues();
			cv.put("asset_id", assetId);
			context.getContentResolver().update(MailProviderContract.StackColumns.contentUri, cv, "stack_id =?", new String []{stackId});
		}
	}

}
