/*
 * Handles touches on an image so that one finger pans it and two fingers pinch-zoom it.
 * ImageZoomState holds the scale and offset and turns them into the ImageView's image matrix.
 * touchMode tracks the gesture (0 idle, 1 pan, 2 pinch) from down, pointer-down and up events.
 * While panning, the state decides whether the container's parent may take the touch stream, so an
 * outer swipe can take over when the image is unzoomed, at its left edge or not moving. The
 * callback hears of each zoom step, and of a finger lift that comes more than swipeTimeoutMillis
 * after a pinch ended.
 */
package com.garrobex.mobile.mail.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrobex.mobile.mail.utils.Utils;

public class ImageZoomTouchListener implements View.OnTouchListener {

	int touchMode = 0;
	PointF lastTouch = new PointF();
	PointF midpoint = new PointF();
	float lastDistance = 1f;
	ZoomGestureListener callback;

	FrameLayout container;
	ImageZoomState zoomState;

	int swipeTimeoutMillis = 1000;
	/**
	 * Set when a pinch ends and also at construction, so lifts within the first second skip
	 * onSwipeTimeout as well.
	 */
	long lastTouchTime = System.currentTimeMillis();

	public ImageZoomTouchListener(ZoomGestureListener callback, FrameLayout container, ImageView imageView) {
		super();
		this.callback = callback;
		this.container = container;
		zoomState = new ImageZoomState(container, imageView);
	}

	/**
	 * After this, onTouch consumes every event without acting on it.
	 */
	public void release() {
		callback = null;
		container = null;
		zoomState = null;
	}

	private void blockParentIntercept() {
		container.requestDisallowInterceptTouchEvent(true);
	}

	private void allowParentIntercept() {
		container.requestDisallowInterceptTouchEvent(false);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (callback == null || container == null || zoomState == null) {
			return true;
		}
		// A hidden image swallows touches without panning or zooming.
		if (zoomState != null && zoomState.imageView != null) {
			if (zoomState.imageView.getVisibility() != View.VISIBLE) {
				return true;
			}
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastTouch.set(event.getX(), event.getY());
			setTouchMode(1);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastDistance = spacing(event);
			// A pinch starts only when the fingers are more than 10 px apart, which also keeps
			// lastDistance away from zero before it is used as a divisor.
			if (lastDistance > 10f) {
				computeMidpoint(midpoint, event);
				setTouchMode(2);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == 1) {
				// panning
				String direction = event.getY() > lastTouch.y ? "down" : "up";
				zoomState.scrollBy(event.getX() - lastTouch.x, event.getY()
						- lastTouch.y, direction);
				lastTouch.set(event.getX(), event.getY());
			} else if (touchMode == 2) {
				// zooming
				float distance = spacing(event);
				if (distance > 10f) {
					// Each scale step is relative to the previous move: fingers going from 100 to
					// 120 px apart give 1.2, and lastDistance becomes 120 for the next event. The
					// midpoint stays where the pinch began.
					float scale = distance / lastDistance;
					lastDistance = distance;
					zoomState.zoomBy(scale, midpoint);
					if (callback != null) {
						callback.onZoomChanged();
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Runs before the mode reset, so a lift that ends a pinch still sees mode 2 and
			// reports no timeout.
			notifySwipeTimeout();
			setTouchMode(0);
			break;
		}
		return true;
	}

	/**
	 * Leaving pinch mode records the time that notifySwipeTimeout measures from.
	 */
	void setTouchMode(int newMode) {
		if (touchMode == 2 && newMode != 2) {
			lastTouchTime = System.currentTimeMillis();
		}
		touchMode = newMode;
	}

	void notifySwipeTimeout() {
		if (System.currentTimeMillis() - lastTouchTime > swipeTimeoutMillis) {
			if (callback != null && touchMode != 2) {
				callback.onSwipeTimeout();
			}
		}
	}

	/**
	 * Reads pointers 0 and 1, so it is called only for events that carry at least two pointers.
	 */
	private float spacing(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	private void computeMidpoint(PointF point, MotionEvent event) {
		point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	}

	/** Captures the current state of the zoom settings. */
	class ImageZoomState {

		float scale;
		PointF translation = new PointF(0, 0);
		View view;
		Matrix matrix;
		ImageView imageView;

		final int stallLimit = 10;
		int stableFrames = 0;
		float lastX = 0;

		@SuppressLint("NewApi")
		ImageZoomState(View v, ImageView imgV) {
			scale = minScale();
			view = v;
			imageView = imgV;
			matrix = new Matrix();
			applyMatrix();

			// The matrix depends on the view and bitmap sizes, so it is rebuilt whenever the image
			// view is laid out again.
			imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
						int oldBottom) {
					applyMatrix();
				}
			});
		}

		/** Zoom the image by the specified amount around the provided midpoint. */
		public void zoomBy(float scaleBy, PointF midpoint) {

			float lastScale = scale;
			scale = scale * scaleBy;
			// The scale is clamped to between minScale (1) and 8.
			scale = Math.min(8, Math.max(minScale(), scale));

			float viewWidth = view.getWidth();
			float viewHeight = view.getHeight();

			float newWidth = viewWidth * scale;
			float newHeight = viewHeight * scale;

			// translation is adjusted so that the content point under the midpoint stays under it.
			// Example: a 1000 px wide view at scale 1 with no offset, midpoint x 500, step 2. The
			// old fraction is 500/1000 = 0.5 and the new one is 500/2000 = 0.25, so translation.x
			// moves by (0.25 - 0.5) * 2000 = -500, and (500 + 500) / 2000 is again 0.5.
			float scaleXLast = midpoint.x - translation.x;
			float scaleYLast = midpoint.y - translation.y;
			scaleXLast /= viewWidth * lastScale;
			scaleYLast /= viewHeight * lastScale;

			float scaleXNew = midpoint.x - translation.x;
			float scaleYNew = midpoint.y - translation.y;
			scaleXNew /= newWidth;
			scaleYNew /= newHeight;

			translation.x += (scaleXNew - scaleXLast) * newWidth;
			translation.y += (scaleYNew - scaleYLast) * newHeight;

			applyMatrix();
		}

		/** Scroll the zoomed-in image by the indicated amount. */
		public void scrollBy(float x, float y, String direction) {
			boolean resetZoomDistance = false;
			try {
				// r ends as the drawable's bounds mapped through the current matrix, which is
				// where the image sits on screen; with no drawable it stays empty.
				RectF r = new RectF();
				int height;
				ImageView imageView = this.imageView;
				height = imageView.getHeight();

				{
					Matrix m = new Matrix();
					m.set(matrix);

					Drawable d = imageView.getDrawable();
					if (d != null) {
						int w = d.getIntrinsicWidth();
						int h = d.getIntrinsicHeight();
						r.set(0, 0, w, h);
						m.mapRect(r);
					}
				}

				{
					// Vertical movement is dropped in two cases: dragging down while the image top
					// is already below the view top, or dragging up while the image bottom already
					// lies within the view height. The == checks match because onTouch passes
					// these same string literals.
					if (direction == "down" && r.top > 0) {
						y = 0;
					} else if (direction == "up" && r.top <= 0 && height - r.top >= r.height()) {
						y = 0;
					}
				}
			} catch (Exception e) {
				Utils.logException(e);
			}

			// stableFrames counts consecutive calls in which translation.x did not change. After
			// ten such calls the next one sets resetZoomDistance, and any change restarts the
			// count.
			if (stableFrames <= stallLimit) {
				if (lastX != translation.x) {
					lastX = translation.x;
					stableFrames = 0;
				} else if (stableFrames >= stallLimit) {
					stableFrames = 0;
					resetZoomDistance = true;
				} else {
					stableFrames++;
				}
			} else {
				stableFrames = 0;
			}

			// Decided from the offset before this move is added. applyMatrix clamps translation.x
			// to 0 at the left edge and to a fixed value at the right, so an image pushed against
			// either edge lets the parent intercept, directly or through the stall count.
			if (scale == minScale() || translation.x == 0 || resetZoomDistance) {
				allowParentIntercept();
			} else {
				blockParentIntercept();
			}

			translation.x += x;
			translation.y += y;

			applyMatrix();
		}

		private float minScale() {
			return 1f;
		}

		/** Called whenever settings have changed. Applies the current scale and pan settings. */
		public void applyMatrix() {

			float viewWidth = view.getWidth();
			float viewHeight = view.getHeight();

			// At scale 1 or below the image cannot be offset. Above that, each offset is kept in
			// [-(scale - 1) * size, 0]; at scale 2 in a 1000 px wide view, translation.x stays
			// between -1000 and 0.
			if (scale <= 1f) {
				translation.x = 0;
				translation.y = 0;
			} else {
				float limitX = (scale - 1f) * view.getWidth();
				float limitY = (scale - 1f) * view.getHeight();
				translation.x = Math.max(-limitX, Math.min(0, translation.x));
				translation.y = Math.max(-limitY, Math.min(0, translation.y));
			}

			// The matrix is applied only for the MATRIX scale type and a drawable that is a
			// BitmapDrawable holding a bitmap.
			if (imageView.getScaleType() == ImageView.ScaleType.MATRIX) {
				Drawable d = imageView.getDrawable();
				if (d != null) {
					Bitmap bmap = ((BitmapDrawable) d).getBitmap();
					if (bmap != null) {
						float bwidth = bmap.getWidth();
						float bheight = bmap.getHeight();
						// fitScale fits the whole bitmap in the view, and the offsets centre it
						// and grow with scale. For a 1000 x 2000 view and a 500 x 500 bitmap,
						// fitScale is min(2, 4) = 2, transX is 0 and transY is 0.5 * (2000 - 1000)
						// * scale = 500 * scale.
						float fitScale = Math.min(viewWidth / bwidth, viewHeight / bheight);

						matrix.postScale(fitScale * scale, fitScale * scale);
						matrix.reset();
						matrix.postScale(fitScale * scale, fitScale * scale);
						float transX = .5f * (viewWidth - (bwidth * fitScale)) * scale;
						float transY = .5f * (viewHeight - (bheight * fitScale)) * scale;
						matrix.postTranslate(transX + translation.x, transY + translation.y);

						imageView.setImageMatrix(matrix);
					}
				}
			}
		}
	}

	public interface ZoomGestureListener {
		public void onZoomChanged();

		public void onSwipeTimeout();
	}

}
