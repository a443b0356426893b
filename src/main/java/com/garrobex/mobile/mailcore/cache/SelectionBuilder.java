/*
 * Collects a table name and a list of WHERE clauses with their positional arguments, then passes
 * both to one SQLiteDatabase query, update or delete. Call table and where first, then one of the
 * terminal methods. The terminal methods read the accumulated state but never clear it, so a
 * reused builder keeps its earlier clauses.
 */
package com.garrobex.mobile.mailcore.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds the table and WHERE clause of a query, update or delete on a {@link SQLiteDatabase},
 * as used by the ContentProvider. Clauses given to {@link #where} are joined with AND;
 * their values stay parameters.
 */
public class SelectionBuilder {
    private String table = null;
    private final StringBuilder selection = new StringBuilder();
    private final ArrayList<String> selectionArgs = new ArrayList<String>();

    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    /**
     * A null or empty clause is skipped together with its arguments. For example, where("a=?",
     * "1") then where("b=? OR c=?", "2", "3") gives "(a=?) AND (b=? OR c=?)" with args [1, 2, 3];
     * the parentheses stop the OR from spanning the AND.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        this.selection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            this.selectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    /**
     * With no where call this is the empty string, and update or delete then apply to every row of
     * the table.
     */
    private String getSelection() {
        return selection.toString();
    }

    /**
     * Arguments are appended in call order, the same order as their ? placeholders.
     */
    private String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return db.query(table, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, getSelection(), getSelectionArgs());
    }
}
