/*
 * Runs off the main thread: it reads an image URL from a session preference named by urlKey,
 * downloads and decodes the image, and stores it as a Base64 string under cacheKey. doInBackground
 * returns an empty string when the download succeeds or when there is no URL, and null on failure.
 * onDownloadResult then clears the cached entry only for a null result.
 */
package com.garrobex.mobile.mail.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrobex.mobile.mail.AppGlobals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<String, Void, String> {

	private String cacheKey;
	private String urlKey;
	URL imageUrl;

	public ImageDownloadTask (Context context, String cacheKey, String urlKey) {
		super();
		this.cacheKey = cacheKey;
		this.urlKey = urlKey;
	}

	@Override
	protected String doInBackground(String... params) {

		String result = null;
		HttpURLConnection connection = null;
		InputStream in = null;

		try {

			String url = AppGlobals.getSession().getPreference(urlKey);

			// With no URL there is nothing to fetch, so "" is returned and the existing cached
			// value is kept.
			if (TextUtils.isEmpty(url)) {
				return "";
			}

			imageUrl = new URL(url);

			connection = (HttpURLConnection)imageUrl.openConnection();
			connection.setDoInput(true);
			connection.connect();

			in = connection.getInputStream();

			Bitmap bitmap = BitmapFactory.decodeStream(in);

			if (bitmap != null) {
				String imageString = Utils.encodeBitmapBase64(bitmap);

				AppGlobals.getSession().setPreference(cacheKey, imageString);
				// An empty string marks success, which tells onDownloadResult to leave the stored
				// image in place.
				result = "";

			} else {
				// A stream that does not decode as a bitmap is treated the same as a network
				// failure.
				result = null;
			}

		} catch (IOException e) {
			e.printStackTrace();
			result = null;

		} finally {
			// The stream is closed before disconnecting, on every path, including after an
			// exception.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {

		onDownloadResult(result);

	}

	/**
	 * Runs on the main thread after the download; a null result removes the cached image, so a
	 * failed download does not leave an earlier image behind.
	 */
	protected void onDownloadResult(String result) {

        if (result == null) {
            AppGlobals.getSession().setPreference(cacheKey, null);
        }
	}
}
