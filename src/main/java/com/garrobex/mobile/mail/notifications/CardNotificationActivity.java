/*
 * Handles a tap on a card notification's call-to-action and then closes at once, calling finish()
 * at the end of onCreate on every path. For the CARD_NOTIFICATION_CTA action it reads the
 * notification key, card type, CTA type and CTA extra from the intent, then clears the intent's
 * extras. It then runs the CTA and cancels the notification that was posted under that key and
 * card type.
 */
package com.garrobex.mobile.mail.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.Utils;

public class CardNotificationActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        if (intent != null) {
            final String action = intent.getAction();
            // The action is compared ignoring case; a null, empty or different action skips
            // straight to finish() and cancels nothing.
            if (!TextUtils.isEmpty(action) && action.equalsIgnoreCase("com.garrobex.mobile.altomail.CARD_NOTIFICATION_CTA")) {

                final NotificationManagerCompat manager = NotificationManagerCompat.from(this);

                final String key = intent.getStringExtra("CardNotification_key");
                // A missing card-type extra defaults to -1, which is then passed as the id to
                // cancel().
                final int cardType = intent.getIntExtra("CardNotification_card_type", -1);

                final int ctaType = intent.getIntExtra("CardNotification_CTA_type", -1);
                final String ctaExtraInfo = intent.getStringExtra("CardNotification_CTA_extraInfo");
                intent.replaceExtras((Bundle)null); // Clear the intent when processed

                // Any other CTA type, including the -1 default, runs nothing, but the notification
                // is still cancelled below.
                switch(ctaType) {
                    case 2:
                        openLink(ctaExtraInfo);
                        break;
                    case 1:
                        CardUtils.launchLinkOrToast(ctaExtraInfo, this);
                        break;
                }

                // The tag and id must be the same pair the notification was posted with, or
                // nothing is removed.
                manager.cancel(key, cardType);
            }
        }
        finish();
    }

    /**
     * The CTA extra is treated as a street address and opened in maps in a new task that is kept
     * out of recents.
     */
    private void openLink(final String location) {

        Utils.openMapsForAddress(this, location, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    }
}
