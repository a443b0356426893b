/*
 * Fetches images through MailServices.fetchImage and places them into ImageMapViewHolder or
 * ImageView targets. The loaders differ in what shows first and on failure: a placeholder, a
 * fallback URL tried before the main one, an error resource, the existing image, or a TextView
 * that crossfades away. The holder and error-resource loaders crop 30 rows off the top and bottom,
 * set an immediate bitmap directly and fade a late one in over 400 ms from transparent. In dark
 * theme the crossfade loader recolors the image with a matrix built from invertMatrix, rotateHue
 * and dimMatrix.
 */
package com.garrobex.mobile.mail.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.mail.models.MailServices;
import com.garrobex.mobile.mail.widget.ImageMapViewHolder;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

public class ImageUtils {
    /**
     * Resource id to Drawable, filled on first request by getCachedDrawable and never cleared
     * here; every caller gets the same instance, so changes made to it without mutate() are seen
     * by all.
     */
    private static SparseArray<Drawable> drawableCache = new SparseArray<>();

    /**
     * Color matrix that turns each of R, G and B into 255 minus itself and leaves alpha alone,
     * e.g. red 200 becomes 55.
     */
    private static final float[] invertMatrix =
        { -1.0f, 0, 0, 0, 255,
           0, -1.0f, 0, 0, 255,
           0, 0, -1.0f, 0, 255,
           0, 0, 0, 1.0f, 0 };

    /**
     * Keeps the color channels and scales alpha by 0.8, e.g. 255 becomes 204.
     */
    private static final float[] dimMatrix =
        { 1.0f, 0, 0, 0, 0,
          0, 1.0f, 0, 0, 0,
          0, 0, 1.0f, 0, 0,
          0, 0, 0, 0.80f, 0 };

    /**
     * The placeholder stays in place until a non-null bitmap arrives; onErrorResponse leaves it
     * untouched.
     */
    public static void loadImageWithPlaceholder(final ImageMapViewHolder holder, String url, final int placeholder) {

        holder.setImageResource(placeholder);

        MailServices.getInstance().fetchImage(url, new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {

                Bitmap bitmap = response.getBitmap();
                if (bitmap != null) {
                    bitmap = cropBitmapEdges(bitmap);
                    if (isImmediate) {
                        holder.setImageBitmap(bitmap);
                    } else {
                        fadeInBitmap(holder, bitmap);
                    }
                }
            }
        });

    }

    /**
     * An empty fallback fetches url directly. A non-empty fallback is fetched first, and url is
     * tried once if onErrorResponse runs.
     */
    public static void loadImageWithFallback(final ImageMapViewHolder holder, String url, String fallback, final int placeholder) {
        // isEmpty becomes the isFallback flag: true fetches url once with no retry.
        boolean isEmpty = TextUtils.isEmpty(fallback);

        loadImageOrFallback(holder, url, fallback, placeholder, isEmpty);
    }

    /**
     * isFallback true fetches url and gives up on error; false fetches fallback first and, on
     * error, calls itself once with an empty fallback and true, so url is tried and the recursion
     * stops there. Success in either branch crops and shows the bitmap the same way.
     */
    public static void loadImageOrFallback(final ImageMapViewHolder holder, final String url, final String fallback, final int placeholder, final boolean isFallback) {

        // Runs again on the retry, so a failed fallback leaves the placeholder showing while url
        // loads.
        holder.setImageResource(placeholder);

        MailServices.getInstance().fetchImage(isFallback ? url : fallback, new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!isFallback)
                    loadImageOrFallback(holder, url, "", placeholder, true);
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {

                Bitmap bitmap = response.getBitmap();

                if (bitmap != null) {
                    bitmap = cropBitmapEdges(bitmap);
                    if (isImmediate) {
                        holder.setImageBitmap(bitmap);
                    } else {
                        fadeInBitmap(holder, bitmap);
                    }
                }
            }
        });
    }

    public static void loadImageWithErrorRes(final ImageView view, String url, final int errorRes) {

        MailServices.getInstance().fetchImage(url, new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // An error occurred, load the error drawable
                view.setImageResource(errorRes);

            }
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {

                Bitmap bitmap = response.getBitmap();

                if (bitmap != null) {
                    bitmap = cropBitmapEdges(bitmap);

                    if (isImmediate) {
                        view.setImageBitmap(bitmap);
                    } else {
                        fadeInBitmapView(view, bitmap);
                    }
                } else {
                    // A null bitmap gets the same errorRes as onErrorResponse.
                    view.setImageResource(errorRes);
                }
            }

        });

    }

    /**
     * Drops 30 rows from the top and 30 from the bottom, so a 200-pixel-tall bitmap becomes 140
     * rows starting at y = 30. A bitmap 60 rows tall or less is returned uncropped.
     */
    private static Bitmap cropBitmapEdges(Bitmap bitmap) {
        // Below 61 rows the crop height getHeight() - 60 would be zero or negative, which
        // Bitmap.createBitmap rejects with an exception.
        if (bitmap.getHeight() <= 60) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 30, bitmap.getWidth(), bitmap.getHeight() - 60);
    }

    /**
     * Shows the bitmap uncropped and without fading; an error or a null bitmap keeps the current
     * image.
     */
    public static void loadImageInto(final ImageView view, String url) {

        MailServices.getInstance().fetchImage(url, new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // An error occurred, do nothing and leave existing image in place
            }
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {

                Bitmap bitmap = response.getBitmap();

                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                }
            }

        });

    }

    /**
     * The text view stands in until the image arrives, then both swap visibility: at once for an
     * immediate bitmap, or through a 400 ms crossfade otherwise. Errors and null bitmaps change
     * nothing, and the bitmap is not cropped.
     */
    public static void loadImageCrossfade(final ImageView imageView, final TextView textView, String url) {

        MailServices.getInstance().fetchImage(url, new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // An error occurred, do nothing
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {

                Bitmap bitmap = response.getBitmap();

                if (bitmap != null) {
                    if (isImmediate) {
                        imageView.setImageBitmap(bitmap);
                        imageView.setVisibility(View.VISIBLE);
                        if (ThemeManager.isDarkTheme()) {
                            applyGrayFilter(imageView);
                        }
                        textView.setVisibility(View.INVISIBLE);
                    } else {
                        // The bitmap is set before the crossfade, but the image view is only made
                        // VISIBLE, and dark-theme filtered, in onAnimationEnd.
                        imageView.setImageBitmap(bitmap);

                        ObjectAnimator animation1 = ObjectAnimator.ofFloat(textView, "alpha", 1f, 0f);
                        animation1.setDuration(400);

                        ObjectAnimator animation2 = ObjectAnimator.ofFloat(imageView, "alpha", 0f, 1f);
                        animation2.setDuration(400);

                        AnimatorSet animestionSet = new AnimatorSet();

                        // Both animators run together with the same 400 ms duration, so the image
                        // alpha rises from 0 to 1 while the text alpha falls from 1 to 0.
                        animestionSet.playTogether(animation2, animation1);

                        animestionSet.addListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) { }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                // Ends in the same state as the immediate branch: image visible
                                // and, in dark theme, filtered; text invisible but still taking
                                // its layout space.
                                imageView.setVisibility(View.VISIBLE);
                                if (ThemeManager.isDarkTheme()) {
                                    applyGrayFilter(imageView);
                                }
                                textView.setVisibility(View.INVISIBLE);

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) { }

                            @Override
                            public void onAnimationRepeat(Animator animation) { }

                        });
                        animestionSet.start();

                    }

                }

            }

        });

    }

    /**
     * The first layer is transparent, so the bitmap fades in from nothing over 400 ms; the
     * placeholder set earlier is replaced at once rather than blended.
     */
    public static void fadeInBitmap(ImageMapViewHolder holder, Bitmap bitmap) {
        int duration = 400;

        Context context = holder.getContext();

        ColorDrawable background = new ColorDrawable(context.getResources().getColor(android.R.color.transparent));

        BitmapDrawable transition2 = new BitmapDrawable(context.getResources(), bitmap);
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{background, transition2});

        holder.setImageDrawable(transition);

        transition.startTransition(duration);
    }

    public static void fadeInBitmapView(ImageView view, Bitmap bitmap) {
        int duration = 400;

        Context context = view.getContext();

        ColorDrawable background = new ColorDrawable(context.getResources().getColor(android.R.color.transparent));

        BitmapDrawable transition2 = new BitmapDrawable(context.getResources(), bitmap);
        TransitionDrawable transition = new TransitionDrawable(new Drawable[] { background, transition2 });

        view.setImageDrawable(transition);

        transition.startTransition(duration);
    }

    private static void applyGrayFilter(ImageView imageView) {

        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            // mutate() gives this drawable its own state, so the color filter and alpha below
            // don't reach other drawables loaded from the same resource.
            drawable.mutate();

            ColorMatrix colorMatrix = new ColorMatrix();
            // Each postConcat applies its matrix after the current one, so a pixel is inverted,
            // then hue-rotated, then dimmed.
            colorMatrix.set(invertMatrix);

            // Inversion also turns hues to their opposites; the 180 degree rotation turns them
            // roughly back, leaving light and dark swapped while colors stay near their own hue.
            rotateHue(colorMatrix, 180.0f);
            colorMatrix.postConcat(new ColorMatrix(dimMatrix));

            drawable.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            drawable.setAlpha(200);
        }

    }

    public static void rotateHue(ColorMatrix cm, float hue) {

        // The hue is clamped, not wrapped, to -180..180 degrees before conversion to radians, e.g.
        // 270 becomes 180 and gives pi.
        float radians = clampAngle(hue, 180f) / 180.0f * (float) Math.PI;
        if (radians == 0) {
            return;
        }

        // Rec. 709 luminance weights; they sum to 1, which keeps gray pixels gray under the
        // rotation. For 180 degrees (cos -1, sin about 0) row 0 becomes -0.574, 1.43, 0.144, which
        // sums to 1, so a gray value passes through unchanged.
        float lumRed = 0.213f;
        float lumGreen = 0.715f;
        float lumBlue = 0.072f;

        float cosVal = (float) Math.cos(radians);
        float sinVal = (float) Math.sin(radians);

        float[] mat = new float[20];

        mat[0] = (1.0f - lumRed) * cosVal + lumRed + (-lumRed) * sinVal;
        mat[1] = (-lumGreen) * cosVal + lumGreen + (-lumGreen) * sinVal;
        mat[2] = (-lumBlue) * cosVal + lumBlue + (1.0f - lumBlue) * sinVal;

        mat[5] = (-lumRed) * cosVal + lumRed + 0.143f * sinVal;
        mat[6] = (1.0f - lumGreen) * cosVal + lumGreen + 0.14f * sinVal;
        mat[7] = (-lumBlue) * cosVal + lumBlue + (-0.283f) * sinVal;

        mat[10] = -(1.0f - lumRed) * sinVal + ((-lumRed) * cosVal + lumRed);
        mat[11] = lumGreen * sinVal + ((-lumGreen) * cosVal + lumGreen);
        mat[12] = sinVal * lumBlue + (cosVal * (1.0f - lumBlue) + lumBlue);

        // Alpha keeps its own value; the offset column (indices 4, 9, 14, 19) stays 0, so the
        // rotation adds no constant to any channel.
        mat[18] = 1;

        ColorMatrix rotateMat = new ColorMatrix(mat);

        cm.postConcat(rotateMat);
    }

    private static float clampAngle(float value, float limit) {
        return Math.min(limit, Math.max(-limit, value));
    }

    /**
     * indexOfKey is negative only for an absent id, so each resource is loaded once with the first
     * caller's context and then shared.
     */
    public static Drawable getCachedDrawable(Context context, int resourceId) {
        if (drawableCache.indexOfKey(resourceId) < 0) {
            drawableCache.put(resourceId, ContextCompat.getDrawable(context, resourceId));
        }
        return drawableCache.get(resourceId);
    }
}
