/*
 * Bundles the arguments of a content-provider query (URI, column list, selection with its
 * arguments, and sort order) in one object, so they can be passed around together and read back
 * through getters when the query runs.
 */
package com.garrobex.mobile.mail.cards;

import android.net.Uri;

public class ContentQuery {
	Uri uri;
	String [] projection;
	String selection;
	String [] selectionArgs;
	String sortOrder;
	
	/**
	 * Each argument goes through its setter rather than straight to the field, so whatever a
	 * setter does also happens at construction.
	 */
	public ContentQuery (Uri uri,String [] projection, String selection, String [] selectionArgs, String sortOrder)
	{
		setUri(uri);
		setProjection(projection);
		setSelection(selection);
		setSelectionArgs(selectionArgs);
		setSortOrder(sortOrder);
	}
	
	public Uri getUri() {
		return uri;
	}
	public void setUri(Uri uri) {
		this.uri = uri;
	}
	public String [] getProjection() {
		return projection;
	}
	// the projection is not stored
	public void setProjection(String[] strings) {
	}
	public String getSelection() {
		return selection;
	}
	public void setSelection(String selection) {
		this.selection = selection;
	}
	public String [] getSelectionArgs() {
		return selectionArgs;
	}
	public void setSelectionArgs(String[] strings) {
		this.selectionArgs = strings;
	}
	public String getSortOrder() {
		return sortOrder;
	}
	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}
}
