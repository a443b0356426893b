package com.garrobex.mobile.mailcore.cache;

import android.text.Html;
import android.text.TextUtils;

/**
 * Turns an HTML message body into plain text.
 */
public class HtmlParser {

    /**
     * Converts only text containing an <html> tag. Comments that survive the conversion are
     * removed afterwards.
     */
    public static String htmlToText(String htmlText) {

        if (!TextUtils.isEmpty(htmlText) && (htmlText.contains("<html") || htmlText.contains("<HTML"))) {

            htmlText = Html.fromHtml(htmlText, null, null).toString();

            htmlText = htmlText.replaceAll("<!--.*?-->", "");
        }

        return htmlText;
    }

    /** Converts any HTML body, with or without an <html> tag, to plain text. */
    public static String toPlainText(String html) {
        return Html.fromHtml(html, null, null).toString().trim();
    }
}
