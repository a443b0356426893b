/*
 * Bridges JavaScript in the compose web view to a listener that is held only weakly, so the bridge
 * does not keep the listener alive. A caller stores a pending action with setAction, and the next
 * getContent call reports the page content tagged with that action; getContent and doCmd both
 * reset it to -1.
 */
package com.garrobex.mobile.mail.ui.compose;

import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

public class ComposeWebViewInterface
{
	public interface ComposeWebViewListener
	{
		void onContent(int pendingAction, String content);
		void onCommand(String command, String value);
		void onContentChanged();
	}

	private WeakReference<ComposeWebViewListener> listenerRef;
	/**
	 * -1 means that no action is pending.
	 */
	private int pendingAction = -1;

	public ComposeWebViewInterface(ComposeWebViewListener listener)
	{
		listenerRef = new WeakReference<>(listener);
	}

	ComposeWebViewListener getListener()
	{
		return (listenerRef != null) ? listenerRef.get() : null;
	}

	public void setAction(int action) { this.pendingAction = action; }

	@JavascriptInterface
	public void getContent(String content)
	{
		ComposeWebViewListener listener = getListener();
		if (listener != null)
			listener.onContent(this.pendingAction, content);

		this.pendingAction = -1;
	}

	@JavascriptInterface
	public void doCmd(String command, String param)
	{
		ComposeWebViewListener listener = getListener();
		if (listener != null)
			listener.onCommand(command, param);

		this.pendingAction = -1;
	}

	@JavascriptInterface
	public void contentChanged()
	{
		ComposeWebViewListener listener = getListener();
		if (listener != null)
			listener.onContentChanged();
	}
}
