/*
 * Turns content, media, document and file URIs shared into the app into local file paths, copying
 * a URI's data into the attachment cache directory when no readable path is found. It also writes,
 * deletes and locates files in that cache. getPathFromUri picks a route from the URI's host,
 * scheme and prefix. The document and media routes query the _data column through getDataColumn
 * and fall back to getPathFromStream, which names the file from queryNameAndSize or the MIME type
 * and copies it with copyStreamToFile. Failures are mostly logged or printed and reported as null
 * or the URI's own path rather than thrown.
 */
package com.garrobex.mobile.mail.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.garrobex.mobile.mail.attachment.AttachmentManager;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.UUID;

public class FileUtils {

    /**
     * Copies the URI's content to a new temp file with a random UUID name in the context cache
     * directory and returns it. Returns null if the stream can't be opened or the copy fails.
     */
    public static File copyUriToCacheFile(Context context, Uri uri) {
        File outputFile = null;

        try {
            File tempFile = File.createTempFile(UUID.randomUUID().toString(), null, context.getCacheDir());
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                OutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(tempFile);
                    copyStream(inputStream, outputStream);
                    // Closing here lets a failing flush throw before outputFile is set, so the
                    // finally block deletes the partial temp file. The second close in finally is
                    // then harmless.
                    outputStream.close();
                    outputFile = tempFile;
                } finally {
                    closeQuietly(outputStream);
                    closeQuietly(inputStream);
                    if (outputFile == null) {
                        tempFile.delete();
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return outputFile;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. Neither stream is closed here; the caller
     * owns both.
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        int bytesRead;
        while (-1 != (bytesRead = input.read(buffer))) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Closes without throwing; null is ignored and an IOException on close is discarded.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Query the {@link android.content.ContentResolver} for the
     * {@link OpenableColumns#DISPLAY_NAME} and {@link OpenableColumns#SIZE} of the file.
     *
     * @param uri The Uri of the file.
     * @return An {@link android.util.Pair} with the name first and size second,
     * or null if the query fails.
     */
    public static Pair<String, Integer> queryNameAndSize(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            String displayName = "";
            // When the cursor has no row, the defaults are returned: an empty name and size -1.
            // Size also stays -1 when the row's size is null.
            int size = -1;
            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

                // The size column may be null when the size is unknown.
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (!cursor.isNull(index)) {
                    size = cursor.getInt(index);
                }
            }
            return new Pair<>(displayName, size);
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Resolves a MIME type first from the URI's file extension and then from the content resolver.
     * The result can be null, which is logged, not thrown.
     */
    public static String getMimeType(Context context, Uri uri) {
        String mimeType = null;

        String filePath = uri.toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        if (TextUtils.isEmpty(extension)) {
            // Fallback when MimeTypeMap finds no extension: everything after the last dot. For
            // example, a path ending 'file.PDF' gives 'PDF', which is looked up as 'pdf'.
            int index = filePath.lastIndexOf(".");
            if (index > 0) {
                extension = filePath.substring(index + 1);
            }
        }

        if (!TextUtils.isEmpty(extension)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }

        if (TextUtils.isEmpty(mimeType)) {
            mimeType = context.getContentResolver().getType(uri);
        }

        if (TextUtils.isEmpty(mimeType)) {
            Utils.logException(new Exception("FileUtils.getMimeType() return:" + mimeType + ", filePath:" + filePath));
        }

        return mimeType;
    }

    /**
     * Deletes each path in order, ignoring whether each delete succeeded; a path that does not
     * exist is skipped silently.
     */
    public static void deleteFiles(List<String> filePathList) {
        for (String filePath : filePathList) {
            deleteFile(filePath);
        }

    }

    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        file.delete();
    }

    /**
     * Maps a URI string of this app's file-provider cache to the matching file in the attachment
     * cache directory. If the decoded name leads outside that directory or the file is missing,
     * the decoded string is returned unchanged.
     */
    public static String resolveCachedPath(String filePath) {
        try {
            // Decoding first turns escapes such as %20 into real characters, e.g.
            // '.../cache/a%20b.pdf' becomes 'a b.pdf' once the prefix is removed.
            filePath = URLDecoder.decode(filePath, "utf-8");
        } catch (UnsupportedEncodingException e) {
            String err = "getFilePath(), filePath:" + filePath + ", exception:" + e.getMessage();
            Logger2.error("FileUtils", err);
            e.printStackTrace();
            Utils.logException(new Exception(err));
        }

        String cachedFileName = filePath.replace("content://com.garrobex.mobile.altomail.fileprovider/cache/", "");
        File cacheDir = AttachmentManager.getCacheDir();
        File cachedFile = new File(cacheDir, cachedFileName);
        if (isInsideDir(cacheDir, cachedFile) && cachedFile.exists()) {
            filePath = cachedFile.getPath();
        }

        return filePath;
    }

    /**
     * Compares canonical paths, which resolve '..' and symbolic links. The trailing separator
     * keeps '/data/cache2/x' from counting as inside '/data/cache'. Any IOException while
     * resolving counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String childPath = file.getCanonicalPath();
            return childPath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Handles URIs whose path is exactly 'part/<id>'. It reads the 'ct' column of the first row as
     * the MIME type, falling back to the content resolver's type, and copies the content under a
     * random name only if that type contains 'image'. When no file was produced it logs this and
     * returns null.
     */
    static String getMmsFilePath(Context context, Uri intentUri) {
        String filePath = null;
        if (intentUri != null) {
            String imageMimeType = null;
            List<String> segments = intentUri.getPathSegments();
            if (segments != null && segments.size() == 2 && "part".equalsIgnoreCase(segments.get(0))) {
                String attachmentId = segments.get(1);

                Cursor c = context.getContentResolver().query(intentUri, null, null, null, null);
                if (c != null) {
                    try {
                        if (c.getCount() > 0 && c.moveToFirst()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                imageMimeType = c.getString(c.getColumnIndex("ct"));
                            } else {
                                imageMimeType = c.getString(c.getColumnIndex("ct"));
                            }
                        }
                    } finally {
                        c.close();
                    }
                }
            }

            if (TextUtils.isEmpty(imageMimeType)) {
                imageMimeType = context.getContentResolver().getType(intentUri);
            }

            if (!TextUtils.isEmpty(imageMimeType) && imageMimeType.indexOf("image") >= 0) {
                File file = copyStreamToFile(context, null, intentUri);
                if (file != null && file.exists()) {
                    filePath = file.getPath();
                }
            }

            if (TextUtils.isEmpty(filePath)) {
                Exception e = new Exception("MMS sharing, no file path resolved, uri:" + intentUri);
                Utils.logException(e);
            }
        }

        return filePath;
    }

    /**
     * Chooses a route in fixed order: host 'mms', then host 'media', then content URIs by
     * authority prefix. Content URIs go to this app's cache provider, to the platform document
     * providers, or to any other provider. Every other scheme, such as file URIs, uses the plain
     * URI path.
     */
    public static String getPathFromUri(Context context, Uri intentUri) {
        String filePath = null;

        if (intentUri != null) {
            String uriStr = intentUri.toString();

            if (!TextUtils.isEmpty(intentUri.getHost()) && intentUri.getHost().equalsIgnoreCase("mms")) {
                filePath = getMmsFilePath(context, intentUri);
            } else if (!TextUtils.isEmpty(intentUri.getHost()) && intentUri.getHost().equalsIgnoreCase("media")) {
                filePath = getMediaPath(context, intentUri); //may just return file path, if file not exists, need read the content/copy the stream

                // Opening the path proves the file is readable. Any exception, including one from
                // a null path returned by the query, falls back to copying the stream into the
                // cache.
                try {
                    new FileInputStream(new File(filePath)).close(); //if the file path valid
                } catch (Exception e) { //file not found exception, by reslove file path
                    filePath = getPathFromStream(context, intentUri);
                }
            } else if (!TextUtils.isEmpty(intentUri.getScheme()) && intentUri.getScheme().equalsIgnoreCase("content")) {
                if (uriStr.startsWith("content://com.garrobex.mobile.altomail.fileprovider/cache/")) {
                    filePath = resolveCachedPath(uriStr);
                } else if (uriStr.startsWith("content://com.android") ||
                        uriStr.startsWith("content://com.google")) {
                    filePath = getPathFromDocumentUri(context, intentUri);
                } else {
                    filePath = getContentPath(context, intentUri);
                }
            } else {
                filePath = intentUri.getPath();
            }
        }
        return filePath;
    }

    /**
     * Resolves document-provider URIs. External storage ids of the form 'primary:<relative path>'
     * map straight to a path under external storage. Download ids are looked up by numeric id in
     * the public downloads provider, and media ids 'image:', 'video:' or 'audio:' are looked up by
     * _id in the matching MediaStore collection. Other providers, non-primary volumes and
     * non-numeric download ids are copied through getPathFromStream.
     */
    public static String getPathFromDocumentUri(Context context, Uri intentUri) {
        if (intentUri != null) {
            if (isExternalStorageDocument(intentUri)) {
                String docId;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    docId = DocumentsContract.getDocumentId(intentUri);
                } else {
                    String uriStr = intentUri.toString();
                    docId = uriStr.substring(uriStr.lastIndexOf("/") + 1);
                }

                Logger2.info("FileUtils", "doc: id:" + docId);
                if (!TextUtils.isEmpty(docId)) {
                    String[] split = docId.split(":");
                    String type = split[0];

                    if ("primary".equalsIgnoreCase(type)) {
                        // For example, id 'primary:Download/a.pdf' gives '<external
                        // storage>/Download/a.pdf'.
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                }

            } else if (isDownloadsDocument(intentUri)) {
                String docId;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    docId = DocumentsContract.getDocumentId(intentUri);
                } else {
                    String uriStr = intentUri.toString();
                    docId = uriStr.substring(uriStr.lastIndexOf("/") + 1);
                }

                Logger2.info("FileUtils", "doc: id:" + docId);
                if (!TextUtils.isEmpty(docId)) {
                    String[] split = docId.split(":");
                    if (split != null) {
                        // Uses the part after the first colon when there is one, else the whole
                        // id, e.g. '42' and 'x:42' both give '42'.
                        String id = docId.split(":")[split.length > 1 ? 1 : 0];
                        Logger2.info("FileUtils", "doc: id:" + docId + ", id:" + id);
                        String[] selectionArgs = new String[]{id};
                        try {
                            return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id)),
                                    "_id=?", selectionArgs);
                        } catch (NumberFormatException e) {
                            // Non-numeric id: read the content stream below instead.
                        }
                    }
                }

            } else if (isMediaDocument(intentUri)) {
                String docId;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    docId = DocumentsContract.getDocumentId(intentUri);
                } else {
                    String uriStr = intentUri.toString();
                    docId = uriStr.substring(uriStr.lastIndexOf("/") + 1);
                }

                Logger2.info("FileUtils", "doc: id:" + docId);
                if (!TextUtils.isEmpty(docId)) {
                    String[] split = docId.split(":");
                    String type = split[0];
                    Logger2.info("FileUtils", "doc: id:" + docId + ", id:" + type);
                    Uri contentUri = null;
                    if ("image".equalsIgnoreCase(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equalsIgnoreCase(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equalsIgnoreCase(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    String selection = "_id=?";
                    String[] selectionArgs = new String[]{split[1]};
                    return getDataColumn(context, contentUri, selection, selectionArgs);
                }
            }
        }

        return getPathFromStream(context, intentUri);
    }

    public static String getMediaPath(Context context, Uri intentUri) {
        return getDataColumn(context, intentUri, null, null);
    }

    /**
     * Queries only the _data column and returns its value from the first row, which may be null;
     * no row also gives null. Any exception from the query or a missing column switches to copying
     * the stream. A null uri returns null without querying.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        if (uri != null) {
            String filePath = null;
            final String column = MediaStore.Files.FileColumns.DATA;
            final String[] projection = {column};
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    final int index = cursor.getColumnIndexOrThrow(column);
                    filePath = cursor.getString(index);
                    Logger2.info("FileUtils", "filePath: id:" + filePath + ", column_index:" + index);
                }
            } catch (Exception e) {
                filePath = getPathFromStream(context, uri);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return filePath;
        }

        return null;
    }

    /**
     * The three checks compare the URI authority with the platform document providers; a null
     * authority never matches.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static String getContentPath(Context context, Uri intentUri) {
        return getPathFromStream(context, intentUri);
    }

    public static String getPathFromStream(Context context, Uri intentUri) {
        // The URI's own path is returned if the name query fails or the copy produces no file.
        String filePath = intentUri.getPath();

        String type = context.getContentResolver().getType(intentUri);
        Logger2.info("FileUtils", ">>>> mimeType:" + type);

        Pair<String, Integer> nameAndSize = queryNameAndSize(context, intentUri);
        if (nameAndSize != null) {
            String fileName = nameAndSize.first;
            // The file name falls back from the display name to the last path segment, then to a
            // random UUID.
            if (TextUtils.isEmpty(fileName)) {
                fileName = intentUri.getLastPathSegment();
            }

            if (TextUtils.isEmpty(fileName)) {
                fileName = UUID.randomUUID().toString();
            }

            String fileName2;
            // Names without a dot get the MIME subtype as extension, e.g. 'report' with
            // 'application/pdf' becomes 'report.pdf'.
            if (fileName.indexOf(".") == -1 && !TextUtils.isEmpty(type)) {
                int index = type.indexOf("/");
                String fileExt = type.substring(index + 1);
                fileName2 = fileName + "." + fileExt;
            } else {
                fileName2 = fileName;
            }

            File file = copyStreamToFile(context, fileName2, intentUri);
            if (file != null && file.exists()) {
                filePath = file.getPath();
                Logger2.info("FileUtils", "getFilePathFromInputStream:" + filePath);
            }
        }

        return filePath;
    }

    /**
     * Copies the URI's content into the attachment cache directory under the given name, or under
     * a random UUID if the name is empty, replacing any existing file of that name. Only the last
     * path component is kept, e.g. '../../x.db' is stored as 'x.db'. Returns null if the stream
     * can't be opened or the copy fails.
     */
    public static File copyStreamToFile(Context context, String fileName, Uri intentUri) {
        File file = null;
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(intentUri);
            if (inputStream != null) {
                String filePath;

                if (TextUtils.isEmpty(fileName)) {
                    fileName = UUID.randomUUID().toString();
                }

                // Keep only the last path component so the file stays inside the cache directory.
                fileName = new File(fileName).getName();

                Logger2.info("FileUtils", ">>>> fileName2 :" + fileName);

                filePath = AttachmentManager.getCacheDir().getPath() + "/" + fileName;
                File outputFile = new File(filePath);
                OutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(outputFile);
                    copyStream(inputStream, outputStream);
                    outputStream.close();
                    file = outputFile;
                } finally {
                    closeQuietly(outputStream);
                    closeQuietly(inputStream);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Returns a FileProvider content URI for the file under the given authority. If that throws,
     * for example because the file lies outside the provider's configured paths, a plain file URI
     * is returned instead.
     */
    public static Uri getFileUri(Context context, String authority, File file) {
        Uri uri = null;

        try {
            uri = FileProvider.getUriForFile(context, authority, file);
        } catch (Exception e) {
            uri = Uri.fromFile(file);
        }

        return uri;
    }

    /**
     * Writes the bytes to a file of that name in the attachment cache directory, replacing any
     * existing one, and returns it. On any write failure, including null bytes, the stream is
     * closed, the file deleted and null returned.
     */
    public static File writeBytesToCacheFile(String attName, byte bytes[]) {
        File cachedFile = new File(AttachmentManager.getCacheDir(), attName);
        if (cachedFile.exists()) {
            cachedFile.delete();
        }

        if (!cachedFile.exists()) {
            try {
                // A failing createNewFile is only printed; opening the stream below creates the
                // file anyway when it can.
                cachedFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cachedFile);
            fos.write(bytes, 0, bytes.length);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(fos);
            cachedFile.delete();
            return null;
        }

        return cachedFile;
    }

    /**
     * Only paths under /storage/ need READ_EXTERNAL_STORAGE; any other or empty path returns true.
     * When the permission is missing and request is true, a request is started through the
     * fragment, but the return value is still the state before that request.
     */
    public static boolean checkStoragePermission(Activity activity, Fragment fragment, String filePath, boolean request) {
        boolean hasPermission = true;

        if (!TextUtils.isEmpty(filePath) && filePath.startsWith("/storage/")) {
            hasPermission = PermissionHelper.hasPermission((Context) activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (!hasPermission && request) {
                PermissionHelper.requestPermissionWithFragment(activity, fragment, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        return hasPermission;
    }
}
