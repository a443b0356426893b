/*
 * Keeps downloaded image attachments as files in the app's private files directory and decodes
 * them into downsampled, orientation-corrected bitmaps for display. A single lazily built instance
 * loads its entry list from the "attachments.metadata" JSON file and drops expired entries while
 * it is constructed. loadImage passes a request to an ImageLoadTask. Its background step reuses
 * the cached file for the URL, or downloads and records a new one, and then decodes it. Its
 * main-thread step hands the bitmap to the caller's callback and writes the entry list back to
 * disk.
 */
package com.garrobex.mobile.mail.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.LocalAttachment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentCache {
	
	/**
	 * Created on the first getInstance call, whose constructor reads the metadata file on the
	 * calling thread.
	 */
	private static AttachmentCache instance;
	/**
	 * Entries in file order. Background downloads append to this list, and saveMetadata rewrites
	 * it in full.
	 */
	private List<CacheEntry> entries;
		
	public static AttachmentCache getInstance() {
		if (instance == null) {
			instance = new AttachmentCache();
		}
		return instance;
	}
	
	private AttachmentCache() {
		loadMetadata();
	}
	
	/**
	 * Reads the whole file into one string first, because JSONArray parses complete text. A
	 * missing file, a read error or malformed JSON each fall back to an empty array, so a first
	 * run starts with no entries instead of failing construction.
	 */
	private void loadMetadata() {
		JSONArray metadata = null;
		try {
			FileInputStream fis = AppGlobals.appContext.openFileInput("attachments.metadata");
			InputStreamReader reader = new InputStreamReader(fis);
			BufferedReader buffer = new BufferedReader(reader);
			StringBuffer jsonString = new StringBuffer();
			String temp = null;
			while ((temp = buffer.readLine()) != null) {
				jsonString.append(temp).append("\n");
			}
			buffer.close();
			reader.close();
			fis.close();
			temp = jsonString.toString();
			metadata = new JSONArray(temp);
		} catch (FileNotFoundException e) {
			Utils.logException(e);
			metadata = new JSONArray();
		} catch (IOException e) {
			Utils.logException(e);
			metadata = new JSONArray();
		} catch (JSONException e) {
			Utils.logException(e);
			metadata = new JSONArray();
		}
		if (metadata != null) {
			if (entries == null) {
				entries = new ArrayList<AttachmentCache.CacheEntry>();
			}
			entries.clear();
			// Expiration is stored as epoch milliseconds. An object without that key gets
			// optLong's default of 0, which is 1970, so purgeExpired drops it straight away.
			for (int idx = 0; idx < metadata.length(); idx++) {
				JSONObject json = metadata.optJSONObject(idx);
				CacheEntry entry = new CacheEntry();
				entry.fileName = json.optString("filename");
				entry.requestUrl = json.optString("requestUrl");
				entry.expiration = new Date(json.optLong("expiration"));
				entries.add(entry);
			}
		}
		purgeExpired();
	}
	
	/**
	 * Overwrites the whole metadata file with the current list. An entry that fails to serialize
	 * is logged and left out, and the rest are still written.
	 */
	private void saveMetadata() {
		if (entries != null) {
			JSONArray metadata = new JSONArray();
			for (CacheEntry entry : entries) {
				JSONObject json = new JSONObject();
				try {
					json.put("filename", entry.fileName);
					json.put("requestUrl", entry.requestUrl);
					json.put("expiration", entry.expiration.getTime());
					metadata.put(json);
				} catch (JSONException e) {
					Utils.logException(e);
					e.printStackTrace();
				}
			}
			String content = metadata.toString();
			FileOutputStream out;
			try {
				out = AppGlobals.appContext.openFileOutput("attachments.metadata", Context.MODE_PRIVATE);
				out.write(content.getBytes());
				out.close();
			} catch (FileNotFoundException e) {
				Utils.logException(e);
				e.printStackTrace();
			} catch (IOException e) {
				Utils.logException(e);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Deletes the file and the entry for each record whose expiration has passed. The metadata is
	 * rewritten only if something was removed.
	 */
	private void purgeExpired() {
		boolean saveNeeded = false;
		for (int idx = 0; idx < entries.size(); idx++) {
			CacheEntry entry = entries.get(idx);
			String fileName = entry.fileName;
			if (entry.expiration.before(new Date())) {
				File directory = AppGlobals.appContext.getFilesDir();
				File file = new File(directory, fileName);
				if (file.exists()) {
					file.delete();
				}
				entries.remove(idx);
				// Steps back after the removal so the element shifted into this slot is not
				// skipped.
				idx--;
				saveNeeded = true;
			}
		}
		if (saveNeeded) {
			saveMetadata();
		}
	}
	
	/**
	 * Finds the first entry with this URL and pushes its expiration to at least 24 hours from now
	 * (1000 × 60 × 60 × 24 = 86,400,000 ms). The change stays in memory until deliverResult saves
	 * it. Returns null when no entry matches.
	 */
	private String getCachedFileName(String requestUrl) {
		String filePath = null;
		for (CacheEntry entry : entries) {
			if (entry.requestUrl.equals(requestUrl)) {
				Date expiry = new Date((new Date()).getTime() + (1000l * 60l * 60l * 24l));
				if (expiry.after(entry.expiration)) {
					entry.expiration = expiry;
				}
				filePath = entry.fileName;
				break;
			}
		}
		return filePath;
	}
	
	/**
	 * Resolves a path relative to the files directory and returns its absolute form only if that
	 * file exists; otherwise it returns null.
	 */
	public String getCachedFilePath(String localPath) {
		String filePath = null;
		File newFile = new File(AppGlobals.appContext.getFilesDir().getAbsolutePath() + "/" + localPath);
		if (newFile.exists()) {
			filePath = newFile.getAbsolutePath();
		}
		return filePath;
	}
	
	private synchronized void addEntry(CacheEntry entry) {
		entries.add(entry);
	}
	
	/**
	 * Requests with an empty part id or the part id "0" are ignored, and their callback is never
	 * called. Local attachments also carry their UUID in localPath, which the background step
	 * checks when it has no cached file name.
	 */
	public void loadImage(AttachmentLink link, ImageCallback callback, int width, int height, ImageView.ScaleType scaleType) {
		if (!TextUtils.isEmpty(link.getPartId()) && !link.getPartId().equalsIgnoreCase("0")) {
			ImageRequest request = new ImageRequest();
			if (link instanceof LocalAttachment) {
				request.localPath = ((LocalAttachment)link).getUuid();
			}
			request.key = link.getPartId();
			request.url = link.getDownloadUrl();
			request.callback = callback;
			request.width = width;
			request.height = height;
			request.scaleType = scaleType;
			new ImageLoadTask().execute(request);
		}
	}
	
	public interface ImageCallback {
		/**
		 * Called once an attempt to load the image has completed.
		 * @param key the download URL of the image
		 * @param lastLoaded whether a bitmap was loaded
		 * @param image the loaded bitmap, or null
		 */
		void onImageLoaded(String key, boolean lastLoaded, Bitmap image);
	}
	
	private class ImageRequest {
		public String key;
		public String url;
		public String localPath;
		public ImageCallback callback;
		public int width;
		public int height;
		public ImageView.ScaleType scaleType;
	}
	
	private class ImageResult {
		ImageRequest request;
		Bitmap bitmap;
	}
	
	private class ImageLoadTask extends AsyncTask<ImageRequest, Bitmap, ImageResult> {
		
		@Override
		protected ImageResult doInBackground(ImageRequest... params) {
			int pixelWidth;
			int pixelHeight;
			ImageResult result;
			// The loop returns inside its body, so only the first request that does not throw
			// yields a result. A request that fails with a URL or I/O error is logged and the next
			// one is tried. Null is returned if none succeed.
			for (ImageRequest request : params) {
				try {
					// On a cache miss, the whole response body is written to a file named after
					// the request key and recorded with a 24-hour expiry. That entry reaches disk
					// only when deliverResult calls saveMetadata.
					String fileName = getCachedFileName(request.url);
					if (TextUtils.isEmpty(fileName)) {
						URL url = new URL(request.url);
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.setRequestMethod("GET");
						connection.setDoOutput(true);
						connection.connect();
						InputStream inStream = connection.getInputStream();
						fileName = "" + request.key;
						FileOutputStream outStream = AppGlobals.appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
						byte[] buf = new byte[1024];
						int l;
						while ((l = inStream.read(buf)) > 0) {
							outStream.write(buf, 0, l);
						}
						outStream.close();
						CacheEntry entry = new CacheEntry();
						entry.fileName = fileName;
						entry.requestUrl = request.url;
						Date expiry = new Date((new Date()).getTime() + (1000l * 60l * 60l * 24l));
						entry.expiration = expiry;
						addEntry(entry);
					}
					
					if (TextUtils.isEmpty(fileName) && (!TextUtils.isEmpty(request.localPath))) {
						fileName = getCachedFilePath(request.localPath);
					}
					
					if (TextUtils.isEmpty(fileName)) {
						result = new ImageResult();
						result.request = request;
						result.bitmap = null;
					} else {
					
						FileInputStream fis = AppGlobals.appContext.openFileInput(fileName);
						// First do a check to extract original image sizes
						BitmapFactory.Options options = new BitmapFactory.Options();
						// A bounds-only decode reads just the dimensions, so the sample size can
						// be planned before any pixels are allocated.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(fis, null, options);
						fis.close();
						pixelWidth = options.outWidth;
						pixelHeight = options.outHeight;
						ExifInterface exif = new ExifInterface(fileName);
						String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
						if (orientString == null) {
							orientString = "";
						}
						// EXIF orientations 6 and 8 are quarter turns, so the displayed width and
						// height are swapped before they are compared with the target.
						if (orientString.equals("6") || orientString.equals("8")) {
							// Width and height are reversed
							double origWidth = pixelHeight;
							double origHeight = pixelWidth;
							pixelWidth = (int) origWidth;
							pixelHeight = (int) origHeight;
						} 
						// CENTER_INSIDE keeps halving while either side is too large; other scale
						// types halve only while both sides are. Example: a 4000×3000 image with a
						// 500×500 target gives 2000×1500 (factor 2), 1000×750 (4) and 500×375 (8),
						// then stops.
						int scaleFactor = 1;
						if (request.scaleType == ImageView.ScaleType.CENTER_INSIDE) {
							while (pixelWidth > request.width || pixelHeight > request.height) {
								pixelWidth /= 2;
								pixelHeight /= 2;
								scaleFactor *= 2;
							}
						} else {
							// Any other scale type, e.g. center-crop
							while (pixelWidth > request.width && pixelHeight > request.height) {
								pixelWidth /= 2;
								pixelHeight /= 2;
								scaleFactor *= 2;
							}
						}
						// Undoes the last halving, so the decode is one step larger than the size
						// that fit. In the example the factor goes back from 8 to 4, and
						// BitmapFactory decodes about 1000×750.
						if (scaleFactor > 1) {
							pixelWidth *= 2;
							pixelHeight *= 2;
							scaleFactor /= 2;
						}
						// Now do the actual decoding pass with the calculated scale factor
						options.inJustDecodeBounds = false;
						options.inSampleSize = scaleFactor;
						// The stream from the bounds pass was closed, so a fresh one is opened for
						// the pixel decode.
						fis = AppGlobals.appContext.openFileInput(fileName);
						result = new ImageResult();
						Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
						Matrix matrix = null;
						// The rotation follows the EXIF value: 6 turns 90°, 3 turns 180° and 8
						// turns 270°. Any other value keeps the decoded bitmap unrotated.
						if (orientString.equals("6")) {
							matrix = new Matrix();
							matrix.postRotate(90);
						} else if (orientString.equals("3")) {
							matrix = new Matrix();
							matrix.postRotate(180);
						} else if (orientString.equals("8")) {
							matrix = new Matrix();
							matrix.postRotate(270);
						}
						if (matrix != null) {
							result.bitmap = Bitmap.createBitmap(bitmap, 0, 0, pixelWidth, pixelHeight, matrix, true);
						} else {
							result.bitmap = bitmap;
						}
						// Once a rotated copy exists, the unrotated decode is no longer needed, so
						// it is recycled to free its pixels.
						if (bitmap != result.bitmap) {
							bitmap.recycle();
						}
						result.request = request;
						fis.close();
					}
					return result;
				} catch (MalformedURLException e) {
					Utils.logException(e);
					e.printStackTrace();
				} catch (IOException e) {
					Utils.logException(e);
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(ImageResult result) {
			deliverResult(result);
		}
		
		/**
		 * A null result means every request failed, so there is no callback and no save. Otherwise
		 * the callback gets the download URL and whether a bitmap exists, and the metadata is
		 * saved so new entries and extended expirations persist.
		 */
		protected void deliverResult(ImageResult result) {
			super.onPostExecute(result);
			if (result != null) {
				ImageRequest request = result.request;
				
				Bitmap bitmap = result.bitmap;
				if (request.callback != null) {
					request.callback.onImageLoaded(request.url, bitmap != null, bitmap);
				}
				
				saveMetadata();
			}
		}
		
	}
	
	/**
	 * One cached file: its name inside the files directory, the URL it was fetched from, and the
	 * time after which it may be purged. It is persisted under the keys "filename", "requestUrl"
	 * and "expiration".
	 */
	public class CacheEntry {
		String fileName;
		String requestUrl;
		Date expiration;
	}
	
}
