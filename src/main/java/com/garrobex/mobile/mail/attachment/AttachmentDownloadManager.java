/*
 * Coordinates attachment downloads keyed by download URL, using three maps: running tasks, tasks
 * parked while an account token is invalid, and the links of downloads in progress.
 * downloadAttachment2 either copies an existing local file into the public Downloads directory, or
 * reserves a unique target file and starts or parks a DownloadAttachmentTask for it. Task
 * completion returns through downloadListener, and a TextCountEvent on the session event bus
 * releases or fails parked tasks. onDownloadFinished removes a URL from all three maps and posts
 * an AttachmentDownloadEvent with a status string and a user message.
 */
package com.garrobex.mobile.mail.attachment;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.event.AttachmentDownloadEvent;
import com.garrobex.mobile.mail.event.TextCountEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.task.DownloadAttachmentTask;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class AttachmentDownloadManager {
	static AttachmentDownloadManager instance;
	/**
	 * Tasks already executing, keyed by download URL.
	 */
	HashMap<String, DownloadAttachmentTask> activeDownloads;
	/**
	 * Tasks created while their account token was invalid. They wait here until connectionListener
	 * handles an event for their account.
	 */
	HashMap<String, DownloadAttachmentTask> pendingDownloads;
	/**
	 * The attachment link for each URL, from task creation until onDownloadFinished.
	 * uniqueFileName also uses it to avoid names already claimed by other downloads.
	 */
	HashMap<String, AttachmentLink> downloadInfos;

	/**
	 * Maps the task's success flag to one of two status strings. Both go through
	 * onDownloadFinished, so the URL leaves every map either way.
	 */
	private DownloadAttachmentTask.DownloadListener downloadListener = new DownloadAttachmentTask.DownloadListener() {
		@Override
		public synchronized void onDownloadComplete(boolean success, String url, AttachmentLink link) {
			if (success) {
				onDownloadFinished(url, link, "DOWNLOAD_SUCCESSFUL");
			} else {
				onDownloadFinished(url, link, "DOWNLOAD_FAILED");
			}
		}
	};

	/**
	 * Successful events start only the pending tasks whose attachment account id equals the event's account id.
	 * Failed events, or successful events while offline, finish every pending task with a failure
	 * status. Returns false in all cases.
	 */
	EventListener<TextCountEvent> connectionListener = new EventListener<TextCountEvent>(TextCountEvent.class) {
		@Override
		public synchronized boolean onEvent(TextCountEvent event) {
			int accountId = event.getAccountId();
			String remainingStatus = "";
			if (event.isSuccess()) {
				if (pendingDownloads != null && pendingDownloads.size() > 0) {
					if (AppGlobals.getSession().isOnline()) {
						// Uses an explicit iterator so that matching entries can be removed
						// mid-loop with iterator.remove(); removing through the map here would
						// throw ConcurrentModificationException. Tasks for other accounts stay
						// pending.
						Set<String> urls = pendingDownloads.keySet();
						if (urls != null) {
							Iterator<String> iterator = urls.iterator();
							while (iterator.hasNext()) {
								String url = iterator.next();
								DownloadAttachmentTask task = pendingDownloads.get(url);
								if (task.getSourceAttachment().getAccountId() == accountId) {
									activeDownloads.put(url, task);
									iterator.remove();
									task.execute();
								}
							}
						}
					} else {
						remainingStatus = "DOWNLOAD_FAILED";
					}
				}
			} else {
				remainingStatus = "DOWNLOAD_CANCELED";
			}
			if (!TextUtils.isEmpty(remainingStatus) && pendingDownloads != null && pendingDownloads.size() > 0) {
				// Loops over a copy of the keys, because onDownloadFinished removes each URL from
				// pendingDownloads during the loop.
				for (String url : new ArrayList<String>(pendingDownloads.keySet())) {
					if (!TextUtils.isEmpty(url)) {
						DownloadAttachmentTask task = pendingDownloads.get(url);
						AttachmentLink link = task.getSourceAttachment();
						onDownloadFinished(url, link, remainingStatus);
					}
				}
				// Clearing afterwards means no pending task outlives a failed or offline event,
				// including one whose URL was empty and skipped above.
				pendingDownloads.clear();
			}
			return false;
		}
	};

	public synchronized static AttachmentDownloadManager getInstance() {
		if (instance == null) {
			instance = new AttachmentDownloadManager();
		}
		return instance;
	}

	/**
	 * Public, so each instance created directly registers its own connection listener in addition
	 * to the one from getInstance.
	 */
	public AttachmentDownloadManager() {
		synchronized (this) {
			activeDownloads = new HashMap<String, DownloadAttachmentTask>();
			pendingDownloads = new HashMap<String, DownloadAttachmentTask>();
			downloadInfos = new HashMap<String, AttachmentLink>();
			AppGlobals.getSession().getEventBus().addListener(connectionListener);
		}
	}

	/**
	 * Runs for every final status. It clears the URL from all maps and unmarks the stored link so
	 * the same attachment can be requested again. registerDownloadedFile is called with the link's
	 * alias whatever the status.
	 */
	synchronized void onDownloadFinished(String url, AttachmentLink link, String status) {
		pendingDownloads.remove(url);
		activeDownloads.remove(url);
		AttachmentLink downloadInfo = downloadInfos.remove(url);
		if (downloadInfo != null) {
			downloadInfo.setSelected(false);
		}
		Utils.registerDownloadedFile(AppGlobals.appContext, link.getAlias());
		postDownloadEvent(url, link, status);
	}

	/**
	 * Picks a user-facing message for each failure status. DOWNLOAD_SUCCESSFUL and any other
	 * status are posted with an empty message.
	 */
	void postDownloadEvent(String url, AttachmentLink link, String status) {
		String msg = "";
		if (status == "DOWNLOAD_FAILED_NO_CONNECTION") {
			msg = AppGlobals.appContext.getString(R.string.offline_inline_error_message_text);
		} else if (status == "DOWNLOAD_FAILED") {
			msg = AppGlobals.appContext.getString(R.string.inline_server_error_message_text);
		} else if (status == "DOWNLOAD_CANCELED") {
			msg = AppGlobals.appContext.getString(R.string.attachment_download_failure);
		}
		AppGlobals.getSession().getEventBus().dispatchEvent(new AttachmentDownloadEvent(status, url, link, msg));
	}

	/**
	 * Keeps the given name if it is free; otherwise tries numbered names starting at 2, with the
	 * extension lowercased. For example, "Report.PDF" becomes "Report-2.pdf", then "Report-3.pdf",
	 * and a name without a dot becomes "notes-2". With checkDownloads, names matching an
	 * in-progress download's alias are also treated as taken.
	 */
	private synchronized String uniqueFileName(String path, String fileName, boolean checkDownloads) {
		int suffix = 1;
		int dp = fileName.lastIndexOf(".");
		String base = (dp >= 0) ? fileName.substring(0, dp) : fileName;
		String ext = (dp >= 0) ? fileName.substring(dp + 1, fileName.length()) : "";
		while (true) {
			boolean duplicate = false;
			if (checkDownloads) {
				duplicate = hasDownloadedFile(fileName);
			}
			String filePath = path + "/" + fileName;
			File f = new File(filePath);
			if (!f.exists() && !duplicate) {
				break;
			}
			suffix++;
			fileName = base + "-" + suffix + (!TextUtils.isEmpty(ext) ? "." + ext.toLowerCase(AppGlobals.getLocale()) : "");
		}
		return fileName;
	}

	/**
	 * Compares case-insensitively against the file-name part of each tracked download's alias.
	 */
	public synchronized boolean hasDownloadedFile(String fileName) {
		if (downloadInfos == null || TextUtils.isEmpty(fileName)) {
			return false;
		}
		for (String url : downloadInfos.keySet()) {
			AttachmentLink downloadInfo = downloadInfos.get(url);
			if (downloadInfo != null) {
				if (fileName.equalsIgnoreCase(Utils.getFileName(downloadInfo.getAlias())))
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the attachment only when its file already exists locally, after any copy to
	 * Downloads. Returns null when a download is started, parked, already running or refused
	 * offline, and also for a null attachment or an account id of zero or less.
	 */
	public synchronized AttachmentLink downloadAttachment2(Context context, AttachmentLink attm, int accountId, boolean downloadToSystemDownloads)
	{
		boolean alreadyDownloaded = false;
		File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		
		if (attm != null && accountId > 0)
		{
			String url = attm.getDownloadUrl();
			DownloadAttachmentTask task = null;
			AttachmentLink downloadInfo = downloadInfos.get(url);
			
			
			
			// If there is no saved path, a matching attachment known to the attachment manager may
			// supply one, so an earlier download is still detected.
			if (attm.getAlias() == null ) {
				AttachmentLink attachmentInfo = AppGlobals.getSession().getAttachmentManager().findAttachment(attm.getPartId(), 0, attm.getSize(), attm.getAccountId());
				if (attachmentInfo != null && !TextUtils.isEmpty(attachmentInfo.getAlias())) {
					attm.copyFrom (attachmentInfo);
				}
			}
			
			if (attm.getAlias() != null ) 
			{
				File f = new File(attm.getAlias());
				String attachmentDir = f.getParent();
				alreadyDownloaded  = f.exists();
				  
				// A file already in Downloads stays where it is. A file elsewhere is copied there
				// under a fresh unique name on every such call, for example "a.pdf" and then
				// "a-2.pdf", and the copy is registered.
				if (alreadyDownloaded && downloadToSystemDownloads) 
				{
					String systemDownloadPath = downloadDir.getPath();
					
					if (!TextUtils.isEmpty(attachmentDir) && !attachmentDir.equalsIgnoreCase(systemDownloadPath)) 
					{
						try{
							if (!downloadDir.exists())
							{
								 if(!downloadDir.mkdirs())
								 {
									 String extStorageState = Environment.getExternalStorageState();
									 String state = Environment.MEDIA_MOUNTED.equals(extStorageState)
												? "ext-ST available" : "ext-ST NOT available";
										Utils.logException( new Exception("downloadAttachment(), dir NOT exist: " + systemDownloadPath + ", " + state));

								 }
									
							}
						}
						catch(Exception E){
						}
						 
						// Tracked downloads are not checked here, because the copy is written
						// immediately and only the directory contents matter.
						String newFileName =  uniqueFileName(systemDownloadPath, getFileName (attm.getLabel()), false);
						String newPath = systemDownloadPath +"/" +  newFileName;
						File newFile = new File(newPath);
						try {
						    newFile.createNewFile();
						} catch (Exception e1) {
							String errorMessage = e1.getMessage() + ", newFile.getPath():" + newFile.getPath() ;
							errorMessage += ", " + Utils.buildPermissionReport();
							Utils.logException(new Exception(errorMessage, e1));

						}
						
						// Copy file to system downloads directory:
						FileInputStream fis = null;
						FileOutputStream fos = null;
						try {
							fis = new FileInputStream(f);
							fos = new FileOutputStream(newFile);
							byte[] buf = new byte[1024];
							int len;
							while ((len = fis.read(buf)) > 0){
								fos.write(buf, 0, len);
							}
							fis.close();
							fos.close();
							Utils.registerDownloadedFile(AppGlobals.appContext, newPath);
						} catch (Exception e) {
							Utils.logException(e);
						} finally {
							if (fis != null) {
								try{fis.close();} catch(Exception e){}
							}
							if (fos != null) {
								try{fos.close();} catch(Exception e){}
							}
						}

					}
				}
			}
			Logger2.debug("Postbox:AttachmentDownloader", "alreadyDownloaded:" + alreadyDownloaded);
			if (!alreadyDownloaded)
			{
				// Starts a new download only if the URL has no tracked link, no running task and
				// no pending task, so repeated calls for one URL create at most one task.
				if (downloadInfo == null) {
					task = activeDownloads.get(url);
					if (task == null) {
						task = pendingDownloads.get(url);
					}
					if (task == null) { 
						if (AppGlobals.getSession().isOnline()) {
							if (!TextUtils.isEmpty(url)) {
								// Mark the attachment info as pending
								attm.setSelected(true);
								File sd = null;
								// Cache downloads fall back to the public Downloads directory when
								// the cache directory cannot be created.
								if (downloadToSystemDownloads == false) {
									// Download to cache
									sd = AttachmentManager.getCacheDir();
									sd.mkdirs();
									if (sd.isDirectory() == false) {
										sd = downloadDir;
									}
								} else {
									sd = downloadDir;
								}
								String attachmentDir = sd.getPath();
								String fileName = getFileName (attm.getLabel());
								Logger2.debug("+++Postbox:AttachmentDownloader", "new download:" + attachmentDir +"/"+ fileName + ", downloadToSystemDownloads:" + downloadToSystemDownloads);

								String newFileName =  uniqueFileName (attachmentDir, fileName, true);
								String newPath = attachmentDir +"/"+ newFileName;
								File newFile = new File(newPath);
								// Creating the empty file reserves the name, so a later
								// uniqueFileName call sees that it exists and picks another. If
								// creation fails, the error is logged with a permission report and
								// the download still goes ahead.
								try {
							    	newFile.createNewFile();
								} catch (Exception e1) {
									String errorMessage = e1.getMessage() + ", cacheFile.getPath():" + newFile.getPath() ;
									errorMessage += ", " + Utils.buildPermissionReport();
									Utils.logException(new Exception(errorMessage, e1));

								}
								// Update the saved path of the attachment to the new full unique path
								attm.setAlias(newPath);
								task = new DownloadAttachmentTask(context, downloadListener, attm);
								downloadInfos.put(url, attm);
								Account account = AppGlobals.getSession().getAccountManager().findAccountById(accountId);
								// For an account with an invalid token, the task is parked and the
								// session is asked to renew the token. If no account is found, the
								// task runs immediately.
								if (account != null && account.isTokenValid() == false) {
									pendingDownloads.put(url, task);
									AppGlobals.getSession().renewAccountToken(account);
								} else {
									activeDownloads.put(url, task);
									task.execute();
								}
								Metrics.trackAction("Read Message - Download attachment", account);
							}
						} else {
							// Offline requests post a failure event without touching any map, so a
							// later call can try again.
							postDownloadEvent(url, attm, "DOWNLOAD_FAILED_NO_CONNECTION");
						}
					}
				}  
				attm = null;
			}		
		} else {
			attm = null;
		}
		return attm;
	}
	
	/**
	 * Returns the part after the last '/'. For example, "a/b.txt" gives "b.txt". Trailing slashes
	 * are dropped first, so "a/" gives "a".
	 */
	private synchronized String getFileName(String input) {
		// An input made only of slashes, such as "//", trims down to the empty string, which is
		// returned as is.
		while (input.endsWith("/")) {
			input = input.substring(0, input.length() - 1);
		}
		int sp = input.lastIndexOf("/");
		if (sp >= 0 && sp < input.length() - 1) {
			input = input.substring(sp + 1);
		}
		return input;
	}
}
