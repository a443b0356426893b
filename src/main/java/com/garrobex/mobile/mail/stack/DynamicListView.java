package com.garrobex.mobile.mail.stack;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.data.Filter;

import java.util.ArrayList;

public class DynamicListView extends ListView {

    BitmapDrawable hoverDrawable;
    /** Base value for the auto-scroll step; it is multiplied by the screen density. */
    private final int scrollZoneDp = 36;
    private final int scrollDelayMs = 200;
    private static final TypeEvaluator<Rect> boundsEvaluator = new RectEvaluator();
    private Rect originBounds; // Where the hovered drawable started.
    private Rect hoverBounds; // We move the hovered drawable around during reordering.
    private final int initialIndex = 0;
    public ArrayList<Filter> filters = null;
    /** Used to determine which direction the user is moving while dragging. */
    private int currentY = -1;

    /** The y coordinate of the touch event that the drag offset is measured from. */
    int downY = -1;
    /** The x coordinate of the initial touch event. */
    int downX = -1;
    /** Extra vertical offset applied to the hover drawable. */
    int hoverOffset = 0;
    /** True while an item is being dragged. */
    boolean isReordering = false;
    /** True while the list is auto-scrolling during a drag. */
    boolean shouldAutoScroll = false;
    /** The number of pixels to scroll the list by when auto-scrolling. */
    private int scrollStep = 0;

    /** Marks an invalid item ID. */
    private final int noId = -1;
    //These are the IDs for the adapter view item IDs.
    long aboveItemId = -1;
    long mobileItemId = -1;
    long belowItemId = -1;

    /** Because the pointer ID can change when a pointer is released, it's important to track the
     * ID for the initial starting pointer. */
    private final int noPointerId = -1;
    private int activePointerId = -1;

    /** Set when the drop animation has to wait for pending updates. */
    boolean isWaitingForAnimation = false;
    int pendingUpdates = 0;
    /** Whether a drag starts from a long click instead of a touch on the item's icon. */
    boolean longClickEnabled = false;

    public DynamicListView(Context context) {
        super(context);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        // Called from each constructor after the field initializers run, so longClickEnabled is
        // still false here unless init is called again later.
        if (longClickEnabled == true) {
            setOnItemLongClickListener(longClickListener);
        }
        setOnScrollListener(scrollListener);
        float density = context.getResources().getDisplayMetrics().density;
        // For example, 36 * density 2.0 gives 72 px per step, and density 3.0 gives 108 px.
        scrollStep = (int) ((float)(scrollZoneDp) * density);
    }

    /**
     * Listens for long clicks on any items in the listview.
     */
    private AdapterView.OnItemLongClickListener longClickListener = new DragLongClickListener(this);

    /**
     * Creates the hover cell with the appropriate bitmap and of appropriate
     * size. The hover cell's BitmapDrawable is drawn on top of the bitmap every
     * single time an invalidate call is made.
     */
    private BitmapDrawable createHoverDrawable(View view) {

        // Create a copy of the Rect member variables.
        int w = view.getWidth();
        int h = view.getHeight();
        int top = view.getTop();
        int left = view.getLeft();

        Bitmap b = createBitmapWithBorder(view);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), b);

        originBounds = new Rect(left, top, left + w, top + h);
        // hoverBounds is a separate copy, so it can move while originBounds stays the anchor the
        // drag offset is added to.
        hoverBounds = new Rect(originBounds);

        drawable.setBounds(hoverBounds);

        return drawable;
    }

    /** Draws a black border over the screenshot of the view passed in. */
    private Bitmap createBitmapWithBorder(View view) {
        Bitmap bitmap = captureViewBitmap(view);
        Canvas can = new Canvas(bitmap);

        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 draws a one-pixel hairline at any scale.
        paint.setStrokeWidth(0);
        paint.setColor(Color.BLACK);

        can.drawBitmap(bitmap, 0, 0, null);
        can.drawRect(rect, paint);

        // Washes a translucent white over the whole snapshot.
        can.drawARGB(0x24, 0xff, 0xff, 0xff);
        return bitmap;
    }

    private Bitmap captureViewBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Stores a reference to the views above and below the item currently
     * corresponding to the hover cell. It is important to note that if this
     * item is either at the top or bottom of the list, aboveItemId or belowItemId
     * may be invalid.
     */
    private void updateNeighborIds(long mobileId) {
        int position = getPositionForId(mobileId);
        ListAdapter adapter = getAdapter();
        aboveItemId = adapter.getItemId(position - 1);
        belowItemId = adapter.getItemId(position + 1);
    }

    /**
     * Retrieves the view in the list corresponding to itemID
     */
    public View getViewForId(long itemId) {
        int firstVisiblePosition = getFirstVisiblePosition();
        ListAdapter adapter = getAdapter();
        // Only visible children are searched, so an item scrolled off screen yields null here and
        // -1 from getPositionForId.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            int position = firstVisiblePosition + i;
            long id = adapter.getItemId(position);
            if (id == itemId) {
                return v;
            }
        }
        return null;
    }

    public int getPositionForId(long itemId) {
        View v = getViewForId(itemId);
        if (v == null) {
            return -1;
        } else {
            return getPositionForView(v);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the hover cell stays on top of the rows.
        if (hoverDrawable != null) {
            hoverDrawable.draw(canvas);
        }
    }

	@Override
    public boolean onTouchEvent(MotionEvent event) {

        // Masking strips the pointer index, so a secondary pointer going down or up still matches
        // the plain cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Finger went down
                downX = (int) event.getX();
                downY = (int) event.getY();
                activePointerId = event.getPointerId(0);
                if (longClickEnabled == false) {
                        startDrag(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Finger came up
            	stopDrag();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                /* If a multitouch event took place and the original touch dictating
                 * the movement of the hover cell has ended, then the dragging event
                 * ends and the hover cell is animated to its corresponding position
                 * in the ListView. */
                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                        MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                // Only the pointer that started the drag can end it.
                final int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                	stopDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                /**
                 * This is called when you are dragging.
                 */
                if (activePointerId == noPointerId) {
                    break;
                }
                // Follows the starting pointer by ID, because its index can shift when other
                // pointers lift.
                pointerIndex = event.findPointerIndex(activePointerId);
                currentY = (int) event.getY(pointerIndex);

                int deltaY = currentY - downY;
                if (isReordering && hoverDrawable != null) {
                    /* Update the position of the hover cell.*/
                    hoverBounds.offsetTo(originBounds.left, originBounds.top + deltaY + hoverOffset);
                    hoverDrawable.setBounds(hoverBounds);

                    invalidate();
                    swapWithNeighbor();
                    // Cleared first so the flag reflects only this move's scroll check.
                    shouldAutoScroll = false;
                    updateAutoScroll();
                    // The drag consumes the move; the list itself does not scroll.
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Touch cancelled
                cancelDrag();
                break;
        }
        return super.onTouchEvent(event);
    }


    /**
     * Starts reordering only when the touch lands on the icon of a
     * reorderable item; otherwise the list scrolls normally.
     */
    void startDrag(MotionEvent event) {
        // pointToPosition returns an adapter position, so the first visible position is subtracted
        // to get the child index. For example, position 12 with first visible 10 gives child 2.
        int position = pointToPosition(downX, downY);
        if (position != INVALID_POSITION) {
        	
            View area=getChildAt(position - getFirstVisiblePosition());
            if(area!=null){
            	
            	int tag=area.getId();
            	if(tag != R.id.reorder_stack_item_root){
            		return;
            	}

            	// Raw screen coordinates are used because isPointInIcon compares against
            	// getLocationOnScreen.
            	boolean isIcon = isPointInIcon((ViewGroup)area,(int) event.getRawX(), (int) event.getRawY());

            	if  (!isIcon){
            		return;
            	}
            } else {
            	return;
            }

            //mobile item is actually the starting point and does not change
            hoverOffset = 0;
            mobileItemId = getAdapter().getItemId(position);
            // An item whose adapter ID equals noId can never be dragged.
            if (mobileItemId != noId) {
                hoverDrawable = createHoverDrawable(area);
                // The real row is hidden so that only the hover copy shows while dragging.
                area.setVisibility(View.INVISIBLE);
                isReordering = true;
                updateNeighborIds(mobileItemId);
            }
        }
    }

    boolean isPointInIcon(ViewGroup area,int screenX,int screenY){

		if (area==null) return false;

    	View view = (View)area.findViewById(R.id.stack_nav_item_icon);
    	if(view==null) return false;

    	int[] location = new int[2];
    	view.getLocationOnScreen(location);
    	Rect window = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());

    	return window.contains(screenX, screenY);	
    }


    /**
     * Determines if the next or previous adapter view Id should be swapped with
     * the current adapter view Id.
     */
    final void swapWithNeighbor() {
        final int deltaY = currentY - downY;
        // The same top that onTouchEvent gives the hover drawable, computed again from the current
        // offsets.
        int hoverViewTop = originBounds.top + hoverOffset + deltaY;

        View mobileView = getViewForId(mobileItemId);
        View belowView = getViewForId(belowItemId);
        View aboveView = getViewForId(aboveItemId);

        // A swap fires once the hover top crosses the neighbour's top edge, which takes about a
        // full row of travel.
        boolean isBelow = (belowView != null) && (hoverViewTop > belowView.getTop());
        boolean isAbove = (aboveView != null) && (hoverViewTop < aboveView.getTop());

        if (isBelow || isAbove) {

            final long swapId = isBelow ? belowItemId : aboveItemId;
            View v = isBelow ? belowView : aboveView;

            int mobilePos = getPositionForView(mobileView);

            if (v == null){
                updateNeighborIds(mobileItemId);
            } else {

                // swap mobile and v
                int vPos = getPositionForView(v);

                if(filters!=null) {

                	// Adapter positions are used as indices into filters, so filters must hold the
                	// adapter's items in adapter order. With filters null the adapter is refreshed
                	// but the order is unchanged.
                	swapItems(filters, mobilePos, vPos);
                }

                ((BaseAdapter) getAdapter()).notifyDataSetChanged();

                // Resets the drag origin so the next swap is measured from this point, not from
                // the first touch.
                downY = currentY;
                // Read before relayout, so the pre-draw listener still has the row's old top.
                final int originalTop = v.getTop();

                mobileView.setVisibility(View.VISIBLE);
                // After rebinding, v's row holds the dragged item, so that row is the one hidden.
                v.setVisibility(View.INVISIBLE);

                updateNeighborIds(mobileItemId);
                final ViewTreeObserver observer = getViewTreeObserver();
                final int deltaYTotal = deltaY;

                observer.addOnPreDrawListener(new PreDrawListener(this, observer, swapId, deltaYTotal, originalTop));
            }
        }
    }

    private void swapItems(ArrayList<Filter> list, int pos1, int pos2) {
        Filter temp = list.get(pos1);
        list.set(pos1, list.get(pos2));
        list.set(pos2, temp);
    }

    private AbsListView.OnScrollListener scrollListener = new ScrollListener(this);

    final void stopDrag() {
        View mobileView = getViewForId(mobileItemId);
        if (isReordering || isWaitingForAnimation) {
            isReordering = false;
            isWaitingForAnimation = false;
            shouldAutoScroll = false;
            activePointerId = noPointerId;
            // While updates are pending, the drop animation is deferred and isWaitingForAnimation
            // stays set.
            if (pendingUpdates != 0) {
                isWaitingForAnimation = true;
            } else {
                // Animate the hover drawable back onto the dragged item's position
                hoverBounds.offsetTo(originBounds.left, mobileView.getTop());

                ObjectAnimator hoverViewAnimator =
                        ObjectAnimator.ofObject(hoverDrawable, "bounds", boundsEvaluator, hoverBounds);
                hoverViewAnimator.addUpdateListener(new HoverUpdateListener(this));
                hoverViewAnimator.addListener(new HoverAnimationListener(this, mobileView));
                hoverViewAnimator.start();
            }
        } else {
            cancelDrag();
        }
    }

    private void cancelDrag() {
        View mobileView = getViewForId(mobileItemId);
        // Stale IDs are left alone when no drag is active.
        if (isReordering) {
            aboveItemId = noId;
            mobileItemId = noId;
            belowItemId = noId;
            mobileView.setVisibility(View.VISIBLE);
            // With hoverDrawable null, dispatchDraw stops drawing the hover cell.
            hoverDrawable = null;
            invalidate();
        }
        isReordering = false;
        shouldAutoScroll = false;
        activePointerId = noPointerId;
    }

    final void updateAutoScroll() {
        shouldAutoScroll = scrollIfNeeded(hoverBounds);
    }

    public boolean scrollIfNeeded(Rect hoverRect) {

        int range = computeVerticalScrollRange();
        int offset = computeVerticalScrollOffset();
        int height = getHeight();
        int extent = computeVerticalScrollExtent();
        int top = hoverRect.top;
        int heightHoverRect = hoverRect.height();

        // Scrolls up only when the hover cell touches the top edge and content exists above.
        if (top <= 0 && offset > 0) {
            // A duration of 0 makes each step move immediately.
            smoothScrollBy(-scrollStep, 0);
            return true;
        }

        // For example, with range 2000, offset 1500 and extent 500 the list is at its end, so it
        // does not scroll down.
        if (top + heightHoverRect >= height && (offset + extent) < range) {
            smoothScrollBy(scrollStep, 0);
            return true;
        }

        return false;
    }

    public void setDataList(ArrayList<Filter> filters) {
        this.filters = filters;
    }

}
