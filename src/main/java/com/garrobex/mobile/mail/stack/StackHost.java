/*
 * Gives stack components the attachment list, an asset map keyed by an integer–string pair, the
 * selection and display mode, refresh, and Bundle save and restore of state.
 */
package com.garrobex.mobile.mail.stack;

import android.os.Bundle;
import android.support.v4.util.Pair;

import com.garrobex.mobile.mailcore.calendar.MailAttachment;

import java.util.ArrayList;
import java.util.HashMap;

public interface StackHost {
	public ArrayList<MailAttachment> getItems();
	public HashMap<Pair<Integer, String>, MailAttachment> getAssetMap();
	public boolean isSelectionMode();
	public void setAssetShowingMode(int value);
	public void refresh();
	
	public void restoreState(Bundle savedInstanceState);
	public Bundle saveState();
}
