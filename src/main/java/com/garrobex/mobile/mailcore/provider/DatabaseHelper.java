/*
 * Creates and migrates the SQLite schema for a mail client's local store: accounts, folders,
 * messages and bodies, attachments, assets, cards, stacks, contacts, addresses, sync state and
 * calendar data. onCreate builds the current schema in one pass. onUpgrade switches on the stored
 * version, and its cases fall through, so a database at any labelled version replays every later
 * step in order. Private helpers each create, rebuild or alter one table and are shared by both
 * paths, so onCreate's result and the end of the upgrade chain must match column for column. An
 * unlabelled version takes the default branch, which drops tables and calls onCreate.
 */
package com.garrobex.mobile.mailcore.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrobex.mobile.mailcore.logging.Logger2;

/**
 * SQLiteOpenHelper calls onCreate when the file has no schema yet, and onUpgrade when the stored
 * version is below the one passed to the constructor. It runs each call inside a transaction, so
 * an SQLException thrown by any execSQL rolls the whole step back and leaves the stored version
 * unchanged.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	public DatabaseHelper(Context context)
	{
		// The schema version 92 is what onUpgrade compares against; a null factory means the
		// default cursor factory. Raising this number needs a matching case for the previous
		// number in onUpgrade. If it became 93 with no case 92, a database stored at 92 would fall
		// to the default branch and lose its data.
		super(context, "aolmail.db", null, 92);
	}

	/**
	 * Builds the version-92 schema directly on an empty database. Anything added here must also be
	 * reached by a new upgrade case, or upgraded installs end with a different layout than fresh
	 * ones. Order matters: indexes and triggers are created only after every table they name
	 * exists.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// On-the-fly creation of the database structure
        db.execSQL("CREATE TABLE accounts (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "type TEXT," +
                "mailAuthority TEXT," +
                "is_primary INTEGER," +
                "createTime INTEGER," +
                "email TEXT," +
                "username TEXT," +
                "last_selected INTEGER," +
                "unread_msg_count INTEGER," +
                "total_msg_count INTEGER, " +
                "displayname TEXT, " +
                "access_token TEXT, " +
                "refresh_token TEXT," +
                "token_expires TEXT," +
                "avatar_url TEXT," +
                "token_update_time INTEGER," +
                "push_tag TEXT," +
                "status INTEGER," +
                "sync_status INTEGER," +
                "guid TEXT," +
                "desc TEXT," +
                "aliases TEXT," +
                "hashed_sn TEXT," +
                "captcha INTEGER," +
                "is_newold_account INTEGER," +
                "last_register_time INTEGER," +
                "signature TEXT," +                     // added in V64
                "color TEXT," +                     // added in V80
                "UNIQUE (email) ON CONFLICT REPLACE)");

		// A folder is unique per (aid, internal_name); a second insert for the same pair replaces
		// the first. more defaults to 1 for rows inserted without it. no_display is in this
		// layout, while the upgrade path adds it by ALTER in case 88.
		db.execSQL("CREATE TABLE folders (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"internal_name TEXT," +
				"aid INTEGER," +
				"name TEXT," +
				"parent_name TEXT," +
				"depth INTEGER," +
				"is_permanent INTEGER," +
				"is_deleted INTEGER," +
				"unread_Count INTEGER," +
				"total_Count INTEGER," +
				"folder_type TEXT," +
				"can_be_moved INTEGER," +
				"provider_name INTEGER," +
				"import_state INTEGER," +
				"is_system INTEGER," +
				"is_hidden INTEGER," +
				"no_select INTEGER," +
				"no_display INTEGER," +
				"more INTEGER DEFAULT 1," +
				"sortId INTEGER," +
				"updated INTEGER, " +
				" UNIQUE (aid, internal_name) ON CONFLICT REPLACE)");
		
		// The assets layout sits in createAssetsTable because the upgrade path re-creates the
		// table in several places: cases 31, 50 and 52, and rebuildAssetsTable.
		createAssetsTable(db);


		// A message is unique per (lid, aid), and a duplicate pair replaces the earlier row.
		// folder_name uses COLLATE NOCASE, so comparisons and ordering on it ignore letter case.
		// popped, snoozed, card_type, alist_stats and alist start at 0 when not supplied.
		db.execSQL("CREATE TABLE messages (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"lid INTEGER, " +
				"date INTEGER, " +
				"cid TEXT, " +
				"aid INTEGER, " +
				"gid INTEGER, " +
				"seen INTEGER, " +
				"draft INTEGER, " +
				"answered INTEGER, " +
				"deleted INTEGER, " +
				"flagged INTEGER, " +
				"forwarded INTEGER, " +
				"official INTEGER, " +
				"certified INTEGER, " +
				"convCount INTEGER, " +
				"subject TEXT, " +
				"snippet TEXT, " +
				"from_email TEXT, " +
				"from_name TEXT, " +
				"to_email TEXT, " +
				"to_name TEXT, " +
				"attachmentCount TEXT, " +
				"folder_name TEXT COLLATE NOCASE, " +
				"popped INTEGER DEFAULT 0, " +
				"popDate INTEGER, " +
				"snoozed INTEGER DEFAULT 0, " +
				"snoozeDate INTEGER, " +
				"toList  TEXT, " +
				"ccList  TEXT, " +
				"bccList TEXT, " +
				"replyToList TEXT, " +
				"roles TEXT, " +
				"is_pending INTEGER, " +
				"draft_upload_state INTEGER, " +
				"assetname TEXT, " +
				"asset_content_type TEXT, " +
				"is_search_msg INTEGER, " +
                "hasEmbededImages INTEGER, " +
                "goodmail INTEGER, " +
                "body TEXT, " +
                "conv_processed INTEGER, " +
                "from_me INTEGER, " +
                "show_images INTEGER, " +
                "enable_links INTEGER, " +
                "card_type INTEGER DEFAULT 0, " +
                "card_info TEXT, " +
                "alist_stats INTEGER DEFAULT 0, " +
                "alist INTEGER DEFAULT 0, " +
				"UNIQUE (lid , aid) ON CONFLICT REPLACE)");

		// Links a message (mid) to a folder (fid). SQLite enforces the FOREIGN KEY clauses only
		// when foreign key support is switched on for the connection, and this class does not
		// switch it on. The delete_message trigger removes these rows when their message is
		// deleted.
		db.execSQL("CREATE TABLE FolderMessages (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"mid INTEGER," +
				"fid TEXT," +
				"lid INTEGER," +
				"aid INTEGER," +
				"date INTEGER," +
				"FOREIGN KEY(fid) REFERENCES Folders(_id), " +
				"FOREIGN KEY(mid) REFERENCES messages(_id), " +
				"UNIQUE (mid , fid , lid) ON CONFLICT REPLACE)");


        // Attachments are unique per (part_id, gid, aid). migrateAttachmentsTable builds this same
        // layout on the upgrade path.
        db.execSQL("CREATE TABLE attachments (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "part_id TEXT," +
                "gid INTEGER," +
                "aid INTEGER," +
                "cid TEXT," +
                "filename TEXT," +
                "name TEXT," +
                "size INTEGER, " +
                "base_type TEXT, " +
                "sub_type TEXT, " +
                "has_view INTEGER, " +
                "att_type INTEGER, " +
                "is_forwarded INTEGER, " +
                "content_id TEXT, " +
                "UNIQUE (part_id , gid , aid)  ON CONFLICT REPLACE)");

        // altocontactinfo declares a foreign key to altocontacts, which is created only
        // afterwards. SQLite accepts the reference because it does not check the parent table at
        // CREATE time.
        createAltocontactinfoTable(db);
        createAltocontactsTable(db);
        
		// One row per message per folder name, search terms and account, so repeating the same
		// search for the same message replaces the row rather than adding another.
		db.execSQL("CREATE TABLE SearchMessages (" +
		        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		        "mid INTEGER," +
		        "fname TEXT," +
		        "searchTerms TEXT," +
		        "aid INTEGER," +
		        "date INTEGER," +
		        "FOREIGN KEY(mid) REFERENCES messages(_id), " +
		        "UNIQUE (mid ,fname, searchTerms,aid) ON CONFLICT REPLACE)");


		// syncup has no unique constraint, so every insert adds a new row.
		db.execSQL("CREATE TABLE syncup (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"aid INTEGER," +
				"date INTEGER," +
				"action INTEGER," +
				"attempt INTEGER," +
				"attempt_on INTEGER," +
				"request TEXT," +
				"status INTEGER)");


		// Nothing in this table makes (aid, key) unique, so the schema itself does not stop two
		// rows with the same key for one account.
		db.execSQL("CREATE TABLE settings (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "aid INTEGER," +
                "key TEXT," +
                "value TEXT)");

        // The compound unique index must follow the addresses table it indexes.
        createAddressesTable(db);
        createAddressCompoundIndex(db);

        // Once these triggers exist, deleting an account clears its messages, those messages'
        // FolderMessages links and their assets. It does not clear folders, settings or
        // lowwatermark rows.
        createDeleteTriggers(db);
        createDeleteAssetTrigger(db);

		// Low-water marks are unique per folder, filter, account and is_search. The account column
		// is spelled acccount_id, and queries must use that exact spelling.
		// rebuildLowWatermarkTable re-creates this same layout on the upgrade path.
		db.execSQL("CREATE TABLE lowwatermark (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"filter INTEGER," +
				"timestamp INTEGER," +
				"folder_internal_name TEXT," +
				"acccount_id INTEGER," +
				"last_update_timestamp INTEGER, " +
				"continuation_context TEXT, " +
                "is_search INTEGER,  " +
				"FOREIGN KEY(folder_internal_name) REFERENCES Folders(_id), " +
				"FOREIGN KEY(acccount_id) REFERENCES accounts(_id), " +
				"UNIQUE (folder_internal_name , filter , acccount_id, is_search) ON CONFLICT REPLACE)");

        createClassificationsTable(db);
        createAddressbookTable(db);

        // The indexes cover FolderMessages, SearchMessages and assets as well as messages, so this
        // call has to come after all four tables exist.
        createMessageIndexes(db);

        // onCreate takes the layout that already has reply_to and filename. The upgrade path
        // instead reaches it through createMessagebodyTable plus cases 68 and 69.
        createMessagebodyWithReplyTable(db);

        // Uses the full cards layout; upgraded databases reach the same columns through
        // createCardsTableV1 plus several ALTER cases.
        createCardsTableV2(db);

        createImagemapTable(db);

        createCachetableTable(db);

        createStacksTable(db);

        createStackGidTable(db);

        // These three calls give the same end state as cases 90 and 91. calendars gets sensitivity
        // by ALTER, and events is dropped and rebuilt with avail and visible, its two delete
        // triggers re-created with it.
        createCalendarTables(db);
        addCalendarsSensitivityColumn(db);
        recreateEventsTableWithAvail(db);
	}
	
    /**
     * Used only by case 62. The layout lacks reply_to and filename, which cases 68 and 69 add
     * later on the same path. It already has can_unsubscribe, which is why case 79 checks for that
     * column before adding it.
     */
    private void createMessagebodyTable(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE messagebody (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"aid INTEGER, " +
				"gid INTEGER, " +
				"cid INTEGER, " +
				"recepient TEXT, " +
				"cc TEXT, " +
				"bcc TEXT, " +
				"from_list TEXT, " +
				"fromname TEXT, " +
				"fromemail TEXT, " +
				"toname TEXT, " +
				"toemail TEXT, " +
				"ccname TEXT, " +
				"ccemail TEXT, " +
				"bccname TEXT, " +
				"bccemail TEXT, " +
				"attachmentcount INTEGER, " +
				"assetname TEXT, " +
				"asset_content_type TEXT, " +
				"htmlbody TEXT, " +
				"isplaintext TEXT, " +
				"plaintextbody TEXT," +
				"msg TEXT," +
				"isknownsender INTEGER, " +
				"hasattachment INTEGER, " +
                "HASINLINE INTEGER, " +
                "has_link_and_images INTEGER, " +
                "uniquid TEXT, " +
                "cardinfo TEXT, " +
                "isLocalDraft INTEGER, " +
                "isfromme INTEGER, " +
                "isdraft INTEGER, " +
                "snippet TEXT," +
                "subject TEXT," +
                "lid INTEGER, " +
                "can_unsubscribe INTEGER, " +
                "  UNIQUE (aid , gid ) ON CONFLICT REPLACE)");
    }

    /**
     * Same columns as createMessagebodyTable plus reply_to and filename. Rows are unique per (aid,
     * gid), and a duplicate pair replaces the earlier row.
     */
    private void createMessagebodyWithReplyTable(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE messagebody (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"aid INTEGER, " +
				"gid INTEGER, " +
				"cid INTEGER, " +
				"recepient TEXT, " +
				"cc TEXT, " +
				"bcc TEXT, " +
				"from_list TEXT, " +
				"fromname TEXT, " +
				"fromemail TEXT, " +
				"toname TEXT, " +
				"toemail TEXT, " +
				"ccname TEXT, " +
				"ccemail TEXT, " +
				"bccname TEXT, " +
				"bccemail TEXT, " +
				"attachmentcount INTEGER, " +
				"assetname TEXT, " +
				"asset_content_type TEXT, " +
				"htmlbody TEXT, " +
				"isplaintext TEXT, " +
				"plaintextbody TEXT," +				
				"msg TEXT," +
				"isknownsender INTEGER, " +
				"hasattachment INTEGER, " +
                "HASINLINE INTEGER, " +
                "has_link_and_images INTEGER, " +
                "uniquid TEXT, " +
                "cardinfo TEXT, " +
                "isLocalDraft INTEGER, " +
                "isfromme INTEGER, " +
                "isdraft INTEGER, " +
                "snippet TEXT," +
                "subject TEXT," +
                "reply_to TEXT," +
                "filename TEXT," +
                "lid INTEGER, " +
                "can_unsubscribe INTEGER, " +
				"  UNIQUE (aid , gid ) ON CONFLICT REPLACE)");
    }

    /**
     * Current assets layout, shared by onCreate, several upgrade cases and rebuildAssetsTable. It
     * already includes gid, undo_state and thread_id, so later steps that add those columns cope
     * with them existing. Case 63 checks with hasColumn, and case 82 catches the failing ALTER.
     * from_name has no declared type, only NOCASE collation, so matching on it ignores letter
     * case.
     */
    private void createAssetsTable(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE assets (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "lid INTEGER," +
                "aid INTEGER," + //account id
                "asset_type INTEGER," +
                "asset_id TEXT, " +
                "name TEXT," +
                "date INTEGER, " +
                "size INTEGER," +
                "source_part TEXT, " +
                "hash TEXT, " +
                "hide INTEGER, " +
                "from_email TEXT, " +
                "from_name COLLATE NOCASE, " +
                "subject TEXT, " +
                "folder TEXT, " +
                "part_url TEXT, " +
                "flags INTEGER, " +
                "gid INTEGER, " +
                "undo_state INTEGER  DEFAULT 0, " +

                " thread_id TEXT, " +

                "  UNIQUE (lid , aid , asset_id) ON CONFLICT REPLACE)");
    }

    /**
     * Stacks carry no unique constraint, so nothing in the schema stops two rows from sharing a
     * stack_id. Case 81 creates the table with this layout, and case 87 drops it and creates it
     * again.
     */
    private void createStacksTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE stacks (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "stack_id TEXT, " +
                "name TEXT, " +
                "collection_id TEXT, " +
                "view_type INTEGER, " +
                "sort_order INTEGER, " +
                "froms TEXT, " +
                "tos TEXT, " +
                "keyword TEXT, " +
                "query TEXT, " +
                "color TEXT, " +
                "icon TEXT, " +
                "asset_id TEXT, " +
                "folders INTEGER, " +
                "updated INTEGER, " +
                "cover TEXT " +
                ")");
    }

    /**
     * Each column is added only if absent, because an assets table made by createAssetsTable in
     * case 52 already has both. The final UPDATE then sets undo_state to 0 on every row, whichever
     * way the column came to exist.
     */
    private void addAssetsGidAndUndoState(SQLiteDatabase db) {
        if (!hasColumn(db,"assets", "gid"))
            db.execSQL("ALTER TABLE assets ADD COLUMN gid INTEGER");
        if (!hasColumn(db,"assets", "undo_state"))
            db.execSQL("ALTER TABLE assets ADD COLUMN undo_state INTEGER DEFAULT 0");
        db.execSQL("UPDATE assets SET undo_state=0");
    }

    /**
     * Copies assets out to ASSETS_TMP, drops the table, re-creates it from createAssetsTable and
     * copies the rows back. SQLite table names are case-insensitive, so ASSETS and assets name the
     * same table. After this, from_name carries createAssetsTable's NOCASE collation. _id and
     * thread_id are in neither copy list, so rows get fresh _id values and a null thread_id until
     * case 82 fills it.
     */
    private void rebuildAssetsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ASSETS_TMP (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "lid INTEGER," +
                "aid INTEGER," + //account id
                "asset_type INTEGER," +
                "asset_id TEXT, " +
                "name TEXT," +
                "date INTEGER, " +
                "size INTEGER," +
                "source_part TEXT, " +
                "hash TEXT, " +
                "hide INTEGER, " +
                "from_email TEXT, " +
                "from_name TEXT, " +
                "subject TEXT, " +
                "folder TEXT, " +
                "part_url TEXT, " +
                "flags INTEGER, " +
                "gid INTEGER, " +
                "undo_state INTEGER  DEFAULT 0, " +

                "   UNIQUE (lid , aid , asset_id) ON CONFLICT REPLACE)");

        // The SELECT reads gid and undo_state from the old table, so both columns must already
        // exist. On the upgrade path, case 63 adds them before case 72 calls this method.
        db.execSQL("INSERT INTO ASSETS_TMP (lid,aid, asset_type,asset_id,name,date, size, source_part, hash, hide,from_email,from_name,subject, folder, part_url, flags,gid,undo_state) " +
                "SELECT lid,aid, asset_type,asset_id,name,date, size, source_part, hash, hide,from_email,from_name,subject, folder, part_url, flags,gid,undo_state FROM ASSETS");

        db.execSQL("drop table ASSETS");

        createAssetsTable(db);

        db.execSQL("INSERT INTO ASSETS (lid,aid, asset_type,asset_id,name,date, size, source_part, hash, hide,from_email,from_name,subject, folder, part_url, flags,gid,undo_state) " +
                "SELECT lid,aid, asset_type,asset_id,name,date, size, source_part, hash, hide,from_email,from_name,subject, folder, part_url, flags,gid,undo_state FROM ASSETS_TMP");

        db.execSQL("drop table ASSETS_TMP");

    }

    /**
     * Unlike the hasColumn-guarded helpers, this ALTER throws when accounts already has signature,
     * which rolls back the whole upgrade transaction.
     */
    private void addAccountSignatureColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE accounts ADD COLUMN signature TEXT");
    }

    /**
     * Both are BEFORE DELETE row triggers. Removing a message first removes its FolderMessages
     * links, and removing an account first removes its messages. Those message deletes run the
     * message triggers in turn, because SQLite fires triggers for statements inside a trigger
     * body.
     */
    private void createDeleteTriggers(SQLiteDatabase database) {
        database.execSQL(
                "CREATE TRIGGER delete_message BEFORE DELETE ON messages FOR EACH ROW BEGIN DELETE FROM FolderMessages WHERE mid = OLD._id; END;");
        database.execSQL(
                "CREATE TRIGGER delete_account BEFORE DELETE ON accounts FOR EACH ROW BEGIN DELETE FROM messages WHERE aid = OLD._id;  END;");
    }

    /**
     * Removes any existing delete_message trigger before creating it again with the same body.
     * Case 58 uses this because CREATE TRIGGER throws when the name is already taken.
     */
    private void recreateDeleteMessageTrigger(SQLiteDatabase db) {
        db.execSQL(
                "DROP TRIGGER IF EXISTS delete_message; END;);");

        db.execSQL(
                "CREATE TRIGGER delete_message BEFORE DELETE ON messages FOR EACH ROW BEGIN DELETE FROM FolderMessages WHERE mid = OLD._id; END;"
        );
    }
    /**
     * None of these statements uses IF NOT EXISTS, so calling this method when any of the index
     * names already exists throws. Case 56 drops the earlier MESSAGE_LID index before calling it.
     */
    private void createMessageIndexes(SQLiteDatabase db) {
        db.execSQL(
                "create index MESSAGE_AID_LID on messages (aid, lid)"
        );

        db.execSQL(
                "create index MESSAGE_AID_CID on messages (aid, cid)"
        );

        db.execSQL(
                "create index MESSAGE_AID_LID_CID on messages (aid, lid, cid)"
        );

        db.execSQL(
                "create index MESSAGE_AID_GID_CID on messages (aid, gid, cid)"
        );

        db.execSQL(
                "create index MESSAGE_AID_GID_LID_CID on messages (aid, lid, gid, cid)"
        );

        db.execSQL(
                "create index MESSAGE_CID on messages (cid)"
        );
        db.execSQL(
                "create index FOLDER_MID on FolderMessages (aid, mid)"
        );
        db.execSQL(
                "create index SEARCH_LID on SearchMessages (aid, mid)"
        );
        db.execSQL(
                "create index ASSETS_LID on assets (aid, lid)"
        );
    }


    /**
     * A second BEFORE DELETE trigger on messages. Assets are matched by the message's lid and aid
     * rather than by its _id, so every asset sharing those two values is removed with it.
     */
    private void createDeleteAssetTrigger(SQLiteDatabase database) {

        database.execSQL(
                "CREATE TRIGGER delete_asset BEFORE DELETE ON messages FOR EACH ROW BEGIN DELETE FROM assets WHERE lid = OLD.lid  AND aid= OLD.aid; END;");
    }

    /**
     * Classifications are unique per (tid, aid), and a duplicate replaces the earlier row. Case 51
     * drops the table and rebuilds it from this same layout, which discards its rows.
     */
    private void createClassificationsTable(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE classifications (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "tid INTEGER," +
                "type TEXT," +
                "name TEXT," +
                "display_name TEXT," +
                "aid INTEGER," +
                "count INTEGER, " +
                "count_unread INTEGER, " +
                "no_move INTEGER, "+
                "no_rename INTEGER, "+
                "UNIQUE (tid , aid) ON CONFLICT REPLACE)");
    }

    /**
     * Adds is_search by rebuilding the table rather than by ALTER, so the unique key can include
     * the new column. Every copied row gets is_search 0, and _id is not copied, so rows are
     * renumbered. LWM_TMP has no constraints, but the new table's ON CONFLICT REPLACE keeps only
     * the last copied row for any folder, filter and account combination.
     */
    private void rebuildLowWatermarkTable(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE LWM_TMP (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "filter INTEGER," +
                "timestamp INTEGER," +
                "folder_internal_name TEXT," +
                "acccount_id INTEGER," +
                "last_update_timestamp INTEGER, " +
                "continuation_context TEXT)");

        db.execSQL("insert into LWM_TMP (filter, timestamp, folder_internal_name, acccount_id, last_update_timestamp, continuation_context) SELECT " +
                        "filter, timestamp, folder_internal_name, acccount_id, last_update_timestamp, continuation_context FROM lowwatermark");

        db.execSQL("DROP TABLE IF EXISTS lowwatermark");

        db.execSQL("CREATE TABLE lowwatermark (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "filter INTEGER," +
                "timestamp INTEGER," +
                "folder_internal_name TEXT," +
                "acccount_id INTEGER," +
                "last_update_timestamp INTEGER, " +
                "continuation_context TEXT, " +
                "is_search INTEGER,  " +
                "FOREIGN KEY(folder_internal_name) REFERENCES Folders(_id), " +
                "FOREIGN KEY(acccount_id) REFERENCES accounts(_id), " +
                "UNIQUE (folder_internal_name , filter , acccount_id, is_search) ON CONFLICT REPLACE)");

        db.execSQL("insert into lowwatermark (filter, timestamp, folder_internal_name, acccount_id, last_update_timestamp, continuation_context, is_search) " +
                "SELECT filter, timestamp, folder_internal_name, acccount_id, last_update_timestamp, continuation_context, 0 FROM LWM_TMP");

        db.execSQL("DROP TABLE IF EXISTS LWM_TMP");


    }

    /**
     * The folders table is rebuilt through FOLDERS_TMP with the same columns. _id is in the
     * copy list, so folders keep their ids. no_display is not in this
     * layout; case 88 adds it.
     */
    private void rebuildFoldersTable(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE FOLDERS_TMP (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "internal_name TEXT," +
                    "aid INTEGER," +
                    "name TEXT," +
                    "parent_name TEXT," +
                    "depth INTEGER," +
                    "is_permanent INTEGER," +
                    "is_deleted INTEGER," +
                    "unread_Count INTEGER," +
                    "total_Count INTEGER," +
                    "folder_type TEXT," +
                    "can_be_moved INTEGER," +
                    "provider_name INTEGER," +
                    "import_state INTEGER," +
                    "is_system INTEGER," +
                    "is_hidden INTEGER," +
                    "no_select INTEGER," +
                    "more INTEGER DEFAULT 1," +
                    "sortId INTEGER," +
                    "updated INTEGER, " +
                    " UNIQUE (aid, internal_name) ON CONFLICT REPLACE)");

            // Copying _id keeps FolderMessages.fid values, which refer to folders._id, pointing at
            // the same folders after the rebuild.
            db.execSQL("insert into FOLDERS_TMP (_id ,internal_name ,aid ,name ,parent_name ,depth ,is_permanent ,is_deleted ,unread_Count ," +
                    "total_Count ,folder_type ,can_be_moved ,provider_name ,import_state ,is_system ,is_hidden ,no_select ,more ,sortId ,updated) " +
                    "SELECT _id ,internal_name ,aid ,name ,parent_name ,depth ,is_permanent ,is_deleted ,unread_Count ," +
                    "total_Count ,folder_type ,can_be_moved ,provider_name ,import_state ,is_system ,is_hidden ,no_select ,more ,sortId ,updated FROM folders");

            // Between this drop and the copy back, the rows exist only in FOLDERS_TMP. A failure
            // in that window relies on the upgrade transaction rolling back.
            db.execSQL("DROP TABLE IF EXISTS folders");

            db.execSQL("CREATE TABLE folders (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "internal_name TEXT," +
                    "aid INTEGER," +
                    "name TEXT," +
                    "parent_name TEXT," +
                    "depth INTEGER," +
                    "is_permanent INTEGER," +
                    "is_deleted INTEGER," +
                    "unread_Count INTEGER," +
                    "total_Count INTEGER," +
                    "folder_type TEXT," +
                    "can_be_moved INTEGER," +
                    "provider_name INTEGER," +
                    "import_state INTEGER," +
                    "is_system INTEGER," +
                    "is_hidden INTEGER," +
                    "no_select INTEGER," +
                    "more INTEGER DEFAULT 1," +
                    "sortId INTEGER," +
                    "updated INTEGER, " +
                    " UNIQUE (aid, internal_name) ON CONFLICT REPLACE)");

            db.execSQL("insert into folders (_id ,internal_name ,aid ,name ,parent_name ,depth ,is_permanent ,is_deleted ,unread_Count ," +
                    "total_Count ,folder_type ,can_be_moved ,provider_name ,import_state ,is_system ,is_hidden ,no_select ,more ,sortId ,updated) " +
                    "SELECT _id ,internal_name ,aid ,name ,parent_name ,depth ,is_permanent ,is_deleted ,unread_Count ," +
                    "total_Count ,folder_type ,can_be_moved ,provider_name ,import_state ,is_system ,is_hidden ,no_select ,more ,sortId ,updated FROM FOLDERS_TMP ");

            db.execSQL("DROP TABLE IF EXISTS FOLDERS_TMP");



    }


    /**
     * IF NOT EXISTS lets case 59 run whether or not the table is already there. The unique key is
     * serverid alone, without aid, so the same serverid arriving for a second account replaces the
     * first account's row.
     */
    private void createAddressbookTable(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS addressbook (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "serverid INTEGER," +
                "aid INTEGER," +
                "count INTEGER," +
                "name TEXT," +
                "distrolisttype TEXT," +
                "entry TEXT," +
                "UNIQUE (serverid ) ON CONFLICT REPLACE)");
    }

    /**
     * Returns true only when the query succeeds and its result names columnName. A missing table,
     * or any other exception, is logged and yields false. tableName is placed into the SQL text
     * unquoted, so it must be a plain table name.
     */
    private boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        boolean result = false;
        try {
            // LIMIT 0 returns no rows, only the table's column layout
            Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if (cursor.getColumnIndex(columnName) != -1)
                result = true;
            cursor.close();
        } catch (Exception ex) {
            Logger2.error("AolMail:Database", "Count not validate presence of column in a table: "+ex.toString());
        }
        return result;
    }

    /**
     * Each (aid, to_email) pair has a single row, and a later insert for the same pair replaces
     * it.
     */
    private void createAddressesTable(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE addresses (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "aid INTEGER," +
                "to_email TEXT, "+
                "to_name TEXT, " +
                "email_nd TEXT, " +
                "date INTEGER,"+
                "unique ( aid,to_email) on conflict replace)");
    }

    /**
     * Called right after createAddressesTable in both onCreate and case 60. The statement has no
     * IF NOT EXISTS, so the index name must not already exist.
     */
    private void createAddressCompoundIndex(SQLiteDatabase db) {
        
        db.execSQL("CREATE UNIQUE INDEX ADDRESS_TABLE_COMPOUND_KEY on addresses(aid,to_email);");
    }


    /**
     * Earliest cards layout, used only by case 65. Because of IF NOT EXISTS, it does nothing when
     * a cards table already exists, and the later ALTER cases then run against that table's
     * layout. CARD_AID_GID indexes lookups by account and gid.
     */
    private void createCardsTableV1(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS cards (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "aid INTEGER," +
                "gid INTEGER," +
                "asset_id TEXT," +
                "card_type INTEGER," +
                "card_info TEXT," +
                "valid INTEGER" +
                ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS CARD_AID_GID ON cards (aid,gid)");
    }

    /**
     * This is the layout that V1 reaches once cases 66, 71, 72, 73, 75, 82, 83 and 89 have added
     * their columns. onCreate uses it directly.
     */
    private void createCardsTableV2(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS cards (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "aid INTEGER," +
                "gid INTEGER," +
                "asset_id TEXT," +
                "card_type INTEGER," +
                "card_info TEXT," +
                "valid INTEGER," +
                "calendar_event_state INTEGER," +
                "alarm_period_start_time INTEGER DEFAULT 0," +
                "alarm_period_end_time INTEGER DEFAULT 0," +
                "alarm_state INTEGER DEFAULT 0," +
                "date_of_interest INTEGER DEFAULT 0," +
                "date_of_interest_expiry_time INTEGER DEFAULT 0," +
                "prev_geo_fence_state INTEGER DEFAULT 0," +
                "hash TEXT," +
                "thread_id TEXT," +
                "local_card_thread_id TEXT," +
                "hide INTEGER DEFAULT 0," +
                "hide_until INTEGER DEFAULT 0," +
                "attendee_status INTEGER DEFAULT 0," +
                "extra_sort_info TEXT" +
                ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS CARD_AID_GID ON cards (aid,gid)");
    }

    /**
     * imagemap has no unique constraint on image_id, so every insert adds a row. image_expiry
     * starts at 0 when not given.
     */
    private void createImagemapTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS imagemap (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "image_id TEXT," +
                "image_expiry INTEGER DEFAULT 0," +
                "image_url TEXT" +
                ")");
    }

	/**
	 * The DEFAULT 0 on the ALTER means existing cards read calendar_event_state as 0 without an
	 * UPDATE.
	 */
	private void addCardsCalendarEventState(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE cards ADD COLUMN calendar_event_state INTEGER DEFAULT 0");
	}

    /**
     * All three alarm columns are added with DEFAULT 0, so cards that already exist read 0 for
     * each.
     */
    private void addCardsAlarmColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE cards ADD COLUMN alarm_period_start_time INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE cards ADD COLUMN alarm_period_end_time INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE cards ADD COLUMN alarm_state INTEGER DEFAULT 0");

    }

    private void addCardsDateOfInterest(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE cards ADD COLUMN date_of_interest INTEGER DEFAULT 0");
    }

    /**
     * These two ALTERs bring the messages table level with onCreate's alist_stats and alist
     * columns, and existing messages read alist as 0.
     */
    private void addMessagesAlistColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE messages ADD COLUMN alist_stats TEXT ");
        db.execSQL("ALTER TABLE messages ADD COLUMN alist INTEGER DEFAULT 0");
    }


    private void addCardsDateOfInterestExpiryTime(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE cards ADD COLUMN date_of_interest_expiry_time INTEGER DEFAULT 0");
    }

    /**
     * Every existing card gets local_card_thread_id copied from thread_id. For example, a card
     * whose thread_id case 82 set to '-42' also gets '-42' here. extra_sort_info stays null.
     */
    private void addCardsLocalThreadColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE cards ADD COLUMN local_card_thread_id TEXT ");
        db.execSQL("ALTER TABLE cards ADD COLUMN extra_sort_info TEXT ");
        db.execSQL("UPDATE cards SET local_card_thread_id=thread_id");
    }

    private void addCardsPrevGeoFenceState(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE cards ADD COLUMN prev_geo_fence_state INTEGER DEFAULT 0");
    }

    /**
     * Several rows can share one contactID, one per type and value. There is no unique constraint,
     * so duplicates are not rejected.
     */
    private void createAltocontactinfoTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE altocontactinfo (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "type TEXT," +
                "value TEXT," +
                "value_nd TEXT," +
                "subType TEXT," +
                "isPrimary INTEGER," +
                "contactID TEXT, " +
                "aid INTEGER," +
                "FOREIGN KEY(contactID) REFERENCES altocontacts(_id)" +
                ")");

    }

    private void createAltocontactsTable(SQLiteDatabase database) {

        database.execSQL("CREATE TABLE altocontacts (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "lastName TEXT," +
                "firstName TEXT," +
                "displayName TEXT, " +
                "displayName_nd TEXT," +
                "screenName TEXT," +
                "primaryEmail TEXT," +
                "id TEXT," +
                "aid INTEGER" +
                ")");
    }

    /**
     * Drops both contact tables, discarding every contact row, and rebuilds them empty. The child
     * table altocontactinfo is dropped first.
     */
    private void recreateAltocontactTables(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS altocontactinfo");
        database.execSQL("DROP TABLE IF EXISTS altocontacts");

        createAltocontactinfoTable(database);
        createAltocontactsTable(database);
    }

    /**
     * Together with addMessagebodyFilenameColumn, brings a messagebody made by
     * createMessagebodyTable level with createMessagebodyWithReplyTable.
     */
    private void addMessagebodyReplyToColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE messagebody ADD COLUMN reply_to TEXT");
    }

    private void addMessagebodyFilenameColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE messagebody ADD COLUMN filename TEXT");
    }

    /**
     * Renames the old table to oldatt, creates the new layout and copies rows across, with assetId
     * becoming part_id and accountId becoming aid. gid is not stored in the old rows; it comes
     * from messages by joining on aid and lid = oldatt.mid, so an attachment whose message is
     * absent from messages is not carried over. Afterwards oldatt is removed, all assets are
     * deleted, and lowwatermark rows with filter 1, 2 or 3 are removed.
     */
    private void migrateAttachmentsTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE attachments RENAME TO oldatt");
        db.execSQL("DROP TRIGGER IF EXISTS delete_attachment");

        db.execSQL("CREATE TABLE attachments (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "part_id TEXT," +
                "gid INTEGER," +
                "aid INTEGER," +
                "cid TEXT," +
                "filename TEXT," +
                "name TEXT," +
                "size INTEGER, " +
                "base_type TEXT, " +
                "sub_type TEXT, " +
                "has_view INTEGER, " +
                "att_type INTEGER, " +
                "is_forwarded INTEGER, " +
                "content_id  TEXT, " +
                "UNIQUE (part_id , gid , aid)  ON CONFLICT REPLACE)");

        // ON CONFLICT REPLACE on (part_id, gid, aid) keeps the last of any rows that map to the
        // same key, and the ORDER BY decides which row that is. For example, two oldatt rows with
        // the same accountId and assetId whose messages share a gid leave only the row with the
        // larger mid.
        db.execSQL("insert into attachments (part_id, aid, att_type, base_type, cid, content_id, filename, has_view, is_forwarded, name, size, sub_type, gid) " +
                " select "+
                "oldatt.assetId,"+
                "oldatt.accountId,"+
                "oldatt.att_type,"+
                "oldatt.base_type,"+
                "oldatt.cid,"+
                "oldatt.content_id,"+
                "oldatt.filename,"+
                "oldatt.has_view, "+
                "oldatt.is_forwarded, "+
                "oldatt.name, "+
                "oldatt.size, "+
                "oldatt.sub_type,"+
                "messages.gid from oldatt join messages on messages.aid=oldatt.accountId and messages.lid=oldatt.mid order by accountId, assetId, mid");

        db.execSQL("DROP TABLE oldatt");

        // Every assets row is removed. Only lowwatermark rows whose filter is 1, 2 or 3 are
        // cleared; rows with other filter values stay.
        db.execSQL("delete from assets");
        db.execSQL("delete from lowwatermark where filter in (1,2,3)");
    }

    /**
     * Clears snoozed and popped on every message. SQLite column names are case-insensitive, so
     * SNOOZED and POPPED match the lower-case columns. snoozeDate and popDate keep their values.
     */
    private void resetMessageSnoozeAndPop(SQLiteDatabase db) {
        db.execSQL("UPDATE messages set SNOOZED=0, POPPED=0");
    }

    /**
     * Marks only the account with the smallest _id as primary. For example, accounts 3, 5 and 9
     * end with is_primary 1, 0 and 0. On an empty table, no row changes.
     */
    private void updateAccountsPrimary(SQLiteDatabase db) {
        db.execSQL("UPDATE accounts SET is_primary= CASE WHEN _id=(select min(_id) from accounts) THEN 1 ELSE 0 END");
    }

    /**
     * The guard is needed because a messagebody built by createMessagebodyTable in case 62 already
     * has can_unsubscribe, and an unguarded ALTER would throw.
     */
    private void addMessagebodyCanUnsubscribe(SQLiteDatabase db) {
        if (!hasColumn(db,"messagebody", "can_unsubscribe"))
            db.execSQL("ALTER TABLE messagebody ADD COLUMN can_unsubscribe INTEGER");
    }

    private void addAccountColorColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE accounts ADD COLUMN color TEXT");
    }

    /**
     * The column already defaults to 0; the UPDATE additionally writes 0 into every existing card.
     */
    private void addCardsAttendeeStatus(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE cards ADD COLUMN attendee_status INTEGER DEFAULT 0");
        db.execSQL("UPDATE cards SET attendee_status=0");
    }

    /**
     * Both tables are updated: any row in messages or cards with card_type 11 ends at 0, and other
     * values are untouched.
     */
    private void resetCardTypeEleven(SQLiteDatabase db) {
        db.execSQL("UPDATE messages SET card_type=0 WHERE card_type=11");
        db.execSQL("UPDATE cards SET card_type=0 WHERE card_type=11");
    }

    /**
     * The assets ALTER is wrapped because createAssetsTable, used by earlier cases such as 72,
     * already includes thread_id. The cards ALTERs are not wrapped. Each asset and card then gets
     * thread_id '-' followed by its asset_id, e.g. asset_id 'a7' gives '-a7'. A null asset_id
     * gives a null thread_id, since SQLite's || yields null when either side is null.
     */
    private void addThreadIdColumns(SQLiteDatabase db) {

        try { db.execSQL("ALTER TABLE assets ADD COLUMN thread_id TEXT"); } catch(SQLiteException e) {Logger2.debug("AolMail:Database", "ADD COLUMN thread_id already exists");}
        db.execSQL("ALTER TABLE cards ADD COLUMN hash TEXT");
        db.execSQL("ALTER TABLE cards ADD COLUMN thread_id TEXT");
        db.execSQL("ALTER TABLE cards ADD COLUMN hide INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE cards ADD COLUMN hide_until INTEGER DEFAULT 0");
        db.execSQL("UPDATE assets SET thread_id = '-'||asset_id");
        db.execSQL("UPDATE cards SET thread_id = '-'||asset_id");

    }

    /**
     * cachetable has no unique constraint, so the same aid, gid and data_type can appear in
     * several rows.
     */
    private void createCachetableTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cachetable (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "aid INTEGER," +
                "gid INTEGER," +
                "data_type TEXT, " +
                "data TEXT)");
    }

    /**
     * When case 81 has already run on the same path, createStacksTable has made stacks with
     * folders. The ALTER then throws, and the catch logs it and lets the upgrade go on.
     */
    private void addStacksFoldersColumn(SQLiteDatabase db) {
        try { db.execSQL("ALTER TABLE stacks ADD COLUMN folders INTEGER"); } catch(SQLiteException e) {Logger2.debug("AolMail:Database", "ADD COLUMN FOLDERS already exists");}
    }

    /**
     * Drops stacks with all its rows and rebuilds it empty from createStacksTable.
     */
    private void recreateStacksTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS stacks");
        createStacksTable(db);
    }

    /**
     * A stack is linked to each (aid, gid, asset_type) at most once, because a repeat insert of
     * the same four values replaces the row.
     */
    private void createStackGidTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE stack_gid (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "stack_id TEXT," +
                "aid INTEGER," +
                "gid INTEGER, " +
                "asset_type INTEGER, " +
                "UNIQUE (stack_id, aid, gid ,asset_type) ON CONFLICT REPLACE)");
    }

    /**
     * A failing ALTER, for example when folders already has no_display, is logged at debug level
     * and the upgrade continues.
     */
    private void addFoldersNoDisplayColumn(SQLiteDatabase db) {
        try { db.execSQL("ALTER TABLE folders ADD COLUMN no_display INTEGER"); } catch(SQLiteException e) {Logger2.debug("AolMail:Database", "ADD COLUMN NO_DISPLAY already exists");}
    }

    /**
     * Creates calendars, events, participants and alarms, plus two BEFORE DELETE triggers on
     * events. The triggers remove an event's alarms and participants where event_id equals the
     * event's _id. participants.event_id and alarms.event_id hold that row id, while
     * events.event_id is a TEXT column of its own.
     */
    private void createCalendarTables(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE calendars (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "aid INTEGER, " +
                "cal_id TEXT, " +
                "name TEXT, " +
                "source TEXT, " +
                "type INTEGER, " +
                "access TEXT, " +
                "color TEXT, " +
                "alert_type INTEGER, " +
                "availability INTEGER, " +
                "scheduling INTEGER, " +
                "owner TEXT, " +
                "visible INTEGER, " +
                "  UNIQUE (aid , cal_id , owner ) ON CONFLICT REPLACE)");

        db.execSQL("CREATE TABLE events (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "aid INTEGER, " +
                "cal_id TEXT, " +
                "event_id TEXT, " +
                "name TEXT, " +
                "description TEXT, " +
                "color TEXT, " +
                "start_date INTEGER, " +
                "end_date INTEGER, " +
                "start_date_global INTEGER, " +
                "end_date_global INTEGER, " +
                "tz STRING, " +
                "modify_date INTEGER, " +
                "all_day INTEGER, " +
                "multi_day INTEGER, " +
                "rrule TEXT, " +
                "rid INTEGER, " +
                "status INTEGER, " +
                "type INTEGER, " +
                "edit INTEGER, " +
                "location_name TEXT, " +
                "location_address TEXT, " +
                "participants TEXT, " +
                "card_id TEXT " +
                ")");

        db.execSQL("CREATE TABLE participants (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "aid INTEGER, " +
                "event_id INTEGER, " +
                "name TEXT, " +
                "email TEXT, " +
                "status INTEGER, " +
                "role INTEGER, " +
                "type INTEGER " +
                ")");

        db.execSQL("CREATE TABLE alarms (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "aid INTEGER, " +
                "alarm_id TEXT, " +
                "event_id INTEGER, " +
                "start_time INTEGER, " +
                "description TEXT, " +
                "action INTEGER, " +
                "trigger_type TEXT, " +
                "trigger_value TEXT " +
                ")");

        db.execSQL(
                "CREATE TRIGGER delete_alarm BEFORE DELETE ON events FOR EACH ROW BEGIN DELETE FROM alarms WHERE event_id = OLD._id;  END;");
        db.execSQL(
                "CREATE TRIGGER delete_participant BEFORE DELETE ON events FOR EACH ROW BEGIN DELETE FROM participants WHERE event_id = OLD._id;  END;");


    }

    /**
     * The exception is logged rather than rethrown, so running this against a calendars table that
     * already has sensitivity leaves the upgrade going. In onCreate and in case 90 the column is
     * still absent at this point.
     */
    private void addCalendarsSensitivityColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE calendars ADD COLUMN sensitivity INTEGER");
        } catch (SQLiteException e) {
            Logger2.error("AolMail:Database", "ADD COLUMN sensitivity already exists");
        }
    }


    /**
     * Same layout as the events table in createCalendarTables. Dropping events also removes
     * delete_alarm and delete_participant, and this method does not create them again. On the
     * upgrade path, case 91 follows and rebuilds events with both triggers.
     */
    private void recreateEventsTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("CREATE TABLE events (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "aid INTEGER, " +
                "cal_id TEXT, " +
                "event_id TEXT, " +
                "name TEXT, " +
                "description TEXT, " +
                "color TEXT, " +
                "start_date INTEGER, " +
                "end_date INTEGER, " +
                "start_date_global INTEGER, " +
                "end_date_global INTEGER, " +
                "tz STRING, " +
                "modify_date INTEGER, " +
                "all_day INTEGER, " +
                "multi_day INTEGER, " +
                "rrule TEXT, " +
                "rid INTEGER, " +
                "status INTEGER, " +
                "type INTEGER, " +
                "edit INTEGER, " +
                "location_name TEXT, " +
                "location_address TEXT, " +
                "participants TEXT, " +
                "card_id TEXT " +
                ")");
    }

    /**
     * Drops events, discarding every row, and rebuilds it with avail and visible. The two triggers
     * are created again because SQLite removes a table's triggers when the table is dropped.
     * Without them, deleting an event would leave its alarms and participants behind.
     */
    private void recreateEventsTableWithAvail(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("CREATE TABLE events (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "aid INTEGER, " +
                "cal_id TEXT, " +
                "event_id TEXT, " +
                "name TEXT, " +
                "description TEXT, " +
                "color TEXT, " +
                "start_date INTEGER, " +
                "end_date INTEGER, " +
                "start_date_global INTEGER, " +
                "end_date_global INTEGER, " +
                "tz STRING, " +
                "modify_date INTEGER, " +
                "all_day INTEGER, " +
                "multi_day INTEGER, " +
                "rrule TEXT, " +
                "rid INTEGER, " +
                "status INTEGER, " +
                "type INTEGER, " +
                "edit INTEGER, " +
                "avail INTEGER, " +         // added in V91
                "visible INTEGER, " +       // added in V91
                "location_name TEXT, " +
                "location_address TEXT, " +
                "participants TEXT, " +
                "card_id TEXT " +
                ")");
        db.execSQL(
                "CREATE TRIGGER delete_alarm BEFORE DELETE ON events FOR EACH ROW BEGIN DELETE FROM alarms WHERE event_id = OLD._id;  END;");
        db.execSQL(
                "CREATE TRIGGER delete_participant BEFORE DELETE ON events FOR EACH ROW BEGIN DELETE FROM participants WHERE event_id = OLD._id;  END;");
    }


    /**
     * No case breaks before 91, so execution starts at the label equal to oldVersion and falls
     * through every later block. For example, oldVersion 88 runs addFoldersNoDisplayColumn, then
     * cases 89, 90 and 91, then breaks. An oldVersion with no label, such as 40 or anything below
     * 31, takes default instead. newVersion is used only in the log message.
     */
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
        Logger2.debug("AolMail:Database", "onUpgrade() from "+oldVersion+" to "+newVersion);

        switch (oldVersion)
        {
            // The oldest version migrated in place. It drops triggers and obsolete tables,
            // rebuilds classifications and assets, adds the columns that later cases build on, and
            // creates the delete triggers again.
            case 31:
            	db.execSQL("DROP TRIGGER delete_mesaage");
            	db.execSQL("DROP TRIGGER delete_account");
            	db.execSQL("DROP TABLE IF EXISTS stacks");
            	db.execSQL("DROP TABLE IF EXISTS StackMessages");
            	db.execSQL("DROP TABLE IF EXISTS pendingcommand");
            	// Repair the Classification Table
            	createClassificationsTable(db);
            	
            	db.execSQL("ALTER TABLE accounts ADD COLUMN sync_status INTEGER");
            	db.execSQL("DROP TABLE IF EXISTS assets");
            	createAssetsTable(db);
            	db.execSQL("ALTER TABLE folders ADD COLUMN no_select INTEGER");
            	db.execSQL("ALTER TABLE folders ADD COLUMN more INTEGER DEFAULT 1");
            	db.execSQL("ALTER TABLE folders ADD COLUMN updated INTEGER");
            	db.execSQL("ALTER TABLE lowwatermark ADD COLUMN last_update_timestamp INTEGER");
            	db.execSQL("ALTER TABLE messages ADD COLUMN gid INTEGER");
            	db.execSQL("ALTER TABLE messages ADD COLUMN draft_upload_state INTEGER");
            	db.execSQL("ALTER TABLE attachments ADD COLUMN cid TEXT");
            	db.execSQL("ALTER TABLE attachments ADD COLUMN size INTEGER");
            	db.execSQL("ALTER TABLE attachments ADD COLUMN base_type TEXT");
            	db.execSQL("ALTER TABLE attachments ADD COLUMN sub_type TEXT");
            	db.execSQL("ALTER TABLE attachments ADD COLUMN has_view INTEGER");
            	db.execSQL("ALTER TABLE attachments ADD COLUMN att_type INTEGER");
            	db.execSQL("ALTER TABLE attachments ADD COLUMN is_forwarded INTEGER");
            	db.execSQL("ALTER TABLE attachments ADD COLUMN content_id TEXT");
            	createDeleteTriggers(db);
            case 47:
            {
                Logger2.debug("DB", "Upgrading from version 47");
                // Adds the trigger that removes a message's assets when the message is deleted.
                createDeleteAssetTrigger(db);
            }
            case 48:
            {
                Logger2.debug("DB", "Upgrading from version 48");
                db.execSQL("ALTER TABLE folders ADD COLUMN sortId INTEGER");
            }
            case 49:
            {
                Logger2.debug("DB", "Upgrading from version 49");
                db.execSQL("ALTER TABLE accounts ADD COLUMN last_register_time INTEGER");
            }
            case 50:
            {
                Logger2.debug("DB", "Upgrading from version 50");
                db.execSQL("ALTER TABLE lowwatermark ADD COLUMN continuation_context TEXT");
                db.execSQL("DROP TABLE IF EXISTS assets");
                createAssetsTable(db);
            }
            case 51:
            {
                Logger2.debug("DB", "Upgrading from version 51");
                db.execSQL("DROP TABLE IF EXISTS classifications");
                createClassificationsTable(db);
            }
            case 52:
            {
                db.execSQL("DROP TABLE IF EXISTS assets");
                createAssetsTable(db);
            }
            case 53:
            {
                // Rebuilds lowwatermark so its unique key includes the new is_search column;
                // existing rows get is_search 0.
                rebuildLowWatermarkTable(db);
            }
            case 54:
            {
                // The hasColumn guard lets this run whether or not case 49 already added the
                // column on this path. Starting from 49, the column exists by now and the ALTER is
                // skipped.
                if (!hasColumn(db, "accounts", "last_register_time"))
                    db.execSQL("ALTER TABLE accounts ADD COLUMN last_register_time INTEGER");

            }
            case 55:
            {
                Logger2.debug("DB", "Upgrading from version 55");
                db.execSQL("ALTER TABLE messages ADD COLUMN card_type INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE messages ADD COLUMN card_info TEXT");
                // Every existing message ends with card_type 0, matching the column default for
                // new rows.
                db.execSQL("UPDATE messages SET card_type=0");
            }
            case 56:
            {
                // Removes the earlier single index before createMessageIndexes adds the compound
                // ones.
                db.execSQL("DROP INDEX IF EXISTS MESSAGE_LID");
                
                createMessageIndexes(db);
            }
            case 57:
            {
                db.execSQL("DROP TABLE IF EXISTS multitask");
            }
            case 58:
            {
                recreateDeleteMessageTrigger(db);
            }
            case 59:
            {
                createAddressbookTable(db);
            }
            case 60:
            {
                // Dropping addresses discards its rows and its indexes, so
                // createAddressCompoundIndex can reuse the index name.
                db.execSQL("DROP TABLE IF EXISTS addresses");
                createAddressesTable(db);
                createAddressCompoundIndex(db);
            }
            case 61:
            {
                Logger2.debug("DB", "Upgrading from version 61");
                rebuildFoldersTable(db);


            }
            case 62:
            {
                Logger2.debug("DB", "Upgrading from version 62");
                // Creates messagebody without reply_to and filename; cases 68 and 69 add them
                // further down the chain.
                createMessagebodyTable(db);
            }
            case 63:
            {
                Logger2.debug("DB", "Upgrading from version 63");
                addAssetsGidAndUndoState(db);
            }
            case 64:
            {
                Logger2.debug("DB", "Upgrading from version 64");
                addAccountSignatureColumn(db);
            }
            case 65:
            {
                Logger2.info("DB", "Upgrading from version 65");
                createCardsTableV1(db);
            }
            case 66:
            {
                Logger2.info("DB", "Upgrading from version 66");
                addCardsCalendarEventState(db);
           }
            case 67:
            {
                Logger2.info("DB", "Upgrading from version 67");
                // Contact data is discarded here; both tables come back empty.
                recreateAltocontactTables(db);
            }
            case 68:
            {
                Logger2.info("DB", "Upgrading from version 68");
                addMessagebodyReplyToColumn(db);
            }
            case 69:
            {
                Logger2.info("DB", "Upgrading from version 69");
                addMessagebodyFilenameColumn(db);
            }
            case 70:
            {
                Logger2.info("DB", "Upgrading from version 70");
                // The join on messages.gid needs the gid column, which case 31 adds for databases
                // that start there.
                migrateAttachmentsTable(db);
            }
            case 71:
            {
                Logger2.info("DB", "Upgrading from version 71");
                addCardsAlarmColumns(db);
            }
            case 72:
            {
                Logger2.info("DB", "Upgrading from version 72");
                // rebuildAssetsTable reads gid and undo_state, which case 63 ensures exist earlier
                // on the same path.
                rebuildAssetsTable(db);
                addCardsDateOfInterest(db);
            }
            case 73:
            {
                Logger2.info("DB", "Upgrading from version 73");
                addCardsDateOfInterestExpiryTime(db);
            }
            case 74:
            {
                Logger2.info("DB", "Upgrading from version 74");
                createImagemapTable(db);
            }

            case 75:
            {
                Logger2.info("DB", "Upgrading from version 75");
                addCardsPrevGeoFenceState(db);
            }

            case 76:
            {
                Logger2.info("DB", "Upgrading from version 76");
                resetMessageSnoozeAndPop(db);
            }

            case 77:
            {
                Logger2.info("DB", "Upgrading from version 77");
                updateAccountsPrimary(db);
            }

            case 78:
            {
                Logger2.info("DB", "Upgrading from version 77");
                addMessagesAlistColumns(db);
            }

            case 79:
            {
                Logger2.info("DB", "Upgrading from version 78");
                // The hasColumn check inside covers a messagebody made in case 62, which already
                // has can_unsubscribe.
                addMessagebodyCanUnsubscribe(db);
                createCachetableTable(db);
            }

            case 80:
            {
                Logger2.info("DB", "Upgrading from version 79");
                addAccountColorColumn(db);
            }

            case 81:
            {
                Logger2.info("DB", "Upgrading from version 80");
                // createStacksTable has no IF NOT EXISTS, so this throws if a stacks table is
                // already present.
                createStacksTable(db);
            }

            case 82:
            {
                Logger2.info("DB", "Upgrading from version 81");
                addThreadIdColumns(db);
            }

            case 83:
            {
                Logger2.info("DB", "Upgrading from version 82");
                addCardsAttendeeStatus(db);
            }

            case 84:
            {
                Logger2.info("DB", "Upgrading from version 83");
                resetCardTypeEleven(db);
            }

            case 85:
            {
                Logger2.info("DB", "Upgrading from version 84");
                // The ALTER fails and is caught when case 81 already created stacks with folders.
                addStacksFoldersColumn(db);
            }

            case 86:
            {
                Logger2.info("DB", "Upgrading from version 85");
                createStackGidTable(db);
            }

            case 87:
            {
                Logger2.info("DB", "Upgrading from version 86");
                // Throws away every stack row; stacks come back empty with the current layout.
                recreateStacksTable(db);
            }

            case 88:
            {
                Logger2.info("DB", "Upgrading from version 87");
                addFoldersNoDisplayColumn(db);
            }

            case 89:
            {
                Logger2.info("DB", "Upgrading from version 88");
                addCardsLocalThreadColumns(db);
            }
            case 90:
            {
                Logger2.info("DB", "Upgrading from version 89");
                // createCalendarTables makes events with its triggers, then recreateEventsTable
                // drops and rebuilds events without them. Case 91 restores the triggers.
                createCalendarTables(db);
                recreateEventsTable(db);
            }
            case 91:
            {
                Logger2.info("DB", "Upgrading from version 90");
                // Rebuilds events with avail and visible and its two triggers, then adds
                // sensitivity to calendars. This mirrors the end of onCreate.
                recreateEventsTableWithAvail(db);
                addCalendarsSensitivityColumn(db);
            }
            // Reached by every labelled case after the case 91 block, which keeps the flow out of
            // default.
            break;

            // Reached for any oldVersion without a case label. Drops the listed tables and
            // MESSAGE_LID, then builds the version-92 schema through onCreate, so all stored
            // accounts, messages and settings are lost.
            default:
                Logger2.error("AolMail:Database", "Destroying old data during upgrade");
                db.execSQL("DROP TABLE IF EXISTS messages");
                db.execSQL("DROP TABLE IF EXISTS folders");
                db.execSQL("DROP TABLE IF EXISTS accounts");
                db.execSQL("DROP TABLE IF EXISTS assets");
                db.execSQL("DROP TABLE IF EXISTS FolderMessages");
                db.execSQL("DROP TABLE IF EXISTS attachments");
                db.execSQL("DROP TABLE IF EXISTS altocontacts");
                db.execSQL("DROP TABLE IF EXISTS altocontactinfo");
                db.execSQL("DROP TABLE IF EXISTS SearchMessages");
                db.execSQL("DROP TABLE IF EXISTS pendingcommand");
                db.execSQL("DROP TABLE IF EXISTS syncup");
                db.execSQL("DROP TABLE IF EXISTS settings");
                db.execSQL("DROP TABLE IF EXISTS addresses");
                db.execSQL("DROP TABLE IF EXISTS lowwatermark");
                db.execSQL("DROP TABLE IF EXISTS classifications");
                db.execSQL("DROP TABLE IF EXISTS cachetable");
                
                db.execSQL("DROP TABLE IF EXISTS messagebody");
                // Dropping a table already drops its indexes; MESSAGE_LID is also dropped by name,
                // with IF EXISTS so its absence does not throw.
                db.execSQL("DROP INDEX IF EXISTS MESSAGE_LID");
                
                // onCreate runs inside the same upgrade transaction, so a failure while
                // re-creating the schema rolls back the drops above as well.
                onCreate(db);
        }
	}
}
