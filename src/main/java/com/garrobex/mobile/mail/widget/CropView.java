/*
 * Shows an image under a dimmed overlay with a circular hole and lets the user drag and pinch-zoom
 * the image behind that fixed hole to choose a square crop. setFrame first fits the image into the
 * view through drawMatrix; onTouch and zoomBy then change drawMatrix and apply it as the image
 * matrix. A layout listener keeps cropRect as the square around the hole, and drawOverlay paints
 * the dimming from a buffer sized to the canvas. computeCropRect maps cropRect back into image
 * pixels through the current matrix's scale and translation, and both the border color (via
 * cropValid) and getCroppedBitmap rely on that result.
 */
package com.garrobex.mobile.mail.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.garrobex.mobile.altomail.R;

public class CropView extends ImageView implements View.OnTouchListener {

    /**
     * Tag for the drag and zoom debug logs in onTouch.
     */
    private static final String TAG = ImageView.class.getSimpleName();

    /**
     * Square around the crop circle in view coordinates; it stays null until the first layout, and
     * computeCropRect and isCropInBounds treat null as "no crop".
     */
    private RectF cropRect;
    /**
     * Intrinsic drawable size recorded in setFrame; isCropInBounds measures the crop's right and
     * bottom edges against it.
     */
    private float imageWidth;
    private float imageHeight;

    /**
     * Copy of drawMatrix taken at the start of a gesture; each move rebuilds from it so changes
     * don't pile up across events.
     */
    Matrix savedMatrix = new Matrix();
    Matrix drawMatrix = new Matrix();
    
    /**
     * Gesture state: 0 none, 1 one-finger drag, 2 two-finger zoom.
     */
    int mode = 0;
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    /**
     * Finger spacing when the zoom began; the zoom factor is the current spacing divided by this.
     */
    float oldDist = 1f;
    
    /**
     * Cached outcome of the last bounds check; drawOverlay picks the border paint from it.
     */
    private boolean cropValid = true;

    /**
     * Off-screen buffer for the dimmed layer, so the CLEAR circle punches through only the dimming
     * and not the image below.
     */
    Bitmap overlayBitmap;
    Canvas overlayCanvas;
    /**
     * Size of the current buffer; updateBuffers compares it with the canvas to decide when to
     * reallocate.
     */
    int bufferWidth;
    int bufferHeight;
    private Paint clearPaint, borderPaint, invalidBorderPaint;
    private float cropPadding; 

    public CropView(Context context) {
        super(context);
        init();
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // MATRIX scale type makes the view draw with the image matrix set here, which the drag and
        // zoom code depends on.
        setScaleType(ScaleType.MATRIX);

        // Setup Paint objects for the crop box rendering
        clearPaint = new Paint();
        clearPaint.setColor(0xFFFFFFFF);
        // CLEAR mode erases the pixels it covers, leaving a transparent hole in the overlay
        // buffer.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        // With a transparent color a valid crop draws no visible ring, so only an invalid crop
        // shows an outline.
        borderPaint.setColor(Color.TRANSPARENT); 
        borderPaint.setStrokeWidth(5f);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        invalidBorderPaint = new Paint();
        invalidBorderPaint.setAntiAlias(true);
        invalidBorderPaint.setColor(getResources().getColor(R.color.invalid_crop_overlay_color)); 
        invalidBorderPaint.setStrokeWidth(5f);
        invalidBorderPaint.setStyle(Paint.Style.STROKE);
        invalidBorderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        cropPadding = getResources().getDimension(R.dimen.cropper_padding);

        // The crop square is recomputed on each layout change because the hole radius depends on
        // the view's size.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                    int oldTop, int oldRight, int oldBottom) {
                int rad = getCropHoleRadius();
                float centerLeft = (getWidth() / 2) - rad;
                float centerTop = (getHeight() / 2) - rad;
                // Square of side 2 * radius centered in the view, e.g. a 1080x1500 view with
                // radius 507 gives left 33, top 243, right 1047, bottom 1257.
                cropRect = new RectF(centerLeft, centerTop, centerLeft + (rad * 2), centerTop + (rad * 2));
            }});

        setOnTouchListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);        // Render image
        drawOverlay(canvas);         // Render crop box
    }

    int getCropHoleRadius() {
        // Example: view 1080x1500 on a 1080x1920 display gives min(1080, 1080) * 0.47, or 507;
        // before layout the view size is 0 and only the display size is used.
        Point displaySize = getDisplaySize(getContext());
        int minDisplay = Math.min(displaySize.x, displaySize.y);
        int width = getWidth(), height = getHeight();
        int minScreen = Math.min(width, height);

        // Radius is 47% of the smaller of the view and display dimensions
        return (int) ((minScreen > 0 ? Math.min(minScreen, minDisplay) : minDisplay) * 0.47f);
    }

    // Whenever overlay bitmap needs to change size, reset overlay bitmap; free old, allocate new
    boolean updateBuffers(Canvas canvas) {
        boolean updated = false;
        int canvasWidth = canvas.getWidth(), canvasHeight = canvas.getHeight();

        // A zero-sized canvas is skipped, and a canvas that hasn't changed size reuses the current
        // buffer.
        if (canvasWidth > 0 && canvasHeight > 0 &&
                (canvasWidth != bufferWidth || canvasHeight != bufferHeight)) {
            // Set the current bitmap sizes
            bufferWidth = canvasWidth;
            bufferHeight = canvasHeight;

            // If overlayBitmap already exists then recycle it
            if (overlayBitmap != null)
                overlayBitmap.recycle();

            // Cleared before allocating, so a failed allocation leaves it null and drawOverlay
            // skips the overlay.
            overlayBitmap = null;

            // If allocation fails, reset the sizes so a later draw tries again
            try {
                // Allocate overlay bitmap
                overlayBitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888);
                overlayCanvas = new Canvas(overlayBitmap);
                updated = true;
            } catch (OutOfMemoryError oom) {
                // Zeroing the recorded size means the next draw sees a mismatch and tries again.
                bufferWidth = 0;
                bufferHeight = 0;
            }
        }

        return updated;
    }

    void drawOverlay(Canvas canvas) {
        updateBuffers(canvas);

        if(overlayBitmap == null || overlayCanvas == null)
            return;

        // Draw the overlay
        overlayBitmap.eraseColor(Color.TRANSPARENT);
        // The buffer is cleared to transparent and then filled with semi-transparent black each
        // frame, so the cut-out from the last frame doesn't linger.
        overlayCanvas.drawColor(Color.parseColor("#AA000000"));

        // These are the view's width and height; halving them gives the circle's center, the same
        // center used for cropRect.
        float left = getWidth(), top = getHeight();
        int radius = getCropHoleRadius();

        // Cut out the crop box 
        overlayCanvas.drawCircle(left / 2, top / 2, radius, clearPaint);

        // Then draw created overlay bitmap onto screen
        canvas.drawBitmap(overlayBitmap, 0, 0, null);

        // Draw the crop circle border
        canvas.drawCircle(left / 2, top / 2, radius, cropValid ? borderPaint : invalidBorderPaint);
    }

    public static Point getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Fits the image inside the padded space, centered, keeping its aspect ratio; with no
        // drawable the matrix is left alone.
        if (getDrawable() != null) {
            drawMatrix = getImageMatrix();

            int xAvailableSpace = (r - l) - getPaddingLeft() - getPaddingRight();
            int yAvailableSpace = (b - t) - getPaddingTop() - getPaddingBottom();

            imageWidth = getDrawable().getIntrinsicWidth();
            imageHeight = getDrawable().getIntrinsicHeight();

            // Calculate scale
            float s = Math.min(xAvailableSpace / imageWidth, yAvailableSpace / imageHeight);

            // Calculate translation
            float dx = (xAvailableSpace - imageWidth) / 2;
            // With the example, dx = -500 and dy = -100 move the image's center onto the space's
            // center (500, 400); scaling by 0.5 around that point then gives x 0..1000 and y
            // 150..650.
            float dy = (yAvailableSpace - imageHeight) / 2;

            drawMatrix.setScale(s, s, xAvailableSpace / 2f, yAvailableSpace / 2f);
            drawMatrix.preTranslate(dx, dy);
            setImageMatrix(drawMatrix);
        }

        return super.setFrame(l, t, r, b);
    }
    
    @Override
	public boolean onTouch(View v, MotionEvent event) {

		ImageView view = (ImageView) v;

		// Masking the action lets second-finger down and up events reach their own cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(drawMatrix);
			startPoint.set(event.getX(), event.getY());
			Log.d(TAG, "mode=DRAG" );
			mode = 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			Log.d(TAG, "oldDist=" + oldDist);
			// The zoom starts only when the fingers are more than 10 px apart, which avoids
			// dividing by a tiny spacing later.
			if (oldDist > 10f) {
				savedMatrix.set(drawMatrix);
				setMidPoint(midPoint, event);
				mode = 2;
				Log.d(TAG, "mode=ZOOM" );
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = 0;
			Log.d(TAG, "mode=NONE" );
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == 1) {
				// Each move starts from the matrix saved on touch-down and translates by the total
				// offset from the start point, not by the change since the last event.
				drawMatrix.set(savedMatrix);
				drawMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
			} else if (mode == 2) {
				float newDist = spacing(event);
				Log.d(TAG, "newDist=" + newDist);
				if (newDist > 10f) {
					drawMatrix.set(savedMatrix);
					// Example: fingers 200 px apart at start and 300 px now give 1.5, applied
					// around the midpoint saved when the zoom began.
					float scale = newDist / oldDist;
					drawMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
				}
			}
			break;
		}

		// The matrix is applied and validity rechecked on every event, including up, so the border
		// color follows the final position.
		view.setImageMatrix(drawMatrix);
		invalidate();
		
		cropValid = updateCropValid();

		return true;
	}
    
    public void zoomBy(int percent) {
    	// Percent is relative to the current zoom: 20 gives 1.2 and -20 gives 0.8, applied around
    	// the view center on top of any earlier scale.
    	float scale = 1 + (percent / 100f);
		drawMatrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);
    	setImageMatrix(drawMatrix);
		invalidate();
		
		cropValid = updateCropValid();
    }

	// Determine the space between the first two fingers
	private float spacing(MotionEvent event) {
		// Reads pointers 0 and 1, so the event must carry at least two pointers.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	// Calculate the mid point of the first two fingers
	private void setMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
    
    public boolean updateCropValid() {
    	// Stores and also returns the result, so callers can read it while the border state stays
    	// in step.
    	return cropValid = checkCropBounds();
    }

    /**
     * Returns null when there is no bitmap or before the first layout; with allOriginal false,
     * crop offsets that fall left of or above the image are clamped to 0.
     */
    public CropRect computeCropRect(boolean allOriginal) {
        CropRect rect = null;
        if (getBitmap() != null) {
            Matrix matrix = getImageMatrix();

            if (cropRect != null && matrix != null) {
                // Image scale and offsets 
                float[] vals = new float[9];
                matrix.getValues(vals);

                // Matrix values 0 and 4 are the x and y scales and 2 and 5 the translations; a
                // zero scale is replaced by 1 so the division can't fail.
                float s = vals [0] != 0 ? vals[0] : 1;
                // Crop side in image pixels: a 1014 px square at scale 0.5 gives 2028 - 1 = 2027.
                int cropSize = (int) (cropRect.width() / s) - 1;
                // The x and y offsets each use their own axis scale, while the size uses only the
                // x scale.
                int cropX = cropLeftOffset((int) vals[2], vals[0], allOriginal);
                int cropY = cropTopOffset((int) vals[5], vals[4], allOriginal);

                rect = new CropRect(cropX, cropY, cropX + cropSize, cropY + cropSize);
            }
        }

        return rect;
    }

    private boolean checkCropBounds() {
        CropRect rect = computeCropRect(true);
        return isCropRectValid(rect);
    }

    public boolean isCropRectValid(CropRect rect) {
        return rect != null && isCropInBounds(rect.left, rect.top, 
                rect.getWidth(), rect.getHeight());
    }

    private int cropLeftOffset(int matrixX, float scale, boolean allOriginal) {
        // Example: crop left 33 and image translation -100 give 133 view pixels, which at scale
        // 0.5 is image x 266.
        int result = (int) cropRect.left - matrixX;
        if (!allOriginal)
            result = Math.max(result, 0);
        return (int) (result / scale);
    }

    private int cropTopOffset(int matrixY, float scale, boolean allOriginal) {
        int result = (int) cropRect.top - matrixY;
        if (!allOriginal)
            result = Math.max(result, 0);
        return (int) (result / scale);
    }

    public boolean isCropInBounds (int x, int y, int width, int height) {
        // A 0 coordinate may come from a clamped or truncated offset, so the raw distance from the
        // image edge to the crop edge is checked again and a crop sticking out left or above is
        // rejected.
        if (x == 0 || y == 0) {
            Matrix matrix = getImageMatrix();

            if (cropRect == null || matrix == null) {
                return false;
            }

            // Image scale and offsets 
            float[] vals = new float[9];
            matrix .getValues(vals);

            int deltaX = (int) cropRect.left - (int) vals[2];
            int deltaY = (int) cropRect.top - (int) vals[5];

            if (deltaX < 0 || deltaY < 0) {
                return false;
            }
        }

        // Also requires the right and bottom edges to lie within the intrinsic size, e.g. x 266
        // plus width 2027 fits a 2000 px wide image only if it is 1734 or less.
        return x >= 0 && y >= 0 &&
                !(x + width > imageWidth) &&
                !(y + height > imageHeight);
    }

    private Bitmap getBitmap() {
        // Assumes the drawable is a BitmapDrawable; any other drawable type makes the cast throw.
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        return drawable != null ? drawable.getBitmap() : null;
    }

    public Bitmap getCroppedBitmap() {
        Bitmap source = getBitmap();
        
        // Computed with allOriginal true, so an image pulled away from the hole's top or left edge
        // fails the check instead of being clamped.
        CropRect rect = computeCropRect(true);
        if(rect == null || !isCropInBounds(rect.left, rect.top, rect.getWidth(), rect.getHeight()))
        	return null;
        
        // Cuts the square out of the source bitmap at the image-pixel coordinates computed above.
        return Bitmap.createBitmap(source, rect.left, rect.top, rect.getWidth(), rect.getHeight());
    }

    /**
     * Crop square in image pixels that can be passed through a Parcel; right and bottom are
     * exclusive edges, so width is right minus left.
     */
    public static class CropRect implements Parcelable {
        public int left, top, right, bottom;

        public CropRect(int l, int t, int r, int b) {
            left = l; top = t; right = r; bottom = b;
        }

        public CropRect() { }

        public int getWidth() {
            return right - left;
        }

        public int getHeight() {
            return bottom - top;
        }


        /**
         * Rebuilds a CropRect from a Parcel through the Parcel constructor.
         */
        public static final Parcelable.Creator<CropRect> CREATOR =
                new Parcelable.Creator<CropRect>() {
            public CropRect createFromParcel(Parcel in) {
                return new CropRect(in);
            }
            public CropRect[] newArray(int size) {
                return new CropRect[size];
            }
        };

        /**
         * Reads the fields in the order writeToParcel writes them; changing one order without the
         * other swaps coordinates.
         */
        public CropRect(Parcel in) {
            left = in.readInt();
            top = in.readInt();
            right = in.readInt();
            bottom = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Same field order the Parcel constructor reads back.
            out.writeInt(left);
            out.writeInt(top);
            out.writeInt(right);
            out.writeInt(bottom);
        }
    }
}
