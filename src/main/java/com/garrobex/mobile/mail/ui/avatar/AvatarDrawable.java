/*
 * Base for circular avatar drawables. When image is set, draw fills a circle with a bitmap shader
 * and strokes a grey border; otherwise it defers to the subclass's drawContent. The image is a
 * photo, or the shared check mark when the tile is selected. setAvatar stores the label, name and
 * selection and picks the image, and setImageSize must be given the photo's size before a photo is
 * drawn.
 */
package com.garrobex.mobile.mail.ui.avatar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.garrobex.mobile.altomail.R;

public abstract class AvatarDrawable extends Drawable {

    protected final Resources resources;
    protected final Paint fillPaint;
    protected final float borderWidth;
    protected final Paint borderPaint;
    protected final Matrix shaderMatrix;

    /**
     * Shared by all instances and set by the first constructor only.
     */
    private static Bitmap checkBitmap = null;
    private static int fillColor;
    
    Bitmap image;
    private int imageWidth;
    private int imageHeight;
    boolean selected;

    String name;
    String label;
    
    public AvatarDrawable(Resources res) {
        resources = res;
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setFilterBitmap(true);
        fillPaint.setDither(true);
        
        // Also used below to inset the border circle by half its width.
        borderWidth = resources.getDimensionPixelSize(
                R.dimen.avatar_border_width);
        borderPaint = new Paint();
        borderPaint.setColor(0xFF888888);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setAntiAlias(true);

        shaderMatrix = new Matrix();
        
        if (checkBitmap == null ) {
            checkBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_check_24dp);
            fillColor = Color.parseColor("#000000");
        }
        
        fillPaint.setColor(fillColor);
        
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();

        // Nothing is drawn while hidden or before bounds are set.
        if (!isVisible() || bounds.isEmpty()) {
            return;
        }
        
        // A photo is scaled using the size from setImageSize, not the bitmap's own size, so that
        // size must be set and non-zero before drawing. The check mark uses its own size.
        if(image != null) drawImage(image, selected ? image.getWidth() : imageWidth,
                selected ? image.getHeight() : imageHeight, canvas);
        else drawContent(canvas);
    }

    protected abstract void drawContent(Canvas canvas);
    
    protected void drawImage(Bitmap bitmap, int width, int height, Canvas canvas) {
        final Rect bounds = getBounds();

        // setColor replaces the alpha with the fill color's own, so the alpha from setAlpha is
        // saved here and restored after.
        final int alpha = fillPaint.getAlpha();
        fillPaint.setColor(fillColor);
        final BitmapShader shader = new BitmapShader(bitmap,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        shaderMatrix.reset();
        // The larger ratio makes the bitmap cover the bounds. For bounds of 80x80 and a size of
        // 40x20, the scale is max(2.0, 4.0) = 4, so the bitmap spans 160x80 from the bounds'
        // top-left corner and the extra width falls outside the circle on the right.
        final float scale = Math.max((float) bounds.width() / width,
                (float) bounds.height() / height);
        shaderMatrix.postScale(scale, scale);
        shaderMatrix.postTranslate(bounds.left, bounds.top);
        
        shader.setLocalMatrix(shaderMatrix);
        fillPaint.setShader(shader);
        
        fillPaint.setColor(fillColor);
        fillPaint.setAlpha(alpha);

        drawCircle(canvas, bounds, fillPaint);
        
        // Placing the stroke's center half a border width inside the edge keeps the whole border
        // within the bounds.
        final float radius = bounds.width() / 2.0f - borderWidth / 2.0f;
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, borderPaint);

    }
    
    protected static void drawCircle(Canvas canvas, Rect bounds, Paint paint) {
        // The radius is half the width in integer division and the height is not used, so a
        // non-square rect gets a circle sized to its width.
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, paint);
    }

    public void setImageSize(int w, int h) {
        imageWidth = w;
        imageHeight = h;
    }
    
    /**
     * Sets the label, name and image of the tile; a selected tile shows the check mark instead of the image.
     *
     * @param labelString The text whose first letter or digit is drawn in the tile
     */
    public void setAvatar(String labelString, String nameString, Bitmap bitmap, boolean isSelected) {
        name = nameString;
        label = labelString;
        selected = isSelected;
        
        // A selected tile shows the shared check mark, which is scaled using its own size.
        if(selected) setImage(checkBitmap);
        else setImage(bitmap);
    }

    private void setImage(Bitmap bitmap) {
        image = bitmap;
        // Requests a redraw so the new image appears.
        invalidateSelf();
    }
    
    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        fillPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN, so the drawable makes no opacity promise to the framework.
        return 0;
    }

}
