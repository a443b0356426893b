package com.garrobex.mobile.mailcore.cache;

import android.text.Html;
import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Turns an HTML message body into plain text.
 */
public class HtmlParser {

    /** A start or end tag, or a comment or doctype: markup that tells HTML from plain text. */
    private static final Pattern TAG = Pattern.compile("<(/?[a-zA-Z][a-zA-Z0-9]*[\\s/>]|!)");

    /**
     * Converts text holding markup, with or without an <html> tag; text without any is plain and
     * is returned as it is, its line breaks kept. Comments that survive the conversion are
     * removed afterwards.
     */
    public static String htmlToText(String htmlText) {

        if (!TextUtils.isEmpty(htmlText) && TAG.matcher(htmlText).find()) {

            htmlText = toPlainText(htmlText);

            htmlText = htmlText.replaceAll("<!--.*?-->", "");
        }

        return htmlText;
    }

    /** Converts any HTML body, with or without an <html> tag, to plain text. */
    public static String toPlainText(String html) {
        return Html.fromHtml(html, null, null).toString().trim();
    }
}
