/*
 * Splits text into space-separated tokens for a MultiAutoCompleteTextView, so completion works on
 * the word under the cursor and each completed word is followed by one space.
 */
package com.garrobex.mobile.mail.widget;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {
    /**
     * Walks back to just after the nearest space, then skips spaces up to the cursor; in "ab  cd"
     * a cursor at 6 gives 4.
     */
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        while (i > 0 && text.charAt(i - 1) != ' ') {
            i--;
        }
        while (i < cursor && text.charAt(i) == ' ') {
            i++;
        }
        return i;
    }

    /**
     * Returns the index of the first space at or after the cursor, or the text length if there is
     * none.
     */
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();
        while (i < len) {
            if (text.charAt(i) == ' ') return i;
            else i++;
        }

        return len;
    }

    /**
     * Leaves text that already ends in a space unchanged; otherwise appends one space, copying
     * spans when the input is Spanned so its styling survives.
     */
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();
        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }

        if (i < text.length()) return text;

        if (text instanceof Spanned) {
            SpannableString sp = new SpannableString(text + " ");
            TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
            return sp;
        } else {
            return text + " ";
        }
    }
}
