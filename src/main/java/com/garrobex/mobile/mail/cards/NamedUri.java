/*
 * Pairs a display title with a URI and a mutable selection flag, which starts false, for lists
 * where entries can be picked.
 */
package com.garrobex.mobile.mail.cards;

import android.net.Uri;

public class NamedUri {
	private String title;
	private Uri uri;
	private boolean selected;
	
	public NamedUri(String name, Uri uri) {
		this.title = name;
		this.uri = uri;
	}

	public String getTitle() {
		return title;
	}

	public Uri getUri() {
		return uri;
	}

	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
