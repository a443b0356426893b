/*
 * Fills an Android TableLayout with rows inflated from two- or three-column layout resources, and
 * builds spans that switch text between the regular and bold weights of one custom font family.
 * The public row builders choose a layout and column weights, then pass each cell to setFieldText.
 * setFieldText applies the regular typeface, a theme-dependent color from getHeaderTextColorRes or
 * getItemTextColorRes, a density-scaled size from getScaledTextSize, extra line spacing and a line
 * limit. The spannable helpers wrap typefaces in CustomTypefaceSpan, which forces its typeface
 * onto the paint for both measuring and drawing.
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
import android.view.LayoutInflater;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;

import java.util.Arrays;

public class TableRowUtils
{
    /**
     * Adds one row with every column single-line; text must hold at least as many entries as the
     * layout chosen by align has columns.
     */
    public static void addStyledRow(Context context, TableLayout layout, int align, int text_style,
            CharSequence[] text)
    {
        boolean[] single = new boolean[text.length];
        Arrays.fill(single, true);

        addStyledRow(context, layout, align, text_style, text, single);
    }

    /**
     * Adds one styled row to layout, taking the layout resource and column weights from align.
     * single gives each column's single-line flag and must be at least as long as the column
     * count. Nothing is added when text is null or empty, or when align is not 1, 2, 4 or 5.
     */
    public static void addStyledRow(Context context, TableLayout layout, int align, int text_style,
            CharSequence[] text, boolean[] single)
    {
        int size = (text != null) ? text.length : 0;

        if (size > 0)
        {
            int layoutResource;
            float col1weight;
            float col2weight;
            // Only the three-column case sets its own third weight; this initial value keeps
            // col3weight definitely assigned for the two-column cases, which never use it.
            float col3weight = 0.5f;
            // Example: align 2 inflates the two-column layout with weights 0.7 and 0.3, so a 300
            // px wide row gives the columns about 210 px and 90 px.
            switch (align)
            {
                case 1:
                    layoutResource = R.layout.layout_table_3col;
                    col1weight = 0.35f;
                    col2weight = 0.35f;
                    col3weight = 0.30f;
                    // size is replaced by the layout's column count, so text entries beyond that
                    // count are ignored.
                    size = 3;
                    break;
                case 2:
                    layoutResource = R.layout.layout_table_2col;
                    col1weight = 0.7f;
                    col2weight = 0.3f;
                    size = 2;
                    break;
                case 4:
                    layoutResource = R.layout.layout_table_2col;
                    col1weight = 0.5f;
                    col2weight = 0.5f;
                    size = 2;
                    break;
                case 5:
                    layoutResource = R.layout.layout_table_2col;
                    col1weight = 0.9f;
                    col2weight = 0.1f;
                    size = 2;
                    break;
                default:
                    layoutResource = 0;
                    col1weight = 0.5f;
                    col2weight = 0.5f;
                    col3weight = 0.5f;
                    break;
            }

            // an unknown alignment inflates no row
            TableRow tableRow = (layoutResource != 0)
                    ? (TableRow) LayoutInflater.from(context).inflate(layoutResource, null)
                    : null;
            if (tableRow == null)
                return;
            TextView col1 = (TextView) tableRow.findViewById(R.id.col1_name);
            // A width of 0 together with a weight makes the TableRow split its width by the
            // weights instead of by the content.
            col1.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, col1weight));
            TextView col2 = (TextView) tableRow.findViewById(R.id.col2_name);
            col2.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, col2weight));

            // text style 0 is a header row, anything else an item row
            int text_color = (text_style == 0) ? getHeaderTextColorRes() : getItemTextColorRes();
            int text_size = (text_style == 0) ? R.dimen.smart_card_item_field_header_text_size
                    : R.dimen.smart_card_item_field_name_text_size;

            setFieldText(context, col1, text[0], text_color, text_size, single[0]);
            setFieldText(context, col2, text[1], text_color, text_size, single[1]);

            // The third cell exists only in the three-column layout, so it is looked up only for
            // align 1.
            if (size == 3)
            {
                TextView col3 = (TextView) tableRow.findViewById(R.id.col3_name);
                col3.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, col3weight));
                setFieldText(context, col3, text[2], text_color, text_size, single[2]);
            }
            // The row is appended only after every cell has been styled.
            layout.addView(tableRow);
        }
    }

    /**
     * Every cell is single-line, and all line limits are zero, so the single flags decide.
     */
    public static void addHeadedRows(Context context, TableLayout layout, int align, String header, CharSequence[] text)
    {
        boolean[] single = new boolean[text.length];
        Arrays.fill(single, true);
        addHeadedRows(context, layout, align, header, text, single, new int[text.length]);
    }

    public static void addHeadedRows(Context context, TableLayout layout, int align, String header,
            CharSequence[] text, int[] maxlines)
    {
        // A new boolean array is all false, so cells without a positive line limit become
        // multi-line.
        addHeadedRows(context, layout, align, header, text, new boolean[text.length], maxlines);
    }

    public static void addHeadedRows(Context context, TableLayout layout, int align, String header,
            CharSequence[] text, boolean[] single)
    {
        // Zero line limits make every cell fall back to its single flag.
        addHeadedRows(context, layout, align, header, text, single, new int[text.length]);
    }

    /**
     * Adds one two-column row per text entry. The left 30% column shows header only in the first
     * row and is blank below it, and the right 70% column holds the entry; single and maxlines
     * must be at least as long as text. Example: header "To" with three addresses gives the rows
     * ("To", a), ("", b), ("", c).
     */
    public static void addHeadedRows(Context context, TableLayout layout, int align, String header,
            CharSequence[] text, boolean[] single, int[] maxlines)
    {
        int max = (text != null) ? text.length : 0;

        if (max > 0)
        {
            for (int i = 0; i < max; i++)
            {
                TableRow tableRow = (TableRow) LayoutInflater.from(context).inflate(R.layout.layout_table_2col, null);
                TextView col1 = (TextView) tableRow.findViewById(R.id.col1_name);
                col1.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.3f));

                if (i == 0)
                    setFieldText(context, col1, header, getHeaderTextColorRes(), R.dimen.smart_card_item_field_header_text_size);
                else
                    col1.setText("");

                TextView col2 = (TextView) tableRow.findViewById(R.id.col2_name);
                TableRow.LayoutParams paramsCol2 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.7f);
                // Only the last row gets a 10 dp bottom margin, which leaves space below the whole
                // block.
                if (i == max - 1)
                {
                    paramsCol2.setMargins(0, 0, 0, Utils.dpToPx(context, 10));
                }
                col2.setLayoutParams(paramsCol2);

                setFieldText(context, col2, text[i], getItemTextColorRes(), R.dimen.smart_card_item_field_name_text_size,
                        single[i], maxlines[i]);

                layout.addView(tableRow);
            }
        }
    }

    /**
     * Header-cell form: always multi-line, with no line limit.
     */
    private static void setFieldText(Context context, TextView field, CharSequence text, int color_res, int text_size_res)
    {
        setFieldText(context, field, text, color_res, text_size_res, false);
    }

    /**
     * Applies the regular custom typeface, the resolved color, a scaled size, 3 dp of extra line
     * spacing and a line rule to field; a null field is skipped. A positive maxLines takes
     * precedence, so single matters only when maxLines is zero or negative.
     */
    private static void setFieldText(Context context, TextView field, CharSequence text, int color_res,
            int text_size_res, boolean single, int maxLines)
    {
        if (field != null)
        {
            field.setTypeface(Utils.getTypeface(context,
                    context.getString(R.string.customFontFamily_aktivgrotesk),
                    context.getString(R.string.customFontType_regular)));
            field.setTextColor(context.getResources().getColor(color_res));
            field.setTextSize(TypedValue.COMPLEX_UNIT_SP, getScaledTextSize(context, text_size_res));
            field.setText(text);
            field.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources()
                    .getDisplayMetrics()), 1);
            if (maxLines > 0)
                field.setMaxLines(maxLines);
            else
                field.setSingleLine(single);
        }
    }

    /**
     * Same styling as the seven-argument form, with single alone deciding single-line mode.
     */
    private static void setFieldText(Context context, TextView field, CharSequence text, int color_res,
            int text_size_res, boolean single)
    {
        if (field != null)
        {
            field.setTypeface(Utils.getTypeface(context,
                    context.getString(R.string.customFontFamily_aktivgrotesk),
                    context.getString(R.string.customFontType_regular)));
            field.setTextColor(context.getResources().getColor(color_res));
            field.setTextSize(TypedValue.COMPLEX_UNIT_SP, getScaledTextSize(context, text_size_res));
            field.setText(text);
            field.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources()
                    .getDisplayMetrics()), 1);
            field.setSingleLine(single);
        }
    }

    // Converts a pixel dimension resource into a density-independent text size
    private static float getScaledTextSize(Context context, int sizeResource)
    {
        // Example: a 32 px dimension on a density 2.0 screen gives 16, which setTextSize then
        // treats as sp and scales by the user's font scale.
        return context.getResources().getDimension(sizeResource) / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Wraps the whole string in a bold-typeface span; with SPAN_EXCLUSIVE_INCLUSIVE, text later
     * inserted at its end also takes the span.
     */
    public static Spannable makeBoldSpannable(Context context, String firstString)
    {
        String boldString = firstString;
        Spannable spannable = new SpannableString(boldString);

        spannable.setSpan(new CustomTypefaceSpan("", Utils.getTypeface(context,
                context.getString(R.string.customFontFamily_aktivgrotesk),
                context.getString(R.string.customFontType_bold))), 0, boldString.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return spannable;
    }

    /**
     * Makes the first occurrence of secondString within firstString bold and sets a regular span
     * from one character past the bold part to the end.
     */
    public static Spannable makeHighlightedSpannable(Context context, String firstString, String secondString)
    {
        String totalString = firstString;
        String boldString = secondString;

        Spannable spannable = new SpannableString(totalString);

        CustomTypefaceSpan boldSpan = new CustomTypefaceSpan("",
                Utils.getTypeface(context,
                context.getString(R.string.customFontFamily_aktivgrotesk),
                context.getString(R.string.customFontType_bold)));
        CustomTypefaceSpan regularSpan = new CustomTypefaceSpan("",
                Utils.getTypeface(context,
                context.getString(R.string.customFontFamily_aktivgrotesk),
                context.getString(R.string.customFontType_regular)));

        // Example: "Anna Lee" with bold part "Anna" gives start 0 and end 4, so the regular span
        // runs from 5 to 8. Math.min keeps that start from going past the string's end.
        int start = totalString.indexOf(boldString);
        int end = start + boldString.length();

        spannable.setSpan(boldSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(regularSpan, Math.min(end + 1, totalString.length()), totalString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return spannable;
    }

    /**
     * Span that carries a Typeface object instead of a family name; the empty family handed to
     * TypefaceSpan has no effect because both state hooks apply the stored typeface.
     */
    public static class CustomTypefaceSpan extends TypefaceSpan
    {

        private final Typeface typeface;

        /**
         * Create the Font Span.
         * 
         * @param family
         *            passed to the superclass
         * @param type
         *            The Typeface to draw the text in.
         */
        public CustomTypefaceSpan(String family, Typeface type)
        {
            super(family);
            typeface = type;
        }

        /**
         * Apply the typeface when drawing.
         * 
         * @param ds
         *            the paint used for drawing.
         */
        @Override
        public void updateDrawState(TextPaint ds)
        {
            applyTypeface(ds, typeface);
        }

        /**
         * Apply the typeface when measuring.
         * 
         * @param paint
         *            the paint used for measuring.
         */
        @Override
        public void updateMeasureState(TextPaint paint)
        {
            applyTypeface(paint, typeface);
        }

        /**
         * Apply the custom typeface to the given paint, faking the bold or
         * italic style of the previous typeface that the new one lacks.
         * 
         * @param paint
         *            the paint being modified.
         * @param tf
         *            the Typeface being used.
         */
        private void applyTypeface(Paint paint, Typeface tf)
        {
            // Example: an old paint style of BOLD_ITALIC (3) and a NORMAL new typeface (0) give
            // fakeStyle 3, so bold is faked and the text is skewed. A BOLD new typeface gives 3 &
            // ~1 = 2, so only the skew is added. A paint with no typeface counts as style 0.
            final Typeface oldTf = paint.getTypeface();
            final int oldStyle = oldTf == null ? 0 : oldTf.getStyle();
            final int fakeStyle = oldStyle & ~tf.getStyle();

            if ((fakeStyle & Typeface.BOLD) != 0)
            {
                paint.setFakeBoldText(true);
            }

            if ((fakeStyle & Typeface.ITALIC) != 0)
            {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }

    }

    /**
     * Returns a color resource id, not a color, which setFieldText resolves; the choice follows
     * ThemeManager's dark-theme flag at the time of the call.
     */
    public static int getHeaderTextColorRes()
    {
        if (ThemeManager.isDarkTheme())
            return R.color.dark_card_header_text_color;
        else
            return R.color.card_title_text;
    }

    /**
     * Item-text counterpart of getHeaderTextColorRes, also a resource id chosen by the dark-theme
     * flag.
     */
    public static int getItemTextColorRes()
    {
        if (ThemeManager.isDarkTheme())
            return R.color.dark_card_item_text_color;
        else
            return R.color.black;
    }
}
