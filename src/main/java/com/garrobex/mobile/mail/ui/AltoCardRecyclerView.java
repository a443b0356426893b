/*
 * Lets the user swipe single cards in a list sideways while the list still scrolls vertically.
 * onInterceptTouchEvent watches each gesture from its down event. Once horizontal travel passes 40
 * pixels over a card that allows that direction, it claims the gesture. The touch listener then
 * feeds the travel to that card and releases it on up or cancel. swipeStartX, swiping and
 * activeCard carry the state between them, and other swiped cards are reset when a swipe starts or
 * a drag-scroll begins.
 */
package com.garrobex.mobile.mail.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AltoCardRecyclerView extends RecyclerView
{
	private boolean swiping = false;

	private float swipeStartX;

	private CardFrameLayout activeCard;

	private long lastScrollTime;

	/**
	 * Receives events once the list has intercepted them; returning true on a move consumes it, so
	 * the list does not scroll while a card follows the finger.
	 */
	private View.OnTouchListener touchListener = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			int action= MotionEventCompat.getActionMasked(event);

			if (action == MotionEvent.ACTION_MOVE)
			{
				float swipeDeltaX = event.getRawX() - swipeStartX;
				if (swiping && swipeDeltaX != 0 && activeCard != null)
				{
					activeCard.setSwipeAt(swipeDeltaX);
					return true;
				}
			}
			else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{
				if (activeCard != null)
					activeCard.onSwipeRelease();
				resetSwipe();
				activeCard = null;
			}

			return false;
		}
	};

	public AltoCardRecyclerView(Context context)
	{
		super(context);
		setOnTouchListener(touchListener);
	}

	public AltoCardRecyclerView(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		setOnTouchListener(touchListener);
	}

	public AltoCardRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setOnTouchListener(touchListener);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		int action= MotionEventCompat.getActionMasked(event);

		// Once a swipe is under way, every further event stays intercepted.
		boolean intercept = super.onInterceptTouchEvent(event) || swiping;

		if (action == MotionEvent.ACTION_DOWN)
		{
			swipeStartX = event.getRawX();
		}
		else if (action == MotionEvent.ACTION_MOVE)
		{
			float swipeDeltaX = event.getRawX() - swipeStartX;

			int touchSlop = 40;
			// Travel is raw screen x from the down point: a down at 100 and a move to 150 gives
			// 50, past the 40 slop, while a move to 130 leaves the decision to the list.
			if (Math.abs(swipeDeltaX) > touchSlop)
			{
				setCurrentCard(event);
				if (activeCard == null || !activeCard.isSwipeable())
				{
					resetSwipe();
					return false;
				}

				int swipeDirections = activeCard.getSwipeDirections();
				// bit 8: left swipe allowed
				if (swipeDeltaX < 0 && (swipeDirections & 8) == 0)
				{
					swiping = false;
					return false;
				}
				// bit 4: right swipe allowed
				if (swipeDeltaX > 0 && (swipeDirections & 4) == 0)
				{
					resetSwipe();
					return false;
				}

				swiping = true;
				intercept = true;
				closeOtherCards();
			}
		}
		else if (action == MotionEvent.ACTION_UP)
		{
			CardFrameLayout card = findCardAt(event);
			// A tap on a card that is already swiped open resets it and consumes the up event.
			if (card != null && card.isSwiped() && card.isTouchOnCard(event))
			{
				card.resetSwipe();
				return true;
			}
		}

		return intercept;
	}

	private void setCurrentCard(MotionEvent event)
	{
		activeCard = findCardAt(event);
	}

	private CardFrameLayout findCardAt(MotionEvent event)
	{
		Rect hit = new Rect();
		int childCount = getChildCount();

		int[] loc = new int[2];
		getLocationOnScreen(loc);
		// Child hit rects are in this view's coordinates, so raw screen positions are shifted by
		// its on-screen origin; the first child containing the point is returned only if it is a
		// card.
		int x = (int)event.getRawX() - loc[0];
		int y = (int)event.getRawY() - loc[1];

		for (int i = 0; i < childCount; i++)
		{
			View child = getChildAt(i);
			child.getHitRect(hit);
			if (hit.contains(x, y))
			{
				if (child instanceof CardFrameLayout)
					return (CardFrameLayout) child;
			}
		}

		return null;
	}

	private void resetSwipe()
	{
		swipeStartX = 0f;
		swiping = false;
	}

	@Override
	public void onScrollStateChanged(int state)
	{
		super.onScrollStateChanged(state);

		// Open cards are closed at most once per 300 ms of drag starts.
		if (state == SCROLL_STATE_DRAGGING && System.currentTimeMillis() - lastScrollTime > 300)
		{
			closeOtherCards();
			lastScrollTime = System.currentTimeMillis();
		}
	}

	private void closeOtherCards()
	{
		int childCount = getChildCount();

		for (int i = 0; i < childCount; i++)
		{
			View child = getChildAt(i);

			if (!(child instanceof CardFrameLayout))
				continue;

			if (child != activeCard && ((CardFrameLayout)child).isSwiped())
				((CardFrameLayout)child).resetSwipe();
		}
	}
}
