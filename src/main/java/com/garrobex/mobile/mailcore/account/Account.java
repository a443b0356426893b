/*
 * Holds one mail account in memory, mirroring a row of the provider's account table and keeping an
 * ordered, lock-guarded map of the account's folders. fromCursor builds an instance from that row,
 * decrypts its tokens, derives a sign-in status and starts a background folder load. loadFolders
 * reads the folder rows, attaches per-folder filter timestamps and swaps the result into the map
 * through addFolder, which may split the inbox into two copies. Many setters write the changed
 * column straight back through the session context's content resolver, while tags, fetch times and
 * card state live in shared preferences. Folder access locks the folder map; alias edits lock the
 * account itself.
 */
package com.garrobex.mobile.mailcore.account;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.MailProvider;
import com.garrobex.mobile.mailcore.R;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.calendar.Attribute;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.credentials.AuthUtils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An account ID of 0 marks the aggregated view across accounts: it loads no folders and takes its
 * unread count from the local database. Most fields are package-visible and filled by fromCursor,
 * and methods that write to the provider or to preferences dereference the session without a null
 * check.
 */
@SuppressLint("DefaultLocale")
public class Account {

	String accessToken;
	String refreshToken;
	String type;
	String signature;
	String mailAuthority;
	String email;
	String prefsName;
	String avatarUrl;
	String displayName;
	/**
	 * Used as the "_id" key in every account-row update and as the "aid" filter when querying
	 * folders.
	 */
	int accountId;
	String pushTag;
	boolean lastSelected;
	int unreadCount;
	int totalCount;
	/**
	 * A lifetime in seconds, measured from tokenUpdateTime, which holds epoch milliseconds from
	 * System.currentTimeMillis; isTokenValid combines the two.
	 */
	int tokenExpires;
	long tokenUpdateTime;
    // status of the token: 0= good, 1 needs sign-in
	int status;
    // sync status: 0 -> enabled, 3 -> disabled
	int syncStatus;
	/**
	 * May stay null until set; hasAlias and addAliases treat null like an empty list.
	 */
	List<Attribute> aliases;
	private long lastUpdateTime;
	
	String hashedSn = null;
	boolean captcha = false;
	private boolean manualSync = false;
	boolean newOldAccount = false;

    boolean active;
    boolean deleted;
    boolean primary;
    String guid;
    String url;
    String description;
    boolean enabled;
    String defaultDisplayName;
    String color;

    /**
     * Supplies the context, account manager and sync listener; an account built with the
     * no-argument constructor has none, so any method that dereferences it throws.
     */
    MailProvider session;
    /**
     * Cached inbox, guarded by the folders lock. addFolder, getPrimaryFolder and getOrCreateInbox
     * set it, but loadFolders does not clear it when it clears the map, so it keeps its old value
     * until an inbox is added again.
     */
    private MailFolder primaryFolder = null;
    /**
     * Keyed by folder internal name, except the split inbox copies stored under "NewMail" and
     * "OldMail". Iteration follows insertion order, which after loadFolders is the sortId order of
     * the folder rows. Every access synchronizes on this map.
     */
    private final LinkedHashMap<String,MailFolder> folders = new LinkedHashMap<>();

    public static String ALL_MAIL_FOLDER = "allmail";

    public Account() { }
	
	public Account(MailProvider session) {
        this.session = session;
	}
	
	/**
	 * Requires a non-null session, because setDisplayName dereferences it. The account ID is set
	 * before setDisplayName, so when a context exists the display-name update targets the row with
	 * this ID. Tokens start empty with expiry 0, which isTokenValid treats as never expiring.
	 */
	public Account(MailProvider session, int accountId, String email) {
		this(session);
		setEmail(email);
		setPrefsName(email);
		setAccountId(accountId);
		setDisplayName(email);
		setAccessToken("");
		setRefreshToken("");
		setTokenExpires(0);
		setPrimary(false);
		setLastSelected(false);
		setTokenUpdateTime(0);
		setAccountId(accountId);
		setStatus(0);
		setSyncStatus(0);
	}
	
	public boolean isAggregated() {
		return accountId == 0;
	}
	
	MailProvider getSession() {
		return session;
	}
	
	/**
	 * A sync status of 3 means disabled; any other value counts as enabled.
	 */
	public boolean isSyncEnabled() {
		return syncStatus != 3;
	}
	
	public void markActive() {
		active = true;
	}
	
	public boolean isActive() {
		return active;
	}

	// Set once the account manager has removed this account.
	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * The task queries through the session's context, not through ctx, and the listener may be
	 * null.
	 */
	public void loadFoldersAsync(Context ctx, AccountListener listener) {
		FolderLoadTask task = new FolderLoadTask(getSession().getContext(), listener);
		task.execute();
	}
	
	/**
	 * Runs loadFolders off the main thread, then reports on the main thread through onPostExecute.
	 * The listener is told the account is ready even when loading was skipped for the aggregated
	 * account or ended in an exception.
	 */
	class FolderLoadTask extends AsyncTask<Void, Void, Void> {
		
		Context context;
		AccountListener listener;

		public FolderLoadTask(Context context, AccountListener listener) {
			this.context = context;
			this.listener = listener;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			loadFolders(context);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			deliverResult(result);
		}
		
		protected void deliverResult(Void result) {
			if (listener != null) {
				listener.onAccountReady(Account.this);
			}
		}
	}
	
	// This should not be called on the ui thread.
	public void loadFolders(Context ctx) {
		// Folders are collected into a local map first, so the shared map stays intact while the
		// query runs. It is cleared and refilled only after the query succeeds. Returns at once
		// for the aggregated account and leaves its map untouched.
		LinkedHashMap<String, MailFolder> newFolders = new LinkedHashMap<>();

		// do not load folders for Aggregated account
		if (getAccountId() == 0) {
			Logger2.debug("ACCOUNT", "loading folders for aggregated account");
			return;
		}
		
		Cursor c = null;
		try {
			Logger2.debug("ACCOUNT", "loading folders....");
			// Rows for this account arrive in sortId order. If two rows share an internal name,
			// the later one replaces the value, but the key keeps the position of the first.
			c = ctx.getContentResolver().query(MailProviderContract.FolderColumns.contentUri,
					MailProviderContract.FolderColumns.projection, "aid=?",
                    new String[] { getAccountId() + "" }, "sortId");
			// A null cursor leaves newFolders empty, so the shared map is cleared below and the
			// account ends up with no folders.
			if (c != null) {
				if (c.getCount() > 0 && c.moveToFirst()) {
					do {
						MailFolder folder = new MailFolder(c, getMailAuthority());
						newFolders.put(folder.getInternalName(), folder); 
					} while (c.moveToNext());
				}
			}
		} catch (Exception e) {
			// Returning here skips the swap below, so the folders from the previous load remain in
			// place.
			Logger2.error("ACCOUNT", "Error loading folder list from db, e:" + e.toString());
			e.printStackTrace();
			return;
		} finally {
            if (c !=null) c.close();
		}
		
		// Timestamps are keyed by folder internal name. Folders without an entry keep whatever
		// counts the cursor constructor gave them.
		HashMap<String, HashMap<String, Long>> allFilterCounts = QueryHelper.getAllFilterTimestamps(ctx.getContentResolver(), getAccountId());
		
		Iterator<String> folders = newFolders.keySet().iterator();
		while(folders.hasNext()) {
			String key = folders.next();
			if(allFilterCounts.containsKey(key)) {
                newFolders.get(key).setFolderCounts(allFilterCounts.get(key));
			}
		}
		
		// reset the folder list 
		synchronized (this.folders) {
			this.folders.clear();
			for (Map.Entry<String, MailFolder> entry : newFolders.entrySet()) {
                if (entry.getValue() != null) {
                    addFolder(entry.getValue());
                }
            }
		}
	}
	
	/**
	 * Updates the in-memory token fields, then writes the same values to this account's row. The
	 * update time is taken now, so the expiry window restarts from this call. Status is reset to
	 * 0, clearing a pending sign-in.
	 */
	public void updateToken(Context context, String accessToken, int expires) {
		Logger2.debug("ACCOUNT","updating token for: account -" + getEmail());
		setAccessToken(accessToken);
		setTokenExpires(expires);
		setTokenUpdateTime(System.currentTimeMillis());
		setStatus(0);
		ContentValues values = new ContentValues();
		// Encrypted before storage; fromCursor decrypts the column when reading it back.
		values.put("access_token", AuthUtils.encrypt(getAccessToken()));
		values.put("token_expires", getTokenExpires());
		values.put("token_update_time", getTokenUpdateTime());
		values.put("status", getStatus());
		context.getContentResolver().update(MailProviderContract.AccountColumns.contentUri,
                values, "_id=?",
                new String[] {  getAccountId() + "" });
	}
	
	public boolean isStatusOk() {
		return status == 0;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Writes through the session's context, whereas updateToken uses the context passed to it.
	 */
	public void updateStatus(int status) {
		this.status = status;
		ContentValues values = new ContentValues();
		values.put("status", status);
		session.getContext().getContentResolver().update(MailProviderContract.AccountColumns.contentUri,
                values, "_id=?",
                new String[] { getAccountId() + "" });
	}
	
	public int getSyncStatus() {
		return syncStatus;
	}
	
	public void setSyncStatus(int status) {
		syncStatus = status;
	}

	public int getStatus() {
		return status;
	}
	
	/**
	 * True when the token status is good, or when sync is disabled. For example, status 1 with
	 * sync status 3 still counts as usable.
	 */
	public boolean isUsable() {
		return getStatus() == 0 || getSyncStatus() == 3;
	}
	
	public String getSignature() {
		return signature;
	}
	
	public void setSignature(String signature) {
		this.signature = signature;
	}
	
	public void setCaptcha(boolean captcha) {
		this.captcha = captcha;
	}
	
	/**
	 * The row is written first and the in-memory flag second. The column holds 1 or 0, and
	 * fromCursor reads any value above 0 as true.
	 */
	public void updateCaptcha(boolean captcha) {
		ContentValues values = new ContentValues();
		values.put("captcha", captcha ? 1 : 0);
		session.getContext().getContentResolver().update(MailProviderContract.AccountColumns.contentUri, 
						values, "_id=?", new String[] { getAccountId() + ""});
		setCaptcha(captcha);
	}
	
	public boolean isCaptcha() {
		return captcha;
	}
	
	public boolean isTokenValid() {
		// if token expires in less than 10 minutes consider it invalid
		if (getTokenExpires() > 0) {
			long t = (getTokenExpires() - 10*60) * 1000;
			if ( System.currentTimeMillis() - getTokenUpdateTime() < t)
				return true;
			return false;
		}
		return true;
	}
	
	/**
	 * Prefers the account manager's token and falls back to the access token. If both are empty it
	 * returns null rather than an empty map. The sync listener turns the token into headers, and a
	 * non-empty cookie is added as "Cookie" to the listener's map, or to a new map when the
	 * listener returns null.
	 */
	public Map<String,String> getHeaders() {
		String token = getAuthToken();
		if (TextUtils.isEmpty(token)) {
			token = getAccessToken();
		}
		if (!TextUtils.isEmpty(token)) {
			
			Map<String, String> headers = getSession().getSyncListener().getAuthHeaders(token);
			if (headers == null) {
				headers = new HashMap<>();
			}
			String cookie = getCookie();
			if (!TextUtils.isEmpty(cookie)) {
				headers.put("Cookie", cookie);
			}
			return headers;
		}
		return null;
	}
	
	public void saveCookie(String cookie) {
		// A null cookie is ignored, leaving any stored cookie unchanged.
		if (cookie != null) {
			session.getAccountManager2().setJasCookies(getAccountId(), cookie);
		}
	}
	
	public String getCookie() {
		return session.getAccountManager2().getJasCookies();
	}
	
	/**
	 * Ignores null. When the session reports the account as changed, an inbox is not stored under
	 * its own name. Instead two copies of it are stored under "NewMail" and "OldMail", and the
	 * "NewMail" copy becomes primaryFolder and sets the unread count. Any other folder replaces an
	 * entry with the same internal name.
	 */
	public void addFolder(MailFolder f) {
		synchronized(folders) {
			if (f != null) {
				if (f.isInbox()) {
					if (getSession().hasAccountChanged(this)) {
						MailFolder f1 = new MailFolder(f);
						f1.setName2(getSession().getContext().getString(R.string.new_folder_displayname));
						f1.setDisplayName("NewMail");
						folders.put("NewMail", f1);
						primaryFolder = f1;
						setUnreadCount(primaryFolder.getUnreadCount());

						f1 = new MailFolder(f);
						f1.setName2(getSession().getContext().getString(R.string.old_folder_displayname));
						f1.setDisplayName("OldMail");
						folders.put("OldMail", f1);
					} else {
						primaryFolder = f;
                        setUnreadCount(primaryFolder.getUnreadCount());
						folders.put(f.getInternalName(), f);
					}
				} else {
					folders.put(f.getInternalName(), f);
				}
			}
		}
	}
	
	public void removeFolder(String internalName) {
		synchronized(folders) {
			if(folders.containsKey(internalName)) {
				folders.remove(internalName);
			}
		}
	}
	
	/**
	 * Returns a copy taken under the lock, so callers can iterate it while other threads change
	 * the map; later changes do not show in it.
	 */
	public List<MailFolder> getFolders() {
        synchronized (folders) {
            return new ArrayList<>(folders.values());
        }
	}
	
	/**
	 * Passing true keeps folders whose isSystem is true, and false keeps the rest; the order
	 * follows the map.
	 */
	private ArrayList<MailFolder> filterFolders(boolean filterIsSystemFolder) {
		synchronized(folders) {
			ArrayList<MailFolder> filteredFolders = new ArrayList<>();
			for(final MailFolder f : folders.values()) {
				if (f.isSystem() == filterIsSystemFolder) {
					filteredFolders.add(f);
				}
			}
			return filteredFolders;		
		}
	}
	
	public List<MailFolder> getUserFolders() {
		return filterFolders(false);		
	}
	
	public List<MailFolder> getSystemFolders() {
		return filterFolders(true);
	}
	
	public void setAccountId(int id) {
		accountId = id;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setMailAuthority(String authority) {
		mailAuthority = authority;
	}
	
	public String getMailAuthority() {
		return mailAuthority;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setPrefsName(String prefsName) {
		this.prefsName = prefsName;
	}
	
	public String getPrefsName() {
		return prefsName;
	}
	
	/**
	 * With a context, saveDisplayName updates both the field and the row. Without one, only the
	 * field changes. The session itself must not be null.
	 */
	public void setDisplayName(String displayName) {
		if (session.getContext() != null) {
			saveDisplayName(displayName, session.getContext().getContentResolver());
		} else {
			this.displayName = displayName;
		}
	}

	public void saveDisplayName(String displayName, ContentResolver resolver) {
		// The field is set even when the resolver is null, in which case nothing is persisted.
		this.displayName = displayName;
		if (resolver != null) {
			ContentValues values = new ContentValues();
			values.put("displayname", displayName);
			resolver.update(MailProviderContract.AccountColumns.contentUri, values,
					"_id=?",
					new String[] { getAccountId() + ""});
		}

	}

	public String getDisplayName() {
		return displayName;
	}
	
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	public String getAccessToken() {
		return accessToken;
	}
	
	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
	
	public int getTokenExpires() {
		return tokenExpires;
	}
	
	public void setTokenExpires(int expires) {
		this.tokenExpires = expires;
	}
	
	public void setRefreshToken(String token) {
		this.refreshToken = token;
	}
	
	public String getRefreshToken() {
		// An empty or null refresh token falls back to the access token, so callers get an empty
		// result only when both are empty.
		if (TextUtils.isEmpty(refreshToken)) {
			return getAccessToken();
		}
		return refreshToken;
	}
	
	public void setTokenUpdateTime(long t) {
		this.tokenUpdateTime = t;
	}
	
	public long getTokenUpdateTime() {
		return this.tokenUpdateTime;
	}
	
	public void setPrimary(boolean primary) {
		this.primary = primary;
	}
	
	public boolean isPrimary() {
		return primary;
	}
	
	public void setLastSelected(boolean lastSelected) {
		this.lastSelected = lastSelected;
	}

	public boolean isSelected() {
		return lastSelected;
	}
	
	public void setUnreadCount(int count) {
		this.unreadCount = count;
	}
	
	public int getUnreadCount() {
        // The aggregated account counts unread "Inbox" messages in the local database on every
        // call. Other accounts use the cached count, and if that is 0 they refresh it from the
        // primary folder and store the new value.
        int count = 0;
        if (isAggregated()) {
            // Get unread count from local db.
            count = QueryHelper.getUnreadCountByType(session.getContext(), "Inbox");
        } else {
            if (unreadCount == 0 && getPrimaryFolder() != null) {
                unreadCount = getPrimaryFolder().getUnreadCount();
            }
            count = unreadCount;
        }

		return count;
	}

	public void setTotalCount(int count) {
		this.totalCount = count;
	}
	
	
	public List<Attribute> getAliases() {
		return aliases;
	}

	public void setAliases(List<Attribute> aliases) {
		this.aliases = aliases;
	}
	
	/**
	 * Compares against alias values, ignoring case and skipping empty values. The name must be
	 * non-null whenever at least one alias has a value.
	 */
	public boolean hasAlias(String name) {
		if (getAliases() != null) {
			for (Attribute a : getAliases()) {
				if (!TextUtils.isEmpty(a.getValue()) && name.equalsIgnoreCase(a.getValue()))
					return true;
			}
		}
		return false;
	}

	  
	  public void setNewOldAccount(boolean b) {
	    this.newOldAccount = b;
	  }
	  
	  public boolean isNewOldAccount() {
	    return newOldAccount;
	  }
	
	public MailFolder getFolder(String name) {
		synchronized(folders) {
			// Plain lookup by key, with no inbox fallback; findFolder adds that fallback.
			return folders.get(name);
		}
	}
	
	public MailFolder findFolder(String folderName) {
		
		synchronized(folders) {
			// When the account has not changed, this is the same as getFolder. Otherwise a lookup
			// for "Inbox", in any case, that finds nothing falls back to the "NewMail" copy
			// created by addFolder.
			if (! session.hasAccountChanged(this)) {
				return folders.get(folderName);
			}
			
			MailFolder f = folders.get(folderName); // check for regular folders
			if (f == null && !TextUtils.isEmpty(folderName)) {
				if (folderName.equalsIgnoreCase("Inbox")) {
					f = folders.get("NewMail");
				}
			}
			return f;
		}
	}
	
	/**
	 * get the primary folder. could be null
	 */
	public MailFolder getPrimaryFolder() {
		// Scans for the first folder whose isInboxFolder is true and caches it. The scan runs
		// again only while the cache is still null, and the result is null when no such folder
		// exists.
		synchronized(folders) {
			if (primaryFolder == null) {
				Iterator<String> keys = folders.keySet().iterator();
				while(keys.hasNext()) {
					String key = keys.next();
					MailFolder f = folders.get(key);
					if (f.isInboxFolder()) {
						primaryFolder = f;
						break;
					}
				}
			}
			return primaryFolder;
		}
	}

	/**
	 * Uses the same lazy scan as getPrimaryFolder. When nothing is found and createMissing is
	 * true, a new folder is named "Inbox" or "NewMail" depending on whether the account has
	 * changed. It is cached only as primaryFolder, not added to the map or the database, so
	 * getFolders does not list it.
	 */
	public MailFolder getOrCreateInbox(boolean createMissing) {
		synchronized (folders) {
			if (primaryFolder == null) {
				Iterator<String> keys = folders.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					MailFolder f = folders.get(key);
					if (f.isInboxFolder()) {
						primaryFolder = f;
						break;
					}
				}
			}
			if (primaryFolder == null && createMissing) {
				primaryFolder = new MailFolder();
				if (!session.hasAccountChanged(this)) {
					primaryFolder.setName2( getSession().getContext().getString(R.string.inbox));
					primaryFolder.setInternalName("Inbox");
				} else {
					primaryFolder.setName2(getSession().getContext().getString(R.string.new_folder_displayname));
					primaryFolder.setInternalName("NewMail");
				}

				primaryFolder.setCount(getAccountId());
			}
			return primaryFolder;
		}
	}
	
	/**
	 * Returns the first match in map order, found by folder type; null when none matches.
	 */
	public MailFolder getFlaggedFolder() {
		synchronized(folders) {
			for (MailFolder f : folders.values()) {
				if (MailFolder.isStarredName(f.getFolderType())) {
					return f;
				}
			}
		}
		return null;
	}

	public MailFolder getDraftsFolder() {
		synchronized(folders) {
			for (MailFolder f : folders.values()) {
				if (f.isDrafts()) {
					return f;
				}
			}
		}
		return null;
	}
	
	public MailFolder getSentFolder() {
		synchronized(folders) {
			for (MailFolder f : folders.values()) {
				if (f.isSent()) {
					return f;
				}
			}
		}
		return null;
	}

	public MailFolder getTrashFolder() {
		synchronized(folders) {
			for (MailFolder f : folders.values()) {
				if (f.isTrash()) {
					return f;
				}
			}
		}
		return null;
	}

	public MailFolder getSpamFolder() {
		synchronized(folders) {
			for (MailFolder f : folders.values()) {
				if (f.isSpam()) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Outbox matching goes by internal name, while the other special-folder lookups use the
	 * folder's own predicates.
	 */
	public MailFolder getOutboxFolder() {
		synchronized(folders) {
			for (MailFolder f : folders.values()) {
				if (MailFolder.isOutboxName(f.getInternalName())) {
					return f;
				}
			}
		}
		return null;
	}

    /**
     * Returns the first folder that is an archive or that isArchiveFor accepts for this account.
     * When none exists and createMissing is true, a system folder is created, inserted into the
     * database, then added to the map. The creation runs outside the lock, so two concurrent
     * callers could each create one. The name is "AllMail" for the single authority matched below
     * and "Archive" for all others. Otherwise returns null.
     */
    public MailFolder getOrCreateArchive(boolean createMissing) {
		// This to look for the archive folder
        synchronized (folders) {
            for (MailFolder f : folders.values()) {
                if (f.isArchive()) {
                    return f;
                }
                if (MailFolder.isArchiveFor(f.getInternalName(), this)) {
                    return f;
                }
            }
        }

        MailFolder f = null;

        if (createMissing) {
            String name = matchesAuthority(this, "Gmail") ? "AllMail" : "Archive";
            f = MailFolder.createSystemFolder(this, name, "Archive", "ARCHIVE");
            QueryHelper.insertFolder(session.getContext(), f);
            addFolder(f);
        }
        return f;
	}
	
	/**
	 * get last fetch time for the folder
	 * @param folderName Name of the folder to get last fetch time for
	 */
	public long getFolderLastSync(String folderName) {
		// Goes through findFolder, so "Inbox" reaches the "NewMail" copy on a changed account; the
		// result is 0 when no folder matches.
		MailFolder folder = findFolder(folderName);
		return folder != null ? folder.getCount2() : 0;
	}
	
	@Override
	public String toString() {
	    // Returns the email, which is null until set.
	    return email;
	}
	
	public String getPushTag(){
		return pushTag;
	}

    public void setPushTag(String s){
        pushTag = s;
    }

	/**
	 * get the tag stored for this account in preference store
	 * @return tag if one found or null
	 */
	public String getStoredTag()
	{
		// Tags live in a preferences file named after the email address, while fetch times and
		// card state use the prefsName file. fromCursor fills prefsName from the "username"
		// column, so the two files can differ.
		return readTag(session.getContext());
	}
	
	public String getIndexedTag(int contentType) {
		return readIndexedTag(session.getContext(), contentType);
	}
	
	/**
	 * Read tag from shared preferences
	 */
	public String readTag(Context c)
	{
		SharedPreferences settings = c.getSharedPreferences(getEmail(), Context.MODE_PRIVATE);
		return settings.getString("atag", null);
	}
	
	public String readIndexedTag(Context c, int contentType) {
		// The key is "atag_" followed by the content type, so type 2 reads "atag_2"; the result is
		// null when absent.
		SharedPreferences settings = c.getSharedPreferences(getEmail(), Context.MODE_PRIVATE);
		return settings.getString("atag_"+contentType, null);
	}
	
	/** 
	 * save tag in shared preferences for this account
	 */
	public void saveTag(Context c, String t)
	{
		SharedPreferences settings = c.getSharedPreferences(getEmail(), Context.MODE_PRIVATE);
		// commit writes synchronously, unlike the apply calls used for fetch times and card state.
		settings.edit().putString("atag", t).commit();
	}

	public void saveIndexedTag(Context c, String t, int contentType) {
		SharedPreferences settings = c.getSharedPreferences(getEmail(), Context.MODE_PRIVATE);
		settings.edit().putString("atag_"+contentType, t).commit();
	}

	public void saveTagForAccount(String t) {
		saveTag(session.getContext(), t);
	}
	
	public void saveIndexedTagForAccount(String t, int contentType) {
		saveIndexedTag(session.getContext(), t, contentType);
	}
	
	public void updateFetchTime(Context context) {
		setLastFetchTime(context, System.currentTimeMillis());
	}
	
	public void setLastFetchTime(Context context, long time){
		// apply writes asynchronously; getLastFetchTime returns 0 until a time has been stored.
		SharedPreferences settings = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("last_time_of_fetch_aol_account_contact", time);
		editor.apply();
	}
	
	public long getLastFetchTime(Context context){
		SharedPreferences settings = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
		return settings.getLong("last_time_of_fetch_aol_account_contact", 0);
	}
	
	public void clearPrefs(Context context){
		// Clears only the prefsName file; tags in the email-named file survive unless both names
		// are the same.
		SharedPreferences settings =  context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
		settings.edit() .clear() .commit();
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;    	
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		// Dereferences the session without a null check, unlike setColor; the row is updated only
		// when a context exists.
		this.description = description;

		if (session.getContext() != null) {
			ContentValues values = new ContentValues();
			values.put("desc", description);
			session.getContext().getContentResolver().update(MailProviderContract.AccountColumns.contentUri,
                    values, "_id=?",
                    new String[] { getAccountId() + ""});
		}
	}
	
	public String getColor() {
		return color;
	}
	
	public void setColor(String color) {
		this.color = color;
		
		if (session != null && session.getContext() != null) {
			ContentValues values = new ContentValues();
			values.put("color", this.color);
			session.getContext().getContentResolver().update(MailProviderContract.AccountColumns.contentUri, 
                    values, "_id=?",
					new String[] { getAccountId() + ""});
		}
		
	}
	
	public String getDefaultDisplayName() {
		// Computed once and cached; a later change to the email or display name does not refresh
		// it.
		if (defaultDisplayName == null) {
			defaultDisplayName =  computeDefaultDisplayName();  
		}
		return defaultDisplayName;
	}
	
	@SuppressLint("DefaultLocale")
    private String computeDefaultDisplayName() {
		String displayName = this.displayName;
		
		if ((email != null) && (email.contains("@"))) {
			String domain = email.substring(email.indexOf("@")+1);
			if (domain.contains(".")) domain = domain.substring(0, domain.indexOf("."));
			domain = domain.toLowerCase();

			if (domain.equals("icloud")) {	// special case - preceding 'i' is lower-case
				domain = domain.substring(0, 1).toLowerCase() +
						domain.substring(1, 2).toUpperCase() +
						domain.substring(2);
			} else {
				domain = domain.substring(0, 1).toUpperCase() +
						domain.substring(1);
			}

			displayName = domain;
		}
		return displayName;
	}
	
	public void setHashedSn(String hashedSn) {
		this.hashedSn = hashedSn;
	}
	
	public String getHashedSn() {
		return hashedSn;
	}
	
	
	public boolean isManualSync(){
		return manualSync;
	}
	
	public void setManualSync(boolean value){
		manualSync = value;
	}

	/**
	 * Null names are ignored, and an existing folder, found through findFolder, just gets its
	 * ready flag set. A missing folder is created only when the flag is false, as an in-memory
	 * placeholder with that internal name that is added to the map but not to the database.
	 */
	public void setFolderFlag(String folderName, boolean configured) {
		if (folderName != null) {
			MailFolder f = findFolder(folderName);
			if (f != null) {
				f.setReady(configured);
			} else {
				if (!configured) {
					// if the folder is already ready, then we won't be needing to create an internal folder 
					f = new MailFolder();
					f.setInternalName(folderName);
					f.setReady(configured);
					addFolder(f);
				}
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	
	/**
	 * A null authority never matches, and the comparison ignores case.
	 */
	public static boolean matchesAuthority(Account a, String type) {
		return a.getMailAuthority() != null && a.getMailAuthority().equalsIgnoreCase(type);
	}
	
	/**
	 * Expects a JSON array whose elements are arrays of name, value and primary flag; null input
	 * yields an empty list. Elements with fewer than two entries are skipped.
	 */
	public static List<Attribute> parseAliases(String str) {
		List<Attribute> aliases = new ArrayList<>();

		if (str != null) {
			try {
				JSONArray allarray = new JSONArray(str);
				for (int i = 0; i < allarray.length(); i++) {
					String s = allarray.getString(i);
					JSONArray array = new JSONArray(s);
					Attribute attr = new Attribute();
					if (array != null && array.length() > 1) {
						attr.setName(array.getString(0));
						attr.setValue(array.getString(1));
						// An element with exactly two entries throws here. Any JSONException ends
						// the whole loop, so aliases parsed before it are returned and the rest
						// are dropped.
						attr.setPrimary(array.getBoolean(2));

						aliases.add(attr);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Logger2.error("ACCOUNT", "Unable to load Aliases, e:" + e.toString());
			}
		}

		return aliases;
	}

    /**
     * Only internal names containing "/" can match. Up to two leading segments are stripped, then
     * anything after the next "/" is dropped, and the result must equal the trimmed argument
     * exactly. For example, "a/b/c/d" becomes "b/c/d", then "c/d", then "c", while "a/b" becomes
     * "b". The argument must be non-null.
     */
    public boolean hasFolderNamed(String folderInternalName) {
        String fn = folderInternalName.trim();
        synchronized (folders) {
        for (MailFolder folder : folders.values()) {
            String name = folder.getInternalName();
            if (name.contains("/")) {
                name = name.substring(name.indexOf("/")+1);
                if (name.contains("/")) {
                    name = name.substring(name.indexOf("/")+1);
                }
                if (name.contains("/")) {
                    name = name.substring(0, name.indexOf("/"));
                }
                // In name the prefix is removed so if it happens to be exact match to fn, then return true;
                if (name.equals(fn)) {
                    return true;
                }
            }
        }
        }
        return false;
    }

    public void setUrl(String url) {
        // Stored as given: the captcha page leads back to this URL, and its path is case-sensitive.
        this.url = url;
    }

    public String getUrl() {
        Logger2.verbose("ACCOUNT", "get url " + url);
        return url;
    }

    public boolean isAol() {
        return this.getMailAuthority() != null && this.getMailAuthority().equalsIgnoreCase("AOL");
    }

    public boolean isGmail() {
        return this.getMailAuthority() != null && this.getMailAuthority().equalsIgnoreCase("Gmail");
    }

	public interface AccountListener {
		void onAccountReady(Account account);
	}
        
    /**
     * Reads one account row by column name; a missing column makes getColumnIndex return −1 and
     * the read fail.
     */
    public static Account fromCursor(MailProvider session, Cursor c) {
        Account account = new Account(session);
        account.setAccountId(c.getInt(c.getColumnIndex("_id")));
        account.setType(c.getString(c.getColumnIndex("type")));
        account.setMailAuthority(c.getString(c.getColumnIndex("mailAuthority")));
        account.setEmail(c.getString(c.getColumnIndex("email")));
        account.setPrefsName(c.getString(c.getColumnIndex("username")));
        account.setPrimary(c.getInt(c.getColumnIndex("is_primary")) == 1 ? true : false);
        account.setLastSelected(c.getInt(c.getColumnIndex("last_selected")) == 1 ? true : false);
        account.setUnreadCount(c.getInt(c.getColumnIndex("unread_msg_count")));
        account.setTotalCount(c.getInt(c.getColumnIndex("total_msg_count")));
        account.setAccessToken(AuthUtils.decrypt(c.getString(c.getColumnIndex("access_token"))));
        account.setRefreshToken(AuthUtils.decrypt(c.getString(c.getColumnIndex("refresh_token"))));
        account.setTokenExpires(c.getInt(c.getColumnIndex("token_expires")));
        account.setAvatarUrl(c.getString(c.getColumnIndex("avatar_url")));
        account.setTokenUpdateTime(c.getLong(c.getColumnIndex("token_update_time")));
        account.setPushTag(c.getString(c.getColumnIndex("push_tag")));
        account.setStatus(c.getInt(c.getColumnIndex("status")));
        account.setSyncStatus(c.getInt(c.getColumnIndex("sync_status")));

        account.setGuid(c.getString(c.getColumnIndex("guid")));
        // Assigned directly because setDescription and setDisplayName would write the values back
        // to the row.
        account.description = c.getString(c.getColumnIndex("desc"));
        account.displayName = c.getString(c.getColumnIndex("displayname"));

        account.setAliases(Account.parseAliases(c.getString(c.getColumnIndex("aliases"))));

        account.setHashedSn(c.getString(c.getColumnIndex("hashed_sn")));
        boolean b = c.getInt(c.getColumnIndex("captcha"))  > 0;
        account.setCaptcha(b);
        b = c.getInt(c.getColumnIndex("is_newold_account"))  > 0;
        account.setNewOldAccount(b);
        long ms = c.getLong(c.getColumnIndex("last_register_time"));
        account.setLastUpdateTime(ms);
        account.setSignature(c.getString(c.getColumnIndex("signature")));
        // setColor also writes the color back to the account row here whenever the session has a
        // context.
        account.setColor(c.getString(c.getColumnIndex("color")));
        if (session != null) {
            // Because getRefreshToken falls back to the access token, the emptiness test is true
            // exactly when the access token is empty. The result is status 1 for an empty access
            // token, unless the account manager is in a collection and this account is primary.
            if (session.getAccountManager2().isInCollection() &&
                    !account.isPrimary() &&
                    (TextUtils.isEmpty(account.getAccessToken()) ||
                    TextUtils.isEmpty(account.getRefreshToken()))
                ||
                    !session.getAccountManager2().isInCollection() &&
                    (TextUtils.isEmpty(account.getAccessToken()) ||
                        TextUtils.isEmpty(account.getRefreshToken()))) {

                account.setStatus(1);
            }
            // automatically load folders for the account
            account.loadFoldersAsync(session.getContext(), null);
        }

        return account;

    }

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
    
    public void setCardsHasMore(boolean hasMore) {
    	// Card state lives in the prefsName file and is written asynchronously with apply; the
    	// watermark reads 0 until one has been stored.
    	SharedPreferences settings = session.getContext().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("pref_account_cards_has_more", hasMore);
    	editor.apply();
    }
    
    public long getCardsWatermark() {
    	SharedPreferences settings = session.getContext().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
    	return settings.getLong("pref_account_cards_watermark", 0);
    }
    
    public void setCardsWatermark(long watermark) {
    	SharedPreferences settings = session.getContext().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putLong("pref_account_cards_watermark", watermark);
    	editor.apply();  	
    }
    
    public String getAuthToken() {
        // Both values come from the session's account manager rather than from this account's
        // fields.
        return session.getAccountManager2().getSgToken();
    }

    public String getSecret() {
        return session.getAccountManager2().getCollectionId();
    }

    /**
     * Matches by alias value. Iterating backwards keeps the remaining indexes valid after each
     * removal. The row is rewritten only when something was removed, and an empty or null argument
     * does nothing.
     */
    public synchronized void removeAliases(List<Attribute> list) {
        if ((list != null) && !list.isEmpty()) {
            HashMap<String, Attribute> aliasToAttr = new HashMap<>();
            if ((list != null) && !list.isEmpty()) {
                Iterator<Attribute> itr = list.iterator();
                while (itr.hasNext()) {
                    Attribute attr = itr.next();
                    aliasToAttr.put(attr.getValue(), attr);
                }
            }
            boolean removed = false;
            if ((aliases != null) && !aliases.isEmpty()) {
                for (int i = aliases.size()-1; i>= 0; i--) {
                    if (aliasToAttr.get(aliases.get(i).getValue()) != null) {
                        aliases.remove(i);
                        removed = true;
                    }
                }
            }
            if (removed) {
                saveAliases(aliases);
            }
        }
    }

    /**
     * New aliases whose value already exists are skipped, but duplicates within the argument
     * itself are all added. When the current list is null or empty, the argument list itself
     * becomes the alias list. The result is always saved for non-empty input.
     */
    public synchronized void addAliases(List<Attribute> list) {
        if ((list != null) && !list.isEmpty()) {
            HashMap<String, Attribute> aliasToAttr = new HashMap<>();
            if ((aliases != null) && !aliases.isEmpty()) {
                Iterator<Attribute> itr = aliases.iterator();
                while (itr.hasNext()) {
                    Attribute attr = itr.next();
                    aliasToAttr.put(attr.getValue(), attr);
                }
            }
            if ((aliases != null) && !aliases.isEmpty()) {
                Iterator<Attribute> itr = list.iterator();
                while (itr.hasNext()) {
                    Attribute attr = itr.next();
                    if ((aliasToAttr.get(attr.getValue()) == null)) {
                        aliases.add(attr);
                    }
                }
            } else {
                aliases = list;
            }
            saveAliases(aliases);
        }
    }


    /**
     * The list must be non-null. Each alias is written as an inner array of name, value and
     * primary flag, the shape parseAliases reads, and the JSON text replaces the row's "aliases"
     * column.
     */
    public synchronized void saveAliases(List<Attribute> list) {
        this.setAliases(list);

        JSONArray outerArray = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            Attribute a = list.get(i);
            JSONArray inner = new JSONArray();
            inner.put(a.getName());
            inner.put(a.getValue());
            inner.put(a.isPrimary());
            outerArray.put(inner);
        }

        String s = outerArray.toString();

        ContentResolver resolver = session.getContext().getContentResolver();

        ContentValues values = new ContentValues();
        values.put("aliases", s);

        resolver.update(MailProviderContract.AccountColumns.contentUri,
                values, "_id=?",
                new String[] { getAccountId() + ""});
    }


}
