/*
 * Lets a card be dragged sideways to reveal action panels on either side, and snaps it to a rest
 * position when released. Horizontal drag amounts go into setSwipeAt, which moves the card
 * container without animation and records whether the drag has passed the point where an action is
 * committed. onSwipeRelease then either clicks the committed action or animates the card to a rest
 * offset. Rest offsets come from the widths of the left and right action panels, and panel
 * visibility is updated when each move ends. The flags leftActionShown, rightActionShown and
 * settling are shared between the drag and release steps and are cleared on each release.
 */
package com.garrobex.mobile.mail.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.garrobex.mobile.altomail.R;

public class CardFrameLayout extends FrameLayout {

    /**
     * All of these views are looked up by id in onFinishInflate, and the methods below use them
     * without null checks, so the inflated layout must contain every one of these ids.
     */
    private View cardContainer;
    private View rightActions;
    private View leftActions;
    private View laterView;
    private View hideView;

    private Rect hitRect = new Rect();

    // 1 = swiped right (left actions), -1 = swiped left (right actions), 0 = none
    private int swipeDirection = 0;
    /**
     * True while the drag sits between thresholds without committing an action. On release the
     * card then animates to swipeDirection instead of the side it already rests on.
     */
    private boolean settling = false;
    /**
     * Set once the drag passes the commit threshold on that side. Release then performs the action
     * instead of snapping the card.
     */
    private boolean leftActionShown = false;
    private boolean rightActionShown = false;

    /**
     * Resting horizontal translation of the card: positive means moved right, negative means moved
     * left, zero means closed. It is updated only by animateTo.
     */
    private float cardOffset = 0;

    private boolean swipeable = false;
    /**
     * Stored and returned unchanged. Its only effect here is that the value 8 keeps
     * updateActionVisibility from showing the left actions.
     */
    private int swipeDirections = 12;
    /**
     * When true, hideRightAction leaves the later view hidden instead of showing it again.
     */
    private boolean keepLaterVisible = false;

    public CardFrameLayout(Context context) {
        super(context);
    }

    public CardFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    private void bindViews() {
        cardContainer = findViewById(R.id.dashboard_card_container);
        rightActions = findViewById(R.id.right_swipe_actions);
        leftActions = findViewById(R.id.left_swipe_actions);
        laterView = findViewById(R.id.card_later_view);
        hideView = findViewById(R.id.card_hide_view);

        ViewGroup actions = (ViewGroup) findViewById(R.id.card_actions_view);
        // Turns off the appear animation of the actions container, so views shown there appear at
        // once.
        actions.getLayoutTransition().disableTransitionType(LayoutTransition.APPEARING);
    }

    /**
     * Changes the horizontal position of the swipe proportionally with delta.
     */
    public void setSwipeAt(float delta) {

        // cardOffset changes only in animateTo, so the card is placed at the last rest offset plus
        // delta. Callers therefore pass the distance dragged since the gesture began, not a step
        // per event.
        float offset = cardOffset + delta;

        // A card resting on one side cannot cross zero to the other side in the same gesture. For
        // example, resting at 200 with a delta of -300 gives -100, which is clamped to 0.
        if (cardOffset > 0) {
            offset = Math.max(0, offset);
        } else if (cardOffset < 0) {
            offset = Math.min(0, offset);
        }

        setCardOffset(offset);

        // At zero no threshold applies, and the flags keep the values from the previous call.
        if (offset == 0) {
            return;
        }

        // Applies when dragging right beyond half the left panel's width; a 200 px panel gives a
        // threshold of 100.
        if (delta > 0 && offset > offsetFor(1)/2) {

            // Beyond 35% of this layout's width the left action is committed; on a 1000 px layout
            // that is any offset above 350. Below that, an action committed earlier is withdrawn,
            // and release will settle the card open on the left.
            if (offset > getWidth()*0.35 ) {
                revealLeftAction();
                leftActionShown = true;
                swipeDirection = 0;
                settling = false;
            } else {

                if (leftActionShown) {
                    hideLeftAction();
                    leftActionShown = false;
                }

                swipeDirection = 1;
                settling = true;
            }
        } else if (delta < 0 && offset < offsetFor(-1)/2) {

            // The right side needs a longer drag to commit, half the width; on a 1000 px layout
            // that is any offset below -500.
            if (offset < getWidth()*(-1) * 0.5 ) {
                revealRightAction();
                swipeDirection = 0;
                rightActionShown = true;
                settling = false;
            } else {

                if (rightActionShown) {
                    hideRightAction();
                    rightActionShown = false;
                }

                swipeDirection = -1;
                settling = true;
            }
        } else if (delta > 0 && offset < offsetFor(1)/2) {
            swipeDirection = 0;
            settling = true;
        } else if (delta < 0 && offset > offsetFor(-1)/2) {
            swipeDirection = 0;
            settling = true;
        }
    }

    /**
     * Called when the user releases the swipe.
     * If necessary animates the card to the right position.
     */
    public void onSwipeRelease() {

        // A committed left action is triggered by clicking the left panel, and the card is closed
        // straight away.
        if (leftActionShown){
            leftActions.performClick();
            resetSwipe();
        } else if (rightActionShown){
            // A committed right action clicks the hide view; the card itself is not moved here.
            hideView.performClick();
        } else if (!settling) {
            if (cardOffset > 0) {
                animateTo(1);
            } else if (cardOffset < 0) {
                animateTo(-1);
            } else {
                resetSwipe();
            }
        } else {
            animateTo(swipeDirection);
        }

        // Clearing the flags on every release lets the next gesture start from a clean state.
        settling = false;
        leftActionShown = false;
        rightActionShown = false;
    }

    /**
     * Resets the swipe to its initial state
     */
    public void resetSwipe() {
        animateTo(0);
        hideLeftAction();
        hideRightAction();
    }

    /**
     * Animates the card to the specified position.
     */
    public void animateTo(int newSwipeDirection) {
        // This is the only assignment to cardOffset, so the rest position is always 0 or the width
        // of one of the panels.
        cardOffset = offsetFor(newSwipeDirection);
        animateCardOffset(cardOffset, true);
        swipeDirection = newSwipeDirection;
    }

    /**
     * Returns the card offset for the given swipe direction.
     */
    private int offsetFor(int direction) {
        // Returns the left panel width for 1, the negated right panel width for -1, and 0 for any
        // other value.
        return direction == 1 ? leftActions.getWidth() :
                direction == -1 ? rightActions.getWidth() * (-1) : 0;
    }

    /**
     * Moves the content to the specified position.
     */
    private void setCardOffset(float offset) {
        // Uses zero duration and leaves cardOffset unchanged, so dragging does not move the rest
        // position.
        animateCardOffset(offset, false);
    }

    /**
     * Animates the card to the specified offset if animate is true.
     */
    private void animateCardOffset(final float offset, boolean animate) {
        // Panel visibility is updated only when the move ends or is cancelled, and always for the
        // target offset. During a move the panels keep their previous visibility.
        ViewPropertyAnimator animator = cardContainer.animate()
                .translationX(offset)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(animate ? 400 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        updateActionVisibility(offset);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        updateActionVisibility(offset);
                    }
                });
        animator.start();
    }

    /**
     * Updates the actions visibility based on the card position.
     * If the card is swiped to left then the swipe actions are showed.
     * If the card is swiped to right then the swipe actions are showed.
     */
    private void updateActionVisibility(float offset) {
        // A card moved right exposes the left panel. The panel on the far side is made INVISIBLE,
        // which keeps its layout space.
        if (offset > 0) {
            if (swipeDirections != 8) {
                leftActions.setVisibility(View.VISIBLE);
            }
            rightActions.setVisibility(View.INVISIBLE);
        } else if (offset < 0) {
            rightActions.setVisibility(View.VISIBLE);
            leftActions.setVisibility(View.INVISIBLE);
        } else {
            rightActions.setVisibility(View.INVISIBLE);
            leftActions.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets whether the card can be swiped.
     */
    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    /**
     * Sets the swipe config.
     */
    public void setSwipeConfig(boolean swipeable, int swipeDirections, boolean keepLaterVisible) {
        this.swipeable = swipeable;
        this.swipeDirections = swipeDirections;
        this.keepLaterVisible = keepLaterVisible;
    }

    /**
     * Returns whether the card can be swiped.
     */
    public boolean isSwipeable() {
        return swipeable;
    }

    /**
     * Returns the swipe directions.
     */
    public int getSwipeDirections(){
        return swipeDirections;
    }

    /**
     * Returns whether the card is swiped to left or right.
     */
    public boolean isSwiped() {
        // Reads the rest offset, so a drag that has not yet been released does not count as
        // swiped.
        return cardOffset != 0;
    }

    /**
     * Checks whether the touch event is on the card.
     */
    public boolean isTouchOnCard(MotionEvent event) {
        // While the card is closed, every touch is reported as off the card.
        if (cardOffset == 0) {
            return false;
        }

        cardContainer.getHitRect(hitRect);

        int[] location = new int[2];
        this.getLocationOnScreen(location);

        // Converts raw screen coordinates into this layout's coordinates so they can be compared
        // with the container's hit rect, which is in parent coordinates and includes the card's
        // translation.
        int x = (int) event.getRawX() - location[0];
        int y = (int) event.getRawY() - location[1];

        return hitRect.contains(x, y);
    }

    /**
     * Reveals the left swipe action.
     */
    private void revealLeftAction() {
        // Moves the left panel by the card's translation minus the panel width. For example, a
        // card at 400 with a 200 px panel shifts the panel 200 px right, so it keeps following the
        // card as the drag continues.
        float delta = cardContainer.getTranslationX() - leftActions.getWidth();
        leftActions.setTranslationX(delta);
    }

    /**
     * Hides the left swipe action.
     */
    private void hideLeftAction() {
        // A panel already at zero needs nothing undone, so no animation is started for it.
        if (leftActions.getTranslationX() == 0) {
            return;
        }

        leftActions.animate().translationX(0).start();
    }

    /**
     * Reveals the right swipe action.
     */
    private void revealRightAction() {
        // The later view is hidden while the right action is revealed.
        if (laterView.getVisibility() == View.VISIBLE) {
            laterView.setVisibility(View.GONE);
        }

        // Works like revealLeftAction in the other direction: a card at -600 with a 200 px panel
        // shifts the panel by -400.
        rightActions.setTranslationX(cardContainer.getTranslationX() + rightActions.getWidth());
    }

    /**
     * Hides the right swipe action.
     */
    private void hideRightAction() {
        if (rightActions.getTranslationX() == 0) {
            return;
        }

        rightActions.animate().translationX(0).start();

        // The later view is shown again only when keepLaterVisible is false.
        if (laterView.getVisibility() != View.VISIBLE && !keepLaterVisible) {
            laterView.setVisibility(View.VISIBLE);
        }
    }
}
