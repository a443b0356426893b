/*
 * An ImageView that keeps a small blurred copy of the bitmap it shows. In landscape or on tablets,
 * it draws that blur stretched under the normal image. The bitmap, resource and drawable setters
 * all feed the blur source, and the resource and drawable routes also replace the layout params.
 * blurredBitmap is shared between the setters and onDraw. It keeps its last value when a drawable
 * with no bitmap is set.
 */
package com.garrobex.mobile.mail.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.BlurUtils;
import com.garrobex.mobile.mail.utils.Utils;

public class AolCustomImageView extends ImageView
{
    /**
     * Downscaled, blurred copy of the last bitmap source. It stays null until one is set.
     */
    private Bitmap blurredBitmap;
    /**
     * Never changed in this class, so the 150dp branch of updateLayoutForDrawable is not taken.
     */
    private boolean useBlur = true;

    /**
     * Reused on every draw so that onDraw does not allocate new rects.
     */
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();

    public AolCustomImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        updateLayoutForDrawable(getDrawable());
    }

    public AolCustomImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        updateLayoutForDrawable(getDrawable());
    }

    /**
     * Unlike the other constructors, this one makes no layout update.
     */
    public AolCustomImageView(Context context)
    {
        super(context);
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        setBlurSource(bm);
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageResource(int resId)
    {
        updateLayoutForDrawable(ContextCompat.getDrawable(getContext(), resId));
        super.setImageResource(resId);
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        updateLayoutForDrawable(drawable);
        super.setImageDrawable(drawable);
    }

    private void updateLayoutForDrawable(Drawable drawable)
    {
        int dimension;
        if(useBlur)
        {
            dimension = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        else
        {
            dimension = Utils.dpToPx(getContext(), 150);
        }

        // Replaces the layout params with a new RelativeLayout object, so any margins or rules set
        // earlier are lost. With useBlur, the view fills its parent in both directions.
        setLayoutParams(new RelativeLayout.LayoutParams(dimension, dimension));

        if(useBlur && drawable != null)
        {
            BitmapDrawable drawableBlur = null;
            if(drawable instanceof TransitionDrawable)
            {
                // For a crossfade, layer 1 is the incoming image, so the blur follows the target
                // picture.
                drawableBlur = (BitmapDrawable)((TransitionDrawable)drawable).getDrawable(1);
            }
            else if(drawable instanceof BitmapDrawable)
            {
                drawableBlur = (BitmapDrawable)drawable;
            }

            if(drawableBlur != null)
            {
                setBlurSource(drawableBlur.getBitmap());
            }
        }
    }

    public Bitmap scaleForBlur(Bitmap src)
    {
        float maxAxisSize = 50f;
        // Picks the factor that fits the longer side to 50px while keeping the aspect ratio. For
        // example, 200x100 gives min(0.25, 0.5) = 0.25, which yields 50x25.
        float scale = Math.min(maxAxisSize/src.getWidth(), maxAxisSize/src.getHeight());
        return Bitmap.createScaledBitmap(src, Math.round(src.getWidth()*scale), Math.round(src.getHeight()*scale), true);
    }

    private void setBlurSource(Bitmap sourceBitmap)
    {
        if(sourceBitmap != null)
        {
            try
            {
                // Blurs with radius 5 on the small copy, not on the full bitmap.
                blurredBitmap = BlurUtils.blur(this.scaleForBlur(sourceBitmap), 5);
            }
            catch(ArrayIndexOutOfBoundsException exception)
            {
                // fall back to a single black pixel
                blurredBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                // If the blur throws, a 1x1 black bitmap is used instead, and onDraw stretches it
                // into a solid black backdrop.
                Canvas canvas = new Canvas(blurredBitmap);
                canvas.drawColor(Color.BLACK);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // In portrait on a phone the blur is not drawn, and only the image appears.
        if(useBlur && (isLandscape || AppGlobals.isTabletDevice()) && blurredBitmap != null)
        {
            canvas.save();

            srcRect.set(0, 0, blurredBitmap.getWidth(), blurredBitmap.getHeight());
            int width = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
            int height = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
            // The destination starts at 0,0 with the padded size, so with nonzero padding it is
            // anchored to the top left rather than inset.
            dstRect.set(0, 0, width, height);

            canvas.drawBitmap(blurredBitmap, srcRect, dstRect, null);
            canvas.restore();
        }
        // Called last so that the real image paints over the blurred backdrop.
        super.onDraw(canvas);
    }
}
