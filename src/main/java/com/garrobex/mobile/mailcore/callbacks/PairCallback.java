/*
 * Receives a single key and value string pair as a result.
 */
package com.garrobex.mobile.mailcore.callbacks;

public interface PairCallback {
	void onResult(String key, String value);
}
