package com.garrobex.mobile.mail.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

/**
 * WebView that decides per drag whether its parent may take the touch, and on API 19+ resizes its
 * own height after a pinch.
 */
public class AltoWebView extends WebView {
	
	private int mPointerCount = 0;
	private boolean mMultiTouch = false;
	float mDownX = 0.0f;
	float mDownY = 0.0f;
	int mStartHeight = 0;
	float scale = 1.0f;
	float baseScale = 1.0f;

	public AltoWebView(Context context) {
		super(context);
		// setDisplayZoomControls exists from API 11. Only the two-argument constructor also turns
		// off the built-in zoom controls.
		if (Build.VERSION.SDK_INT >= 11) {
	        getSettings().setDisplayZoomControls(false);
	    }
		
	}

	public AltoWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setBuiltInZoomControls(false);
		if (Build.VERSION.SDK_INT >= 11) {
	        getSettings().setDisplayZoomControls(false);
	    }	
	}	
	
	public AltoWebView(Context context, AttributeSet attrs,int defaultStyle) {
		super(context, attrs, defaultStyle);
		if (Build.VERSION.SDK_INT >= 11) {
	        getSettings().setDisplayZoomControls(false);
	    }	
	}
	
	// adjusts the layout height after a multi touch gesture changed the scale
	public void updateLayoutHeight(float oldScale, float newScale){
		// Below API 19 this method changes nothing.
		if (Build.VERSION.SDK_INT >= 19){
			// A scale of 1.0 or less counts as unset, so baseScale takes the first larger scale
			// and then stays fixed.
			if (baseScale <= 1.0f){
				baseScale = newScale;
			}
			scale = newScale;
			
			if (oldScale != newScale  && mMultiTouch){
				//scale change lets adjust the layout height
				final int currentHeight = getMeasuredHeight();
				final boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				// For example, old 1.0, new 1.5 and height 800 give 1200. An old scale of 0 keeps
				// the height.
				final int scaledHeight = (int) ((oldScale>0?newScale/oldScale:1) * currentHeight);
				// height limit: screen height minus seven 25dp steps
				final int stepHeight = (int) Math.ceil(25.0f * AppGlobals.appContext.getResources().getDisplayMetrics().density);
				// For example, density 2 gives 50px steps, so a 1920px screen gives a limit of
				// 1920 - 350 = 1570.
				final int heightLimit = Utils.getScreenSize(AppGlobals.appContext)[1] - stepHeight * 7;
				final int desiredHeight;
				// Zooming out within 5% above the base counts as near the base. With base 1.0,
				// 1.04 qualifies and 1.06 does not.
				if (newScale <=  oldScale && ((newScale > baseScale && ((newScale / baseScale) <= 1.05)) || newScale <= baseScale)){
					//zoomed out or still close to the base scale
					if (Build.VERSION.SDK_INT <= 19 &&  mStartHeight > getMeasuredHeight()){
						//allow user to scroll back as long as they were high enough to begin with but don't allow scrolling over this limit
						desiredHeight = mStartHeight;
					}else{
						desiredHeight = LayoutParams.WRAP_CONTENT;
					}
				}else{
			        // Only views that started under the limit grow with the scale. Taller ones are
			        // capped at the smaller of their start and current height.
			        if (mStartHeight < heightLimit){
			        	desiredHeight = scaledHeight;
			        }else{
			        	desiredHeight = Math.min(mStartHeight, getMeasuredHeight());
			        }				
				}
				
				// The parent must supply MarginLayoutParams, or this cast throws.
				ViewGroup.MarginLayoutParams params = (MarginLayoutParams) this.getLayoutParams();				
				
				// Landscape ignores desiredHeight.
				if (isLandscape){
					params.height = Math.min(mStartHeight, getMeasuredHeight());
				}else{
					params.height = desiredHeight;
				}
				
				this.setLayoutParams(params);
			}
		}
	}
	
	// decides whether the parent may take over the current drag
	boolean shouldAllowParentIntercept(int direction1, int direction2, float angle){
		// direction1: 2 = finger moved down, 1 = up, 0 = within 5px. direction2: 4 = right, 3 =
		// left, 0 = within 5px. Returns true when the parent may intercept.
		int contentHeight = getMeasuredHeight();
		boolean intercept = true;
		
		// A scale of exactly 1.0 is treated as not yet read.
		if (scale == 1.0f){
			scale = getScale();
		}
		
		// Content height in view pixels. For example, 1000 at scale 1.5 gives 1500.
		int webviewContentHeight = (int) Math.floor(getContentHeight() * scale);
			
		// Pulling down within 15px of the top, or up within 15px of the bottom, goes to the
		// parent. Otherwise only near-horizontal drags may.
		if ((getScrollY()> 15 || (direction1 != 2)) && (((webviewContentHeight-getScrollY()) > (contentHeight+15) || direction1 != 1)) ){
			if (direction2 == 3 || direction2 == 4){	
				// The parent keeps a horizontal drag only within 30 degrees, and only when the
				// page is at its left edge or fully scrolled right.
				if (!(Math.abs(angle) <= 30) || (getScrollX() != 0 && ((getScrollX()+getMeasuredWidth()) < computeHorizontalScrollRange()))){
					//steep drag or the page can still scroll horizontally
					intercept = false;
				}
			}else{
				intercept = false;
			}
		}else{
			intercept = true;
		}
		
 		return intercept;
	}
	
	@Override
	public void requestDisallowInterceptTouchEvent(boolean b) {
		// Exceptions here are logged, not rethrown.
		try{
			super.requestDisallowInterceptTouchEvent(b);
		} catch(Exception e){
			Logger2.error("AltoWebView:requestDisallowInterceptTouchEvent() exception:"+e.toString());
		}
	}
	
	/**
	 * Pointer tracking used below API 19. Here mMultiTouch is only ever set, never cleared.
	 */
	public void trackPointers(MotionEvent e){
		if (e.getPointerCount() > 1){
			mMultiTouch = true;
		}

		//track pointers
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN){
			mPointerCount++;
		}
		if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN){
			mPointerCount++;			
			// A second finger stops the parent from intercepting, so the pinch reaches the
			// WebView.
			if (mPointerCount>=2){
				requestDisallowInterceptTouchEvent(true);
			}
		}
		if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP){
			mPointerCount--;			
			if (mPointerCount < 2){
				requestDisallowInterceptTouchEvent(false);
			}
		}
		if (e.getActionMasked() == MotionEvent.ACTION_UP){
			mPointerCount--;			
		}	
	}


	@Override
    public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		float x = 0f;
		float y = 0f;
		int direction1 = 0;
		int direction2 = 0;
		float angle = 0f;
		
		// Below API 19 every event goes straight to super after pointer tracking.
		if (Build.VERSION.SDK_INT < 19){
			trackPointers(event);
		}else{
			x= event.getX();
			y=event.getY();
			// angle of the drag in degrees, normalised to a positive value
			angle = (float) (Math.toDegrees(Math.atan2(Math.abs(y - mDownY), Math.abs(x - mDownX))) + 360) % 360;
		    direction1 = Math.abs(y-mDownY)<= 5? 0 : y-mDownY > 0? 2:1;
		    direction2 = Math.abs(x-mDownX) <=5? 0 : x-mDownX > 0? 4:3;
			
			mPointerCount = event.getPointerCount();
			if (event.getPointerCount() > 1){
				mMultiTouch =true;			
			}

			switch (event.getActionMasked()) { 
				case MotionEvent.ACTION_DOWN:	
					// Saved at each touch down; updateLayoutHeight sizes against it.
					mStartHeight = getMeasuredHeight();
					mDownX =event.getX();
					mDownY =event.getY();
					if (scale <= 1.0f){
						scale = getScale();
					}
					if (baseScale <= 1.0f){
						baseScale = scale;
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					if (mPointerCount < 2){
						requestDisallowInterceptTouchEvent(false);
					}				
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					if (mPointerCount>=2){
						//if more than 2 fingers assume pinch to zoom
						requestDisallowInterceptTouchEvent(true);
					}
					break;
				case MotionEvent.ACTION_MOVE:			
					// Each single-finger move re-decides interception from the delta since the
					// previous event, because the reference point is reset.
					if (mPointerCount < 2){
						mMultiTouch = false;
						
					    //figure out the direction if we know what it is the just allow the event
						mDownY =y; // reset the diffs
						mDownX =x;
						if (shouldAllowParentIntercept(direction1, direction2, angle)){
							requestDisallowInterceptTouchEvent(false);	// pass the touch up to the parent to generate the flip or track the drag
						}else{
						    requestDisallowInterceptTouchEvent(true);
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					// at this point we must reset the down x and y
					mDownY =y;
					mDownX =x;
					if (shouldAllowParentIntercept(direction1, direction2, angle)){
						requestDisallowInterceptTouchEvent(false);	// pass the touch up to the parent to generate the flip or track the drag
					}else{
					    requestDisallowInterceptTouchEvent(true);
					}
					// Cancel returns true without passing the event to super.
					return handled;

				case MotionEvent.ACTION_UP:
				default:		
			}
		}
		
		// ACTION_UP and any other action only reach super.
		handled = super.onTouchEvent(event);

		return handled;    	
    }

}
