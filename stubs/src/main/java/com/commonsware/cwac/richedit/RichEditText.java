// Stand-in for CWAC RichEditText (com.commonsware.cwac.richedit), which no registry serves. A small
// working replacement: bold, italic, underline and text colour, set on the selection as spans.
package com.commonsware.cwac.richedit;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.EditText;

public class RichEditText extends EditText {

    /**
     * Only bold, italic, underline and text colour exist here; the library's RichEditText offers
     * further effects as well, such as strikethrough, superscript and subscript.
     */
    public static final Effect<Boolean> BOLD = new StyleEffect(Typeface.BOLD);
    public static final Effect<Boolean> ITALIC = new StyleEffect(Typeface.ITALIC);
    public static final Effect<Boolean> UNDERLINE = new UnderlineEffect();
    public static final Effect<Integer> FOREGROUND = new ForegroundEffect();

    public RichEditText(Context context) {
        super(context);
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Sets the effect on the selection, or takes it off where the selection has it. */
    public void toggleEffect(Effect<Boolean> effect) {
        applyEffect(effect, !effect.existsIn(getText(), getSelectionStart(), getSelectionEnd()));
    }

    public <T> void applyEffect(Effect<T> effect, T value) {
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        if (start < 0 || start == end) {
            return;
        }
        Editable text = getText();
        for (Object span : text.getSpans(start, end, Object.class)) {
            if (!effect.matches(span)) {
                continue;
            }
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            text.removeSpan(span);
            if (spanStart < start) {
                text.setSpan(effect.copy(span), spanStart, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            if (spanEnd > end) {
                text.setSpan(effect.copy(span), end, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        Object span = effect.create(value);
        if (span != null) {
            text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    /** One kind of formatting, held in the text as a span. */
    public abstract static class Effect<T> {

        abstract boolean matches(Object span);

        abstract Object copy(Object span);

        /** The span for value, or null where the value takes the effect off. */
        abstract Object create(T value);

        boolean existsIn(Editable text, int start, int end) {
            for (Object span : text.getSpans(Math.min(start, end), Math.max(start, end), Object.class)) {
                if (matches(span)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static class StyleEffect extends Effect<Boolean> {

        private final int style;

        StyleEffect(int style) {
            this.style = style;
        }

        @Override
        boolean matches(Object span) {
            return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == style;
        }

        @Override
        Object copy(Object span) {
            return new StyleSpan(style);
        }

        @Override
        Object create(Boolean value) {
            return Boolean.TRUE.equals(value) ? new StyleSpan(style) : null;
        }
    }

    private static class UnderlineEffect extends Effect<Boolean> {

        @Override
        boolean matches(Object span) {
            return span instanceof UnderlineSpan;
        }

        @Override
        Object copy(Object span) {
            return new UnderlineSpan();
        }

        @Override
        Object create(Boolean value) {
            return Boolean.TRUE.equals(value) ? new UnderlineSpan() : null;
        }
    }

    private static class ForegroundEffect extends Effect<Integer> {

        @Override
        boolean matches(Object span) {
            return span instanceof ForegroundColorSpan;
        }

        @Override
        Object copy(Object span) {
            return new ForegroundColorSpan(((ForegroundColorSpan) span).getForegroundColor());
        }

        @Override
        Object create(Integer value) {
            return value != null ? new ForegroundColorSpan(value) : null;
        }
    }
}
