/*
 * Holds the five arguments of a content resolver query (uri, projection, selection, selection
 * arguments and sort order) as public fields set by the constructor.
 */
package com.garrobex.mobile.mail.models;

import android.net.Uri;

public class ContentQuery {
  public Uri uri;
  public String[] projection;
  public String selection;
  public String[] selectionArgs;
  public String sortOrder;

  public ContentQuery(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    this.uri = uri;
    this.projection = projection;
    this.selection = selection;
    this.selectionArgs = selectionArgs;
    this.sortOrder = sortOrder;
  }
}
