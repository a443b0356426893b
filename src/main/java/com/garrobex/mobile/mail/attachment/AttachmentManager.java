/*
 * Stores and reads attachment rows through the mail content provider, opens and shares attachment
 * files through a file provider URI, swaps inline image references in message bodies for
 * downloaded file paths, and trims the attachment caches. saveAttachment writes one row per
 * AttachmentLink, and findAttachment and loadAttachments read the same columns back and attach a
 * save URL. cleanCache deletes or trims cache directories. It then uses getCachedFileNames and
 * deleteStaleEntries to clear filename columns whose files are gone, as trimOldestFiles does for
 * the files it deletes. The image sizes taken in the constructor go to both inline replacement
 * methods, and requestAttachmentStatus posts a queued command's result to the event bus on the
 * main thread.
 */
package com.garrobex.mobile.mail.attachment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.applock.AppLockManager;
import com.garrobex.mobile.mail.event.ResultsEvent;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.command.CommandQueue;
import com.garrobex.mobile.mailcore.command.GetAssetsCommand;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.utils.FileUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttachmentManager {

    /**
     * Used for every content resolver query, for the downloads in the inline replacement methods
     * and for the database filename clearing.
     */
    private Context context;

    /**
     * Computed once per instance by Utils.getScaledImageSize and passed unchanged to every
     * embedImageFileUrls call.
     */
    private int[] sizes;

    public AttachmentManager(Context context) {
        this.context = context;
        sizes = Utils.getScaledImageSize(context);
    }

    /**
     * Column names do not all match the getters: getSize goes to gid, getAlias to filename,
     * getFolder to base_type, getFile to sub_type, getTag to content_id and getAltName to cid, and
     * the three flags become 0 or 1. findAttachment and loadAttachments read the same pairs back,
     * so a change here must be mirrored in both.
     */
    public void saveAttachment(AttachmentLink attachment) {
        ContentValues values = new ContentValues();
        values.put("part_id", attachment.getPartId());
        values.put("gid", attachment.getSize());
        values.put("aid", attachment.getAccountId());
        values.put("filename", attachment.getAlias());
        values.put("name", attachment.getLabel());
        values.put("base_type", attachment.getFolder());
        values.put("sub_type", attachment.getFile());
        values.put("content_id", attachment.getTag());
        values.put("att_type", (attachment.isComplete() ? 1 : 0));
        values.put("has_view", (attachment.isDownloaded() ? 1 : 0));
        values.put("size", attachment.getFileSize());
        values.put("is_forwarded", (attachment.isCached() ? 1 : 0));
        values.put("cid", attachment.getAltName());
        // Each call inserts a new row with no duplicate check here; loadAttachments drops repeated
        // part ids when reading.
        context.getContentResolver().insert(MailProviderContract.AttachmentColumns.contentUri, values);
    }

    /**
     * Returns null when no row matches the part id, gid and aid; only the first matching row is
     * used. index is not part of the query and only feeds buildSaveUrl, so the same row can yield
     * different download URLs for different indexes.
     */
    public AttachmentLink findAttachment(String partId, int index, int gid, int aid) {

        AttachmentLink attachment = null;
        Cursor c = context.getContentResolver().query(MailProviderContract.AttachmentColumns.contentUri, MailProviderContract.AttachmentColumns.projection,
                "part_id=? AND gid=? AND aid=?",
                new String[]{"" + partId, "" + gid, "" + aid},
                null
        );


        try {
            if (c.moveToFirst() == true) {
                attachment = new AttachmentLink();
                attachment.setPartId(c.getString(c.getColumnIndex("part_id")));
                attachment.setSize(c.getInt(c.getColumnIndex("gid")));
                attachment.setAlias(c.getString(c.getColumnIndex("filename")));
                attachment.setLabel(c.getString(c.getColumnIndex("name")));
                attachment.setAccountId(c.getInt(c.getColumnIndex("aid")));
                // Flags are stored as integers, and any value above zero reads back as true.
                attachment.setComplete(c.getInt(c.getColumnIndex("att_type")) > 0 ? true : false);
                attachment.setFolder(c.getString(c.getColumnIndex("base_type")));
                attachment.setFile(c.getString(c.getColumnIndex("sub_type")));
                attachment.setDownloaded(c.getInt(c.getColumnIndex("has_view")) > 0 ? true : false);
                attachment.setCached(c.getInt(c.getColumnIndex("is_forwarded")) > 0 ? true : false);
                attachment.setTag(c.getString(c.getColumnIndex("content_id")));
                attachment.setFileSize(c.getInt(c.getColumnIndex("size")));
                attachment.setAltName(c.getString(c.getColumnIndex("cid")));
                // Here the URL is built last, after every other field is set, unlike in
                // loadAttachments.
                attachment.setDownloadUrl(AttachmentLink.buildSaveUrl(attachment, index));
            }

        } finally {
            if (c != null)
                c.close();
        }
        return attachment;
    }


    /**
     * Replaces the message's attachment list with every row for its unique id (the gid column) and
     * account index, ordered by part id. The list is set empty, not null, when nothing matches or
     * the cursor is null.
     */
    public void loadAttachments(FullMailMessage message) {

        List<AttachmentLink> attachments = new ArrayList<AttachmentLink>();
        Cursor c = context.getContentResolver().query(MailProviderContract.AttachmentColumns.contentUri, MailProviderContract.AttachmentColumns.projection,
                "gid=? AND aid=?",
                new String[]{"" + message.getUniqueId(), "" + message.getAccountIndex()},
                "part_id ASC"
        );

        List<String> partIds=new ArrayList<String>();

        try {
            if (c != null) {
                if (c.getCount() > 0 && c.moveToFirst() == true) {
                    do {
                        AttachmentLink attachment = new AttachmentLink();
                        attachment.setPartId(c.getString(c.getColumnIndex("part_id")));
                        attachment.setAlias(c.getString(c.getColumnIndex("filename")));
                        attachment.setLabel(c.getString(c.getColumnIndex("name")));
                        attachment.setAccountId(c.getInt(c.getColumnIndex("aid")));
                        attachment.setComplete(c.getInt(c.getColumnIndex("att_type")) > 0 ? true : false);
                        attachment.setFolder(c.getString(c.getColumnIndex("base_type")));
                        attachment.setFile(c.getString(c.getColumnIndex("sub_type")));
                        attachment.setDownloaded(c.getInt(c.getColumnIndex("has_view")) > 0 ? true : false);
                        attachment.setCached(c.getInt(c.getColumnIndex("is_forwarded")) > 0 ? true : false);
                        attachment.setTag(c.getString(c.getColumnIndex("content_id")));
                        // At this point fileSize, altName and size are not yet set on the new
                        // object, so buildSaveUrl runs before those three setters.
                        attachment.setDownloadUrl(AttachmentLink.buildSaveUrl(attachment, message.getLocalId()));
                        attachment.setFileSize(c.getInt(c.getColumnIndex("size")));
                        attachment.setAltName(c.getString(c.getColumnIndex("cid")));
                        attachment.setSize(c.getInt(c.getColumnIndex("gid")));

                        // Only the first row seen for each part id is kept, so rows repeated by
                        // several saveAttachment calls yield one attachment.
                        if (!partIds.contains(attachment.getPartId())) {
                            attachments.add(attachment);
                            partIds.add(attachment.getPartId());
                        }
                    }
                    while (c.moveToNext());
                }
            }
        } finally {
            if (c != null)
                c.close();
        }
        message.setAttachmentList(attachments);
    }


    public void shareFile(File f, Context mContext) {
        String fileName = f.getName();
        Uri fileUri = FileUtils.getFileUri(mContext, "com.garrobex.mobile.altomail.fileprovider", f);
        String mimeType = FileUtils.getMimeType(mContext, fileUri);

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!TextUtils.isEmpty(mimeType))
            sharingIntent.setType(mimeType);
        else
            sharingIntent.setType("*/*");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
        try {
            // The app lock timer is started with 6 * 1000 = 6000 ms just before the chooser opens.
            AppLockManager.getInstance().startLockTimer(6 * 1000);
            mContext.startActivity(Intent.createChooser(sharingIntent, "Share " + fileName));
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(mContext, mContext.getString(R.string.message_attachment_app_unavailable_toast, f.getAbsolutePath()), Toast.LENGTH_SHORT);
            Utils.logException(e);
        }
    }

    public void shareFiles(ArrayList<File> files, Context mContext) {
        if (files != null && files.size() > 0) {
            String description = "";
            ArrayList<Uri> fileUris = new ArrayList<>();
            for (File file : files) {
                String fileName = file.getName();
                Uri fileUri = FileUtils.getFileUri(mContext, "com.garrobex.mobile.altomail.fileprovider", file);

                fileUris.add(fileUri);
                // The description takes the first file name that is not empty.
                if (TextUtils.isEmpty(description))
                    description = fileName;
            }

            if (fileUris.size() > 1) {
                // For example a.pdf, b.jpg and c.png give "a.pdf, + 2" and the title "Share a.pdf,
                // + 2"; a single file gives just its name.
                description = description + ", + " + (fileUris.size() - 1);
            }

            String title = "Share " + description;
            Utils.logIfEnabled("AttachmentManager:shareMultipleFiles(), sharingIntent.putParcelableArrayListExtra" + ", fileUris.size():" + fileUris.size(), Log.VERBOSE);

            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            sharingIntent.setType("*/*");

            sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, description);
            try {
                AppLockManager.getInstance().startLockTimer(6 * 1000);
                mContext.startActivity(Intent.createChooser(sharingIntent, title));
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showToast(mContext, mContext.getString(R.string.message_attachment_app_unavailable_toast, description), Toast.LENGTH_SHORT);
                Utils.logException(e);
            }
        } else {
            Utils.showToast(mContext, mContext.getString(R.string.message_no_file_selected), Toast.LENGTH_SHORT);
        }
    }

    /**
     * A missing file shows an error toast, logs and returns before any intent is built.
     */
    public void viewFile2(File viewFile, Context context) {

        if (viewFile.exists() == false) {
            Utils.showToast(context, context.getString(R.string.message_attachemnt_error_message), Toast.LENGTH_SHORT);
            Utils.logException(new Exception(" AttachmentManager:viewFile() viewFile.exists() == false "));
            Logger2.error("AolMail:AttachmentManager", "viewFile() viewFile.exists() == false  !!!");
            return;
        }

        Intent newIntent = new Intent(Intent.ACTION_VIEW);

        Uri viewFileUri = FileUtils.getFileUri(context, "com.garrobex.mobile.altomail.fileprovider", viewFile);

        String mimeType = FileUtils.getMimeType(context, viewFileUri);

        newIntent.setDataAndType(viewFileUri, TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);

        // The query runs after data and type are set on the intent, so only the handlers that can
        // view this file get read access to the URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 each package that can handle the intent gets an explicit read grant on
            // the URI. The read flag below is added on every version.
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(newIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, viewFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Lets startActivity work when context is not an Activity, where starting an activity
        // without a new task throws.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(newIntent);

        } catch (Exception e) {
            Utils.showToast(context, context.getString(R.string.message_attachment_app_unavailable_toast, viewFile.getName()), Toast.LENGTH_SHORT);
            Utils.logException(new Exception(" AttachmentManager: error " + e.getMessage() + ", viewFileUri:" + viewFileUri));
            Logger2.error("AolMail:AttachmentManager", "viewFile() " + viewFileUri + " " + e.toString());
        }
    }

    /**
     * Bodies that are empty or shorter than 20 characters, and a null message, are returned
     * unchanged. For each inline, the original attachment's tag and the downloaded alias (the file
     * path) go to embedImageFileUrls. An inline is skipped when the download returns null or
     * either value is empty.
     */
    public String replaceInlineRefsInMessage(String body, FullMailMessage message, Account account) {
        if (TextUtils.isEmpty(body) || body.length() < 20 || message == null)
            return body;

        ArrayList<AttachmentLink> inlines = message.getInlines();
        if (inlines != null) {
            AttachmentDownloadManager downloadManager = AttachmentDownloadManager.getInstance();
            for (AttachmentLink attachment : inlines) {
                // Fall back to the account's id when the message has none
                int accountId = message.getAccountIndex();
                if (accountId <= 0)
                    accountId = account.getAccountId();

                // Each replacement works on the body returned by the previous one, so the inlines
                // are applied in list order.
                AttachmentLink outAttachment = downloadManager.downloadAttachment2(context, attachment, accountId, false);
                if (outAttachment != null) {
                    String filePath = outAttachment.getAlias();
                    String partId = attachment.getTag();
                    if (TextUtils.isEmpty(partId) == false && TextUtils.isEmpty(filePath) == false)
                        body = Utils.embedImageFileUrls(body, partId, filePath, sizes);
                }
            }
        }

        return body;
    }

    /**
     * Same replacement as replaceInlineRefsInMessage, but over the caller's list and with the
     * given account index used as is, with no fallback. A null or empty list returns the body
     * unchanged.
     */
    public String replaceInlineRefs(String body, int accountIndex, ArrayList<AttachmentLink> attachList) {
        if (TextUtils.isEmpty(body) || body.length() < 20 || attachList == null || attachList.isEmpty())
            return body;

        AttachmentDownloadManager downloadManager = AttachmentDownloadManager.getInstance();
        for (AttachmentLink attachment : attachList) {
            AttachmentLink outAttachment = downloadManager.downloadAttachment2(context, attachment, accountIndex, false);
            if (outAttachment != null) {
                String filePath = outAttachment.getAlias();
                String partId = attachment.getTag();
                if (TextUtils.isEmpty(partId) == false && TextUtils.isEmpty(filePath) == false)
                    body = Utils.embedImageFileUrls(body, partId, filePath, sizes);
            }
        }

        return body;
    }

    /**
     * Builds attachmentCache under the app cache directory and creates it on every call. The same
     * File is returned whether or not mkdirs created anything.
     */
    public static File getCacheDir() {
        File dir = new File(AppGlobals.appContext.getCacheDir(), "attachmentCache");
        dir.mkdirs();
        return dir;
    }

    public int[] getSizes() {
        return sizes;
    }

    /**
     * With fullClean true the cache directories are deleted outright and the stale-entry pass is
     * skipped. Otherwise each directory is only trimmed, and then database rows pointing at
     * vanished files are cleared.
     */
    public void cleanCache(boolean fullClean) {
        // Clean the attachment cache.
        cleanDirectory(getCacheDir(), fullClean);

        // Also clean the WebView and Volley caches.
        File cacheDir = new File(AppGlobals.appContext.getCacheDir(), "org.chromium.android_webview");
        if (cacheDir.exists() && cacheDir.isDirectory())
            cleanDirectory(cacheDir, fullClean);

        File cacheDir2 = new File(AppGlobals.appContext.getCacheDir(), "volley");
        if (cacheDir2.exists() && cacheDir2.isDirectory())
            cleanDirectory(cacheDir2, fullClean);

        // Clean the "AOL Mail" directory once, or on every full clean.
        long lastCleanDate = AppGlobals.getSession().getPreferences(AppGlobals.appContext).getLong("pref_cleaned_old_attachment_cache", 0L);
        // With fullClean the test is 0 <= 0 and always passes. Otherwise it passes only while the
        // stored timestamp is still 0, which is the first run, because the timestamp is written
        // straight away.
        if ((fullClean ? 0 : lastCleanDate) <= 0) {
            AppGlobals.getSession().getPreferences(AppGlobals.appContext).putLong("pref_cleaned_old_attachment_cache", System.currentTimeMillis());

            // Mode 0 is Context.MODE_PRIVATE. mkdirs makes sure the directory exists before it is
            // cleaned, and a full clean then deletes it again.
            File baseDir = AppGlobals.appContext.getDir("AOL Mail", 0);
            baseDir.mkdirs();

            cleanDirectory(baseDir, fullClean);
        }

        // Clear the database filename entries whose files no longer exist.
        if (fullClean == false) {
            boolean loaded = true;
            ArrayList<String> cachedFileNames = null;
            try {
                // May throw SQLiteCantOpenDatabaseException from the content provider query, the
                // only exception handled here.
                cachedFileNames = getCachedFileNames();
            } catch (SQLiteCantOpenDatabaseException e) {
                // The database could not be opened; retry shortly
                Utils.logException(e);
                loaded = false;
            }

            if (loaded) {
                deleteStaleEntries(cachedFileNames);
            } else
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> cachedFileNames = getCachedFileNames();
                        deleteStaleEntries(cachedFileNames);

                    }
                }, 200);
        }

    }

    /**
     * Synchronized on this instance, the same lock as trimOldestFiles. Each filename value is
     * treated as a file path, and the paths whose file no longer exists are cleared in one batched
     * call.
     */
    synchronized void deleteStaleEntries(ArrayList<String> cachedFileNames) {
        if (cachedFileNames != null && cachedFileNames.size() > 0) {
            ArrayList<String> deleteFileNames = new ArrayList<>();

            for (String filePath : cachedFileNames) {
                File file = new File(filePath);
                if (file.exists() == false)
                    deleteFileNames.add(filePath);
            }

            if (deleteFileNames.isEmpty() == false)
                DbQueryHelper.clearAttachmentFilenames(context, deleteFileNames);
        }
    }

    /**
     * With at most 5 files nothing is trimmed, whatever their size. Otherwise the limit is the
     * smaller of 90% of the smaller of usable and total space, and 200 MB. With 10 GB usable the
     * limit is 200 MB (209,715,200 bytes); with 100 MB usable it is 90 MB.
     */
    private void cleanDirectory(File dir, boolean fullClean) {
        if (fullClean) {
            deleteRecursively(dir);
            return;
        }

        ArrayList<File> files = new ArrayList<File>(); // filled with the files in the folder
        long folderSize = Utils.getFolderSize(dir, files);

        if (files.size() > 5) {
            float usablePercent = 0.9f; //90% of usable storage
            long softLimit = (long) (Math.min(dir.getUsableSpace(), dir.getTotalSpace()) * usablePercent);

            // lower the size limit to either the soft limit or 200mbs, whichever is smaller
            long sizeLimit = Math.min(softLimit, (long) (1024 * 1024 * 200));
            // A folder below the limit is left untouched; trimming only runs when the size has
            // reached the limit.
            if (sizeLimit > folderSize)
                return;
            trimOldestFiles(files, folderSize, sizeLimit);
        }
    }

    /**
     * Children are deleted depth first because File.delete fails on a directory that is not empty.
     */
    void deleteRecursively(File directory) {
        if (directory.isDirectory()) {
            for (File child : directory.listFiles())
                deleteRecursively(child);
        }
        directory.delete();
    }

    /**
     * Files are visited oldest lastModified first. Each existing file's length is subtracted
     * before the check, so the file that takes the running total below the limit is kept. For
     * example 300 MB with oldest files of 50, 40 and 120 MB and a 200 MB limit deletes the first
     * two and keeps the third.
     */
    public synchronized void trimOldestFiles(ArrayList<File> files, long folderSize, long sizeLimit) {
        if (files != null) {
            ArrayList<CacheFile> items = new ArrayList<CacheFile>();
            for (File file : files)
                items.add(new CacheFile(file));
            Collections.sort(items);
            Collections.sort(items);
            ArrayList<String> deleteFileNames = new ArrayList<>();
            for (CacheFile item : items) {
                File file = item.file;
                // Files already gone are skipped without changing the running total.
                if (file.exists()) {
                    folderSize -= file.length();
                    if (folderSize < sizeLimit)
                        break;
                    // Deleted paths are also cleared from the database filename column, so rows do
                    // not point at removed files.
                    deleteFileNames.add(file.getPath());
                    file.delete();
                }
            }
            if (deleteFileNames.isEmpty() == false)
                DbQueryHelper.clearAttachmentFilenames(context, deleteFileNames);
        }
    }

    /**
     * Orders by lastModified ascending, the value read once at construction, so later changes to a
     * file do not move it. File.lastModified returns 0 for a missing file, so missing files sort
     * first.
     */
    public static class CacheFile implements Comparable {
        public long lastModified;
        File file;

        public CacheFile(File file) {
            this.file = file;
            lastModified = this.file.lastModified();
        }

        @Override
        public int compareTo(Object another) {
            long otherModified = ((CacheFile) another).lastModified;
            return lastModified < otherModified ? -1 : (lastModified == otherModified) ? 0 : 1;
        }
    }

    /**
     * Returns the filename of every row where it is neither null nor empty, duplicates included.
     * The list is empty when the cursor is null. A database that cannot be opened surfaces as the
     * exception cleanCache catches.
     */
    public ArrayList<String> getCachedFileNames() {
        ArrayList<String> filePathList = new ArrayList<>();

        String projection[] = {
                "_id",
                "filename"
        };

        String selection = " filename IS NOT NULL AND filename <> ''";

        Cursor c = context.getContentResolver().query(MailProviderContract.AttachmentColumns.contentUri, projection, selection, null, null);

        try {
            if (c != null) {
                if (c.getCount() > 0 && c.moveToFirst() == true) {
                    do {
                        String filePath = c.getString(c.getColumnIndex("filename"));
                        filePathList.add(filePath);

                    }
                    while (c.moveToNext());
                }
            }
        } finally {
            if (c != null)
                c.close();
        }

        return filePathList;
    }

    /**
     * Asks the server for the stored parts of a draft or message (assetType 2 images, 1 documents)
     * and posts them as a ResultsEvent with the account id and, as its assetId, the id
     * asked for, which is how compose matches the answer to its message.
     */
    public void requestAttachmentStatus(final Account account, int assetType, final int assetId) {
        // A null account returns without queuing anything, so no event follows.
        if (account == null)
            return;
        CommandQueue.enqueue(context, new GetAssetsCommand(new BaseCommand.CommandListener() {
            @Override
            public void onCommandResult(final BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                // A failed command or null assets posts nothing, so listeners get no event for
                // that request.
                if (!success || ((GetAssetsCommand) cmd).getAssets() == null)
                    return;
                // The event is dispatched on the main looper whatever thread reports the command
                // result.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    public void run() {
                        AppGlobals.getSession().getEventBus().dispatchEvent(new ResultsEvent(0, account.getAccountId(), assetId,
                                ((GetAssetsCommand) cmd).getAssets(), true));
                    }
                });
            }
        }, account, assetType, assetId));
    }
}
