/*
 * Listener pair notified when something starts and when it stops.
 */
package com.garrobex.mobile.mailcore.lifecycle;

public interface LifecycleListener {
	void onStart();
	void onStop();
}
