/*
 * Defines the mail content provider's contract: one base URI built from a configurable authority
 * and, for each table, a content URI, sometimes a raw-query or update URI, and the column lists
 * callers pass as projections. setAuthority must run before any nested column class is first
 * touched, because each nested class reads baseUri only once, while its static fields are
 * initialized, to build its URIs. Each nested class pairs a path segment under that base with its
 * projections and a uriWithPath helper that adds one more segment. MessageColumns also holds SQL
 * fragments: correlated subqueries into messagebody, and comma-joined select lists that name the
 * messages and folderMessages tables.
 */
package com.garrobex.mobile.mailcore.provider;

import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * Has only static members, so every reader shares one authority and one base URI for the whole
 * process.
 */
public class MailProviderContract {

    /**
     * Holds the last authority accepted by setAuthority and is null before then. Assigning it
     * directly does not rebuild baseUri, because only setAuthority writes baseUri.
     */
    public static String authority;

    /**
     * Stays null until setAuthority succeeds. Each nested class copies the value it sees here into
     * its own static final URIs when that class is first initialized.
     */
    private static Uri baseUri = null;

    /**
     * Returns null if setAuthority has not yet been called, so callers that build URIs from the
     * result must call setAuthority first.
     */
    public static Uri getBaseUri() {
        return baseUri;
    }

    /**
     * Must be called before the first use of any nested column class. A nested class that is
     * already initialized keeps the URIs it built, so a later call with a different authority
     * changes getBaseUri() but not those URIs.
     */
    public static void setAuthority(String authority){

        // TextUtils.isEmpty is true for null and for "", so both throw and leave the previous
        // authority and base URI unchanged. A string of spaces is not empty and is accepted.
        if (TextUtils.isEmpty(authority))
            throw new RuntimeException("Contract: Content Authority not specifed");

        MailProviderContract.authority = authority;

        baseUri = Uri.parse( String.format ("content://%s", MailProviderContract.authority));
    }

    /**
     * The JVM initializes this nested class on the first access to one of its static members, not
     * when the outer class loads. If baseUri is still null then, Uri.withAppendedPath cannot build
     * from it and the class fails to initialize.
     */
    public static class AccountColumns implements BaseColumns{
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "account");
        /**
         * A second URI under the same authority, with its own path segment "accountRaw", so it is
         * distinct from contentUri.
         */
        public static final Uri rawQueryUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "accountRaw");
        /**
         * Cursor columns come back in this order (28 entries), so any code that reads the cursor
         * by index depends on this order. Names must match the table's columns exactly as written.
         */
        public static final String[] projection = new String[]{
            "_id",
            "type",
            "mailAuthority",
            "is_primary",
            "createTime",
            "email",
            "username",
            "last_selected",
            "unread_msg_count",
            "total_msg_count",
            "displayname",
            "access_token",
            "refresh_token",
            "token_expires",
            "avatar_url",
            "token_update_time",
            "push_tag",
            "status",
            "sync_status",
            "guid",
            "desc",
            "aliases",
            "hashed_sn",
            "captcha",
            "is_newold_account",
            "last_register_time",
            "signature",
            "color"
        };
        public static Uri uriWithPath(String path) {
            return AccountColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Column names and URIs for folder rows; "aid" ties each folder to an account row.
     */
    public static class FolderColumns implements BaseColumns{
        /**
         * Resolves to <base>/folder when this class is first initialized.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "folder");
        /**
         * A full folder row of 20 columns. The count columns use the mixed-case spellings
         * unread_Count and total_Count, which must be kept as written.
         */
        public static final String[] projection = new String[]{
            "_id",
            "internal_name",
            "aid",
            "name",
            "parent_name",
            "depth",
            "is_permanent",
            "is_deleted",
            "unread_Count",
            "total_Count",
            "folder_type",
            "can_be_moved",
            "provider_name",
            "import_state",
            "is_system",
            "is_hidden",
            "no_select",
            "no_display",
            "more",
            "updated"
        };

        /**
         * A three-column subset for code that needs only a folder's id, internal name and unread
         * count, and none of the other folder columns.
         */
        public static final String[] summaryProjection = new String[] {
            "_id",
            "internal_name",
            "unread_Count"
        };

        /**
         * uriWithPath("inbox") yields <base>/folder/inbox; the argument is encoded as a single
         * path segment.
         */
        public static Uri uriWithPath(String path) {
            return FolderColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }


    /**
     * Column names and URI for stack rows, each with its own stack_id and sort_order.
     */
    public static class StackColumns implements BaseColumns {

        /**
         * Resolves to <base>/stacks once this class is initialized, which requires the authority
         * to be set beforehand.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "stacks");

        /**
         * Sixteen columns. The filter-like columns (froms, tos, keyword, query, folders) are
         * stored as text, whatever their format.
         */
        public static final String[] projection = new String[]{
                "_id",
                "stack_id",
                "collection_id",
                "name",
                "view_type",
                "froms",
                "tos",
                "keyword",
                "query",
                "cover",
                "color",
                "icon",
                "asset_id",
                "folders",
                "sort_order",
                "updated"
        };

        /**
         * Builds <base>/stacks/<path>, with path encoded as one segment.
         */
        public static Uri uriWithPath(String path) {
            return StackColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Columns linking a stack_id to message gids within an account (aid), with the asset type of
     * each link.
     */
    public static class StackGidColumns implements BaseColumns {

        /**
         * Resolves to <base>/stack_gid.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "stack_gid");

        /**
         * Five columns: the row id and the four link keys.
         */
        public static final String[] projection = new String[]{
                "_id",
                "stack_id",
                "aid",
                "gid",
                "asset_type"
        };

        /**
         * Returns <base>/stack_gid/<path>, encoding path as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return StackGidColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Column names and URIs for asset rows. Each row carries its message's sender, subject, folder
     * and thread_id, so an asset list can be shown without reading the message.
     */
    public static class AssetColumns implements BaseColumns {

        /**
         * Resolves to <base>/assets.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "assets");

        /**
         * A separate path, <base>/assetsRaw, distinct from contentUri under the same authority.
         */
        public static final Uri rawQueryUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "assetsRaw");

        /**
         * Eighteen columns. "lid" and "aid" appear here as in the message projections, which lets
         * rows be matched to a message in an account.
         */
        public static final String[] projection = new String[]{
                "_id",
                "lid",
                "asset_id",
                "asset_type",
                "aid",
                "name",
                "size",
                "date",
                "hash",
                "source_part",
                "hide",
                "from_email",
                "from_name",
                "subject",
                "folder",
                "part_url",
                "flags",
                "thread_id"
        };

        /**
         * Returns <base>/assets/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return AssetColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Maps messages to folders: each row pairs a message id (mid) with a folder id (fid), plus
     * lid, aid and date.
     */
    public static class FolderMessageColumns implements BaseColumns{

        /**
         * Resolves to <base>/foldermessages.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "foldermessages");

        /**
         * Six columns, in the order a cursor from this projection returns them.
         */
        public static final String[] projection = new String[]{
            "_id",
            "mid",
            "fid",
            "lid",
            "aid",
            "date"
        };

        /**
         * Only mid, for queries that collect the message ids in a folder. Java allows the trailing
         * comma in an array initializer, so this array has one element.
         */
        public static final String[] midProjection = new String[]{
                "mid",
        };

        /**
         * Returns <base>/foldermessages/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return FolderMessageColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Columns for sync-up rows: per account, an action with its request, status and attempt count
     * and time.
     */
    public static class SyncUpColumns implements BaseColumns{
        /**
         * Resolves to <base>/syncup.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "syncup");

        /**
         * Eight columns, read by position when the cursor is indexed.
         */
        public static final String[] projection = new String[]{
            "_id",
            "aid",
            "date",
            "action",
            "attempt",
            "attempt_on",
            "request",
            "status"
        };

        /**
         * Returns <base>/syncup/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return SyncUpColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Key/value settings, one row per key, scoped to an account by aid.
     */
    public static class SettingsColumns implements BaseColumns{
        /**
         * Resolves to <base>/settings.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "settings");

        /**
         * Four columns: the row id, aid, key and value.
         */
        public static final String[] projection = new String[]{
            "_id",
            "aid",
            "key",
            "value"
        };

        /**
         * Returns <base>/settings/<path>. The qualified reference reaches the same contentUri that
         * the other helpers name directly.
         */
        public static Uri uriWithPath(String path) {
            return MailProviderContract.SettingsColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }


    /**
     * Columns for addresses an account has sent to (to_name, to_email), with a date per row.
     */
    public static class AddressColumns implements BaseColumns{
        /**
         * Resolves to <base>/addresses.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "addresses");

        /**
         * Resolves to <base>/addressesrawQuery, a separate path under the same authority.
         */
        public static final Uri rawQueryUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "addressesrawQuery");

        /**
         * Five columns; the trailing comma adds no element.
         */
        public static final String[] projection = new String[] {
            "_id",
            "aid",
            "to_name",
            "to_email",
            "date",
        };

        /**
         * Returns <base>/addresses/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return AddressColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }


    /**
     * Columns for attachment parts of a message, keyed by gid and part_id within an account.
     */
    public static class AttachmentColumns implements BaseColumns{
        /**
         * Resolves to <base>/attachments.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "attachments");

        /**
         * Fourteen columns, including MIME base and sub type, size and content id.
         */
        public static final String[] projection = new String[] {
            "_id",
            "part_id",
            "gid",
            "filename",
            "name",
            "aid",
            "base_type",
            "sub_type",
            "size",
            "is_forwarded",
            "content_id",
            "has_view",
            "att_type",
            "cid"
        };

        /**
         * Only _id, for queries that just count or locate attachment rows.
         */
        public static final String[] idProjection = new String[] {
            "_id"
        };

        /**
         * Returns <base>/attachments/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return AttachmentColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Columns that record, per filter and folder, a timestamp reached, the last update time and a
     * continuation context, with is_search marking search entries.
     */
    public static class LowWatermarkColumns implements BaseColumns{
        /**
         * Resolves to <base>/lowwatermark.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "lowwatermark");

        /**
         * The account column is spelled acccount_id here, and a query only succeeds if the stored
         * column has exactly that name.
         */
        public static final String[] projection = new String[] {
            "_id",
            "filter",
            "timestamp",
            "folder_internal_name",
            "acccount_id",
            "last_update_timestamp",
            "continuation_context",
            "is_search",
        };

        /**
         * Returns <base>/lowwatermark/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return LowWatermarkColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Columns for address-book entries from a server (serverid), with a distribution-list type and
     * an entry count, per account.
     */
    public static class AddressBookColumns implements BaseColumns{
        /**
         * Resolves to <base>/addressbook.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "addressbook");

        /**
         * Seven columns, returned in this order.
         */
        public static final String[] projection = new String[] {
            "_id",
            "serverid",
            "name",
            "distrolisttype",
            "entry",
            "aid",
            "count"
        };

        /**
         * Returns <base>/addressbook/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return AddressBookColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Columns for classifications per account: total and unread counts plus no_move and no_rename
     * flags.
     */
    public static class ClassificationColumns implements BaseColumns{
        /**
         * Resolves to <base>/classifications.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "classifications");

        /**
         * Ten columns; "tid" and "name" identify the classification and display_name is shown to
         * users.
         */
        public static final String[] projection = new String[] {
            "_id",
            "tid",
            "name",
            "display_name",
            "aid",
            "count",
            "count_unread",
            "type",
            "no_move",
            "no_rename"
        };

        /**
         * Returns <base>/classifications/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return ClassificationColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Columns for cards tied to a message (aid, gid) or an asset (asset_id), with a type, info
     * payload, validity and date_of_interest.
     */
    public static class CardColumns implements BaseColumns{
        /**
         * Resolves to <base>/cards.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "cards");

        /**
         * Resolves to <base>/cardsrawQuery, a separate path under the same authority.
         */
        public static final Uri rawQueryUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "cardsrawQuery");

        /**
         * Nine columns, including calendar_event_state for cards that track an event.
         */
        public static final String[] projection = new String[]{
                "_id",
                "aid",
                "gid",
                "asset_id",
                "card_type",
                "card_info",
                "valid",
                "calendar_event_state",
                "date_of_interest"
        };

        /**
         * Only the ids needed to tie a card back to its message: _id, aid and gid.
         */
        public static final String[] idGidProjection = new String[]{
                "_id",
                "aid",
                "gid"
        };

        /**
         * Returns <base>/cards/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return CardColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Holds the message projections and the raw select strings. These strings name the messages
     * table and, in some, folderMessages, so they fit only queries whose FROM clause uses those
     * table names.
     */
    public static class MessageColumns implements BaseColumns {
        /**
         * Resolves to <base>/message.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "message");

        /**
         * Resolves to <base>/messageupdate, a path distinct from contentUri.
         */
        public static final Uri updateUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "messageupdate");

        /**
         * Six columns enough to identify a message (_id, lid, gid, cid) and read its deleted flag
         * and card_type.
         */
        public static final String[] basicProjection = new String[]{
                "_id",
                "lid",
                "gid",
                "deleted",
                "cid",
                "card_type"
        };

        /**
         * Only _id and lid.
         */
        public static final String[] idLidProjection = new String[]{
                "_id",
                "lid",
        };

        /**
         * The body with is_pending, aid and lid, so a caller can tell which message in which
         * account the body belongs to.
         */
        public static final String[] bodyProjection = new String[]{
                "body",
                "is_pending",
                "aid",
                "lid",
        };

        /**
         * Only is_pending, for checking one message's pending flag.
         */
        public static final String[] pendingProjection = new String[]{
                "is_pending",
        };

        /**
         * Only draft_upload_state.
         */
        public static final String[] draftUploadProjection = new String[]{
                "draft_upload_state",
        };

        /**
         * Tail shared by every correlated subquery built by stored(). It matches the messagebody
         * row with the same gid and aid as the current messages row, so it only works inside a
         * query over a table named messages.
         */
        private static final String STORED = " FROM messagebody b WHERE b.gid=messages.gid AND b.aid=messages.aid)";

        /**
         * stored("cc") gives (SELECT b.cc FROM messagebody b WHERE b.gid=messages.gid AND
         * b.aid=messages.aid) AS cc. A message without a body row gets null in that column. The
         * messagebody CASE entry in fullProjection reuses STORED: isplaintext=0 picks htmlbody and
         * any other value, null included, picks plaintextbody.
         */
        private static String stored(String column) {
            return "(SELECT b." + column + STORED + " AS " + column;
        }

        /**
         * Long projection that includes body and, from the message's messagebody row (null when it
         * has none), the columns FullMailMessage(Context, Cursor) reads, as the reader's query
         * joins them. Use listProjection where body, the recipient lists and roles are not needed.
         */
        public static final String[] fullProjection = new String[]{
                "_id",
                "lid", "date", "cid",
                "aid",
                "gid",
                "seen", "draft", "answered",
                "deleted", "flagged",
                "forwarded", "official", "certified",
                "convCount",
                "subject", "snippet",
                "from_email", "from_name",
                "to_email", "to_name",
                "attachmentCount",
                "folder_name",
                "popped", "popDate", "snoozed", "snoozeDate",
                "toList", "ccList", "bccList", "replyToList",
                "roles", "is_pending",
                "assetname", "asset_content_type",
                "is_search_msg", "goodmail", "hasEmbededImages", "body",
                "conv_processed",
                "from_me", "show_images", "enable_links",
                stored("recepient"), stored("cc"), stored("bcc"), stored("from_list"), stored("reply_to"),
                stored("isplaintext"), stored("filename"), stored("isknownsender"), stored("has_link_and_images"),
                stored("hasattachment"), stored("HASINLINE"), stored("can_unsubscribe"),
                "(SELECT case when b.isplaintext=0 then b.htmlbody else b.plaintextbody end" + STORED + " AS messagebody"
        };

        /**
         * Same leading columns as fullProjection, without body, the cc/bcc/replyTo lists or the
         * pop and snooze fields; with card_type, which picks a row's card holder in the list.
         */
        public static final String[] listProjection = new String[]{
                "_id",
                "lid", "date", "cid",
                "aid",
                "gid",
                "seen", "draft", "answered",
                "deleted", "flagged",
                "forwarded", "official", "certified",
                "convCount",
                "subject", "snippet",
                "from_email", "from_name",
                "to_email", "to_name",
                "attachmentCount",
                "folder_name",
                "from_me",
                "toList", "is_pending",
                "assetname", "asset_content_type",
                "goodmail", "show_images", "enable_links","hasEmbededImages",
                "card_type"
        };


        /**
         * Ids plus folder_name, for locating messages and their folder.
         */
        public static final String[] folderProjection = new String[]{
                "_id",
                "lid",
                "cid",
                "gid",
                "aid",
                "folder_name",
        };

        /**
         * The columns a search reads: subject, snippet, sender and recipient, folder, asset name,
         * attachment count and card_info. There is no _id here.
         */
        public static final String[] searchProjection = new String[]{
                "subject",
                "snippet",
                "from_email", "from_name",
                "to_email", "to_name",
                "folder_name",
                "assetname",
                "attachmentCount",
                "card_info"
        };

        /**
         * Only lid.
         */
        public static final String[] lidProjection = new String[]{
                "lid"
        };

        /**
         * Only the card type and card info of a message.
         */
        public static final String[] cardProjection = new String[] {
                "card_type",
                "card_info"
        };

        /**
         * When the provider writes these names straight after SELECT, "DISTINCT to_email" becomes
         * SELECT DISTINCT to_email, to_name. DISTINCT then applies to the whole (to_email,
         * to_name) pair, so one address with two names gives two rows.
         */
        public static final String[] distinctRecipientProjection = new String[]{
                "DISTINCT to_email",
                "to_name"
        };

        /**
         * A comma-separated select list of 14 columns from messages only. "Messages.folder_name"
         * still matches the messages table because SQLite compares identifiers case-insensitively.
         */
        public static String folderJoinSelect =
                        "messages._id,"+
                        "messages.lid,"+
                        "messages.date,"+
                        "messages.cid,"+
                        "messages.aid,"+
                        "messages.gid,"+
                        "messages.seen,"+
                        "messages.draft,"+
                        "messages.flagged,"+
                        "messages.official,"+
                        "messages.certified,"+
                        "messages.from_me,"+
                        "messages.convCount,"+
                        "Messages.folder_name as folder_name";

        /**
         * A 19-column list for a messages/folderMessages join. It ends with convCount and
         * card_type, and exposes folderMessages.fid under the name folder_name. "seen" is
         * unqualified, so SQLite needs exactly one joined table to have a seen column.
         */
        public static String folderMessagesSelect =
                        "messages._id,"+
                        "messages.lid,"+
                        "messages.date,"+
                        "messages.cid,"+
                        "messages.aid,"+
                        "messages.gid,"+
                        "seen,"+
                        "messages.draft,"+
                        "messages.flagged,"+
                        "messages.answered,"+
                        "messages.forwarded,"+
                        "messages.certified,"+
                        "messages.official,"+
                        "messages.from_me,"+
                        "messages.is_pending,"+
                        "messages.attachmentCount,"+
                        "folderMessages.fid as folder_name"+", "+
                        "messages.convCount"+", "+
                        "messages.card_type";

        /**
         * A 35-column list for a messages/folderMessages join. Both messages.folder_name and the
         * alias of folderMessages.fid come back named folder_name, so a reader that needs one of
         * them in particular must go by position. The first 27 entries are the same as joinSelect.
         */
        public static String fullJoinSelect =
                        "messages._id,"+
                        "messages.lid,"+
                        "messages.cid,"+
                        "messages.gid,"+
                        "messages.convCount,"+
                        "messages.date,"+
                        "messages.seen,"+
                        "messages.flagged,"+
                        "messages.draft,"+
                        "messages.aid,"+
                        "messages.answered,"+
                        "messages.deleted,"+
                        "messages.forwarded,"+
                        "messages.official,"+
                        "messages.certified,"+
                        "messages.subject,"+
                        "messages.snippet,"+
                        "messages.from_email,"+
                        "messages.from_name,"+
                        "messages.to_email,"+
                        "messages.to_name,"+
                        "messages.attachmentCount,"+
                        "messages.folder_name,"+
                        "messages.from_me,"+
                        "messages.toList,"+
                        "messages.is_pending,"+
                        "folderMessages.fid as folder_name"+", "+
                        "messages.conv_processed,"+
                        "messages.assetname,"+
                        "messages.body,"+
                        "messages.goodmail,"+
                        "messages.show_images,"+
                        "messages.enable_links,"+
                        "messages.hasEmbededImages,"+
                        "messages.card_type";

        /**
         * Identical to fullJoinSelect except the last entry, an unqualified card_type. SQLite
         * takes it from whichever table in the query has that column, not necessarily messages.
         */
        public static String fullJoinCardSelect =
                                "messages._id,"+
                                "messages.lid,"+
                                "messages.cid,"+
                                "messages.gid,"+
                                "messages.convCount,"+
                                "messages.date,"+
                                "messages.seen,"+
                                "messages.flagged,"+
                                "messages.draft,"+
                                "messages.aid,"+
                                "messages.answered,"+
                                "messages.deleted,"+
                                "messages.forwarded,"+
                                "messages.official,"+
                                "messages.certified,"+
                                "messages.subject,"+
                                "messages.snippet,"+
                                "messages.from_email,"+
                                "messages.from_name,"+
                                "messages.to_email,"+
                                "messages.to_name,"+
                                "messages.attachmentCount,"+
                                "messages.folder_name,"+
                                "messages.from_me,"+
                                "messages.toList,"+
                                "messages.is_pending,"+
                                "folderMessages.fid as folder_name"+", "+
                                "messages.conv_processed,"+
                                "messages.assetname,"+
                                "messages.body,"+
                                "messages.goodmail,"+
                                "messages.show_images,"+
                                "messages.enable_links,"+
                                "messages.hasEmbededImages,"+
                                " card_type";

        /**
         * The first 27 entries of fullJoinSelect, without conv_processed, assetname, body,
         * goodmail, the image and link flags, and card_type.
         */
        public static String joinSelect =
                        "messages._id,"+
                        "messages.lid,"+
                        "messages.cid,"+
                        "messages.gid,"+
                        "messages.convCount,"+
                        "messages.date,"+
                        "messages.seen,"+
                        "messages.flagged,"+
                        "messages.draft,"+
                        "messages.aid,"+
                        "messages.answered,"+
                        "messages.deleted,"+
                        "messages.forwarded,"+
                        "messages.official,"+
                        "messages.certified,"+
                        "messages.subject,"+
                        "messages.snippet,"+
                        "messages.from_email,"+
                        "messages.from_name,"+
                        "messages.to_email,"+
                        "messages.to_name,"+
                        "messages.attachmentCount,"+
                        "messages.folder_name,"+
                        "messages.from_me,"+
                        "messages.toList,"+
                        "messages.is_pending,"+
                        "folderMessages.fid as folder_name";

        /**
         * A 19-column list in which convCount and card_type are the constant 0, so these rows
         * always report zero for both. In a UNION, SQLite pairs columns by position, so every
         * branch combined with this one needs 19 columns in a matching order.
         */
        public static String unionSelect =
                "messages._id,"+
                        "messages.lid,"+
                        "messages.date,"+
                        "messages.cid,"+
                        "messages.gid,"+
                        "messages.aid,"+
                        "messages.seen,"+
                        "messages.draft,"+
                        "messages.flagged,"+
                        "messages.answered,"+
                        "messages.forwarded,"+
                        "messages.official,"+
                        "messages.from_me,"+
                        "messages.is_pending,"+
                        "messages.attachmentCount,"+
                        "messages.folder_name,"+
                        " 0 as convCount,"+
                        "messages.certified,"+
                        " 0 as card_type";

        /**
         * Only _id and aid.
         */
        public static final String[] idAidProjection = new String[] {
                "_id",
                "aid"
        };

        /**
         * Only _id; the trailing comma adds no element.
         */
        public static final String[] idOnlyProjection = new String[] {
                "_id",
        };

        /**
         * Only cid.
         */
        public static final String[] cidProjection = new String[] {
                "cid"
        };

        /**
         * Eighteen columns with lid first and no _id, covering the body and the flags a body
         * refresh reads together.
         */
        public static final String[] bodyUpdateProjection = new String[] {
                "lid", "body", "seen",
                "draft", "answered",
                "deleted", "flagged",
                "official", "certified",
                "aid", "folder_name",
                "goodmail", "hasEmbededImages",
                "cid", "gid", "from_me",
                "show_images", "enable_links"
        };

        /**
         * lid, gid and folder_name.
         */
        public static final String[] lidGidFolderProjection = new String[] {
                "lid",
                "gid",
                "folder_name",
        };

        /**
         * Only lid and gid.
         */
        public static final String[] lidGidProjection = new String[] {
                "lid",
                "gid"
        };

        /**
         * Returns <base>/message/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return MessageColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Columns for per-message body rows, joined to messages on gid and aid as the STORED
     * subqueries do.
     */
    public static class MessageBodyColumns implements BaseColumns {
        /**
         * Resolves to <base>/messagebody.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "messagebody");

        /**
         * Both bodies and aid; the caller chooses between htmlbody and plaintextbody itself.
         */
        public static final String[] bodyProjection = new String[]{
                "htmlbody",
                "plaintextbody",
                "aid"
        };

        /**
         * Thirty-five columns. It returns htmlbody, plaintextbody and isplaintext side by side, so
         * the choice that the messagebody CASE makes in SQL is left to the caller here.
         */
        public static final String[] fullProjection = new String[]{"_id",
                "aid",
                "gid",
                "cid",
                "recepient",
                "cc",
                "bcc",
                "from_list",
                "fromname",
                "fromemail",
                "toname",
                "toemail",
                "ccname",
                "ccemail",
                "bccname",
                "bccemail",
                "attachmentcount",
                "assetname",
                "asset_content_type",
                "htmlbody",
                "isplaintext",
                "plaintextbody",
                "msg",
                "isknownsender",
                "hasattachment",
                "HASINLINE",
                "has_link_and_images",
                "uniquid",
                "cardinfo",
                "isLocalDraft",
                "isfromme",
                "isdraft",
                "snippet",
                "subject",
                "lid"
        };

        /**
         * Six summary columns: _id, attachment count, asset name and content type, msg and
         * snippet.
         */
        public static final String[] summaryProjection = new String[]{
                "_id",
                "attachmentcount",
                "assetname",
                "asset_content_type",
                "msg",
                "snippet"
        };

        /**
         * Only filename and gid, enough to find a message's stored file.
         */
        public static final String[] fileProjection = new String[]{
                "filename",
                "gid"
        };

        /**
         * Returns <base>/messagebody/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return MessageBodyColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Column names and URIs for contact rows. Each row has both the provider's _id and a separate
     * "id" column.
     */
    public static class AltoContactColumns implements BaseColumns {
        /**
         * Resolves to <base>/altocontacts.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "altocontacts");

        /**
         * Resolves to <base>/altocontactsrawQuery.
         */
        public static final Uri rawQueryUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "altocontactsrawQuery");

        /**
         * Five columns: names and the two ids, without screen name or primary email.
         */
        public static final String[] projection = new String[]{
                "_id",
                "lastName",
                "firstName",
                "displayName",
                "id"
        };

        /**
         * Adds screenName and primaryEmail to the names and the two ids.
         */
        public static final String[] fullProjection = new String[]{
                "_id",
                "lastName",
                "firstName",
                "displayName",
                "screenName",
                "primaryEmail",
                "id"
        };

        /**
         * Only _id and id, for matching local rows to contact ids.
         */
        public static final String[] idProjection = new String[]{
                "_id",
                "id"
        };

        /**
         * Returns <base>/altocontacts/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return AltoContactColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Typed values attached to a contact through contactID, each with an isPrimary flag and a
     * subType.
     */
    public static class AltoContactInfoColumns implements BaseColumns {
        /**
         * Resolves to <base>/altocontactinfo.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "altocontactinfo");

        /**
         * Six columns, with isPrimary and subType last.
         */
        public static final String[] projection = new String[]{
                "_id",
                "contactID",
                "type",
                "value",
                "isPrimary",
                "subType"
        };

        /**
         * The first four columns of projection, without isPrimary and subType.
         */
        public static final String[] basicProjection = new String[]{
                "_id",
                "contactID",
                "type",
                "value"
        };

        /**
         * Returns <base>/altocontactinfo/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return AltoContactInfoColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Columns linking a message id (mid) to the search terms and folder name (fname) it was found
     * under, per account.
     */
    public static class SearchMessageColumns implements BaseColumns{
        /**
         * The segment is "SearchMessages" with capitals. URI paths are case-sensitive, so it must
         * match the provider's path exactly.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "SearchMessages");

        /**
         * Resolves to <base>/SearchMessagesRaw.
         */
        public static final Uri rawQueryUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "SearchMessagesRaw");

        /**
         * Six columns, with searchTerms last.
         */
        public static final String[] projection = new String[]{
                "_id",
                "mid",
                "fname",
                "aid",
                "date",
                "searchTerms"
        };

        /**
         * Returns <base>/SearchMessages/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return SearchMessageColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Cached data rows keyed by account, gid and data_type.
     */
    public static class CacheTableColumns implements BaseColumns{
        /**
         * Resolves to <base>/cachetable.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "cachetable");

        /**
         * Resolves to <base>/cachetablerawQuery.
         */
        public static final Uri rawQueryUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "cachetablerawQuery");

        /**
         * Four columns and no _id, although the class implements BaseColumns.
         */
        public static final String[] projection = new String[]{
            "aid",
            "gid",
            "data_type",
            "data",
        };

        /**
         * Returns <base>/cachetable/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return CacheTableColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Maps images to a URL and an expiry.
     */
    public static class ImageMapColumns implements BaseColumns{
        /**
         * Resolves to <base>/imagemap.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "imagemap");

        /**
         * Resolves to <base>/imagemaprawQuery.
         */
        public static final Uri rawQueryUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "imagemaprawQuery");

        /**
         * image_id, image_url and image_expiry, without _id.
         */
        public static final String[] projection = new String[]{
                "image_id",
                "image_url",
                "image_expiry",
        };

        /**
         * The same layout with _id in place of image_id.
         */
        public static final String[] fullProjection = new String[]{
                "_id",
                "image_url",
                "image_expiry",
        };

        /**
         * Returns <base>/imagemap/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return ImageMapColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Alarm rows for an event (event_id), each with an action, a description, a trigger and a
     * start time.
     */
    public static class AlarmColumns implements BaseColumns{
        /**
         * Resolves to <base>/alarms.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "alarms");

        /**
         * Resolves to <base>/alarmsrawQuery.
         */
        public static final Uri rawQueryUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "alarmsrawQuery");

        /**
         * Eight columns, ending with trigger_type, trigger_value and start_time.
         */
        public static final String[] projection = new String[]{
                "_id",
                "event_id",
                "alarm_id",
                "action",
                "description",
                "trigger_type",
                "trigger_value",
                "start_time"
        };

        /**
         * Returns <base>/alarms/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return AlarmColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Event participants per account, each with a status, type and role.
     */
    public static class ParticipantColumns implements BaseColumns{
        /**
         * Resolves to <base>/participants.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "participants");

        /**
         * Resolves to <base>/participantsrawQuery.
         */
        public static final Uri rawQueryUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "participantsrawQuery");

        /**
         * Eight columns, in the order a cursor returns them.
         */
        public static final String[] projection = new String[]{
                "_id",
                "aid",
                "event_id",
                "name",
                "email",
                "status",
                "type",
                "role"
        };

        /**
         * Returns <base>/participants/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return ParticipantColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Calendar events per account and calendar (cal_id). Each stores start and end both as
     * start_date/end_date and as *_global variants, alongside tz.
     */
    public static class EventColumns implements BaseColumns{
        /**
         * Resolves to <base>/events.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "events");

        /**
         * Resolves to <base>/eventsrawQuery.
         */
        public static final Uri rawQueryUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "eventsrawQuery");

        /**
         * Twenty-six columns, including the recurrence fields rrule and rid and a card_id link to
         * a card row.
         */
        public static final String[] projection = new String[]{
                "_id",
                "aid",
                "cal_id",
                "event_id",
                "name",
                "description",
                "color",
                "start_date",
                "end_date",
                "start_date_global",
                "end_date_global",
                "tz",
                "modify_date",
                "all_day",
                "multi_day",
                "rrule",
                "rid",
                "status",
                "type",
                "location_name",
                "location_address",
                "edit",
                "card_id",
                "participants",
                "avail",
                "visible"
        };

        /**
         * Only _id.
         */
        public static final String[] idProjection = new String[]{
                "_id"
        };

        /**
         * Returns <base>/events/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return EventColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }

    /**
     * Calendars per account, keyed by cal_id, with access, color, visibility and scheduling
     * settings.
     */
    public static class CalendarColumns implements BaseColumns{
        /**
         * Resolves to <base>/calendars.
         */
        public static final Uri contentUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "calendars");

        /**
         * Resolves to <base>/calendarsrawQuery.
         */
        public static final Uri rawQueryUri =
                Uri.withAppendedPath(MailProviderContract.baseUri, "calendarsrawQuery");

        /**
         * Fourteen columns, ending with owner, visible and sensitivity.
         */
        public static final String[] projection = new String[]{
                "_id",
                "aid",
                "cal_id",
                "name",
                "type",
                "source",
                "access",
                "color",
                "alert_type",
                "availability",
                "scheduling",
                "owner",
                "visible",
                "sensitivity"
        };

        /**
         * Returns <base>/calendars/<path>, with path encoded as a single segment.
         */
        public static Uri uriWithPath(String path) {
            return CalendarColumns.contentUri.buildUpon().appendPath(path).build();
        }
    }
}
