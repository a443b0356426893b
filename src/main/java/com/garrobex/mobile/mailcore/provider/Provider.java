/*
 * Serves the app's SQLite mail, contact and calendar tables to other components through Android's
 * ContentProvider interface. onCreate must run first: it sets the authority, builds the static URI
 * matcher from it and opens the database helper. Each entry point matches the URI to an integer
 * code and switches on it to pick a table. Inserts name the table directly, while queries, updates
 * and deletes go through a SelectionBuilder; a few paths instead take a whole SQL statement in the
 * selection string. Each insert, update and delete notifies observers of its URI, and applyBatch
 * runs several operations in one transaction and notifies again after the commit.
 */
package com.garrobex.mobile.mailcore.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;

import com.garrobex.mobile.mailcore.R;
import com.garrobex.mobile.mailcore.cache.SelectionBuilder;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Rows are never chosen from the URI path itself: a URI only selects a table or a raw-SQL mode,
 * and the caller's selection string decides which rows are read or changed.
 */
public class Provider extends ContentProvider {
    /**
     * Log tag; applyBatch is the only method here that logs with it.
     */
    private static final String TAG = "AolMail:Provider";

    private static final int PROVIDER_MESSAGE = 100;
    private static final int PROVIDER_FOLDER = 101;
    private static final int PROVIDER_ACCOUNT = 103;
    private static final int PROVIDER_STACKS = 104;
    private static final int PROVIDER_ASSETS = 105;
    private static final int PROVIDER_STACK_MESSAGE = 106;
    private static final int PROVIDER_FOLDER_MESSAGE = 107;
    private static final int PROVIDER_MESSAGEUPDATE = 108;
    private static final int PROVIDER_ATTACHMENT = 109;
    private static final int PROVIDER_ALTOCONTACTS = 110;
    private static final int PROVIDER_ALTOCONTACTSINFO = 111;
    private static final int PROVIDER_STACKSPREVIEWS = 113;
    private static final int PROVIDER_ALTOCONTACTS_RAW = 114;
    private static final int PROVIDER_SEARCHMESSAGE = 115;
    private static final int PROVIDER_SEARCHMESSAGE_RAW = 116;
    private static final int PROVIDER_SYNCUP = 120;
    private static final int PROVIDER_SETTINGS = 121;
    private static final int PROVIDER_ADDRESS = 122;
    private static final int PROVIDER_ADDRESS_RAW = 123;
    private static final int PROVIDER_LOWWATERMARK = 124;
    private static final int PROVIDER_CLASSIFICATION = 126;
    private static final int PROVIDER_ASSETS_RAW = 127;
    private static final int PROVIDER_ADDRESS_BOOK = 128;
    private static final int PROVIDER_MESSAGE_BODY = 129;
    private static final int PROVIDER_CARDS = 130;
    private static final int PROVIDER_CARDS_RAW = 131;
    private static final int PROVIDER_IMAGE_MAP = 132;
    private static final int PROVIDER_ACCOUNTRAW = 133;
    private static final int PROVIDER_CACHE_TABLE = 134;
    private static final int PROVIDER_STACK_GID = 135;
    private static final int PROVIDER_CALENDAR = 136;
    private static final int PROVIDER_EVENT = 137;
    private static final int PROVIDER_PARTICIPANT = 138;
    private static final int PROVIDER_EVENT_RAW = 139;
    private static final int PROVIDER_ALARM = 140;

    /**
     * Supplies the readable and writable database handles; it is created in onCreate, so it stays
     * null until then.
     */
    private DatabaseHelper dbHelper;

    /**
     * Static, so one matcher serves every instance and the last onCreate to run replaces it. It is
     * only filled after the authority is set, so nothing may call match before onCreate.
     */
    private static UriMatcher uriMatcher;

    /**
     * Builds the path-to-code table under the authority currently held by MailProviderContract,
     * which is why onCreate sets that authority before calling here.
     */
    private static UriMatcher buildUriMatcher() {
        // NO_MATCH (-1) becomes the code of the bare authority URI and of any path not registered
        // below; no switch has a case for -1, so such URIs reach the default branches and throw.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = MailProviderContract.authority;

        // Message
        matcher.addURI(authority, "message", PROVIDER_MESSAGE);
        // The "*" matches exactly one path segment of any text, so message/abc matches but
        // message/a/b does not. Both forms map to the same code, and the segment is never read
        // afterwards.
        matcher.addURI(authority, "message/*", PROVIDER_MESSAGE);

        // Messageupdate
        matcher.addURI(authority, "messageupdate", PROVIDER_MESSAGEUPDATE);
        matcher.addURI(authority, "messageupdate/*", PROVIDER_MESSAGEUPDATE);

        // Account
        matcher.addURI(authority, "account", PROVIDER_ACCOUNT);
        matcher.addURI(authority, "account/*", PROVIDER_ACCOUNT);
        // A separate top-level path with its own code; only update gives it special treatment,
        // running the selection string as a full SQL statement.
        matcher.addURI(authority, "accountRaw", PROVIDER_ACCOUNTRAW);

        // Folder
        matcher.addURI(authority, "folder", PROVIDER_FOLDER);
        matcher.addURI(authority, "folder/*", PROVIDER_FOLDER);

        // Stacks
        matcher.addURI(authority, "stacks", PROVIDER_STACKS);
        matcher.addURI(authority, "stacks/*", PROVIDER_STACKS);

        // Assets
        matcher.addURI(authority, "assets", PROVIDER_ASSETS);
        matcher.addURI(authority, "assets/*", PROVIDER_ASSETS);
        // The raw code runs a full SQL statement on query, while update and delete treat it as the
        // plain assets table.
        matcher.addURI(authority, "assetsRaw", PROVIDER_ASSETS_RAW);

        // FolderMessages
        matcher.addURI(authority, "foldermessages", PROVIDER_FOLDER_MESSAGE);
        matcher.addURI(authority, "foldermessages/*", PROVIDER_FOLDER_MESSAGE);

        // StackMessages
        matcher.addURI(authority, "stackmessages", PROVIDER_STACK_MESSAGE);
        matcher.addURI(authority, "stackmessages/*", PROVIDER_STACK_MESSAGE);

        // Attachments
        matcher.addURI(authority, "attachments", PROVIDER_ATTACHMENT);
        matcher.addURI(authority, "attachments/*", PROVIDER_ATTACHMENT);

        // AltoContacts
        matcher.addURI(authority, "altocontacts", PROVIDER_ALTOCONTACTS);
        matcher.addURI(authority, "altocontactsrawQuery", PROVIDER_ALTOCONTACTS_RAW);
        matcher.addURI(authority, "altocontacts/*", PROVIDER_ALTOCONTACTS);

        // AltoContactsInfo
        matcher.addURI(authority, "altocontactinfo", PROVIDER_ALTOCONTACTSINFO);
        matcher.addURI(authority, "altocontactinfo/*", PROVIDER_ALTOCONTACTSINFO);
        matcher.addURI(authority, "altocontactinfo/*", PROVIDER_ALTOCONTACTSINFO);

        matcher.addURI(authority, "stackspreviews", PROVIDER_STACKSPREVIEWS);
        matcher.addURI(authority, "stackspreviews/*", PROVIDER_STACKSPREVIEWS);

        // SearchMessage
        matcher.addURI(authority, "SearchMessages", PROVIDER_SEARCHMESSAGE);
        matcher.addURI(authority, "SearchMessages/*", PROVIDER_SEARCHMESSAGE);
        matcher.addURI(authority, "SearchMessagesRaw", PROVIDER_SEARCHMESSAGE_RAW);

        // Syncup
        matcher.addURI(authority, "syncup/*", PROVIDER_SYNCUP);
        // Registration order does not matter for this pair, because the two patterns differ in
        // depth and a URI of a given depth can match only one of them.
        matcher.addURI(authority, "syncup", PROVIDER_SYNCUP);

        matcher.addURI(authority, "settings/*", PROVIDER_SETTINGS);
        matcher.addURI(authority, "settings", PROVIDER_SETTINGS);

        matcher.addURI(authority, "addresses", PROVIDER_ADDRESS);
        matcher.addURI(authority, "addresses/*", PROVIDER_ADDRESS);
        matcher.addURI(authority, "addressesrawQuery", PROVIDER_ADDRESS_RAW);

        matcher.addURI(authority, "lowwatermark", PROVIDER_LOWWATERMARK);
        matcher.addURI(authority, "lowwatermark/*", PROVIDER_LOWWATERMARK);

        matcher.addURI(authority, "classifications", PROVIDER_CLASSIFICATION);
        matcher.addURI(authority, "classifications/*", PROVIDER_CLASSIFICATION);

        matcher.addURI(authority, "addressbook", PROVIDER_ADDRESS_BOOK);
        matcher.addURI(authority, "addressbook/*", PROVIDER_ADDRESS_BOOK);

        matcher.addURI(authority, "messagebody", PROVIDER_MESSAGE_BODY);
        matcher.addURI(authority, "messagebody/*", PROVIDER_MESSAGE_BODY);

        matcher.addURI(authority, "cards", PROVIDER_CARDS);
        matcher.addURI(authority, "cards/*", PROVIDER_CARDS);
        matcher.addURI(authority, "cardsrawQuery", PROVIDER_CARDS_RAW);
        
        // ImageMap
        matcher.addURI(authority, "imagemap", PROVIDER_IMAGE_MAP);
        matcher.addURI(authority, "imagemap/*", PROVIDER_IMAGE_MAP);
        
        // CacheTable
        matcher.addURI(authority, "cachetable", PROVIDER_CACHE_TABLE);
        matcher.addURI(authority, "cachetable/*", PROVIDER_CACHE_TABLE);
        
        // StackGid
        matcher.addURI(authority, "stack_gid", PROVIDER_STACK_GID);
        matcher.addURI(authority, "stack_gid/*", PROVIDER_STACK_GID);
        
        matcher.addURI(authority, "calendars", PROVIDER_CALENDAR);
        matcher.addURI(authority, "calendars/*", PROVIDER_CALENDAR);

        matcher.addURI(authority, "events", PROVIDER_EVENT);
        matcher.addURI(authority, "events/*", PROVIDER_EVENT);
        matcher.addURI(authority, "eventsrawQuery", PROVIDER_EVENT_RAW);

        matcher.addURI(authority, "participants", PROVIDER_PARTICIPANT);
        matcher.addURI(authority, "participants/*", PROVIDER_PARTICIPANT);
        
        matcher.addURI(authority, "alarms", PROVIDER_ALARM);
        matcher.addURI(authority, "alarms/*", PROVIDER_ALARM);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        // The authority comes from a string resource rather than a constant, so the same code can
        // serve whatever authority the build declares.
        final Context context = getContext();
        final String mainAuthority = context.getResources().getString(R.string.mail_content_authority);
        // Must come before buildUriMatcher, which reads MailProviderContract.authority; the other
        // way round, every pattern would be registered under the old authority.
        MailProviderContract.setAuthority(mainAuthority);
        uriMatcher = buildUriMatcher();
        dbHelper = new DatabaseHelper(context);

        // Write-ahead logging lets reads run while a write is in progress. The helper's setter for
        // it exists from API 16 on, so older versions skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            dbHelper.setWriteAheadLoggingEnabled(true);
        }

        // Returning true reports a successful load. The database itself is not opened here; that
        // happens on the first getReadableDatabase or getWritableDatabase call.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        final int match = uriMatcher.match(uri);
        switch (match) {
            case PROVIDER_MESSAGE:
                return "vnd.android.cursor.dir/vnd.message";
            case PROVIDER_ACCOUNT:
                return "vnd.android.cursor.dir/vnd.account";
            case PROVIDER_FOLDER:
                return "vnd.android.cursor.dir/vnd.folder";
            case PROVIDER_STACKS:
                return "vnd.android.cursor.dir/vnd.stacks";
            case PROVIDER_ASSETS:
                return "vnd.android.cursor.dir/vnd.assets";
            case PROVIDER_FOLDER_MESSAGE:
                return "vnd.android.cursor.dir/vnd.foldermessage";
            case PROVIDER_STACK_MESSAGE:
                return "vnd.android.cursor.dir/vnd.stackmessage";
            case PROVIDER_ATTACHMENT:
                return "vnd.android.cursor.dir/vnd.attachment";
            case PROVIDER_ALTOCONTACTS:
                return "vnd.android.cursor.dir/vnd.altocontacts";
            case PROVIDER_ALTOCONTACTSINFO:
                return "vnd.android.cursor.dir/vnd.altocontactinfo";
            case PROVIDER_SYNCUP:
                return "vnd.android.cursor.dir/vnd.syncup";
            case PROVIDER_SETTINGS:
                return "vnd.android.cursor.dir/vnd.settings";
            case PROVIDER_SEARCHMESSAGE:
                return "vnd.android.cursor.dir/vnd.searchmessage";
            case PROVIDER_ADDRESS:
                return "vnd.android.cursor.dir/vnd.addresses";
            case PROVIDER_LOWWATERMARK:
                return "vnd.android.cursor.dir/vnd.lowwatermark";
            case PROVIDER_CLASSIFICATION:
                return "vnd.android.cursor.dir/vnd.classifications";
            case PROVIDER_ADDRESS_BOOK:
                return "vnd.android.cursor.dir/vnd.addressbook";
            case PROVIDER_MESSAGE_BODY:
                return "vnd.android.cursor.dir/vnd.messagebody";
            case PROVIDER_CARDS:
                return "vnd.android.cursor.dir/vnd.cards";
            case PROVIDER_IMAGE_MAP:
                return "vnd.android.cursor.dir/vnd.imagemap";
            case PROVIDER_CACHE_TABLE:
                return "vnd.android.cursor.dir/vnd.cachetable";
            case PROVIDER_STACK_GID:
                return "vnd.android.cursor.dir/vnd.stack_gid";
            case PROVIDER_CALENDAR:
                return "vnd.android.cursor.dir/vnd.calendars";
            case PROVIDER_EVENT:
                return "vnd.android.cursor.dir/vnd.events";

        }
        // Reached by every code without a case above, including the raw-query codes, and by
        // unmatched URIs, so callers get an exception rather than a null type.
        throw new UnsupportedOperationException("Unknown getType uri: " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ensureReady();

        // A readable handle is enough here, since both branches below only read.
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        final int match = uriMatcher.match(uri);
        Cursor cursor;
        switch (match) {
            // These URIs take a complete SQL statement in the selection argument
            case PROVIDER_MESSAGE:
            case PROVIDER_ALTOCONTACTS_RAW:
            case PROVIDER_SEARCHMESSAGE_RAW:
            case PROVIDER_ADDRESS_RAW:
            case PROVIDER_ASSETS_RAW:
            case PROVIDER_CARDS_RAW:
            case PROVIDER_EVENT_RAW:
                // For example, selection "SELECT * FROM messages WHERE folder = ?" with
                // selectionArgs {"5"} runs exactly that statement with "5" bound to the
                // placeholder.
                cursor = db.rawQuery(selection, selectionArgs);
                // Ties the cursor to the request URI, so a later notifyChange on that URI from a
                // write here tells whoever holds the cursor that its data may be stale.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            default: {

                // Passes the code already matched, so getExpandedSelection does not match again.
                // The table comes from the code alone; the caller's selection and arguments become
                // the WHERE clause, and codes with no table mapping throw from
                // getExpandedSelection.
                cursor = getExpandedSelection(uri, match).where(selection, selectionArgs).query(db, projection, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }

        }

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ensureReady();

        // Each case inserts into one fixed table and builds the returned URI from that table's
        // column contract.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        final int match = uriMatcher.match(uri);
        Uri returnUri = null;
        long id = 0;
        switch (match) {
            // insertOrThrow raises SQLException on a failed insert, such as a constraint
            // violation, so in that case no notification is sent and no URI is returned.
            case PROVIDER_MESSAGE: {
                id = db.insertOrThrow("messages", null, values);
                notifyChange(uri, null);
                // Prefers an _ID the caller supplied over the row id SQLite returned. For example,
                // values without _ID that land as row 42 give uriWithPath("42"), while values with
                // _ID "m-9" give uriWithPath("m-9") whatever the row id is.
                returnUri = MailProviderContract.MessageColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }

            // Writes into the same messages table as PROVIDER_MESSAGE and returns a message URI,
            // but it notifies the messageupdate URI it was called with, so only observers of that
            // path are told.
            case PROVIDER_MESSAGEUPDATE: {
                id = db.insertOrThrow("messages", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.MessageColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }

            case PROVIDER_FOLDER: {
                id = db.insertOrThrow("folders", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.FolderColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }
            case PROVIDER_ACCOUNT: {
                id = db.insertOrThrow("accounts", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.AccountColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }
            case PROVIDER_STACKS: {
                id = db.insertOrThrow("stacks", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.StackColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }
            case PROVIDER_ASSETS: {
                id = db.insertOrThrow("assets", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.AssetColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }
            case PROVIDER_FOLDER_MESSAGE: {
                id = db.insertOrThrow("FolderMessages", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.FolderMessageColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }
            case PROVIDER_ATTACHMENT: {
                id = db.insertOrThrow("attachments", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.AttachmentColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }
            case PROVIDER_ALTOCONTACTS: {
                id = db.insertOrThrow("altocontacts", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.AltoContactColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }
            case PROVIDER_ALTOCONTACTSINFO: {
                id = db.insertOrThrow("altocontactinfo", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.AltoContactInfoColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }

            case PROVIDER_SYNCUP: {
                id = db.insertOrThrow("syncup", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.SyncUpColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }

            case PROVIDER_SEARCHMESSAGE: {
                id = db.insertOrThrow("SearchMessages", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.SearchMessageColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }

            case PROVIDER_SETTINGS: {
                id = db.insertOrThrow("settings", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                returnUri = MailProviderContract.SettingsColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }

            case PROVIDER_ADDRESS: {
                // CONFLICT_REPLACE deletes any existing row that clashes on a unique or primary
                // key and inserts the new one. Re-inserting a known address therefore replaces it
                // instead of throwing, unlike every other table here.
                id = db.insertWithOnConflict("addresses", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                notifyChange(uri, null);
                returnUri = MailProviderContract.AddressColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }

            case PROVIDER_LOWWATERMARK: {
                id = db.insertOrThrow("lowwatermark", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.LowWatermarkColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }
            case PROVIDER_CLASSIFICATION: {
                id = db.insertOrThrow("classifications", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.ClassificationColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }
            case PROVIDER_ADDRESS_BOOK: {
                id = db.insertOrThrow("addressbook", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.AddressBookColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }
            case PROVIDER_MESSAGE_BODY: {
                id = db.insertOrThrow("messagebody", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.MessageBodyColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }
            case PROVIDER_CARDS: {
                id = db.insertOrThrow("cards", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.CardColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }
         // ImageMap
            case PROVIDER_IMAGE_MAP: {
                id = db.insertOrThrow("imagemap", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.ImageMapColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }
            // CacheTable
            case PROVIDER_CACHE_TABLE: {
                id = db.insertOrThrow("cachetable", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.CacheTableColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }
            // StackGid
            case PROVIDER_STACK_GID: {
                id = db.insertOrThrow("stack_gid", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.StackGidColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }
         // Calendar
            case PROVIDER_CALENDAR: {
                id = db.insertOrThrow("calendars", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.CalendarColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }
            case PROVIDER_EVENT: {
                id = db.insertOrThrow("events", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.EventColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }
            case PROVIDER_PARTICIPANT: {
                id = db.insertOrThrow("participants", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.ParticipantColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }
            case PROVIDER_ALARM: {
                id = db.insertOrThrow("alarms", null, values);
                notifyChange(uri, null);
                returnUri = MailProviderContract.AlarmColumns.uriWithPath(values.getAsString(BaseColumns._ID) == null ? String.valueOf(id) : values.getAsString(BaseColumns._ID));
                break;
            }
            // Raw-query codes, accountRaw, stackspreviews and unmatched URIs end up here, since
            // none of them has an insert case.
            default:
            	throw new UnsupportedOperationException("Unknown insert uri: " + uri);
        }

        // Whenever a case ran, this is the table's column URI with the chosen id appended.
        return returnUri;
    }

    /**
     * The observer parameter is not passed on; every notification goes out with a null observer,
     * so all registered observers of the URI, the caller's included, are told.
     */
    private void notifyChange(Uri uri, ContentObserver observer) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ensureReady();

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        int updatedCount = 0;
        final int match = uriMatcher.match(uri);
        // accountRaw is the only code with its own update path; every other code goes through
        // getSimpleSelection.
        switch (match) {
            // The selection argument holds a complete SQL statement
            case PROVIDER_ACCOUNTRAW: {
                // Compiles the selection text as a complete UPDATE or DELETE statement. values and
                // selectionArgs are not used on this path, so any parameters must already be part
                // of the SQL text.
                final SQLiteStatement statement = db.compileStatement(selection);
                try {
                    // executeUpdateDelete returns how many rows the statement changed, which
                    // becomes the method's result.
                    updatedCount = statement.executeUpdateDelete();
                } finally {
                    // Closing in finally releases the compiled statement even when execution
                    // throws, before the exception reaches the caller.
                    statement.close();
                }
                notifyChange(uri, null);
                break;
            }
            default: {
                // Raw codes such as assetsRaw reach this branch and update their base table
                // through the builder. For example, values {read=1} with selection "folder = ?"
                // and args {"5"} on the messages URI update the read column of every message in
                // folder 5 and return the count.
                updatedCount = getSimpleSelection(uri).where(selection, selectionArgs).update(db, values);
                // Notifies even when no row changed, so observers may re-query for nothing.
                notifyChange(uri, null);
                break;
            }
        }
        return updatedCount;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ensureReady();

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // getSimpleSelection throws for codes it does not map, accountRaw among them, so a delete
        // on that path fails before the database is touched.
        SelectionBuilder builder = getSimpleSelection(uri);
        // A null selection leaves the WHERE clause empty, in which case the builder's delete
        // applies to the whole table.
        int deletedCount = builder.where(selection, selectionArgs).delete(db);

        // Sent even when deletedCount is 0.
        notifyChange(uri, null);
        return deletedCount;
    }

    /** {@inheritDoc} */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // beginTransactionNonExclusive exists from API 16 on; with write-ahead logging it lets
        // other connections keep reading while the batch writes. Older versions take the exclusive
        // form instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            db.beginTransactionNonExclusive();
        } else {
            db.beginTransaction();
        }

        // Sized up front because each operation can read earlier entries as back references while
        // the loop is still filling the array.
        final ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        try {
            final int numOperations = operations.size();
            for (int i = 0; i < numOperations; i++) {
                // apply calls back into this provider's insert, update or delete. They fetch the
                // writable database from the same helper on the same thread, so their writes join
                // this transaction instead of committing one by one. Their per-operation
                // notifications are also sent here, before the commit.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Runs only when every operation returned. Any exception, whether an
            // OperationApplicationException or an SQLException from insertOrThrow, skips it, so
            // the whole batch rolls back.
            db.setTransactionSuccessful();
        } catch (OperationApplicationException e) {
        	// Only OperationApplicationException is logged; other runtime exceptions pass through
        	// unlogged, though they still roll back in the finally block.
        	Logger2.errorWithCause(TAG,e.toString(), e);
            throw e;
        } finally {
            // Commits if setTransactionSuccessful was called and rolls back otherwise, so a failed
            // batch leaves no partial writes.
            db.endTransaction();
        }
        // The operations notified inside the transaction, where a list that re-queried at once
        // still read the old rows: notified again now that they are committed.
        HashSet<Uri> changed = new HashSet<Uri>();
        // The set collapses repeated URIs: three inserts on message and one on folder send two
        // notifications, not four. This code runs only after a commit, since any exception above
        // has already left the method.
        for (ContentProviderOperation operation : operations)
            changed.add(operation.getUri());
        for (Uri uri : changed)
            notifyChange(uri, null);
        return results;
    }

    private void ensureReady() {
    }

    /**
     * Build a {@link SelectionBuilder} on the table of the requested {@link Uri}, as used by
     * {@link #update} and {@link #delete}.
     */

    private SelectionBuilder getSimpleSelection(Uri uri) {
        final SelectionBuilder selection = new SelectionBuilder();
        final SelectionBuilder builder;
        final int match = uriMatcher.match(uri);
        switch (match) {
            case PROVIDER_MESSAGE:
            case PROVIDER_MESSAGEUPDATE: {
                builder = selection.table("messages");
                break;
            }

            case PROVIDER_ACCOUNT: {
                builder = selection.table("accounts");
                break;
            }

            case PROVIDER_FOLDER: {
                builder = selection.table("folders");
                break;
            }

            case PROVIDER_STACKS: {
                builder = selection.table("stacks");
                break;

            }
            // Raw codes map onto their base tables here, so an update or delete on a raw path
            // behaves like one on the plain table, with selection used as a WHERE clause and not
            // as SQL text.
            case PROVIDER_ASSETS_RAW:
            case PROVIDER_ASSETS: {
                builder = selection.table("assets");
                break;
            }
            case PROVIDER_FOLDER_MESSAGE: {
                builder = selection.table("FolderMessages");
                break;
            }
            case PROVIDER_ATTACHMENT: {
                builder = selection.table("attachments");
                break;

            }
            case PROVIDER_ALTOCONTACTS_RAW:
            case PROVIDER_ALTOCONTACTS: {
                builder = selection.table("altocontacts");
                break;
            }
            case PROVIDER_ALTOCONTACTSINFO: {
                builder = selection.table("altocontactinfo");
                break;
            }

            case PROVIDER_SYNCUP: {
                builder = selection.table("syncup");
                break;
            }
            case PROVIDER_SEARCHMESSAGE_RAW:
            case PROVIDER_SEARCHMESSAGE: {
                builder = selection.table("SearchMessages");
                break;
            }
            case PROVIDER_SETTINGS: {
                builder = selection.table("settings");
                break;

            }
            case PROVIDER_ADDRESS_RAW:
            case PROVIDER_ADDRESS: {
                builder = selection.table("addresses");
                break;
            }

            case PROVIDER_LOWWATERMARK: {
                builder = selection.table("lowwatermark");
                break;
            }
            case PROVIDER_CLASSIFICATION: {
                builder = selection.table("classifications");
                break;
            }
            case PROVIDER_ADDRESS_BOOK: {
                builder = selection.table("addressbook");
                break;
            }
            case PROVIDER_MESSAGE_BODY: {
                builder = selection.table("messagebody");
                break;
            }
            case PROVIDER_CARDS: {
                builder = selection.table("cards");
                break;
            }
         // ImageMap
            case PROVIDER_IMAGE_MAP: {
                builder = selection.table("imagemap");
                break;
            }
            // CacheTable
            case PROVIDER_CACHE_TABLE: {
                builder = selection.table("cachetable");
                break;
            }
         // StackGid
            case PROVIDER_STACK_GID: {
                builder = selection.table("stack_gid");
                break;
            }
         // Calendar
            case PROVIDER_CALENDAR: {
                builder = selection.table("calendars");
                break;
            }
            case PROVIDER_EVENT_RAW:
            case PROVIDER_EVENT: {
                builder = selection.table("events");
                break;
            }
            case PROVIDER_PARTICIPANT: {
                builder = selection.table("participants");
                break;
            }
            case PROVIDER_ALARM: {
                builder = selection.table("alarms");
                break;
            }
            // Covers accountRaw, stackspreviews and unmatched URIs. For delete that is every
            // unmapped code; update only reaches here for codes other than accountRaw.
            default: {
                throw new UnsupportedOperationException("Unknown provider simple selection uri: " + uri);
            }
        }
        return builder;
    }

    /**
     * Maps the code to the same tables as getSimpleSelection, for query's default branch only. The
     * caller matches once and passes the code in, and the returned builder gets its WHERE clause
     * and projection from query.
     */
    private SelectionBuilder getExpandedSelection(Uri uri, int match) {
        final SelectionBuilder selection = new SelectionBuilder();
        final SelectionBuilder builder;
        switch (match) {
            case PROVIDER_MESSAGE:
            case PROVIDER_MESSAGEUPDATE: {
                builder = selection.table("messages");
                break;
            }

            case PROVIDER_ACCOUNT: {
                builder = selection.table("accounts");
                break;
            }

            case PROVIDER_FOLDER: {
                builder = selection.table("folders");
                break;
            }

            case PROVIDER_STACKS: {
                builder = selection.table("stacks");
                break;

            }
            // Unlike getSimpleSelection, assetsRaw is not mapped here, because query runs that
            // code as raw SQL before calling this method.
            case PROVIDER_ASSETS: {
                builder = selection.table("assets");
                break;
            }

            case PROVIDER_FOLDER_MESSAGE:

            {
                builder = selection.table("FolderMessages");
                break;
            }

            case PROVIDER_ATTACHMENT: {
                builder = selection.table("attachments");
                break;

            }
            case PROVIDER_ALTOCONTACTS_RAW:
            case PROVIDER_ALTOCONTACTS: {
                builder = selection.table("altocontacts");
                break;
            }
            case PROVIDER_ALTOCONTACTSINFO: {
                builder = selection.table("altocontactinfo");
                break;
            }
            case PROVIDER_SYNCUP: {
                builder = selection.table("syncup");
                break;
            }
            case PROVIDER_SEARCHMESSAGE:
            case PROVIDER_SEARCHMESSAGE_RAW: {
                builder = selection.table("SearchMessages");
                break;
            }
            case PROVIDER_SETTINGS: {
                builder = selection.table("settings");
                break;

            }
            case PROVIDER_ADDRESS: {
                builder = selection.table("addresses");
                break;

            }
            case PROVIDER_LOWWATERMARK: {
                builder = selection.table("lowwatermark");
                break;
            }
            case PROVIDER_CLASSIFICATION: {
                builder = selection.table("classifications");
                break;
            }
            case PROVIDER_ADDRESS_BOOK: {
                builder = selection.table("addressbook");
                break;
            }
            case PROVIDER_MESSAGE_BODY: {
                builder = selection.table("messagebody");
                break;
            }
            case PROVIDER_CARDS: {
                builder = selection.table("cards");
                break;
            }
            // ImageMap
            case PROVIDER_IMAGE_MAP: {
                builder = selection.table("imagemap");
                break;
            }

            // CacheTable
            case PROVIDER_CACHE_TABLE: {
                builder = selection.table("cachetable");
                break;
            }
            // StackGid
            case PROVIDER_STACK_GID: {
                builder = selection.table("stack_gid");
                break;
            }
         // Calendar
            case PROVIDER_CALENDAR: {
                builder = selection.table("calendars");
                break;
            }
            case PROVIDER_EVENT: {
                builder = selection.table("events");
                break;
            }
            // Points at the same events table as PROVIDER_EVENT.
            case PROVIDER_EVENT_RAW:{
            	builder = selection.table("events");
            	break;
            }
            case PROVIDER_PARTICIPANT: {
                builder = selection.table("participants");
                break;
            }
            case PROVIDER_ALARM: {
                builder = selection.table("alarms");
                break;
            }
            // Reached by accountRaw, stackspreviews and unmatched URIs on query, so an unknown
            // path fails loudly instead of returning an empty cursor.
            default: {
                throw new UnsupportedOperationException("Unknown expanded selection uri: " + uri);
            }
        }
        return builder;
    }

}
