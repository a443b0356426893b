/*
 * Host-side callbacks for page loads, photo taps with search and stack context, show and hide,
 * searches, loaded gallery data, navigation, item actions and selection changes; onItemAdded also
 * hands over a CompletionListener.
 */
package com.garrobex.mobile.mail.callbacks;

import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.data.GalleryImageItem;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

public interface ViewHost {

    void onPageLoaded(int page);

    void onPhotoTapped(MailAttachment asset, Account account, String searchQuery, String listName, String stackId);

    void onShow();

    void onSearch(String query, boolean voice, boolean finish);

    void onDataLoaded(MailAttachment operation, GalleryImageItem item);

    void onClose2();

    void onNavigate(String menu);

    void onItemAction(int index, int items, String from, int widget, boolean add);

    void onHide();

    void onItemAdded(CompletionListener listener);

    void onPrepare();

    void onSelectionChanged(int index);


    /**
     * Nested callback passed into onItemAdded; its only method takes no arguments and returns
     * nothing.
     */
    interface CompletionListener {

        void onComplete();
    }
}
