/*
 * Shows one CardAction, passed by DashboardContainer in the EXTRAS_SONOMA_CARD extra, as a full
 * screen with image, title, story and an optional call-to-action that opens the card's URL. The
 * theme and window flags are applied before super.onCreate and the content view. A missing card
 * leaves the layout as inflated.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.models.CardAction;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;

public class SonomaExpandedActivity extends BaseActivity
{
    private ImageView cardImage;
    private TextView cardTitle;
    private TextView cardStory;
    private TextView cardMoreInfo;

    @Override
    protected void onCreate(Bundle bundle)
    {
        ThemeManager.applyCurrentTheme(this);

        // FLAG_TRANSLUCENT_STATUS exists from API 19 (KitKat), so older devices keep the opaque
        // status bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        super.onCreate(bundle);

        setContentView(R.layout.sonoma_expanded_layout);
        Metrics.trackPage("Extended Sonoma (PV)", AppGlobals.getSession().getActiveAccount(true));

        ImageView navBack = (ImageView) findViewById(R.id.toolbar_nav_back);
        BackgroundDrawables.setBackgroundRes(navBack, R.color.mail_purple_color, true);

        navBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        cardImage = (ImageView) findViewById(R.id.sonoma_card_image);
        cardTitle = (TextView) findViewById(R.id.sonoma_card_title);
        cardStory = (TextView) findViewById(R.id.sonoma_card_story);
        cardMoreInfo = (TextView) findViewById(R.id.sonoma_card_more_info);

        // A null extra skips all binding, so the views keep their layout defaults.
        final CardAction card = (CardAction) getIntent().getSerializableExtra("EXTRAS_SONOMA_CARD");
        if(card != null)
        {
            final String ctaUrl = card.ctaUrl;
            // The call-to-action appears only with a non-empty URL; an empty ctaText falls back to
            // the string resource, though the tap metric still logs ctaText as given.
            if(!TextUtils.isEmpty(ctaUrl))
            {
                final String ctaText = card.ctaText;
                if(!TextUtils.isEmpty(ctaText))
                    cardMoreInfo.setText(ctaText);
                else
                    cardMoreInfo.setText(R.string.sonoma_card_more_info);
                BackgroundDrawables.setBackgroundRes(cardMoreInfo, R.color.mail_purple_color, true);
                cardMoreInfo.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Metrics.trackAction("Extended Sonoma Card  - Tapping on CTA", ctaText, ctaUrl, AppGlobals.getSession().getActiveAccount(true));
                        Utils.launchUrl(SonomaExpandedActivity.this, ctaUrl);
                    }
                });
            }
            else
                cardMoreInfo.setVisibility(View.GONE);

            // The placeholder drawable is handed to CardUtils.bindOptionalImage for cards whose
            // imageUrl cannot be shown.
            CardUtils.bindOptionalImage(cardImage, card.imageUrl, R.drawable.ic_event_placeholder);

            cardTitle.setText(card.title);
            cardStory.setText(card.story);
        }
    }
}
