/*
 * Two column-name arrays for contact queries; they differ in their last columns, so cursor reads
 * by index must match the array used.
 */
package com.garrobex.mobile.mailcore.callbacks;

/**
 * Column projections for contact email lookups;
 */
public interface ContactColumns {
	public final static String[] CONTACT_PROJECTION = {
			"_id",
			"display_name",
			"data1",
			"contact_id",
			"photo_thumb_uri"
	};

	public final static String[] LOOKUP_PROJECTION = {
			"_id",
			"display_name",
			"data1",
			"photo_thumb_uri",
			"lookup"
	};
}
