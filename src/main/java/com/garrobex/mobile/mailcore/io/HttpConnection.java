/*
 * Wraps one HttpURLConnection per instance for a single request, tagging its log lines with a
 * request id from a shared counter. Calls must follow an order: openConnection sets the connection
 * that every other method uses, writeBody optionally turns the request into a POST and must come
 * before reading, then the response is read through getResponseCode, readBody or readText and
 * getSetCookies, and disconnect ends it. An optional static SSL socket factory is installed on
 * each https connection opened.
 */
package com.garrobex.mobile.mailcore.io;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.config.AppConfig;

/**
 * Network IO facade over HttpURLConnection;
 */
public class HttpConnection {
	public static SSLSocketFactory sslSocketFactory = null;

    /** Source of request ids shown in log output **/
	private static int connectionCounter = 0;

	protected HttpURLConnection connection;

    /** Request id shown in log output **/
	protected int requestId;

	public static synchronized int nextRequestId() {
		// Post-increment under the class lock, so ids start at 0 and concurrent callers get
		// distinct values.
		return connectionCounter++;
	}

	public HttpConnection() {
		this(nextRequestId());
	}

	public HttpConnection(int requestId) {
		this.requestId = requestId;
	}

	public void logMessage(String msg) {
		Logger2.debug(
				"HURLR",
				new Formatter(Locale.ENGLISH).format("% 6d %s", requestId, msg)
						.toString());
	}

	public HttpURLConnection openConnection(String url,
			Map<String, String> header, int timeout) throws IOException {
		return openConnection(new URL(url), header, timeout);
	}

    /** Opens and configures the connection; timeout is in seconds, 61 when not positive **/
	public HttpURLConnection openConnection(URL url,
			Map<String, String> header, int timeout) throws IOException {
		logMessage("URL " + url.toString());
		connection = (HttpURLConnection) url.openConnection();
		if (timeout <= 0) {
			timeout = 61;
		}
		// For example, 30 becomes 30000 ms, applied to both the connect and the read limit.
		timeout = timeout * 1000;
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		// Redirects are not followed, so a 3xx response reaches the caller as is.
		connection.setInstanceFollowRedirects(false);
		if ("https".equals(url.getProtocol()) && sslSocketFactory != null) {
			((HttpsURLConnection) connection)
					.setSSLSocketFactory(sslSocketFactory);
		}
		if (!header.containsKey("User-Agent")) {
			// Writes into the caller's map, which therefore must be mutable; a User-Agent the
			// caller supplies is kept.
			header.put("User-Agent", AppConfig.getInstance().getUserAgent());
		}
		applyHeaders(header);
		return connection;
	}

	public void writeBody(byte[] data) throws IOException {
		writeBody(data, null);
	}

	protected void writeBody(byte[] data, String contentType)
			throws IOException {
		// With null data or no open connection nothing is written, and the request keeps the
		// method it was opened with, GET by default.
		if (data != null && connection != null) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			if (contentType == null) {
				contentType = "application/x-www-form-urlencoded; charset=utf-8";
			}
			connection.addRequestProperty("Content-Type", contentType);
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			wr.write(data);
			wr.close();
		}
	}

    /** adds all given headers to the request **/
	public void applyHeaders(Map<String, String> header) {
		for (String key : header.keySet()) {
			String value = header.get(key);
			connection.addRequestProperty(key, value);
		}
	}

	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	public String getResponseMessage() throws IOException {
		return connection.getResponseMessage();
	}

	public void disconnect() {
		connection.disconnect();
	}

    /** returns the raw response stream, or the error stream if the request failed **/
	public InputStream getResponseStream() {
		InputStream rs;
		try {
			rs = connection.getInputStream();
		} catch (IOException ex) {
			// Falling back lets readBody read the error bodies of failed requests.
			rs = connection.getErrorStream();
		}
		return rs;
	}

	public String[] getSetCookies() {
		ArrayList<String> setCookies = new ArrayList<String>();
		// Walks header indices until the key is null; the name match is case-sensitive and empty
		// values are dropped.
		for (int j = 0;; j++) {
			String key = connection.getHeaderFieldKey(j);
			if (key == null) {
				break;
			}
			if ("Set-Cookie".equals(key)) {
				String value = connection.getHeaderField(j);
				if (!TextUtils.isEmpty(value)) {
					setCookies.add(value);
				}
			}
		}
		return setCookies.toArray(new String[setCookies.size()]);
	}

	public String getCharset(String defaultValue) {
        /** Charset from the Content-Type header; text/calendar responses keep the default. **/
		String contentType = connection.getHeaderField("Content-Type");
		if (contentType != null && contentType.indexOf("text/calendar") < 0) {
			String[] values = contentType.split(";");
			for (int i = 1; i < values.length; i++) {
				String pair = values[i].trim();
				String[] pairValues = pair.split("=");
				if (pairValues.length == 2) {
					// The parameter name must be the lower-case charset; for text/html;
					// charset=ISO-8859-1 this returns ISO-8859-1.
					if (pairValues[0].equals("charset")) {
						defaultValue = pairValues[1];
						break;
					}
				}
			}
		}
		return defaultValue;
	}

    /** returns the body as a byte array without any charset decoding **/
	public byte[] readBody() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		InputStream is = getResponseStream();
		byte[] buffer = new byte[4096];
		for (;;) {
			int rl = is.read(buffer);
			if (-1 == rl) {
				break;
			}
			bos.write(buffer, 0, rl);
		}
		is.close();
		return bos.toByteArray();
	}

    /** reads the body as text in the response charset, utf-8 by default **/
	public String readText() throws IOException {
		byte[] bytes = readBody();
		String charset = getCharset("utf-8");
		// An unknown charset name makes this throw UnsupportedEncodingException, which is an
		// IOException.
		return new String(bytes, charset);
	}

    /** hooks for subclasses **/
    public void onBeforeRequest() {
	}

	/**
	 * These hooks are empty here and are not called anywhere in this class.
	 */
	public void onAfterRequest() {
	}

	public void onError(IOException ex) {

	}
}
