/*
 * Fills rows of a CardTableLayout with text in up to three weighted TextView columns, and styles
 * the text by mode and by the current theme. addRow fills a single row, choosing column weights
 * from a card-width code. The addRows overloads that take a title all funnel into the
 * seven-argument version, which puts the title beside the first item and one item per row in the
 * second column. FontSpan and the two Spannable factories apply a chosen typeface to part or all
 * of a string. getHeaderTextColor and getItemTextColor return color resource ids that depend on
 * the dark theme.
 */
package com.garrobex.mobile.mail.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.widget.CardTableLayout;

import java.util.Arrays;

public class SpanUtils {

    /**
     * Puts the values into a single row; every column is single-line.
     */
    public static void addRows(Context context, CardTableLayout table, int cardWidth, int mode, CharSequence[] values) {
        boolean[] enableSingleLine = new boolean[values.length];
        Arrays.fill(enableSingleLine, Boolean.TRUE);
        addRow(context, table, cardWidth, mode, values, enableSingleLine);
    }

    /**
     * Takes the next row from the table even when values is null or empty; in that case the row is
     * returned unchanged and is not made visible.
     */
    public static TableRow addRow(Context context, CardTableLayout table, int cardWidth, int mode, CharSequence[] values, boolean[] enableSingleLine) {

        int valueCount = (values != null) ? values.length : 0;

        TableRow row = table.getNextRow();

        if (valueCount>0) {
            // add table row
            TextView col1Name;
            TextView col2Name;
            TextView col3Name;

            int colorId;
            int textSize;

            // These weights, and a column count equal to values.length, apply to any card width
            // not listed in the switch.
            float col1Weight = 0.5f;
            float col2Weight = 0.5f;
            float col3Weight = 0.5f;

            // column weights and column count by card width
            switch (cardWidth) {
                // Example: with width 2 the columns split 0.7/0.3/0, and valueCount is forced to
                // 2, so a third value is never shown even when three are given.
                case 1:
                    col1Weight = 0.35f;
                    col2Weight = 0.35f;
                    col3Weight = 0.3f;
                    valueCount = 3;
                    break;
                case 2:
                    col1Weight = 0.7f;
                    col2Weight = 0.3f;
                    col3Weight = 0.0f;
                    valueCount = 2;
                    break;
                case 4:
                    col1Weight = 0.5f;
                    col2Weight = 0.5f;
                    col3Weight = 0.0f;
                    valueCount = 2;
                    break;
                case 5:
                    col1Weight = 0.9f;
                    col2Weight = 0.1f;
                    col3Weight = 0.0f;
                    valueCount = 2;
                    break;
            }

            col1Name = (TextView) row.findViewById(R.id.col1_name);
            // A width of 0 together with a weight lets TableRow share the row width among the
            // columns by their weights.
            TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, col1Weight);
            col1Name.setLayoutParams(params);
            
            col2Name = (TextView) row.findViewById(R.id.col2_name);
            col2Name.setLayoutParams(new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.WRAP_CONTENT, col2Weight));

            // Mode 0 uses header color and size; every other mode uses item color and size.
            colorId = (mode == 0) ? getHeaderTextColor() : getItemTextColor();

            textSize = (mode == 0) ? R.dimen.smart_card_item_field_header_text_size : R.dimen.smart_card_item_field_name_text_size;

            // A missing second value shows as an empty string, and a missing single-line flag
            // defaults to true.
            CharSequence col2Value = values.length>1 ? values[1] : "";
            boolean col2Singleline = enableSingleLine.length>1 ? enableSingleLine[1] : true;
            // Mode 0 shows upper-cased text in a medium sans-serif font; other modes use the
            // regular custom font.
            if (mode == 0) {
                // values and enableSingleLine need at least one entry here.
                applyUppercaseTextStyle(context, col1Name, values[0], colorId, textSize, enableSingleLine[0]);
                applyUppercaseTextStyle(context, col2Name, col2Value, colorId, textSize, col2Singleline);
            } else {
                applySingleLineTextStyle(context, col1Name, values[0], colorId, textSize, enableSingleLine[0]);
                applySingleLineTextStyle(context, col2Name, col2Value, colorId, textSize, col2Singleline);
            }

            col3Name = (TextView) row.findViewById(R.id.col3_name);
            col3Name.setLayoutParams(new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.WRAP_CONTENT, col3Weight));

            // A third value that is missing or null becomes an empty string.
            CharSequence col3Value = (values.length>2 && values[2]!=null) ? values[2] : "";
            boolean col3Singleline = enableSingleLine.length>2 ? enableSingleLine[2] : true;
            if (mode == 0) {
                // The third column gets text only when three columns are in use; otherwise it is
                // blanked, which also clears text left from an earlier use of the row.
                applyUppercaseTextStyle(context, col3Name, (valueCount==3) ? col3Value : "", colorId, textSize, col3Singleline);
            } else {
                applySingleLineTextStyle(context, col3Name, (valueCount==3) ? col3Value : "", colorId, textSize, col3Singleline);
            }

            row.setVisibility(View.VISIBLE);
        }

        return row;
    }

    /**
     * All limits are 0, so nothing caps the line count and every item stays single-line. Mode 2
     * upper-cases the title.
     */
    public static void addRows(Context context, CardTableLayout table, int cardWidth, int mode, String title, CharSequence[] items) {
        boolean[] enableSingleLine = new boolean[items.length];
        Arrays.fill(enableSingleLine, Boolean.TRUE);
        int[] limitCounts = new int[items.length];

        title = (mode == 2) ? title.toUpperCase() : title;

        addRows(context, table, cardWidth, title, items, enableSingleLine, limitCounts);
    }

    /**
     * Passes the caller's line limits on; through the next overload, every item may wrap unless
     * its limit caps it.
     */
    public static void addRows(Context context, CardTableLayout table, int cardWidth, int mode, String title, CharSequence[] items, int[] limitCounts) {

        title = (mode == 2) ? title.toUpperCase() : title;

        addRows(context, table, cardWidth, title, items, limitCounts);

    }

    /**
     * Turns single-line off for every item, so an item with limit 0 wraps freely.
     */
    public static void addRows(Context context, CardTableLayout table, int cardWidth, String title, CharSequence[] items, int[] limitCounts) {

        boolean[] enableSingleLine = new boolean[items.length];
        Arrays.fill(enableSingleLine, Boolean.FALSE);

        addRows(context, table, cardWidth, title, items, enableSingleLine, limitCounts);
    }

    public static void addRows(Context context, CardTableLayout table, int cardWidth, int mode, String title, CharSequence[] items, boolean[] enableSingleLine) {

        title = (mode == 2) ? title.toUpperCase() : title;

        addRows(context, table, cardWidth, title, items, enableSingleLine);
    }

    /**
     * Zero limits mean that only the single-line flags decide how each item wraps.
     */
    public static void addRows(Context context, CardTableLayout table, int cardWidth, String title, CharSequence[] items, boolean[] enableSingleLine) {
        int[] limitCounts = new int[items.length];

        addRows(context, table, cardWidth, title, items, enableSingleLine, limitCounts);
    }

    /**
     * Core row builder. enableSingleLine and limitCounts must have at least items.length entries.
     * Example: title "Guests" with three items gives three rows: "Guests" beside item 0, then
     * blank beside items 1 and 2, with a 10 dp bottom margin under the last row.
     */
    public static void addRows(Context context, CardTableLayout table, int cardWidth, String title, CharSequence[] items, boolean[] enableSingleLine, int[] limitCounts) {

        int count = (items != null) ? items.length : 0;

        if (count<=0) {
            return;
        }

        TextView col1Name;
        TextView col2Name;
        TextView col3Name;
        TableRow row;

        for (int i = 0; i < count; i++) {

            row = table.getNextRow();

            col1Name = (TextView) row.findViewById(R.id.col1_name);
            col1Name.setLayoutParams(new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.WRAP_CONTENT, 0.2f));
            // Only the first row shows the title; the other rows blank the first column, since
            // rows may be reused.
            if (i==0) {
                applyTextStyle(context, col1Name, title, getHeaderTextColor(), R.dimen.smart_card_item_field_header_text_size);
            } else {
                col1Name.setText("");
            }

            col2Name = (TextView) row.findViewById(R.id.col2_name);
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.WRAP_CONTENT, 0.8f);

            if (i==(count-1)) {
                layoutParams.setMargins(0, 0, 0, Utils.dpToPx(context, 10));
            }
            col2Name.setLayoutParams(layoutParams);
            applyLimitedTextStyle(context, col2Name, items[i], getItemTextColor(), R.dimen.smart_card_item_field_name_text_size, enableSingleLine[i], limitCounts[i]);

            // The third column gets zero weight and empty text, which hides it in this layout.
            col3Name = (TextView) row.findViewById(R.id.col3_name);
            col3Name.setLayoutParams(new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.WRAP_CONTENT, 0.0f));
            col3Name.setText("");

            row.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Header text drawn this way may wrap over several lines.
     */
    private static void applyTextStyle (Context context, TextView col, CharSequence text, int colorId, int textSizeId) {
        applySingleLineTextStyle(context, col, text, colorId, textSizeId, false);
    }

    /**
     * A positive maxLines takes precedence: with limit 2 the text shows at most two lines, and the
     * single-line flag is not applied at all.
     */
    private static void applyLimitedTextStyle (Context context, TextView col, CharSequence text, int colorId, int textSizeId, boolean enableSingleLine, int maxLines) {

        if (col != null) {
            col.setTypeface(Utils.getTypeface(context, context.getString(R.string.customFontFamily_roboto),
                    context.getString(R.string.customFontType_regular)));
            col.setTextColor(context.getResources().getColor(colorId));
            col.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    getDensityScaledSize(context, textSizeId));

            col.setText(text);

            // Adds 3 dp, converted to pixels, as extra space between lines, with a line-height
            // multiplier of 1.
            float lineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    (float) 3, context.getResources().getDisplayMetrics());

            col.setLineSpacing(lineSpacing, 1);

            if (maxLines>0) {
                col.setMaxLines(maxLines);
            } else {
                col.setSingleLine(enableSingleLine);
            }
        }
    }

    private static void applySingleLineTextStyle (Context context, TextView col, CharSequence text, int colorId, int textSizeId, boolean enableSingleLine) {

        if (col != null) {
            col.setTypeface(Utils.getTypeface(context, context.getString(R.string.customFontFamily_roboto),
                    context.getString(R.string.customFontType_regular)));
            col.setTextColor(context.getResources().getColor(colorId));
            col.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    getDensityScaledSize(context, textSizeId));

            col.setText(text);
            
            float lineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    (float) 3, context.getResources().getDisplayMetrics());
            col.setLineSpacing(lineSpacing, 1);            
            col.setSingleLine(enableSingleLine);
        }
    }

    /**
     * Uses the system medium sans-serif font instead of the custom font. Upper-casing goes through
     * toString, so any spans in the text are dropped.
     */
    private static void applyUppercaseTextStyle (Context context, TextView col, CharSequence text, int colorId, int textSizeId, boolean enableSingleLine) {

        if (col != null) {
			  col.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            col.setTextColor(context.getResources().getColor(colorId));
            col.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    getDensityScaledSize(context, textSizeId));

            col.setText(text.toString().toUpperCase());
            
            float lineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    (float) 3, context.getResources().getDisplayMetrics());
            col.setLineSpacing(lineSpacing, 1);            

            col.setSingleLine(enableSingleLine);
        }
    }

    /**
     * getDimension returns pixels, and dividing by density turns them back into the dp value.
     * Example: a 14 dp resource at density 2 gives 28 px / 2 = 14, which is then applied as 14 sp,
     * so the user's font scale also applies.
     */
    private static float getDensityScaledSize(Context context, int textSizeId) {
        float scale = context.getResources().getDisplayMetrics().density;
        return context.getResources().getDimension(textSizeId) / scale;
    }

    /**
     * Span that forces a given Typeface on both drawing and measuring, so line widths match what
     * is drawn.
     */
    public static class FontSpan extends TypefaceSpan {
        private final Typeface typeface;

        public FontSpan(String family, Typeface typeface) {
            super(family);
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyTypeface(ds, typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyTypeface(paint, typeface);
        }

        private void applyTypeface(Paint paint, Typeface tf) {
            Typeface old = paint.getTypeface();
            int oldStyle = old == null ? 0 : old.getStyle();

            // fake holds the styles the current paint asks for that the new typeface lacks.
            // Example: old style BOLD_ITALIC (3) with a BOLD (1) typeface leaves ITALIC (2), which
            // is simulated with a -0.25 skew.
            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }

    /**
     * Makes the whole string bold; the inclusive end means text typed after the end also becomes
     * bold.
     */
    public static Spannable createBoldSpannable(Context context, String text) {
        Spannable spannable = new SpannableString(text);

        Typeface titleFont = Utils.getTypeface(context, context.getString(R.string.customFontFamily_roboto),
                context.getString(R.string.customFontType_bold));
        FontSpan titleSpan = new FontSpan("", titleFont);

        spannable.setSpan(titleSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return spannable;
    }

    public static Spannable createHighlightedSpannable(Context context, String text, String highlightText) {
        Spannable spannable = new SpannableString(text);

        Typeface boldFont = Utils.getTypeface(context, context.getString(R.string.customFontFamily_roboto),
                context.getString(R.string.customFontType_bold));
        FontSpan boldSpan = new FontSpan("", boldFont);

        Typeface titleFont = Utils.getTypeface(context, context.getString(R.string.customFontFamily_roboto),
                context.getString(R.string.customFontType_regular));
        FontSpan titleSpan = new FontSpan("", titleFont);

        // Only the first occurrence is made bold. Example: in "Meet Ann today" with "Ann", index 5
        // and end 8 give bold over 5–8 and regular over 9–14, so the character at 8 gets neither
        // span.
        int index = text.indexOf(highlightText);
        int endIndex = index + highlightText.length();

        spannable.setSpan(boldSpan, index, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(titleSpan, Math.min(endIndex+1, text.length()), text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return spannable;
    }

    /**
     * Returns a resource id, not a resolved color; callers resolve it through
     * getResources().getColor.
     */
    public static int getHeaderTextColor () {
        return ThemeManager.isDarkTheme() ? R.color.dark_card_header_text_color : R.color.card_title_text;
    }

    public static int getItemTextColor () {
        return ThemeManager.isDarkTheme() ? R.color.dark_card_item_text_color : R.color.black;
    }
}
