/*
 * Avatar that, when no image is set, paints a colored circle and the first letter or digit of the
 * label in upper case. The circle color comes from the name through TileColorPicker, so one name
 * always gets one color. When no usable character is found, the shared anonymous avatar bitmap is
 * drawn through the base drawImage instead.
 */
package com.garrobex.mobile.mail.ui.avatar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.garrobex.mobile.altomail.R;

public class LetterTileAvatarDrawable extends AvatarDrawable {

    /**
     * These statics are shared by all instances, and the block guarded by fontSize == 0 configures
     * them, the font color and the anonymous bitmap once.
     */
    private static final Paint textPaint = new Paint();
    private static final Rect textBounds = new Rect();    
    private static final char[] textChars = new char[1];
    private static int fontSize = 0;
    private static int fontColor;

    private static Bitmap anonymousBitmap;

    private TileColorPicker colorPicker;

    public LetterTileAvatarDrawable(Resources res) {
        super(res);
        
        if(fontSize == 0) {
            // Text related configurations
            fontSize = resources.getDimensionPixelSize(R.dimen.tile_letter_font_size_small);
            fontColor = resources.getColor(R.color.letter_tile_font_color);                    
            anonymousBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_anonymous_avatar_40dp);
            textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);

        }

    }

    /**
     * Created lazily on first draw and kept for this instance.
     */
    public TileColorPicker getColorPicker() {
        if (colorPicker == null) colorPicker = new TileColorPicker.ResourceTileColorPicker(resources);
        return colorPicker;
    }
    
    @Override
    protected void drawContent(Canvas canvas) {
        drawLetter(canvas);
    }

    /**
     * Strips leading characters that are not letters or digits, one per call level, so "#a"
     * becomes "a". A one-character bad label falls back to name, or to "aol" when name is empty.
     * Name is not checked, so it may still start with a bad character. The label must be non-empty
     * on entry.
     */
    void ensureValidLabel() {
        if (!isDisplayable(label.charAt(0))) {
            if(label.length() >= 2) {
                label = label.substring(1);
                if (!isDisplayable(label.charAt(0))) {
                    ensureValidLabel();
                }
            } else if (!TextUtils.isEmpty(name)) {
                label = name;
            } else {
                label = "aol";
            }
        }
    }

    
    private void drawLetter(Canvas canvas) {
        final Rect bounds = getBounds();
        String identifier = name;
        
        textPaint.setColor(getColorPicker().colorFor(identifier));
        int alpha = fillPaint.getAlpha();
        // Follows any alpha set through setAlpha on the base fill paint.
        textPaint.setAlpha(alpha);

        // Draw background color.
        drawCircle(canvas, bounds, textPaint);

        // If label is empty we cannot judge the text to display.
        if (TextUtils.isEmpty(label)) {
            // Guarantees a non-empty label, which ensureValidLabel needs for charAt(0).
            label = TextUtils.isEmpty(name) ? "aol" : name;
        }

        ensureValidLabel();
        
        char firstChar = label.charAt(0);
        // Reached when the fallback name still starts with a character that is neither a letter
        // nor a digit.
        if(!isDisplayable(firstChar)) {
            drawImage(anonymousBitmap, anonymousBitmap.getWidth(), anonymousBitmap.getHeight(), canvas);
        } else {
            textChars[0] = Character.toUpperCase(firstChar);
            textPaint.setTextSize(fontSize);
            textPaint.getTextBounds(textChars, 0, 1, textBounds);
            // The same shared paint drew the background, so its color switches to the text color
            // only after the circle is drawn.
            textPaint.setColor(fontColor);
            // Adding half the glyph height to the center moves the baseline down so the letter
            // sits near the vertical middle.
            canvas.drawText(textChars, 0, 1, bounds.centerX(),
                    bounds.centerY() + textBounds.height() / 2, textPaint);
        }
    }

    private static boolean isDisplayable(char c) {
        return Character.isLetterOrDigit(c);
    }
}
