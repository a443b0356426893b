/*
 * Turns touches on the message list into three gestures: sideways row swipes that reveal action
 * panels and may commit a row action, a downward pull at the top reported to PullListener, and
 * two-finger pinches reported as numeric codes to SwipeActionListener. onTouch sends each event
 * either to the pull handlers or to a branch for its action: down resolves the touched row through
 * setupItemViews, move slides the row and resizes the action layouts, and up commits, parks the
 * row partly open, or animates it back. At release the current row's views are copied into the
 * last* fields, and later return and reset calls act on those copies.
 */
package com.garrobex.mobile.mail.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.ui.messagelist.card.MessageCardHolder;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

/**
 * Attach as the touch listener of an AbsListView, since isListAtTop casts the touched view to one,
 * and also pass the MessageListView to the constructor; touch, scroll and animator callbacks all
 * change the fields below.
 */
public class MessageListSwipeListener
  implements View.OnTouchListener
{
  private MessageListView listView;
  /**
   * Raw screen x of the gesture's down event. A value below 1 means no down is recorded, and
   * ACTION_MOVE then replays one before measuring.
   */
  private float downX;
  private int touchSlop;
  private int minFlingVelocity;
  private int maxFlingVelocity;
  private long animationDuration;
  /**
   * Obtained on each accepted down and recycled in endSwipe. While it is null, ACTION_UP exits
   * early and ACTION_MOVE stops before moving anything.
   */
  private VelocityTracker velocityTracker;
  private SwipeActionListener swipeActionListener;
  private PullListener pullListener;
  private SwipeCompleteListener swipeCompleteListener;
  /**
   * Views of the row under the current gesture, filled by setupItemViews; the last* fields copy
   * them at release so return, dismiss and reset still reach the released row after a new down
   * replaces these.
   */
  private View swipeView;
  private View actionsView;
  private View lastSwipeView;
  private View lastActionsView;
  private MessageListItemLayout itemLayout;
  private MessageListItemLayout lastItemLayout;
  /**
   * List width in pixels, reread on every onTouch; every swipe threshold and action width below is
   * a fraction of it.
   */
  private int viewWidth = 1;
  RelativeLayout actionsLayout;
  RelativeLayout leftActionsLayout;
  LinearLayout singleButtonLayout;
  LinearLayout primaryButtonLayout;
  LinearLayout secondaryButtonLayout;
  LinearLayout moreButtonLayout;
  LinearLayout priorityButtonLayout;
  RelativeLayout lastLeftActionsLayout;
  RelativeLayout lastActionsLayout;
  private boolean swiping;
  /**
   * Item id of the row being swiped: -1 after a committed swipe releases the views, and 0 when a
   * row is closed or not swipeable. A nonzero value that differs from the touched row's id marks a
   * touch on a different row.
   */
  public int swipeItemType = -1;
  /**
   * Sideways offset of the swiped row; while nonzero, a second finger going down is consumed
   * without starting a pinch.
   */
  public float swipeOffset = 0.0F;
  private boolean paused = false;
  private int scrollState = 0;
  private boolean pullStarted = false;
  private boolean pulling = false;
  /**
   * 2 while a two-finger gesture is active, which sends moves to the pinch branch and blocks a
   * pull start; 0 otherwise.
   */
  private int pointerState;
  /**
   * Last pinch code sent to SwipeActionListener; updateRefreshEnabled allows refresh only while it
   * is 0.
   */
  private int gestureType;
  private int pullOffsetStart;
  private int pullY;
  private int pullStartY;
  private int lastFirstVisible = 0;

  /**
   * Stage of the current drag: 0 below a quarter of the width, 2 between a quarter and a half, 1
   * past a half. A release commits the row action only at stage 1.
   */
  int swipeState = 0;
  int lastSwipeState = 0;
  /**
   * Action panel width from the previous left-drag frame, compared with the current drag to tell
   * whether the finger is heading back toward rest.
   */
  float lastSwipeOffset = 0;
  /**
   * Set once a left drag reaches stage 1; while it is set, a shrinking drag keeps measuring the
   * panel from the stage-1 position instead of jumping to the raw offset.
   */
  boolean awaitingDismiss = false;
  /**
   * 0 when no row is open, 1 for a right drag and 2 for a left drag; once set it keeps its value
   * in ACTION_MOVE until a reset clears it.
   */
  int swipeDirection = 0;
  float screenWidth = 1000;
  boolean debugLogging = false;
  float lastSwipeDistance = 0;
  private float startDistance = 0.0F;
  private float scale = 1.0F;
  /**
   * Time a pinch ended; isInCooldown measures its 200 ms from here.
   */
  private long lastTouchTime = 0L;
  private boolean scrolling = false;
  /**
   * Set when a release leaves a row parked partly open. The next drag then starts from that
   * position, and a down on a different row first returns the parked one.
   */
  private boolean animating = false;

  private int loadThreshold;

  /**
   * Posted instead of updating directly during the post-pinch cooldown; removeCallbacks before
   * each post keeps one copy queued from this path.
   */
  private Runnable scrollRunnable = new Runnable()
  {
    public void run() {
      MessageListSwipeListener.this.updateRefreshEnabled();
    }
  };

  /**
   * Reads the touch slop and fling velocity limits scaled for the display, and the row animation
   * duration from resources. swipeActionListener must not be null, because several touch branches
   * call it directly.
   */
  public MessageListSwipeListener(MessageListView listView, SwipeActionListener swipeActionListener, PullListener pullListener)
  {
    ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
    Resources res = listView.getContext().getResources();
    this.touchSlop = vc.getScaledTouchSlop();
    this.minFlingVelocity = vc.getScaledMinimumFlingVelocity();
    this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();

    this.animationDuration = res.getInteger(R.integer.msg_list_swipe_row_animation_duration);

    this.listView = listView;
    this.swipeActionListener = swipeActionListener;
    this.screenWidth = Utils.getScreenSize(this.listView.getContext())[0];
    this.pullListener = pullListener;
  }

  /**
   * Rereads the width and animates any last swiped row back, so an open row does not keep offsets
   * computed for the old width.
   */
  public void onViewWidthChanged()
  {
    this.viewWidth = this.listView.getWidth();
    resetSwipeWidth();
  }

  /**
   * Stores the negation of the argument: the scroll listener passes false when scrolling starts,
   * which sets the paused field, and true when the list goes idle, which clears it.
   */
  public void setPaused(boolean paused)
  {
    if (this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", "mPaused : " + !paused);
    this.paused = (!paused);
  }

  /**
   * A stored value of 2 makes isScrollLocked true, so releases bail out and moves are left to the
   * list.
   */
  public void setScrollState(int scrollState) {
    this.scrollState = scrollState;
  }

  /**
   * Builds a scroll listener that keeps the scrolling flag, pause state, refresh permission,
   * top-reached and pagination notices in step with the list's scrolling.
   */
  public AbsListView.OnScrollListener createScrollListener() {
    return new AbsListView.OnScrollListener() {
      private int previousFirstVisible = -1;

      public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (MessageListSwipeListener.this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", "onScrollStateChanged " + scrollState);
        // When idle, swipes resume unless the stored scroll state is 2, and code 3 is reported;
        // any other state sets scrolling, pauses and reports code 2.
        if (scrollState == 0) {
          MessageListSwipeListener.this.scrolling = false;
          if (MessageListSwipeListener.this.scrollState != 2)
            MessageListSwipeListener.this.setPaused(true);
          MessageListSwipeListener.this.swipeActionListener.onSwipeStateChanged(3, null, 0);
        } else {
          MessageListSwipeListener.this.scrolling = true;
          MessageListSwipeListener.this.setPaused(false);
          MessageListSwipeListener.this.swipeActionListener.onSwipeStateChanged(2, null, 0);
        }
      }

      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
      {
        // Fires whenever the first child's top edge sits exactly at 0, so it can repeat on every
        // scroll callback while the list rests there.
        if ((MessageListSwipeListener.this.listView != null) && (MessageListSwipeListener.this.listView.getChildAt(0) != null) && (MessageListSwipeListener.this.listView.getChildAt(0).getTop() == 0) && 
          (MessageListSwipeListener.this.swipeActionListener != null)) {
          MessageListSwipeListener.this.swipeActionListener.onTopReached();
        }

        // During the 200 ms after a pinch, the refresh update is deferred to a posted run rather
        // than skipped.
        if (!MessageListSwipeListener.this.isInCooldown()) {
          MessageListSwipeListener.this.updateRefreshEnabled();
        } else if (MessageListSwipeListener.this.listView != null) {
          MessageListSwipeListener.this.listView.removeCallbacks(MessageListSwipeListener.this.scrollRunnable);
          MessageListSwipeListener.this.listView.post(MessageListSwipeListener.this.scrollRunnable);
        }
        // Pagination fires only while the first visible position grows, that is while scrolling
        // toward later items, and only when Utils.isPositionPastEnd accepts the window. The total
        // count then becomes the threshold for the next check; for example, with 50 items loaded
        // the next check passes 50.
        if ((MessageListSwipeListener.this.lastFirstVisible < firstVisibleItem) && 
          (Utils.isPositionPastEnd(firstVisibleItem, visibleItemCount, totalItemCount, MessageListSwipeListener.this.loadThreshold))) {
          MessageListSwipeListener.this.setScrollOffset(totalItemCount);
          if (MessageListSwipeListener.this.swipeActionListener != null) {
            MessageListSwipeListener.this.swipeActionListener.onPaginationTriggered();
          }

        }

        MessageListSwipeListener.this.lastFirstVisible = firstVisibleItem;
        if ((MessageListSwipeListener.this.scrolling) && (firstVisibleItem != 0) && 
          (firstVisibleItem != this.previousFirstVisible))
          this.previousFirstVisible = firstVisibleItem;
      }
    };
  }

  /**
   * Holds the threshold passed to Utils.isPositionPastEnd by the scroll listener.
   */
  public void setScrollOffset(int loadThreshold)
  {
    this.loadThreshold = loadThreshold;
  }

  public int getScrollOffset() {
    return this.loadThreshold;
  }

  public void returnLastSwipeView() {
    if (this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", "returnLastSwipeView");
    returnView(this.lastSwipeView, null);
  }

  public void returnLastSwipeView(Animator.AnimatorListener animatorListener) {
    returnLastSwipeView(animatorListener, -1L);
  }

  /**
   * An override of -1 means the duration read from resources is used.
   */
  public void returnLastSwipeView(Animator.AnimatorListener animatorListener, long animationDurationOverride) {
    if (this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", "returnLastSwipeView with listener");
    returnView(this.lastSwipeView, animatorListener, animationDurationOverride);
  }

  public void returnView(View view, Animator.AnimatorListener animatorListener)
  {
    returnView(view, animatorListener, -1L);
  }

  /**
   * Slides a row back to translation 0 and collapses the panel it exposed. A negative translation
   * means the right panel, whose four layouts shrink to width 0 together; otherwise the left
   * actions layout moves back to -viewWidth, just past the left edge. With no listener given,
   * resetSwipeState runs when the slide ends or is cancelled. The right branch needs the layouts
   * cached by setupItemViews, and swipeOffset is zeroed even when view is null.
   */
  public void returnView(View view, Animator.AnimatorListener animatorListener, long animationDurationOverride) {
    if (this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", "Entering returnView");
    if (view != null) {
      if (animatorListener == null) {
        animatorListener = new Animator.AnimatorListener() {
          public void onAnimationStart(Animator animator) {
          }
          public void onAnimationRepeat(Animator animator) {
          }
          public void onAnimationEnd(Animator animator) {
            MessageListSwipeListener.this.resetSwipeState();
          }

          public void onAnimationCancel(Animator animator) {
            MessageListSwipeListener.this.resetSwipeState();
          }
        };
      }
      if (animationDurationOverride == -1L) {
        animationDurationOverride = this.animationDuration;
      }
      boolean swipingLeft = view.getTranslationX() < 0.0F;
      if (swipingLeft)
      {
        view.clearAnimation();
        ObjectAnimator a1 = createTranslationAnimator(view, 0.0F, animationDurationOverride);
        a1.addListener(animatorListener);

        this.actionsLayout.clearAnimation();
        this.primaryButtonLayout.clearAnimation();
        this.secondaryButtonLayout.clearAnimation();
        this.moreButtonLayout.clearAnimation();

        ValueAnimator va = createWidthAnimator(this.actionsLayout, 0, animationDurationOverride);
        ValueAnimator singButtonVa = createWidthAnimator(this.primaryButtonLayout, 0, animationDurationOverride);
        ValueAnimator lastSingButtonVa = createWidthAnimator(this.secondaryButtonLayout, 0, animationDurationOverride);
        ValueAnimator moreButtonVa = createWidthAnimator(this.moreButtonLayout, 0, animationDurationOverride);

        AnimatorSet animSet = new AnimatorSet();
        animSet.play(a1).with(singButtonVa).with(lastSingButtonVa).with(moreButtonVa).with(va);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.start();
      } else {
        view.clearAnimation();
        ObjectAnimator animator = createTranslationAnimator(view, 0.0F, animationDurationOverride);
        animator.addListener(animatorListener);

        this.leftActionsLayout.clearAnimation();
        ObjectAnimator animator2 = createTranslationAnimator(this.leftActionsLayout, -this.viewWidth, animationDurationOverride);

        AnimatorSet animSet = new AnimatorSet();
        animSet.play(animator).with(animator2);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.start();
      }
    }
    this.swipeOffset = 0.0F;
  }

  /**
   * Settles a release that did not commit an action: left-dragged rows (direction 2) go to
   * animateReturnToRest and all others to animateDismissLeft. Each returns false when it parks the
   * row partly open; the listener then hears code 1 for a right-parked row and 0 otherwise. The
   * reset listener is attached only on the full-close path, so a parked row keeps its state.
   */
  public void dismissViewByThreshold(View view, Animator.AnimatorListener animatorListener, long animationDurationOverride)
  {
    if (this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", "Entering dismissViewByThreshold");
    if (view != null) {
      if (animatorListener == null) {
        animatorListener = new Animator.AnimatorListener() {
          public void onAnimationStart(Animator animator) {
          }
          public void onAnimationRepeat(Animator animator) {
          }
          public void onAnimationEnd(Animator animator) {
            MessageListSwipeListener.this.resetSwipeState();
          }

          public void onAnimationCancel(Animator animator) {
            MessageListSwipeListener.this.resetSwipeState();
          }
        };
      }
      if (animationDurationOverride == -1L) {
        animationDurationOverride = this.animationDuration;
      }
      boolean moving = (this.swipeDirection == 2) ? 
        animateReturnToRest(view, animatorListener, animationDurationOverride) : 
        animateDismissLeft(view, animatorListener, animationDurationOverride);

      if (!moving)
        this.swipeActionListener.onSwipeStateChanged((this.swipeDirection == 1) ? 1 : 0, this.lastSwipeView, 0);
    }
    else {
      // With no view, only the offset and the animating flag are cleared.
      this.swipeOffset = 0.0F;this.animating = false;
    }
    this.awaitingDismiss = false;
  }

  /**
   * Puts the current and last rows back in their resting layout: action panels at width 0 and view
   * mode 0, and the released row's selection, press and focus cleared and its reference dropped.
   * These view steps run only when itemLayout is set, but the offset, stage, direction and flags
   * are reset in every case.
   */
  public void resetSwipeState() {
    if (this.itemLayout != null) {
      this.itemLayout.setActionsViewMode(0);
      if (this.leftActionsLayout != null) setViewWidth(this.leftActionsLayout, 0);
      if (this.actionsLayout != null) setViewWidth(this.actionsLayout, 0);

      if (this.lastSwipeView != null) {
        this.lastSwipeView.clearAnimation();
        this.lastSwipeView.setSelected(false);
        this.lastSwipeView.setPressed(false);
        this.lastSwipeView.clearFocus();
        this.lastSwipeView = null;
      }
      if (this.lastItemLayout != null) this.lastItemLayout.setActionsViewMode(0);
      if (this.lastLeftActionsLayout != null) {
        setViewWidth(this.lastLeftActionsLayout, 0);
        this.lastLeftActionsLayout.clearAnimation();
      }

      if (this.lastActionsLayout != null) {
        setViewWidth(this.lastActionsLayout, 0);
        this.lastActionsLayout.clearAnimation();
      }
    }

    this.lastSwipeOffset = 0.0F;
    this.lastSwipeState = 0;
    this.swipeDirection = 0;
    this.animating = false;
    this.awaitingDismiss = false;
  }

  /**
   * Below API level 13 the actions view first takes its height from the row's measured height;
   * newer levels only make it visible.
   */
  public void showActionsView(boolean mark) {
    if (this.actionsView != null) {
      Logger2.debug("AolMail - MessageListViewSwipeListener", "Entering showActionsView");
      if (Build.VERSION.SDK_INT < 13) {
        ViewGroup.LayoutParams params = this.actionsView.getLayoutParams();
        if ((params != null) && (this.swipeView != null)) {
          params.height = this.swipeView.getMeasuredHeight();
          this.actionsView.setLayoutParams(params);
        }
      }
      this.actionsView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Does nothing when the view or its layout params are null.
   */
  private void setViewWidth(View view, int width) {
    if (view != null) {
      ViewGroup.LayoutParams params = view.getLayoutParams();
      if (params != null) {
        params.width = width;
        if (this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", params.height + " -- " + params.width);
        view.setLayoutParams(params);
      }
    }
  }

  /**
   * Commits a stage-1 release. The listener hears the direction code first. Direction 0 (left)
   * grows the right panel and the primary button to the full width while the row slides left by
   * the same amount; direction 1 slides the row a full width right and brings the left actions
   * layout to translation 0. When the animation ends, performActionClick gets true for a right
   * swipe and false for a left one, and the row is returned if it answers false.
   */
  private void swipeView(final int dismissDirection)
  {
    if (this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", "swipeView");
    final boolean opened = dismissDirection == 0;
    this.swipeActionListener.onSwipeStateChanged(dismissDirection, this.lastSwipeView, 0);

    Animator.AnimatorListener animListener = new Animator.AnimatorListener()
    {
      public void onAnimationStart(Animator animator)
      {
      }

      public void onAnimationRepeat(Animator animator) {
      }

      public void onAnimationEnd(Animator animator) {
        // When no item layout remains, the state is reset directly instead of returning a row.
        if ((MessageListSwipeListener.this.itemLayout != null) && (!MessageListSwipeListener.this.itemLayout.performActionClick(!opened)))
          MessageListSwipeListener.this.returnLastSwipeView();
        else if (MessageListSwipeListener.this.itemLayout == null) {
          MessageListSwipeListener.this.resetSwipeState();
          MessageListSwipeListener.this.swipeOffset = 0.0F;
        }
      }

      public void onAnimationCancel(Animator animator)
      {
        if (!MessageListSwipeListener.this.itemLayout.performActionClick(!opened))
          MessageListSwipeListener.this.returnLastSwipeView();
      }
    };
    int actiontBarWidth = this.viewWidth;
    if (opened) {
      ValueAnimator va = createWidthAnimatorWithTranslation(this.actionsLayout, this.swipeView, actiontBarWidth, this.animationDuration);
      ValueAnimator singButtonVa = createWidthAnimator(this.primaryButtonLayout, actiontBarWidth, this.animationDuration);

      AnimatorSet animSet = new AnimatorSet();
      animSet.play(singButtonVa).with(va);
      animSet.addListener(animListener);
      animSet.setInterpolator(new DecelerateInterpolator());

      animSet.start();
    } else {
      ObjectAnimator animator = createTranslationAnimator(this.swipeView, actiontBarWidth, this.animationDuration);
      animator.addListener(animListener);

      ObjectAnimator animator2 = createTranslationAnimator(this.lastLeftActionsLayout, 0.0F, this.animationDuration);

      AnimatorSet animSet = new AnimatorSet();
      animSet.play(animator).with(animator2);
      animSet.setInterpolator(new DecelerateInterpolator());
      animSet.start();
    }
    // Cleared as soon as the animation starts, not when it ends.
    this.animating = false;
  }

  // Sends an ACTION_CANCEL for the same pointer to the list so it drops its own gesture handling
  private void cancelTouchEvent(MotionEvent event)
  {
    MotionEvent cancelEvent = MotionEvent.obtain(event);
    // Action value 3 is MotionEvent.ACTION_CANCEL; shifting the pointer index left by 8 places it
    // in the pointer-index bits of the action.
    cancelEvent.setAction(3 | event.getActionIndex() << 8);
    if (this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", "cancelTouchEvent");
    this.listView.onTouchEvent(cancelEvent);
  }

  /**
   * Finds the row under the event and caches its child layouts. The row's tag must be a
   * MessageCardHolder, and its actions view must contain every id looked up here, since the
   * results are cast and used directly.
   */
  private void setupItemViews(MotionEvent motionEvent)
  {
    this.itemLayout = getItemLayout(motionEvent);
    if (this.itemLayout != null)
    {
      this.swipeView = this.itemLayout.getSwipeViewLayout();
      this.actionsView = this.itemLayout.getActionsView();
      this.actionsLayout = ((RelativeLayout)this.actionsView.findViewById(R.id.actions_layout));
      this.leftActionsLayout = ((RelativeLayout)this.actionsView.findViewById(R.id.left_actions_layout));

      MessageCardHolder mCardholder = (MessageCardHolder)this.itemLayout.getTag();
      this.swipeItemType = mCardholder.getItem().getId();
      this.singleButtonLayout = ((LinearLayout)this.actionsView.findViewById(R.id.single_button_layout));
      this.moreButtonLayout = ((LinearLayout)this.actionsView.findViewById(R.id.more_button_layout));
      this.primaryButtonLayout = ((LinearLayout)this.actionsView.findViewById(R.id.primary_button_layout));
      this.secondaryButtonLayout = ((LinearLayout)this.actionsView.findViewById(R.id.secondary_button_layout));
      this.priorityButtonLayout = ((LinearLayout)this.actionsView.findViewById(R.id.priority_button_layout));

      setTextViewWidth(this.singleButtonLayout, R.id.message_list_left_action_text, (int)(this.viewWidth * 0.2));

      // The three right-side texts share half the width equally; with viewWidth 1080 the left text
      // gets 216 px and each right text gets 180 px.
      int btnWidth = (int)(this.viewWidth * 0.5 / 3.0D);
      setTextViewWidth(this.primaryButtonLayout, R.id.message_list_primary_action_text, btnWidth);
      setTextViewWidth(this.secondaryButtonLayout, R.id.message_list_secondary_action_text, btnWidth);
      setTextViewWidth(this.moreButtonLayout, R.id.message_list_more_actions_text, btnWidth);
    }
  }

  /**
   * Converts the raw screen position into list coordinates by subtracting the list's on-screen
   * origin. It returns the first child whose hit rectangle contains the point and that is a
   * MessageListItemLayout, or null when the point is outside every such row.
   */
  private MessageListItemLayout getItemLayout(MotionEvent motionEvent) {
    if (this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", "Entering getItemLayout " + motionEvent.toString());
    Rect globalRect = new Rect();
    int childCount = this.listView.getChildCount();
    int[] listViewCoordinates = new int[2];
    this.listView.getLocationOnScreen(listViewCoordinates);
    int x = (int)motionEvent.getRawX() - listViewCoordinates[0];
    int y = (int)motionEvent.getRawY() - listViewCoordinates[1];
    for (int i = 0; i < childCount; i++)
    {
      View child = this.listView.getChildAt(i);
      child.getHitRect(globalRect);
      if ((globalRect.contains(x, y)) && ((child instanceof MessageListItemLayout))) return (MessageListItemLayout)child;
    }
    return null;
  }

  @SuppressLint({"NewApi"})
  public boolean onTouch(View listItemView, MotionEvent event)
  {
    MessageListItemLayout mItemLayout;
    int selectedType;
    int itemType;
    if (this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", "onTouch mPaused " + this.paused + " mDownX " + this.downX);
    // The row now carries a different item than the one recorded, so its views are resolved again
    // from this event.
    if ((this.itemLayout != null) && (((MessageCardHolder)this.itemLayout.getTag()).getItem().getId() != this.swipeItemType)) {
      setupItemViews(event);
    }
    MessageCardHolder mCardholder;
    // Rows whose holder refuses swiping are left to the list, and the tracked id is cleared.
    if ((this.itemLayout != null) && (this.itemLayout.getTag() != null)) {
      mCardholder = (MessageCardHolder)this.itemLayout.getTag();
      if ((mCardholder != null) && (!mCardholder.isSwipeable())) {
        this.swipeItemType = 0;
        return false;
      }
    }
    this.viewWidth = this.listView.getWidth();

    if ((this.pullListener != null) && (!this.pulling)) {
      if ((!this.swiping) && (handlePullTouch(event))) {
        this.pulling = true;
      }
    }
    if ((this.pullListener != null) && (this.pulling) && (!this.swiping)) {
      handlePullDrag(event);
    }
    else switch (event.getActionMasked())
      {
      case MotionEvent.ACTION_DOWN:
        return onTouchDown(listItemView, event);
      case MotionEvent.ACTION_CANCEL:
        this.downX = 0.0F;
        if (this.swiping) {
          this.swiping = false;
          // A cancelled drag slides the row back and lets the list recycle it again.
          returnView(this.swipeView, null);
          if (this.itemLayout != null) ViewCompat.setHasTransientState(this.itemLayout, false);
        }
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        // second pointer down: start of a pinch gesture
        if (this.paused) return false;
        // A row displaced sideways blocks a pinch start but still consumes the event.
        if (this.swipeOffset != 0) return true;
        this.startDistance = 0.0F;
        this.scale = 1.0F;
        this.startDistance = getPointerDistance(event);
        // Fingers must be more than 10 px apart; closer pairs fall through to return false.
        if (this.startDistance > 10.0F) {
          this.pointerState = 2;
          this.gestureType = 5;
          this.swipeActionListener.onSwipeStateChanged(this.gestureType, null, this.startDistance);
          this.paused = false;
          cancelTouchEvent(event);
          return true;
        }
        break;
      case MotionEvent.ACTION_POINTER_UP:
        // Lifting one of two fingers during a pinch sends code 6 and starts the 200 ms cooldown.
        // Pinch fields are reset on any such lift, and the event is consumed.
        if (this.pointerState == 2) {
          this.lastTouchTime = System.currentTimeMillis();
          this.gestureType = 6;
          this.swipeActionListener.onSwipeStateChanged(this.gestureType, null, 0.0F);

          cancelTouchEvent(event);
        }
        resetTouchState();
        return true;
      case MotionEvent.ACTION_UP:
      {
        mItemLayout = getItemLayout(event);

        itemType = 0;
        if ((mItemLayout != null) && (mItemLayout.getTag() != null))
          itemType = ((MessageCardHolder)mItemLayout.getTag()).getItem().getId();
        // 1 when the tracked row and the touched row both have nonzero ids that differ, meaning
        // the finger is on a different row than the tracked one.
        selectedType = (this.swipeItemType != 0) && (itemType != 0) && (this.swipeItemType != itemType) ? 1 : 0;
        // No tracker, a paused touch on another row, or a locked scroll ends the gesture without
        // animating, and still notifies the completion listener.
        if ((this.velocityTracker == null) || ((this.paused) && (selectedType != 0)) || (isScrollLocked())) {
          this.downX = 0.0F;
          if (this.swipeCompleteListener != null) this.swipeCompleteListener.onSwipeComplete();

          return false;
        }if (this.pointerState == 2) {
          this.pointerState = 0;

          this.lastTouchTime = System.currentTimeMillis();
          this.swipeActionListener.onSwipeStateChanged(this.gestureType, null, 0.0F);

          resetTouchState();
          cancelTouchEvent(event); return true;
        }if (isInCooldown())
          return true;
        // deltaX is the raw-pixel distance from the down position; velocities are in pixels per
        // second.
        float deltaX = event.getRawX() - this.downX;
        this.velocityTracker.addMovement(event);
        this.velocityTracker.computeCurrentVelocity(1000);
        float velocityX = Math.abs(this.velocityTracker.getXVelocity());
        float velocityY = Math.abs(this.velocityTracker.getYVelocity());

        // The current row becomes the last row before any animation runs, because the commit and
        // dismiss paths animate the last* views.
        this.lastSwipeView = this.swipeView;
        this.lastItemLayout = this.itemLayout;
        this.lastActionsView = this.actionsView;
        this.lastLeftActionsLayout = this.leftActionsLayout;
        this.lastActionsLayout = this.actionsLayout;
        boolean isCurrentSwipeViewOpen = this.swipeDirection != 0;
        boolean swipe = false;
        boolean swipeRight = false;
        boolean swipeIn = false;

        if (this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", "onTouch Action UP : deltaX " + deltaX + " -- " + this.viewWidth *  0.6D);
        // A drag longer than a quarter of the width counts as a swipe; with viewWidth 1000, a 300
        // px drag qualifies. Otherwise a fling counts if its horizontal speed is within the system
        // limits and above the vertical speed. For a row already open, the direction is its open
        // side rather than the sign of the motion.
        if (Math.abs(deltaX) > this.viewWidth * 0.25D) {
          swipe = true;
          swipeRight = isCurrentSwipeViewOpen ? this.swipeDirection == 1 : deltaX > 0.0F;
        }
        else if ((this.minFlingVelocity <= velocityX) && (velocityX <= this.maxFlingVelocity) && (velocityY < velocityX)) {
          swipe = true;
          swipeIn = true;
          swipeRight = isCurrentSwipeViewOpen ? this.swipeDirection == 1 : this.velocityTracker.getXVelocity() > 0.0F;
        }

        // Only flings change the stage here, since drags already set it in ACTION_MOVE. On a row
        // taken as right-swiped, a right fling raises stage 0 to 2 and a left fling drops it to 0.
        // On a left-swiped row, each left fling advances 0 to 2 and 2 to 1, and a right fling
        // drops it to 0.
        if (swipeIn) {
          if (this.swiping) {
            boolean flingRight = this.velocityTracker.getXVelocity() > 0.0F;
            if (swipeRight) {
              if (flingRight) {
                if (this.swipeState == 0)
                  this.swipeState = 2;
              } else {
                this.swipeState = 0;
              }
            }
            else if (!flingRight) {
              switch (this.swipeState) {
              case 0:
                this.swipeState = 2;
                break;
              case 2:
                this.swipeState = 1;
              }
            }
            else {
              this.swipeState = 0;
            }
          }
        }
        boolean swipeSet = false;
        // Only a swipe on a row being dragged and at stage 1 commits through swipeView; every
        // other outcome goes to dismissViewByThreshold, which parks or closes the row.
        if (swipe) {
          if (this.swiping) {
            if (this.swipeState == 1) {
              if (this.swipeCompleteListener != null) this.swipeCompleteListener.onSwipeComplete();

              swipeView(swipeRight ? 1 : 0);
              swipeSet = true;
            }
            else {
              dismissViewByThreshold(this.lastSwipeView, null, -1L);
            }
          }
          else {
            dismissViewByThreshold(this.lastSwipeView, null, -1L);
          }
        }
        else {
          dismissViewByThreshold(this.lastSwipeView, null, -1L);
        }

        // endSwipe releases the current row's views only after a commit, so a parked row stays the
        // target of the next drag.
        endSwipe(!swipeRight, swipeSet);

        // Transient state stops the list from recycling the moved row while it animates. It is
        // cleared after the animation duration, and when no action was committed onSwipeComplete
        // is deferred to that same moment.
        final boolean hasCompleteListener = (!swipeSet) && (this.swipeCompleteListener != null);
        final MessageListItemLayout releasedLayout = this.itemLayout;
        if (releasedLayout != null)
          releasedLayout.postDelayed(new Runnable() {
            public void run() {
              ViewCompat.setHasTransientState(releasedLayout, false);
              if (MessageListSwipeListener.this.itemLayout != null) {
                if ((hasCompleteListener) && (MessageListSwipeListener.this.swipeCompleteListener != null))
                  MessageListSwipeListener.this.swipeCompleteListener.onSwipeComplete();
              }
            }
          }
          , this.animationDuration);
        break;
      }
      case MotionEvent.ACTION_MOVE:
      {
          if (this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", "onTouch Action Move mPaused : " + this.paused + " " + isInCooldown() + " " + this.pointerState + " " + this.swiping + " mDownX : " + this.downX);
        mItemLayout = getItemLayout(event);

        itemType = 0;
        if ((mItemLayout != null) && (mItemLayout.getTag() != null))
          itemType = ((MessageCardHolder)mItemLayout.getTag()).getItem().getId();
        selectedType = (this.swipeItemType != 0) && (itemType != 0) && (this.swipeItemType != itemType) ? 1 : 0;

        // Moves during the cooldown are consumed. Moves while scrolling, while scroll-locked, or
        // while paused over another row are left to the list.
        if (isInCooldown()) return true;
        if (((this.paused) && (selectedType != 0)) || (isScrollLocked()) || (this.scrolling)) return false;
        if (this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", "onTouch Action Move mDownX <1.0 " + ((this.downX < 1.0D) ? "true" : "false"));
        // A down value below 1 means no down was recorded for this gesture, since endSwipe and
        // ACTION_CANCEL zero it. A down is then replayed from the list's last down event, or from
        // this move when there is none.
        if (this.downX < 1.0D) {
          MotionEvent motionEvent = this.listView.getLastDownEvent();
          if (this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", "onTouch Action Move mDownEvent " + motionEvent.toString());
          if (motionEvent != null) onTouchDown(listItemView, motionEvent); else {
            onTouchDown(listItemView, event);
          }
        }
        if ((this.velocityTracker == null) || ((this.paused) && (selectedType != 0)) || (isInCooldown())) break;
        // Scale is the current finger distance over the starting one: going from 200 px to 300 px
        // apart gives 1.5 and code 4 with travel -100, and going to 150 px gives code 7 with
        // travel 50. A spread of 20 px or less sends nothing, but the list still gets a cancel and
        // the event is consumed.
        if (this.pointerState == 2) {
          float pointerDistance = getPointerDistance(event);
          if (pointerDistance > 20.0F) {
            float travelDistance = this.startDistance - pointerDistance;
            this.scale = (pointerDistance / this.startDistance);
            if (this.scale > 1.0F) {
              this.gestureType = 4;
              this.swipeActionListener.onSwipeStateChanged(this.gestureType, null, travelDistance);
            } else {
              this.gestureType = 7;
              this.swipeActionListener.onSwipeStateChanged(this.gestureType, null, travelDistance);
            }
          }
          cancelTouchEvent(event); return true;
        }

        this.velocityTracker.addMovement(event);
        float deltaX = event.getRawX() - this.downX;
        // Horizontal travel over 85 raw pixels starts the swipe: the list's parents stop
        // intercepting, and the list gets a cancel so it does not also scroll or click.
        if (Math.abs(deltaX) > 85.0F) {
          this.swiping = true;
          this.listView.requestDisallowInterceptTouchEvent(true);
          cancelTouchEvent(event);
        }

        if ((this.swiping) && (deltaX != 0.0F) && (this.itemLayout != null)) {
          if (!ViewCompat.hasTransientState(this.itemLayout)) {
            ViewCompat.setHasTransientState(this.itemLayout, true);
          }

          MessageCardHolder mcardholder = null;
          if (this.itemLayout != null)
            mcardholder = (MessageCardHolder)this.itemLayout.getTag();
          if ((mcardholder != null) && ((mcardholder == null) || (mcardholder.isSwipeable()))) {
            boolean swipingRight = false;
            // The first move sets the direction from the sign of deltaX; after that, a row set to
            // 1 stays right and any other set value stays left.
            if (this.swipeDirection == 0)
              swipingRight = deltaX > 0.0F;
            else if (this.swipeDirection == 1) {
              swipingRight = true;
            }

            this.swipeDirection = ((swipingRight) ? 1 : 2);
            // View mode 1 is used for left drags and 0 for right drags.
            if (!swipingRight)
              this.itemLayout.setActionsViewMode(1);
            else {
              this.itemLayout.setActionsViewMode(0);
            }
            int actionsBackgroundColor = getActionsBackgroundColor(deltaX);

            if (this.actionsView != null) {
              this.actionsView.setBackgroundColor(AppGlobals.getColor2(actionsBackgroundColor));
            }
            // After a release parked the row, the finger offset is shifted by the parked position
            // so the drag continues from there: +0.2 of the width for a row parked right and -0.5
            // for one parked left, which is where animateDismissLeft and animateReturnToRest leave
            // it.
            if (this.animating) {
              if (swipingRight)
                deltaX = (float)(deltaX + this.viewWidth * 0.2D);
              else {
                deltaX = (float)(deltaX - this.viewWidth * 0.5D);
              }
            }
            this.swipeOffset = deltaX;
            showActionsView(!swipingRight);

            if (swipingRight) applySwipeOffset(deltaX); else {
              applySwipeOffsetReverse(deltaX);
            }
            this.lastSwipeState = this.swipeState;
            return true;
          }

          // A row being dragged consumes the move even when its holder is missing or refuses
          // swiping.
          return true;
        }
        break;
      }
      default:
        return false;
      }
    return false;
  }

  /**
   * Starts a gesture and returns true when it is accepted. A paused touch on another row is
   * refused.
   */
  private boolean onTouchDown(View listItemView, MotionEvent event){
        if (this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", "onTouch Action Down mPaused : " + this.paused);
        MessageListItemLayout mItemLayout = getItemLayout(event);
        int itemType;
        int selectedType;
        if ((mItemLayout != null) && (mItemLayout.getTag() != null))
          itemType = ((MessageCardHolder)mItemLayout.getTag()).getItem().getId();
        else {
          itemType = 0;
        }
        selectedType = (this.swipeItemType != 0) && (itemType != 0) && (this.swipeItemType != itemType) ? 1 : 0;

        if ((this.paused) && (selectedType != 0)) return false;
        // A down on another row while one is parked returns the parked row and refuses this touch;
        // the next down starts fresh.
        if ((this.animating) && (selectedType != 0)) {
          returnLastSwipeView();
          this.animating = false;
        }
        else {
          setupItemViews(event);

          if (this.swipeView != null) {
            this.downX = event.getRawX();
            if (this.velocityTracker != null) this.velocityTracker.recycle();
            this.velocityTracker = VelocityTracker.obtain();
            this.velocityTracker.addMovement(event);
          }
          // pullStartY is recorded only when the list is at its top; otherwise it keeps its old
          // value, which is -1 after resetPullState, and handlePullTouch then cannot start a pull.
          if (isListAtTop(listItemView)) {
            this.pullStartY = ((int)event.getY());
          }
          resetTouchState();

          // The down is also forwarded to the list, so its own press and click handling still
          // begin.
          listItemView.onTouchEvent(event);
          return true;
        }
        return false;
  }

  private float getPointerDistance(MotionEvent event){
        // Euclidean distance between pointers 0 and 1 in view coordinates; at least two pointers
        // must be down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
  }

  /**
   * Ends gesture tracking: recycles the tracker, clears downX and copies the current views into
   * the last* fields. releaseViews is true only after a commit, and then the method also drops
   * swipeView and clears the offset, stage and item id.
   */
  private void endSwipe(boolean dismissRight, boolean releaseViews) {
    if (this.velocityTracker != null) this.velocityTracker.recycle();
    this.velocityTracker = null;
    this.downX = 0.0F;
    if (this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", "mDownX = " + this.downX);
    this.lastSwipeView = this.swipeView;
    this.lastActionsView = this.actionsView;
    this.lastLeftActionsLayout = this.leftActionsLayout;
    this.lastActionsLayout = this.actionsLayout;
    this.lastItemLayout = this.itemLayout;

    if (releaseViews) {
      this.swipeView = null;
      this.swipeItemType = -1;
      this.swipeOffset = 0.0F;
      this.swipeState = 0;
      this.lastSwipeState = this.swipeState;
    }
    this.swiping = false;
  }

  private void resetTouchState(){
    this.gestureType = 0;
    this.pointerState = 0;
    this.startDistance = 0.0F;
    this.scale = 1.0F;
  }

  void resetPullState() {
    this.pullStarted = false;
    this.pulling = false;
    // -1 marks the pull positions as unset; with pullStartY at -1, the > 0 test in handlePullTouch
    // fails until a down on a list at its top records a new start.
    this.pullOffsetStart = -1;this.pullY = -1;this.pullStartY = -1;
  }

  // True for 200 ms after a multi-touch gesture ended
  public boolean isInCooldown() {
    return System.currentTimeMillis() - this.lastTouchTime < 200L;
  }

  /**
   * Watches for a pull to start. After a down has recorded pullStartY, a move more than touchSlop
   * below it starts the pull, and a move more than touchSlop above it drops tracking until the
   * next qualifying down. Up and cancel always reset. The result tells onTouch whether to route
   * later events to handlePullDrag.
   */
  final boolean handlePullTouch(MotionEvent event) {
    if ((this.pullListener == null) || (isInCooldown())) {
      return false;
    }
    switch (event.getAction()) {
    case MotionEvent.ACTION_MOVE:
      if ((!this.pullStarted) && (this.pullStartY > 0) && (this.pointerState != 2)) {
        int y = (int)event.getY();
        int yDiff = y - this.pullStartY;

        if (yDiff > this.touchSlop) {
          this.pullStarted = true;
          startPull(y);
        }
        else if (yDiff < -this.touchSlop)
          resetPullState();
      }
      break;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      resetPullState();
      break;
    }

    return this.pullStarted;
  }

  /**
   * pullY follows the lowest point reached, since it advances only on downward moves; rising more
   * than touchSlop above it ends the pull. Each other move reports the distance from the start
   * through updatePull, and up or cancel ends an active pull.
   */
  final boolean handlePullDrag(MotionEvent event) {
    if ((this.pullListener == null) || (isInCooldown())) return false;
    switch (event.getAction()) {
    case MotionEvent.ACTION_MOVE:
      int y = (int)event.getY();
      if ((this.pullStarted) && (y != this.pullY))
      {
        int yDiff = y - this.pullY;
        if (yDiff < -this.touchSlop) {
          endPull();
          resetPullState();
        } else {
          updatePull(y);
          if (yDiff > 0)
            this.pullY = y;
        }
      }
      break;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      if (this.pullStarted) endPull();
      resetPullState();
    }

    return true;
  }

  void startPull(int y) {
    if (this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", "onPullStarted");
    if (this.pullListener != null) this.pullListener.onPullStarted();
    this.pullOffsetStart = y;
  }

  void updatePull(int y) {
    if (this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", "onPull : scrollLength : " + (y - this.pullOffsetStart));
    // Distance is measured from the y where the pull started: a pull started at 150 and now at 270
    // reports 120, and moving back up reports smaller values.
    int scrollLength = y - this.pullOffsetStart;
    if (this.pullListener != null) this.pullListener.onPull(scrollLength);
  }

  void endPull() {
    if (this.debugLogging) Logger2.debug("AolMail - MessageListViewSwipeListener", "onPullEnded");
    if (this.pullListener != null) this.pullListener.onPullEnded(); 
  }

  // An empty list counts as being at the top
  public boolean isListAtTop(View view)
  {
    // True only when position 0 is the first visible item and its top edge is not above the list's
    // top.
    boolean isListAtTop = true;
    AbsListView listView = (AbsListView)view;
    if (listView.getCount() != 0) {
      int firstVisible = listView.getFirstVisiblePosition();
      if (firstVisible == 0) {
        View first = listView.getChildAt(0);
        if ((first == null) || (first.getTop() < 0)) {
          isListAtTop = false;
        }
      }
      else
      {
        isListAtTop = false;
      }
    }

    return isListAtTop;
  }

  public void setSwipeCompleteListener(SwipeCompleteListener swipeCompleteListener) {
    this.swipeCompleteListener = swipeCompleteListener;
  }

  public void clearSwipeCompleteListener() {
    this.swipeCompleteListener = null;
  }

  private void updateRefreshEnabled() {
    // Refresh is allowed only when the first child is not scrolled above the top, no row is being
    // dragged and no pinch code is pending; an empty list counts as top 0.
    int top = (this.listView != null) && (this.listView.getChildCount() != 0) ? this.listView.getChildAt(0).getTop() : 0;

    if (this.swipeActionListener != null)
      this.swipeActionListener.setRefreshEnabled((top >= 0) && (!this.swiping) && (this.gestureType == 0));
  }

  public void resetSwipeWidth()
  {
    this.viewWidth = this.listView.getWidth();
    returnLastSwipeView();
  }

  private ValueAnimator createWidthAnimator(final View view, int width, long animationDurationOverride)
  {
    // Animates from the view's measured width to the target. Each frame writes the value into the
    // layout params and sets them again to request layout, so the params must not be null.
    ValueAnimator va = ValueAnimator.ofInt(view.getMeasuredWidth(), width);
    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      public void onAnimationUpdate(ValueAnimator animation) {
        Integer value = (Integer)animation.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = value.intValue();
        view.setLayoutParams(layoutParams);
      }
    });
    va.setDuration(animationDurationOverride);
    va.setInterpolator(new DecelerateInterpolator());
    return va;
  }

  private ValueAnimator createWidthAnimatorWithTranslation(final View viewWithWidth, final View viewWithTranslation, int width, long animationDurationOverride)
  {
    // Like createWidthAnimator, but each frame also sets the second view's translation to minus
    // the width, so a row slides left exactly as far as the panel beside it grows: at 300 px wide
    // the row sits at -300.
    ValueAnimator va = ValueAnimator.ofInt(viewWithWidth.getMeasuredWidth(), width);
    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      public void onAnimationUpdate(ValueAnimator animation) {
        Integer value = (Integer)animation.getAnimatedValue();
        viewWithTranslation.setTranslationX(-value.intValue());
        ViewGroup.LayoutParams layoutParams = viewWithWidth.getLayoutParams();
        layoutParams.width = value.intValue();
        viewWithWidth.setLayoutParams(layoutParams);
      }
    });
    va.setRepeatCount(0);
    va.setDuration(animationDurationOverride);
    va.setInterpolator(new DecelerateInterpolator());
    return va;
  }

  private ObjectAnimator createTranslationAnimator(View view, float translateX, long animationDurationOverride)
  {
    // With only a target value given, the animation starts from the view's current translation.
    ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", new float[] { translateX });
    animator.setRepeatCount(0);
    animator.setDuration(animationDurationOverride);
    animator.setInterpolator(new DecelerateInterpolator());
    return animator;
  }

  private void setLayoutWidth(LinearLayout layout, int width) {
    ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
    layoutParams.width = width;
    layout.setLayoutParams(layoutParams);
  }

  private void setTextViewWidth(View layout, int id, int width) {
    // Writes the width into the text view's existing params without calling setLayoutParams, so it
    // takes effect on a later layout pass.
    TextView textView = (TextView)layout.findViewById(id);
    textView.getLayoutParams().width = width;
  }

  private int getActionsBackgroundColor(float deltaX) {
    boolean isDarkTheme = ThemeManager.isDarkTheme();
    int actionsBackgroundColorResource = isDarkTheme ? R.color.dark_message_list_actions_background_color : R.color.message_list_actions_background_color;
    // The alternate colour is used when the drag moves against the set direction: a left-set row
    // dragged right of its start, or a right-set row dragged left.
    boolean isLeftBackground = ((this.swipeDirection == 2) && (deltaX > 0.0F)) || 
      ((this.swipeDirection == 1) && (deltaX < 0.0F));

    if (isLeftBackground) {
      actionsBackgroundColorResource = isDarkTheme ? 
        R.color.dark_message_list_actions_layout_background_color : R.color.message_list_actions_layout_background_color;
    }
    return actionsBackgroundColorResource;
  }

  /**
   * Right drag: the row follows the finger, and the left actions layout, made visible and full
   * width, is translated so that its right edge meets the row's left edge. With viewWidth 1000, a
   * 600 px drag is stage 1 with the layout at -400, 300 px is stage 2 with the layout held at
   * -750, and 100 px is stage 0 at -900. Moving between stages 1 and 2 animates the layout rather
   * than jumping, and a drag of 0 or less forces stage 0.
   */
  private void applySwipeOffset(float deltaX)
  {
    boolean animating = false;
    if (deltaX > this.viewWidth * 0.5D)
      this.swipeState = 1;
    else if ((deltaX <= this.viewWidth * 0.5D) && (deltaX > this.viewWidth * 0.25D))
      this.swipeState = 2;
    else this.swipeState = 0;
    float tr;
    this.swipeView.setTranslationX(deltaX);

    this.leftActionsLayout.setVisibility(View.VISIBLE);
    this.actionsLayout.setVisibility(View.GONE);
    setViewWidth(this.leftActionsLayout, this.viewWidth);
    ViewGroup.LayoutParams layoutParams = this.singleButtonLayout.getLayoutParams();
    layoutParams.width = this.viewWidth;
    this.singleButtonLayout.setLayoutParams(layoutParams);
 
    if (this.swipeState == 2) {
      if ((this.swipeState == 2) && (this.lastSwipeState == 1)) {
        animating = true;
        tr = (float)(this.viewWidth * 0.25D - this.viewWidth);
      } else {
        tr = (float)(this.viewWidth * 0.25D - this.viewWidth);
      }
    } else if (this.swipeState == 1) {
      if (this.lastSwipeState == 2) {
        animating = true;
        tr = deltaX - this.viewWidth;
       }
       else{
        tr = deltaX - this.viewWidth;
       }
    }else {
      tr = deltaX - this.viewWidth;
    }
    
    if(animating){
      leftActionsLayout.animate()
        .translationX(tr)
        .setDuration(this.animationDuration)
        .setInterpolator(new DecelerateInterpolator());
    }else{
      leftActionsLayout.setTranslationX(tr);
    }

    if (tr <= -this.viewWidth) {
      this.swipeState = 0;
    }
  }
  
      
  /**
   * Left drag: the right actions layout is shown and sized to trX, the row slides left by trX, and
   * the more, secondary and primary buttons take trX, two thirds of it and one third of it. With
   * viewWidth 1000, a -300 px drag is stage 2 with trX 300, giving 300, 200 and 100 px. On
   * entering stage 1 the row animates to -900 and the primary button to 900 px. Later stage-1
   * frames use 900 - (500 + deltaX), so -600 gives 1000.
   */
  private void applySwipeOffsetReverse(float deltaX)
  {

    float absDeltaX = Math.abs(deltaX);

    if (deltaX < 0.0F) {
      if (absDeltaX > this.viewWidth * 0.5D)
        this.swipeState = 1;
      else if ((absDeltaX <= this.viewWidth * 0.5D) && (absDeltaX > this.viewWidth * 0.25D))
        this.swipeState = 2;
      else this.swipeState = 0;
    }
    else {
      this.swipeState = 0;
    }

    this.leftActionsLayout.setVisibility(View.GONE);
    this.actionsLayout.setVisibility(View.VISIBLE);
    boolean animating = false;
    boolean animatingRight = false;
    float trX;
    if (this.swipeState == 1) {
      animatingRight = true;
      if (this.lastSwipeState != 1) {
        animating = true;
        trX = (float)(this.viewWidth * 0.9D);
        ValueAnimator singButtonVa = createWidthAnimator(this.primaryButtonLayout, (int)trX, this.animationDuration);

        // If the previous panel was wider than the current drag, the finger is moving back, so the
        // row jumps to the stage-1 spot and only the button animates.
        if (this.lastSwipeOffset > absDeltaX) {
          this.swipeView.setTranslationX(-trX);
          singButtonVa.start();
        } else {
          ObjectAnimator animator = createTranslationAnimator(this.swipeView, -trX, this.animationDuration);

          AnimatorSet animSet = new AnimatorSet();
          animSet.play(animator).with(singButtonVa);
          animSet.setInterpolator(new DecelerateInterpolator());
          animSet.start();
        }
      } else {
        trX = (float)(this.viewWidth * 0.9D) - (this.viewWidth * 0.5F + deltaX);
      }
      this.awaitingDismiss = true;
    }
    else if (this.swipeState == 2) {
      animatingRight = false;
      // Dropping from stage 1 back to 2 snaps the row to -0.9 of the width and shrinks the primary
      // button to a third of that.
      if (this.lastSwipeState == 1) {
        animating = true;
        trX = (float)(this.viewWidth * 0.9D);
        this.swipeView.setTranslationX(-trX);
        ValueAnimator primaryButtonVa = createWidthAnimator(this.primaryButtonLayout, (int)trX / 3, this.animationDuration);
        primaryButtonVa.start();
      } else if ((this.awaitingDismiss) && (this.lastSwipeOffset > absDeltaX))
        trX = (float)(this.viewWidth * 0.9D) - (this.viewWidth * 0.5F + deltaX);
      else {
        trX = -deltaX;
      }
    }
    else if ((this.awaitingDismiss) && (this.lastSwipeOffset > absDeltaX))
      trX = (float)(this.viewWidth * 0.9D) - (this.viewWidth * 0.5F + deltaX);
    else {
      trX = -deltaX;
    }

    // A panel width of zero or less counts as closed.
    if (trX <= 0.0F) {
      this.swipeState = 0;
    }

    if (!animating) this.swipeView.setTranslationX(-trX);

    setViewWidth(this.actionsLayout, (int)trX);
    setLayoutWidth(this.moreButtonLayout, (int)trX);
    setLayoutWidth(this.secondaryButtonLayout, (int)trX * 2 / 3);

    if (!animating) {
      setLayoutWidth(this.primaryButtonLayout, 
        animatingRight ? (int)trX : (int)trX / 3);
    }
    this.lastSwipeOffset = trX;
  }

  private boolean isScrollLocked() {
    return this.scrollState == 2;
  }

  /**
   * Handles release of a left drag without a commit. At stage 2, the right panel settles at half
   * the width with the row at minus that half, the row is marked parked and false is returned; for
   * viewWidth 1080 the row parks at -540 with buttons of 180, 360 and 540 px. Any other stage
   * shrinks everything to 0, clears the direction, offset and item id, attaches the listener and
   * returns true.
   */
  private boolean animateReturnToRest(View view, Animator.AnimatorListener animatorListener, long animationDurationOverride) {
    int actiontBarWidth = 0;

    float moveWidth = 0.0F;
    boolean draggingLeft = true;
    if (this.swipeState == 2) {
      actiontBarWidth = this.viewWidth / 2;
      moveWidth = -actiontBarWidth;
      this.animating = true;
      this.lastSwipeState = 0;
      this.lastSwipeOffset = 0.0F;
      this.swipeOffset = moveWidth;
      draggingLeft = false;
    } else {
      this.swipeDirection = 0;
      this.swipeOffset = 0.0F;
      this.swipeItemType = 0;
    }

    ValueAnimator va = createWidthAnimatorWithTranslation(this.actionsLayout, view, actiontBarWidth, animationDurationOverride);
    ValueAnimator singButtonVa = createWidthAnimator(this.primaryButtonLayout, actiontBarWidth / 3, animationDurationOverride);
    ValueAnimator secondButtonVa = createWidthAnimator(this.secondaryButtonLayout, actiontBarWidth * 2 / 3, animationDurationOverride);
    ValueAnimator thirdButtonVa = createWidthAnimator(this.moreButtonLayout, actiontBarWidth, animationDurationOverride);

    AnimatorSet animSet = new AnimatorSet();

    animSet.play(singButtonVa).with(secondButtonVa).with(thirdButtonVa).with(va);
    animSet.setInterpolator(new DecelerateInterpolator());

    if (moveWidth == 0.0F) {
      animSet.addListener(animatorListener);
    }

    animSet.start();
    return draggingLeft;
  }

  /**
   * Handles release of a row not dragged left without a commit. A row translated right at stage 2
   * parks at 0.2 of the width, with the left layout ending at that value minus the width; for
   * viewWidth 1000 the row parks at 200 with the layout at -800, and false is returned. Otherwise
   * the row goes to 0 and the layout to -width, the direction, offset and item id are cleared, the
   * listener goes on the row's animator, and true is returned. The stored stage is cleared in both
   * cases.
   */
  private boolean animateDismissLeft(View view, Animator.AnimatorListener animatorListener, long animationDurationOverride)
  {
    boolean draggingLeft = true;
    float moveWidth = -this.viewWidth;
    float trX;
    if ((view.getTranslationX() > 0.0F) && (this.swipeState == 2)) {
      trX = (float)(this.viewWidth * 0.2D);
      moveWidth = trX - this.viewWidth;
      this.animating = true;
      this.lastSwipeOffset = 0.0F;
      this.swipeOffset = trX;
      draggingLeft = false;
    } else {
      this.swipeDirection = 0;
      this.swipeOffset = 0.0F;
      this.swipeItemType = 0;
      trX = 0.0F;
    }

    ObjectAnimator a1 = createTranslationAnimator(view, trX, animationDurationOverride);

    if (trX == 0.0F) {
      a1.addListener(animatorListener);
    }
    ObjectAnimator a0 = createTranslationAnimator(this.lastLeftActionsLayout, moveWidth, animationDurationOverride);

    AnimatorSet animSet = new AnimatorSet();
    animSet.play(a1).with(a0);
    animSet.setInterpolator(new DecelerateInterpolator());
    animSet.start();

    this.lastSwipeState = 0;
    return draggingLeft;
  }

  /**
   * Called in order: onPullStarted, then any number of onPull calls with the distance from the
   * start point, then onPullEnded.
   */
  public static abstract interface PullListener
  {
    public abstract void onPull(int paramInt);

    public abstract void onPullStarted();

    public abstract void onPullEnded();
  }

  /**
   * Receives integer state and gesture codes together with an optional row view and a float such
   * as pinch travel, plus refresh, top-reached and pagination notices from the scroll listener.
   */
  public static abstract interface SwipeActionListener
  {
    public abstract void onPaginationTriggered();

    public abstract void onSwipeStateChanged(int paramInt, Object paramObject, float paramFloat);

    public abstract void setRefreshEnabled(boolean paramBoolean);

    public abstract void onTopReached();
  }

  /**
   * Told when a swipe gesture finishes, either at once or after the release animation.
   */
  public static abstract interface SwipeCompleteListener
  {
    public abstract void onSwipeComplete();
  }
}
