/*
 * Callback receiving a compose result: status, message, ids, lid and message id.
 */
package com.garrobex.mobile.mailcore.cache;

import java.util.List;

public interface ComposeCallback {
	public void onResult(int status, String msg, List<String> fids, int lid, long messageId);
}
