/*
 * Subclass of InviteDialog's recipient focus listener, bound to the given dialog through
 * inviteDialog.super; each focus change goes straight to the parent, which turns leftover text
 * into a recipient when focus leaves.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.view.View;

import com.garrobex.mobile.mail.widget.MultilineStretchableRowLayout;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;

import java.util.HashMap;

class ComposeFocusListener extends InviteDialog.RecipientFocusListener
{

	ComposeFocusListener(InviteDialog inviteDialog, MultilineStretchableRowLayout recipientLayout,
			HashMap<String, EmailAddress> map) {
		inviteDialog.super(recipientLayout, map);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		super.onFocusChange(view, hasFocus);		
	}

}
