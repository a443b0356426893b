/*
 * Extends ListView so that it takes horizontal drags away from its rows once they pass the touch
 * slop. It keeps a copy of the current gesture's down event for other code to read, and it resizes
 * rows with suppressed actions in proportion to a scroll offset. The overscroll and scroll-range
 * overrides only call the superclass.
 */
package com.garrobex.mobile.mail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.garrobex.mobile.mail.ui.messagelist.card.MessageCardHolder;

public class MessageListView extends ListView
{
    /**
     * Kept so the touch slop can be read from ViewConfiguration the first time a touch event
     * arrives.
     */
    private Context context;

    public MessageListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context =  context;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY,int scrollX,int scrollY, int scrollRangeX,int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
    {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public int computeVerticalScrollRange()
    {
        return super.computeVerticalScrollRange();
    }

    /**
     * A copy of the down event for the current gesture; it is recycled on up or cancel, so it
     * should be read only while a gesture is in progress.
     */
    MotionEvent lastDownEvent;

    public MotionEvent getLastDownEvent()
    {
        return lastDownEvent;
    }

    int touchSlop = 0;
    float downX = 0;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        int action = ev.getAction();

        // The slop is looked up on the first intercepted event rather than in the constructor, and
        // then cached.
        if (touchSlop <= 0)
        {
            ViewConfiguration vc = ViewConfiguration.get(context);
            touchSlop = vc.getScaledTouchSlop();
        }

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                // obtain() makes a copy, because the framework reuses the passed event after
                // dispatch.
                lastDownEvent = MotionEvent.obtain(ev);
                // Raw screen coordinates keep the distance unaffected by the list's own scrolling.
                downX = ev.getRawX();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastDownEvent.recycle();
                break;

            case MotionEvent.ACTION_MOVE:
            {
                float x = ev.getRawX();
                float dx = Math.abs(downX - x);

                // Horizontal drags past the touch slop are taken from the children
                if ( touchSlop < dx)
                    return true;
            }
        }
        // Returning true during MOVE makes the framework send ACTION_CANCEL to the touched child
        // and deliver the rest of the gesture to this list's onTouchEvent.
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Only rows whose holder reports actions suppressed are resized, and their height is clamped
     * between the minimum and maximum bounds. Example: a 200 px row with offset 100 becomes 200 -
     * 10 = 190, then clamped to [minHeight, maxHeight]. A negative offset makes the row taller.
     */
    public void updateItemHeights(float offset, int maxHeight, int minHeight, int maxSelectedHeight, int minSelectedHeight)
    {
        int itemCount = getChildCount();

        for (int iterator = 0; iterator < itemCount; ++iterator)
        {
            View item = getChildAt(iterator);
            if( item instanceof MessageListItemLayout)
            {
                MessageListItemLayout list = (MessageListItemLayout) getChildAt(iterator);
                MessageCardHolder holder = (MessageCardHolder) list.getTag();

                if (holder != null)
                {
                    if (holder.isActionsSuppressed())
                    {
                        int hpx, minhpx;
                        // Selected rows use their own pair of bounds instead of the normal pair.
                        if (holder != null && holder.isSelected())
                        {
                            hpx = maxSelectedHeight;
                            minhpx = minSelectedHeight;
                        }
                        else
                        {
                            hpx = maxHeight;
                            minhpx = minHeight;
                        }

                        int height = (int) Math.max(Math.min(list.getHeight() + (offset * -1 / 10), hpx), minhpx);
                        setItemHeight(list, height);
                    }
                }
            }
        }
    }

    private void setItemHeight( View item, int height)
    {
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) item.getLayoutParams();
        if (params != null)
            params.height = height;
        // setLayoutParams requests a new layout, so the new height is applied on the next pass.
        item.setLayoutParams(params);
    }

}
