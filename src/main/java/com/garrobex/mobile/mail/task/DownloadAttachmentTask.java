/*
 * Runs one attachment download on a background thread. doInBackground streams the response body to
 * the alias path and records that path on the attachment's provider row. onPostExecute then runs
 * on the UI thread and passes the outcome, the URL and the link to the listener. Any failure,
 * including an exception or a status other than 200, ends as false rather than being thrown.
 */
package com.garrobex.mobile.mail.task;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.AccountManager;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Fetches an attachment's download URL into the file named by its alias, sending the headers of
 * the account whose id the link carries, and reports the result to the listener.
 */
public class DownloadAttachmentTask extends AsyncTask<Void, Void, Boolean> {

	public interface DownloadListener {
		void onDownloadComplete(boolean success, String url, AttachmentLink link);
	}

	Context context;
	DownloadListener listener;
	AttachmentLink source;

	public DownloadAttachmentTask(Context context, DownloadListener listener, AttachmentLink source) {
		this.context = context;
		this.listener = listener;
		this.source = source;
	}

	public AttachmentLink getSourceAttachment() {
		return source;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		String url = source.getDownloadUrl();
		String path = source.getAlias();
		// An empty URL or alias fails the task before any connection is opened, and the listener
		// still hears false.
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
			return false;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			// An unknown account id gives null, and the request then goes out with no extra
			// headers.
			Account account = AccountManager.getAccountById(source.getAccountId());
			Map<String, String> headers = account != null ? account.getHeaders() : null;
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			// Any other status, such as 206 or 404, returns false before anything is written to
			// the path.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(path);
			try {
				byte[] buf = new byte[8192];
				int len;
				// Copies in 8 KB chunks until read returns -1 at the end of the stream.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				// A write error still closes both streams, then reaches the catch, so the task
				// returns false.
				out.close();
				in.close();
			}
			// the part's attachment row keeps the downloaded file, where findAttachment and loadAttachments read it
			ContentValues values = new ContentValues();
			values.put("filename", path);
			// The int values are turned into strings, e.g. a size of 2048 becomes "2048". If no
			// row matches, nothing changes and the task still returns true.
			context.getContentResolver().update(MailProviderContract.AttachmentColumns.contentUri, values, "part_id=? AND gid=? AND aid=?",
					new String[]{source.getPartId(), "" + source.getSize(), "" + source.getAccountId()});
			return true;
		} catch (Exception e) {
			Utils.logException(e);
			return false;
		} finally {
			if (conn != null) {
				// Runs on every path, including the early return after the status check.
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) {
			// The null check makes a null result count as a failure instead of throwing on
			// unboxing.
			listener.onDownloadComplete(success != null && success, source.getDownloadUrl(), source);
		}
	}
}
