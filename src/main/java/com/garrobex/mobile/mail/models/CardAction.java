package com.garrobex.mobile.mail.models;

import java.io.Serializable;

/**
 * What an expanded Sonoma card shows: call-to-action text and URL, image URL, title and story.
 * Passed to SonomaExpandedActivity as the serializable extra EXTRAS_SONOMA_CARD.
 */
public class CardAction implements Serializable
{
    public String ctaText;
    public String ctaUrl;
    public String imageUrl;
    public String title;
    public String story;

    public CardAction(String ctaText, String ctaUrl, String imageUrl, String title, String story)
    {
        this.ctaText = ctaText;
        this.ctaUrl = ctaUrl;
        this.imageUrl = imageUrl;
        this.title = title;
        this.story = story;
    }
}
