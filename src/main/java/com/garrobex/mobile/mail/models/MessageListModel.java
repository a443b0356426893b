package com.garrobex.mobile.mail.models;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mailcore.calendar.NamedCount;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AssetColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.LowWatermarkColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * What a message list shows: a folder, a stack of assets, a thread, a card thread or a search.
 * It builds the ContentQuery, and from it the loader, for that list.
 */
public class MessageListModel {

    public static final int TYPE_FOLDER = 0;
    public static final int TYPE_SEARCH = 1;
    public static final int TYPE_THREAD = 2;
    public static final int TYPE_CARD_THREAD = 3;

    private int type;
    private final int accountId;
    private String name;
    private String folderName;
    private String folderKey;
    private String conversationId;
    private String searchQuery;
    private int sortOrder;
    private int sourceId = -1;
    private NamedCount source;
    private StackFilter filter;
    private ArrayList<StackFilter> filters;
    private boolean userStack;
    private List<String> stackFroms, stackTos, stackSubjects;
    private boolean filtered;
    private boolean conversationView;
    private int messageOnScreen = -1;

    /**
     * A folder: its internal name, the account and the name shown.
     */
    public MessageListModel(String folderName, int accountId, String displayName) {
        this.type = TYPE_FOLDER;
        this.folderName = folderName;
        this.accountId = accountId;
        this.name = displayName;
    }

    /**
     * A stack of one asset type, sorted by sortOrder.
     */
    public MessageListModel(int filterType, int accountId, String displayName, int sortOrder) {
        this.type = filterType;
        this.accountId = accountId;
        this.name = displayName;
        this.folderName = displayName;
        this.sortOrder = sortOrder;
    }

    /**
     * A stack of one asset type filtered by a search.
     */
    public MessageListModel(int filterType, int accountId, int sortOrder, String query) {
        this.type = filterType;
        this.accountId = accountId;
        this.sortOrder = sortOrder;
        this.searchQuery = query;
    }

    /**
     * A stack under a title with a query; an empty query shows the whole stack.
     */
    public MessageListModel(int filterType, int accountId, String title, String query) {
        this.type = filterType;
        this.accountId = accountId;
        this.name = title;
        this.searchQuery = TextUtils.isEmpty(query) ? null : query;
    }

    /**
     * A user stack: its name and id.
     */
    public MessageListModel(int filterType, int accountId, String listName, String stackId, boolean userStack) {
        this.type = filterType;
        this.accountId = accountId;
        this.name = listName;
        this.folderName = listName;
        this.folderKey = stackId;
        this.userStack = userStack;
    }

    public MessageListModel(int filterType, int accountId, String listName, String stackId, int sortOrder) {
        this(filterType, accountId, listName, stackId, false);
        this.sortOrder = sortOrder;
    }

    /**
     * The messages of one conversation in a folder.
     */
    public MessageListModel(String folderName, String conversationId, int accountId, StackFilter filter, String title) {
        this.type = TYPE_THREAD;
        this.folderName = folderName;
        this.conversationId = conversationId;
        this.accountId = accountId;
        this.filter = filter;
        this.name = title;
        if (filter != null) {
            this.folderKey = filter.getFolderName();
        }
    }

    /**
     * The messages behind one card.
     */
    public MessageListModel(int accountId, String cardThreadId, String title) {
        this.type = TYPE_CARD_THREAD;
        this.accountId = accountId;
        this.conversationId = cardThreadId;
        this.name = title;
    }

    /**
     * A search of searchTerm in the folder or stack the user came from.
     */
    public MessageListModel(int type, String searchTerm, int accountId, int sourceId, NamedCount source) {
        this.type = type;
        this.searchQuery = searchTerm;
        this.accountId = accountId;
        this.sourceId = sourceId;
        this.source = source;
        if (source != null) {
            this.folderName = source.getName();
        }
        if (source instanceof StackFilter) {
            this.filter = (StackFilter) source;
            this.folderKey = filter.getFolderName();
        }
    }

    public int getAccountId() {
        return accountId;
    }

    public int getFilterType() {
        return type;
    }

    public String getName() {
        return name != null ? name : folderName;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getFolderKey() {
        return folderKey;
    }

    public StackFilter getFilter() {
        return filter;
    }

    public ArrayList<StackFilter> getFilters() {
        if (filters == null) {
            filters = new ArrayList<StackFilter>();
            if (filter != null) {
                filters.add(filter);
            }
        }
        return filters;
    }

    /**
     * True when the model carries no search, so the list spans the whole folder or stack.
     */
    public boolean isEmpty() {
        // the stack screens ask it: the whole stack, not a search (they fetch pages only then)
        return TextUtils.isEmpty(searchQuery);
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    /**
     * The from, to and subject terms of a user stack (type 88); its messages match any of them, as
     * the stack's query does on the server.
     */
    public void setStackTerms(List<String> froms, List<String> tos, List<String> subjects) {
        stackFroms = froms;
        stackTos = tos;
        stackSubjects = subjects;
    }

    public boolean isFiltered() {
        return filtered;
    }

    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    /**
     * Whether the list is shown by conversation.
     */
    public void updateViewType(boolean conversationView) {
        this.conversationView = conversationView;
    }

    public void setMessageOnScreen(int id) {
        messageOnScreen = id;
    }

    /**
     * Where the open message sits in the list, -1 when none is open.
     */
    public int getMessageOnScreen() {
        return messageOnScreen;
    }

    /**
     * The query for this list. Parameters are passed as selection arguments.
     */
    public ContentQuery getQuery() {
        return getQuery(false);
    }

    /**
     * The query for this list; an asset stack leaves out its hidden assets unless showHidden.
     */
    public ContentQuery getQuery(boolean showHidden) {
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder where = new StringBuilder();
        if (isAssetStack()) {
            where.append("asset_type=?");
            // the stack's filter type 32 holds documents (asset type 1), the others photos (2)
            args.add(String.valueOf(type == 32 ? 1 : 2));
            if (accountId > 0) {
                where.append(" AND aid=?");
                args.add(String.valueOf(accountId));
            }
            if (!TextUtils.isEmpty(searchQuery)) {
                where.append(" AND (name LIKE ? OR subject LIKE ? OR from_name LIKE ?)");
                String like = "%" + searchQuery + "%";
                args.add(like);
                args.add(like);
                args.add(like);
            }
            if (userStack) {
                // a user stack's tab: the assets that SearchAssets found for the stack's query
                where.append(" AND gid IN (SELECT gid FROM stack_gid WHERE stack_id=?)");
                args.add(folderKey);
            }
            if (!showHidden)
                where.append(" AND hide=0");
            // all columns: MailAttachment.fromCursor also reads gid, which the projection lacks
            return new ContentQuery(AssetColumns.contentUri, null, where.toString(),
                    args.toArray(new String[args.size()]), sortOrder == 1 ? "from_name ASC" : "date DESC");
        }
        if (accountId > 0) {
            where.append("aid=?");
            args.add(String.valueOf(accountId));
        }
        if (!TextUtils.isEmpty(conversationId)) {
            where.append(where.length() > 0 ? " AND " : "").append("cid=?");
            args.add(conversationId);
        }
        if (userStack) {
            // a user stack's messages, in whatever folder they are
            where.append(where.length() > 0 ? " AND " : "").append("(0");
            orLike(where, args, stackFroms, "from_email", "from_name");
            orLike(where, args, stackTos, "to_email", "to_name");
            orLike(where, args, stackSubjects, "subject");
            where.append(")");
        } else if (!filtered && !TextUtils.isEmpty(folderName) && type != TYPE_CARD_THREAD) {
            where.append(where.length() > 0 ? " AND " : "").append("folder_name=?");
            args.add(folderName);
        }
        if (type == 13) {
            // the snoozed stack: the account's snoozed messages, in whatever folder they are
            where.append(where.length() > 0 ? " AND " : "").append("snoozed=1");
        } else if (!userStack && !TextUtils.isEmpty(folderName) && type != TYPE_CARD_THREAD) {
            where.append(where.length() > 0 ? " AND " : "").append("snoozed=0"); // a snoozed message leaves its folder until it pops
        }
        if (!TextUtils.isEmpty(searchQuery)) {
            where.append(where.length() > 0 ? " AND " : "").append("(subject LIKE ? OR snippet LIKE ? OR from_name LIKE ? OR from_email LIKE ?)");
            String like = "%" + searchQuery + "%";
            args.add(like);
            args.add(like);
            args.add(like);
            args.add(like);
        }
        return messageQuery(where.toString(), args.toArray(new String[args.size()]), "date DESC");
    }

    /**
     * MessageColumns.contentUri takes a whole statement as its selection.
     */
    private static ContentQuery messageQuery(String where, String[] args, String order) {
        return new ContentQuery(MessageColumns.contentUri, null, "SELECT " + TextUtils.join(",", MessageColumns.listProjection)
                + " FROM messages" + (where.length() > 0 ? " WHERE " + where : "") + " ORDER BY " + order, args, null);
    }

    private static void orLike(StringBuilder where, ArrayList<String> args, List<String> terms, String... columns) {
        if (terms != null)
            for (String term : terms)
                for (String column : columns) {
                    where.append(" OR ").append(column).append(" LIKE ?");
                    args.add("%" + term + "%");
                }
    }

    /**
     * A user stack's messages (88) are a message list; its photo (8) and file (32) tabs are asset stacks.
     */
    private boolean isAssetStack() {
        return type > TYPE_CARD_THREAD && type != 88 && type != 13;
    }

    /**
     * The loader of this list's rows; gridMode (the stack shows its hidden assets) takes them in.
     * The extra argument is not used.
     */
    public Loader<Cursor> createLoader(FragmentActivity activity, int id, Bundle args, Object extra, boolean gridMode) {
        ContentQuery query = getQuery(gridMode);
        return new CursorLoader(activity, query.uri, query.projection, query.selection, query.selectionArgs, query.sortOrder);
    }

    /**
     * The message of an account with the given local id (the reader opens one message by it).
     */
    public static ContentQuery buildNewestQuery(int accountId, int messageId) {
        return messageQuery("aid=? AND lid=?", new String[]{String.valueOf(accountId), String.valueOf(messageId)}, "date DESC LIMIT 1");
    }

    /**
     * The time of the folder's low watermark for the account, 0 when there is none.
     */
    public static long getLastSyncTime(Context context, String folderName, int accountId) {
        long time = 0;
        Cursor cursor = context.getContentResolver().query(LowWatermarkColumns.contentUri, LowWatermarkColumns.projection,
                "folder_internal_name=? AND filter=? AND acccount_id=?",
                new String[]{folderName, "0", String.valueOf(accountId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                time = cursor.getLong(2);
            }
            cursor.close();
        }
        return time;
    }

    /**
     * A missing (zero or negative) time is 0.
     */
    public static long resolveTime(long time) {
        return time > 0 ? time : 0;
    }
}
