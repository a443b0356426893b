/*
 * Binds an event card into a SonomaCardHolder. It picks an accent color from the card's hex string
 * or the theme default, tints the frame and both layers of the accent bar, and fills the headline
 * and a relative-time status line. The image is shown or hidden, and tapping it logs a metric and
 * opens SonomaExpandedActivity with the card's content. On API 21 and above the launch uses a
 * shared-element transition, for which findActivity walks the view's context chain to reach the
 * hosting Activity.
 */
package com.garrobex.mobile.mail.cards3;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TableLayout;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.SonomaEventCard;
import com.garrobex.mobile.mail.models.CardAction;
import com.garrobex.mobile.mail.ui.dashboard.SonomaExpandedActivity;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;

import java.util.Calendar;

/**
 * Binds a SonomaEventCard into the views held by a SonomaCardHolder.
 */
public class SonomaCardBinder {
    /**
     * Returns before touching any view when the card or the holder state is null.
     */
    public static void bindSonomaCard(final Context ctx, final SonomaEventCard card,
                                      TableLayout table, MessageRecord mRecord, CarRentalViewHolder holder, SonomaCardHolder state) {
        if (card == null) return;

        if (state == null) return;

        String hexColor = card.getColor();
        int targetColor = ctx.getResources().getColor(ThemeManager.getCardAccentColor(13));

        // Keeps the theme accent when the string is empty or Color.parseColor rejects it. For
        // example, "#FF8800" is used, while "not-a-color" throws and is ignored.
        if (!TextUtils.isEmpty(hexColor)) {
            try {
                targetColor = Color.parseColor(hexColor);
            } catch (IllegalArgumentException e) {
                // unparsable color: keep the default accent color
            }
        }

        // The frame background must be a GradientDrawable. mutate() gives this view its own
        // drawable state, so the color filter does not tint other views that share the same
        // drawable resource.
        final GradientDrawable frameBackground = (GradientDrawable) state.frame.getBackground();
        if (frameBackground != null) {
            frameBackground.mutate();
            frameBackground.setColorFilter(targetColor, PorterDuff.Mode.SRC_ATOP);
        }

        final LayerDrawable accentBackground = (LayerDrawable) state.accentBar.getBackground();
        if (accentBackground != null) {
            // Layer 0 of the accent bar gets the color scaled by 0.3, and layer 1 gets the full
            // color.
            final Drawable dimBarDrawable = accentBackground.getDrawable(0);
            if (dimBarDrawable != null) {
                dimBarDrawable.mutate();
                dimBarDrawable.setColorFilter(Utils.scaleColor(targetColor, 0.3f), PorterDuff.Mode.SRC_ATOP);
            }
            final Drawable solidBarDrawable = accentBackground.getDrawable(1);
            if (solidBarDrawable != null) {
                solidBarDrawable.mutate();
                solidBarDrawable.setColorFilter(targetColor, PorterDuff.Mode.SRC_ATOP);
            }
        }

        state.headline.setText(card.getHeadline());

        boolean allDay = card.isAllDay();

        long startTime = card.getStartTime();

        // Days stays 0 for a start time now or in the past, so ongoing and past events use the
        // "today" wording.
        int days = 0;
        if (startTime > System.currentTimeMillis()) {
            Calendar calendar = Calendar.getInstance(AppGlobals.getLocale());
            calendar.setTimeInMillis(startTime);
            days = DateTimeUtils.daysFromToday(calendar);
        }

        String statusString;
        // 0 days gives the today text, 1 gives the tomorrow text, and any other count is passed
        // into the days format. For example, a timed event in 3 days gets
        // sonoma_card_days_status_time with 3 and its formatted start time.
        switch (days) {
            case 0:
                if (!allDay) {
                    String time = DateTimeUtils.getCardTimeFormat().format(startTime);
                    statusString = ctx.getResources().getString(R.string.sonoma_card_status_today, time);
                } else {
                    statusString = ctx.getResources().getString(R.string.all_day_event);
                }
                break;
            case 1:
                if (!allDay) {
                    String time = DateTimeUtils.getCardTimeFormat().format(startTime);
                    statusString = ctx.getResources().getString(R.string.sonoma_card_status_tomorrow, time);
                } else {
                    statusString = ctx.getResources().getString(R.string.snooze_option_tomorrow) + ", "
                            + ctx.getResources().getString(R.string.all_day_event);
                }
                break;
            default:
                if (!allDay) {
                    String time = DateTimeUtils.getCardTimeFormat().format(startTime);
                    statusString = ctx.getResources().getString(R.string.sonoma_card_days_status_time, days, time);
                } else {
                    statusString = ctx.getResources().getString(R.string.sonoma_card_days_status, days);
                }
                break;
        }
        state.statusLine.setVisibility(View.VISIBLE);
        state.statusLine.setText(statusString);
        if (card.isShowImageInDashboard()) {
            String imageUrl = card.getImageUrl();
            CardUtils.bindOptionalImage(state.image, imageUrl, R.drawable.ic_event_placeholder);
        } else {
            state.image.setVisibility(View.GONE);
        }

        // The listener is attached even when the image was hidden above.
        state.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the tapped view's context for the metric, the intent and the launch.
                Context ctx = view.getContext();

                Metrics.trackAction("Sonoma in Dashboard - Tapped", card.getHeadline(),
                        AppGlobals.getSession().getActiveAccount(true));

                Intent intent = new Intent(ctx, SonomaExpandedActivity.class);
                intent.putExtra("EXTRAS_SONOMA_CARD", new CardAction(card.getCta(),
                        card.getUrl(), card.getImageUrl(), card.getHeadline(), card.getStory()));

                final ActivityOptions animation;
                // Scene transitions need API 21. On older versions the activity starts with a null
                // options bundle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    animation = ActivityOptions.makeSceneTransitionAnimation(findActivity(view), state.image,
                            ctx.getString(R.string.sonoma_card_transition_name));
                } else {
                    animation = null;
                }
                ctx.startActivity(intent, animation != null ? animation.toBundle() : null);
            }
        });
    }

    /**
     * Activity is itself a ContextWrapper, so the loop checks for Activity before unwrapping each
     * base context. It returns null when the chain ends at a context that is not a wrapper.
     */
    private static Activity findActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
