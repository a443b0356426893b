package com.garrobex.mobile.mail.utils.preconditions;

import android.support.annotation.Nullable;

/**
 * Simplified implementation of static assert methods
 */
public final class Preconditions {

	// check that reference is not null
	// @param reference an object reference
	// @return the non-null reference that was validated
	// @throws NullPointerException if {@code reference} is null
	public static <T> T checkNotNull(T reference, @Nullable Object errorMessage) {
		if (reference == null) {
			// String.valueOf turns a null message into the text "null", so the exception always
			// gets a message.
			throw new NullPointerException(String.valueOf(errorMessage));
		}
		return reference;
	}

	// Ensures the truth of an expression involving one or more parameters to the calling method.
	// @param expression a boolean expression
	// @param errorMessage the exception message to use if the check fails; will be converted to a string using {@link String#valueOf(Object)}
	// @throws IllegalArgumentException if {@code expression} is false
	public static void checkArgument(boolean expression, @Nullable Object errorMessage) {
		if (!expression) {
			// The message object is only turned into a string when the check fails.
			throw new IllegalArgumentException(String.valueOf(errorMessage));
		}
	}

}
