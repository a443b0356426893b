/*
 * Static factories; the no-argument form draws the next shared id, while the int form reuses an id
 * the caller supplies.
 */
package com.garrobex.mobile.mailcore.io;

/**
 * Creates connection objects;
 */
public class HttpConnectionFactory {
	
	public static HttpConnection create() {
		return new HttpConnection();
	}
	
	public static HttpConnection create(int requestId) {
		return new HttpConnection(requestId);
	}
}
