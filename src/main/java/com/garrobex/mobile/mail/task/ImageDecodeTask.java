package com.garrobex.mobile.mail.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.garrobex.mobile.mail.utils.Utils;

import java.io.File;

/**
 * Decodes a local image file off the UI thread, sampled down to the larger of the given width and
 * height, and hands the bitmap, keyed by its path, to the listener.
 */
public class ImageDecodeTask extends AsyncTask<Void, Void, Bitmap> {

	public interface DecodeListener {
		void onImageDecoded(String key, boolean success, Bitmap img);
	}

	private final DecodeListener listener;
	private final String path;
	private final int width;
	private final int height;

	public ImageDecodeTask(DecodeListener listener, String path, int width, int height) {
		this.listener = listener;
		this.path = path;
		this.width = width;
		this.height = height;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		if (path == null)
			return null;
		File file = new File(path);
		if (!file.exists())
			return null;
		// MATCH_PARENT or WRAP_CONTENT sizes are negative; the decoder then keeps its own limit.
		int maxDimension = Math.max(width, height);
		return Utils.BitmapFileDecoder.decodeSampledBitmap(file, maxDimension > 0 ? maxDimension : 1024, null);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (listener != null)
			listener.onImageDecoded(path, bitmap != null, bitmap);
	}
}
