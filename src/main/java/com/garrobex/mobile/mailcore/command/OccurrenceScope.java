package com.garrobex.mobile.mailcore.command;

/**
 * Chooses between a single occurrence and each occurrence.
 */
public enum OccurrenceScope {
	ThisOccurrence,
	EachOccurrence
}
