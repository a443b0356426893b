/*
 * Base for one HTTP exchange. Callers collect URL-encoded parameters, then execute sends them in
 * the query string of a GET, or executePost sends them as a UTF-8 body. Both paths open a
 * connection from HttpConnectionFactory under the request id taken at construction, time the
 * exchange, save selected cookies on the account and pass the text to the callback in the form
 * chosen by an integer flag. A transaction is meant for one send: execute rewrites url with the
 * parameters, so a second call appends them again.
 */
package com.garrobex.mobile.mailcore.transaction;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.ErrorReporter;
import com.garrobex.mobile.mailcore.cache.Stopwatch;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler;
import com.garrobex.mobile.mailcore.io.HttpConnection;
import com.garrobex.mobile.mailcore.io.HttpConnectionFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Transaction {

	protected final ContentResolver resolver;
	
	/**
	 * Encoded key=value strings, or bare values after FormTransaction.addValues; both send paths
	 * join them with &.
	 */
	protected List<String> params = new ArrayList<String>();

	/**
	 * Left null by the constructor without headers; the header-taking constructors replace a null
	 * map with an empty one.
	 */
	protected Map<String, String> headers;

	protected Stopwatch timer;

	/**
	 * Taken from HttpConnection once per transaction and printed in front of every log line.
	 */
	protected int requestId;

	/**
	 * The account that receives the cookies saveCookies picks out; null turns cookie saving off.
	 */
	protected Account cookieStore;
	
	protected BaseResponseHandler callback;
	
	protected String url;

	/**
	 * 0 when built by the constructor without a timeout; passed unchanged to openConnection.
	 */
	protected int timeout;

	/**
	 * The URL length for a GET or the body byte count for a POST; responseSize counts characters
	 * of the response text.
	 */
	protected int requestSize;

	protected int responseSize;

	public Transaction(Account account, Context context, BaseResponseHandler callback, String url, int readTimeout) {
		this.resolver = context.getContentResolver();
		this.callback = callback;
		this.url = url;
		cookieStore = account;
		timeout = readTimeout;
		timer = new Stopwatch();
		requestId = HttpConnection.nextRequestId();
	}

	public Transaction(Account account, Context context, BaseResponseHandler callback, String url,
					   Map<String, String> headers, int readTimeout) {
		this(account, context, callback,url, readTimeout);
		this.headers = headers == null ? new HashMap<String, String>() : headers;
	}

	public Transaction(Account account, Context context, BaseResponseHandler callback, String url,
					   Map<String, String> headers) {
		this(account, context, callback, url, headers, 0);
	}

	public void log(String msg) {
		// Prints the request id right-aligned in four columns, so id 7 gives "   7 GET: ...".
		Logger2.debug("Transaction", new Formatter(Locale.ENGLISH).format("% 4d %s", requestId, msg).toString());
	}
	
	public String get() throws BaseResponseHandler.ServiceException, JSONException {
		return execute(2);
	}
	
	/**
	 * Appends the parameters to url, sends, saves cookies, reads the text and hands it to
	 * handleResponse. A NullPointerException anywhere in that sequence is treated as an
	 * unreachable host: a canned error replaces the text, an event is logged and the callback
	 * still receives it. An IOException is reported to the connection and rethrown as
	 * ServiceException with code -500. A JSONException from parsing reaches the caller, and the
	 * connection is disconnected on every path.
	 */
	public String execute(int callbackFlag) throws BaseResponseHandler.ServiceException, JSONException {
		HttpConnection connection = HttpConnectionFactory.create(requestId);

		String responseText = null;

		appendParams();
		log("GET: " + url);

        try {
            connection.openConnection(url, headers, timeout);

            connection.onBeforeRequest();
            // Only the URL length counts here, since a GET carries its parameters in the URL.
            requestSize = url.length();

            timer.start();
            int responseCode = connection.getResponseCode();

            connection.onAfterRequest();

            log("Response code: " + responseCode);

            saveCookies(connection.getSetCookies());
            responseText = connection.readText();
            timer.stop();
            responseSize = responseText.length();

            handleResponse(responseText, callbackFlag);

        } catch (NullPointerException e) {
            responseText = errorResponse(callbackFlag == 2);

            ErrorReporter.getInstance().logEvent("network_error", "Application host is not available");

            handleResponse(responseText, callbackFlag);
        } catch (IOException e) {
            connection.onError(e);

            throw new BaseResponseHandler.ServiceException("Network Error", e, "-500");
        } finally {
            connection.disconnect();
        }
        log("Response: " + responseText);

        return responseText;
	}

	/**
	 * Adds ? or & depending on whether url already has a query, then the joined parameters. Every
	 * + in the result, including any in the base URL, becomes %20, turning URLEncoder's space into
	 * percent form: "q=a+b" becomes "q=a%20b". A literal plus was already encoded as %2B, so it is
	 * unaffected.
	 */
	private void appendParams() {
		StringBuilder ub = new StringBuilder(url);

		if (params.size() > 0) {
			if (url.indexOf("?") < 0)
				ub.append('?');
			else
				ub.append('&');

			ub.append(TextUtils.join("&", params));
		}

		url = ub.toString().replace("+", "%20");
	}

	// flag: 1 string, 2 JSON array, 3 JSON object, 5 string with callback errors ignored
	private void handleResponse(String responseText, int flag) throws BaseResponseHandler.ServiceException, JSONException{
		// Any other flag, such as 0 or 4, does nothing. Flag 2 parses the text even without a
		// callback, so invalid JSON still throws.
		switch (flag) {
			case 1:
				if (callback != null)
					callback.applyResponse(responseText, resolver);
				break;
			case 2:
				JSONArray jsonArray = new JSONArray(responseText);
				if (callback != null) {
					callback.applyArrayResponse(jsonArray, resolver);
				}
				break;
			case 3:
				if (callback != null) {
					callback.applyJsonResponse(new JSONObject(responseText));
				}
				break;
			case 5:
				if (callback != null) {
					try {
						callback.applyResponse(responseText, resolver);
					} catch (Exception e) {
						// callback errors are ignored for form responses
					}

				}
				break;
                default:break;
			}
	}
	
	/**
	 * Same as send(false), so the response is parsed as a JSON array.
	 */
	public String post() throws IOException, JSONException {
		return send(false);
	}
	
	/**
	 * true selects flag 0, which passes the raw text to applyResponse; false selects flag 2, which
	 * parses it as a JSON array.
	 */
	public String send(boolean mIsBlocking) throws IOException, JSONException {
		return mIsBlocking ? executePost(0) : executePost(2);
	}
	
	/**
	 * Sends the parameters joined by & as a UTF-8 body, or for flag 4 only the first entry, then
	 * dispatches the response by flag. Flags 0, 1 and 4 pass the raw text, flag 2 parses an array,
	 * and other flags do nothing. Callback exceptions are printed and rethrown, an IOException is
	 * also reported to the connection first, and disconnect runs on every path.
	 */
	public String executePost(int callbackFlag) throws IOException, JSONException {
		String response = null;
		HttpConnection connection = HttpConnectionFactory.create(requestId);
		String paramString = TextUtils.join("&", params);
		
		// form values: the first parameter is sent as the whole body
		if (callbackFlag == 4) paramString = params.isEmpty() ? "" : params.get(0);
		log("POST: " + url);
		
		try {
			connection.openConnection(url, headers, timeout);

			byte[] paramBytes = paramString.getBytes("utf-8");

	        connection.writeBody(paramBytes);
			requestSize = paramBytes.length;

			// The timer runs from just before the response code is read until the body has been
			// read, so writing the body is not counted.
			timer.start();
            int responseCode = connection.getResponseCode();
			
            log("Got response code: " + responseCode);
			
            saveCookies(connection.getSetCookies());

			response = connection.readText();
            responseSize = response.length();
            timer.stop();
			
			if (response != null) {
				try {
					switch (callbackFlag) {
						case 2 : 
							JSONArray jsonArray;
							try {
								jsonArray = new JSONArray(response);
							} catch (Exception e) {
								// an unparseable body is replaced by the error array
								response = errorResponse(true);
								jsonArray = new JSONArray(response);
							}
							if (callback != null) {
								callback.applyArrayResponse(jsonArray, resolver);
							}
							break;
						case 0:
						case 1: 
						case 4:
							if (callback != null){
			                    callback.applyResponse(response, resolver);
			                }
							break;
						default : break; 
					}

				} catch (Exception e) {
					if (e instanceof IOException) {
						connection.onError((IOException) e);
					}
					e.printStackTrace();
					throw e;
				}
			}
		} finally {
			connection.disconnect();
		}

		return response;
	}

	/**
	 * From each Set-Cookie header, only the first attribute starting with NSC_ or L7Id is saved
	 * before moving on to the next header, so "NSC_x=1; Path=/" saves "NSC_x=1". Headers with
	 * neither prefix are ignored, and nothing happens without an account or cookies.
	 */
	void saveCookies(String[] cookies) {
		if (cookieStore == null || cookies == null || cookies.length <= 0) {
			log("No cookies to process!");
			return;
		}
		for (String cookie : cookies) {
			String[] temp = TextUtils.split(cookie, ";");
	    	if (temp != null) {
	    		for(String cookieElement : temp) {
					cookieElement = cookieElement.trim();
	    			if(cookieElement.startsWith("NSC_") || cookieElement.startsWith("L7Id")) {
	                	log("Saving Cookie: " + cookieElement);
	    				cookieStore.saveCookie(cookieElement);
	    				break;
	    			}
	    		}
	    	}
		}
	}
	
	/**
	 * Flag 2 needs the array form so that JSONArray can parse it; GET with other flags uses the object form.
	 * org.json accepts the unquoted keys and the ERR500 value.
	 */
	private String errorResponse(boolean asArray) {
		// Build error msg
		String errorMsg = "Application host is not available";
		String json = "";
		String errCode = "ERR500";
		
			if (asArray) {
				json = "[{errCode:"+ errCode +",isSuccess:false,error:\""+ errorMsg +"\"}]";
			} else {
				json = "{errCode:"+ errCode +",isSuccess:false,error:\""+ errorMsg +"\"}";
			}
		return json;
	}
	
	public long getRequestSize() {
        return requestSize;
    }

    public long getResponseSize() {
        return responseSize;
    }

    /**
     * Measured between timer start and stop in the last send.
     */
    public long getElapsed() {
        return timer.elapsedMillis();
    }

	/**
	 * Add a string to parameter list
	 */
	public void addParam(String key, String value) {
		try {
			String encodedKey = URLEncoder.encode(key, "UTF-8");
			String encodedValue = URLEncoder.encode(value, "UTF-8");
			params.add(encodedKey + "=" + encodedValue);
		} catch (NoSuchFieldError e) {
			log("Exception no such field parameter");
			params.add(key + "=" + value);
		} catch (Exception e) {
			log("Exception appending parameter");
		} 
	}
}
