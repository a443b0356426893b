/*
 * Pages through a cursor of attachments, one gallery fragment per row. setCursor stores the cursor
 * and caches its row count, which getCount reports only while a cursor is set. getItem turns a row
 * into an AssetRecordAttachment through getPageStack, filling it from the session's attachment
 * manager when that finds a match and from the cursor columns otherwise. instantiateItem sets the
 * class loader on each fragment's saved state through reflection. findPosition finds the page
 * index of an account and asset id pair.
 */
package com.garrobex.mobile.mail.adapters;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.stack.AssetRecordAttachment;
import com.garrobex.mobile.mail.ui.AttachmentGalleryItemFragment;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

import java.lang.reflect.Field;

public class StackPagerAdapter extends FragmentStatePagerAdapter {

	AttachmentGalleryItemFragment.AttachmentCallback listener;
	Cursor cursor;
	/**
	 * A cached row count. It changes only in updateCount, so a cursor whose contents change needs
	 * setCursor called again.
	 */
	int count = -1;
	
	public static StackPagerAdapter create(FragmentManager fm, AttachmentGalleryItemFragment.AttachmentCallback listener) {
		return new StackPagerAdapter(fm,listener);
	}

	public StackPagerAdapter(FragmentManager fm, AttachmentGalleryItemFragment.AttachmentCallback listener) {
		super(fm);
		this.listener = listener;
	}

	@Override
	public Fragment getItem(int position) {
		// Return page based on position
		AssetRecordAttachment stack = getPageStack(position);
		// Passes the total page count and a 1-based page number. It returns null when the position
		// has no readable row.
		return (stack != null)
				? AttachmentGalleryItemFragment.newInstance(getCount(),position + 1, stack, stack.getAccountId(), listener)
				: null;
	}

	@Override
	public int getCount() {
		return (cursor != null) ? count : 0;
	}

	int updateCount() {
		// Refresh number of pages from the cursor
		if (cursor != null)
			count = cursor.getCount();
		return count;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		AttachmentGalleryItemFragment f = (AttachmentGalleryItemFragment) super.instantiateItem(container, position);
		// Set the fragment's class loader on its saved state
		try {
			
			// Reads Fragment's private saved-state Bundle by reflection and gives it Fragment's
			// class loader, so values stored in it can be unmarshalled when the fragment is
			// restored. If the field cannot be read, the error is only logged and the fragment is
			// returned unchanged.
			Field mSavedFragmentState = Fragment.class.getDeclaredField("mSavedFragmentState");
			mSavedFragmentState.setAccessible(true);
			Bundle savedFragmentState = (Bundle) mSavedFragmentState.get(f);
			if (savedFragmentState != null) {
				savedFragmentState.setClassLoader(Fragment.class.getClassLoader());
			}
		} catch (Exception e) {
			Logger2.debug("FragmentStatePagerAdapter:instantiateItem()", "Could not get mSavedFragmentState field: " + e);
		}
		return f;
	}

	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
		updateCount();
	}

	public void closeCursor() {
		if (cursor != null) {
			cursor.close();
			// getCount returns 0 after this, but the pager is not notified here.
			cursor = null;
		}
	}

	public AssetRecordAttachment getPageStack(int position) {
        AssetRecordAttachment stack = null;
        if (cursor != null && !cursor.isClosed() && position >= 0 && position < getCount()) {
            if (cursor.moveToPosition(position)) {
                MailAttachment fromCursor = MailAttachment.fromCursor(cursor);
                stack = new AssetRecordAttachment(fromCursor);
                // The attachment manager is searched by source part, message id, group id and
                // account id. A match supplies the page's fields; otherwise they are filled from
                // the cursor columns below.
                AttachmentLink attachmentLink = AppGlobals.getSession().getAttachmentManager()
                        .findAttachment(fromCursor.getSourcePart(), fromCursor.getMessageId(), fromCursor.getGroupId(),
                                fromCursor.getAccountId());

                if (attachmentLink != null) {
                    stack.copyFrom(attachmentLink);
                    // In both branches the token comes from the cursor row's hash.
                    stack.setToken(fromCursor.getHash());
                } else {
                    stack.setLabel(fromCursor.getFileName());
                    stack.setPartId(fromCursor.getSourcePart());
                    stack.setSize(fromCursor.getGroupId());
                    stack.setAccountId(fromCursor.getAccountId());
                    stack.setDownloadUrl(fromCursor.getPartUrl());
                    // The size is cast to int, so values above Integer.MAX_VALUE do not keep their
                    // value.
                    stack.setFileSize((int) fromCursor.getSize());
                    stack.setToken(fromCursor.getHash());
                }
            }
        }
		return stack;
	}

	public int findPosition(int accountId, String assetId) {
		// A missing pair, a null cursor and an empty cursor all give 0, the same result as a match
		// on the first row.
		int pos = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int i = 0;
				do {
					int aid = cursor.getInt(cursor.getColumnIndex("aid"));
					String asset = cursor.getString(cursor.getColumnIndex("asset_id"));

					// TextUtils.equals treats two null asset ids as equal. The scan moves the
					// cursor and leaves it on the matching row or the last row.
					if (accountId == aid && TextUtils.equals(assetId,asset))
						return i;
					i++;
				} while (cursor.moveToNext());
			}
		}
		return pos;
	}

}
