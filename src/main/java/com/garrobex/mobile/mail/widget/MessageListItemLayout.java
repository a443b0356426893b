/*
 * Wraps one message-list row and builds the swipe-action buttons behind it, and it can also
 * collapse the row's measured height. Callers first hand in the child views and the action flags,
 * and then call setActionsViewMode. That call hides every button and rebuilds either one single
 * action or a dashboard of several, using the numbered actions in createAction and the stored
 * swipe preferences. Each visible button's tag is set to an action id, and performActionClick
 * clicks a button programmatically. During measuring, the row collapses to at most one pixel when
 * its message key matches the image preference maps, unless an animation is running.
 */
package com.garrobex.mobile.mail.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.ui.messagelist.card.MessageCardHolder;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Set;

public class MessageListItemLayout extends FrameLayout
{
    private View swipeViewLayout;
    private View checkbox;

    /**
     * Holds the mode last applied; 0 and other unknown values give single-action mode, while 1 and
     * 2 give the dashboard.
     */
    int actionViewMode = 0;
    /**
     * When set, mode 1 is stored and reported as 2; both modes build the same dashboard.
     */
    private boolean reducedActions = false;
    private boolean showArchive = true;
    /**
     * When false, action 1 (archive) is disabled in the dashboard and replaced by action 0
     * (delete) in single mode.
     */
    private boolean showActionItem = true;
    private View actionsView;
    LinearLayout singleButtonLayout, moreButtonLayout, priorityButtonLayout, primaryButtonLayout, secondaryButtonLayout;
    private boolean animating = false;

    private boolean noSnooze = false;
    private boolean showDelete = true;
    private boolean showRead = true, showSpam = true, showStar = true, showDone = false;
    /**
     * Zero hides the priority button; 1 labels it "Non Priority", and any other positive value
     * labels it "Priority".
     */
    private int priorityMode = 0;


    public MessageListItemLayout( Context context, AttributeSet attrs, int defStyle)
    {
        super( context, attrs, defStyle);
    }

    public MessageListItemLayout( Context context, AttributeSet attrs)
    {
        super( context, attrs);
    }

    public View getSwipeViewLayout()
    {
        return swipeViewLayout;
    }

    public View getCheckbox()
    {
        return checkbox;
    }

    public View getActionsView()
    {
        return actionsView;
    }

    public void setSwipeViewLayout( View swipeViewLayout)
    {
        this.swipeViewLayout = swipeViewLayout;
    }

    public void setCheckbox( View checkbox)
    {
        this.checkbox = checkbox;
    }

    public void setReducedActions( boolean value)
    {
        reducedActions = value;
    }

    public void setNoSnooze( boolean value)
    {
        noSnooze = value;
    }

    /**
     * Only stores the flags; they take effect at the next setActionsViewMode, because createAction
     * reads them while building the buttons.
     */
    public void setActionFlags( boolean showDelete, boolean showSpam, boolean showRead, boolean showStar, boolean showDone, int priorityMode)
    {
        this.showDelete = showDelete;
        this.showSpam = showSpam;
        this.showRead = showRead;
        this.showStar =showStar;
        this.showDone = showDone;
        this.priorityMode = priorityMode;
    }

    public void setArchiveVisibility(boolean showArchive, boolean showActionItem)
    {
        this.showArchive = showArchive;
        this.showActionItem = showActionItem;
    }

    /**
     * Must be called before setActionsViewMode; until then the button layouts are null and the
     * null checks leave every button hidden.
     */
    public void setActionsView( View actionsView)
    {
        this.actionsView = actionsView;
        singleButtonLayout = (LinearLayout) actionsView.findViewById( R.id.single_button_layout);
        moreButtonLayout = (LinearLayout) actionsView.findViewById( R.id.more_button_layout);
        secondaryButtonLayout = (LinearLayout) actionsView.findViewById( R.id.secondary_button_layout);
        primaryButtonLayout = (LinearLayout) actionsView.findViewById( R.id.primary_button_layout);
        priorityButtonLayout = (LinearLayout) actionsView.findViewById( R.id.priority_button_layout);
        BackgroundDrawables.setWhiteBackground(singleButtonLayout, true);
        BackgroundDrawables.setWhiteBackground(moreButtonLayout, true);
        BackgroundDrawables.setWhiteBackground(secondaryButtonLayout, true);
        BackgroundDrawables.setWhiteBackground(primaryButtonLayout, true);
        BackgroundDrawables.setWhiteBackground(priorityButtonLayout, true);
    }

    public void setActionsViewMode( int mode)
    {
        actionViewMode = mode;
        // Example: with reduced actions, a request for mode 1 is stored as 2, so getActionViewMode
        // returns 2.
        if( reducedActions && actionViewMode == 1) actionViewMode = 2;

        switch( actionViewMode)
        {
            default:
                updateActions( false);
                break;

            case 1:
                updateActions( true);
                break;

            case 2:
                updateActions( true);
                break;
        }
    }

    private void updateActions( boolean dash)
    {
        // Every button is hidden first, so a button stays visible only if this pass shows it
        // again.
        hideActionButtons();

        if( !dash)
        {
            // Single mode shows one action, chosen by the stored preference and numbered the same
            // way as createAction.
            showSingleAction( AppGlobals.getSession().getPreferences(getContext()).getSingleActionOnSwipe( 2));
        }
        else
        {
            if( moreButtonLayout != null)
            {
                // Passing -1 selects the default "more" color in getActionColor.
                moreButtonLayout.setBackgroundColor( getResources().getColor( getActionColor( -1)));

                if( ThemeManager.isDarkTheme())
                {
                    AolCustomTextView actionText = (AolCustomTextView)moreButtonLayout.getChildAt( 0);
                    if ( actionText != null)
                    {
                        Context context = actionText.getContext();
                        Drawable top = ContextCompat.getDrawable( context, R.drawable.icon_action_more);
                        // mutate() gives this button its own drawable state, so the tint does not
                        // spread to other users of the same icon resource.
                        top.mutate();
                        int color = context.getResources().getColor(R.color.dark_card_title_text);
                        top.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        actionText.setCompoundDrawablesWithIntrinsicBounds( null, top, null, null);
                        actionText.setTextColor(color);
                    }
                }
                moreButtonLayout.setVisibility( View.VISIBLE);
                moreButtonLayout.setTag( 132);
            }

            if( priorityMode > 0)
            {
                if( priorityButtonLayout != null)
                {
                    priorityButtonLayout.setBackgroundColor( getResources().getColor( R.color.blue));
                    AolCustomTextView actionText = (AolCustomTextView)priorityButtonLayout.getChildAt( 0);
                    if ( actionText != null)
                    {
                        actionText.setText( (priorityMode == 1) ? "Non Priority" : "Priority");
                        if( ThemeManager.isDarkTheme())
                        {
                            Context context = actionText.getContext();
                            Drawable top = ContextCompat.getDrawable(context, R.drawable.icon_action_more);
                            top.mutate();
                            int color = context.getResources().getColor(R.color.dark_card_title_text);
                            top.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                            actionText.setCompoundDrawablesWithIntrinsicBounds( null, top, null, null);
                            actionText.setTextColor(color);
                        }
                    }
                    priorityButtonLayout.setVisibility( View.VISIBLE);
                    priorityButtonLayout.setTag( (priorityMode == 1) ? 134 : 133);
                }
            }

            // The preference is a comma-separated list of action numbers, in which position 0 is
            // the primary button and position 1 the secondary button. Example: the default "0,3"
            // puts delete on the primary button and snooze on the secondary button, and snooze is
            // disabled when noSnooze is set.
            String[] parts = AppGlobals.getSession().getPreferences(getContext()).getMultiActionsOnSwipe("0,3").split(",");
            int[] actions = new int[parts.length];
            for( int ii = actions.length - 1; ii >= 0; --ii)
            {
                try
                {
                    // A malformed entry is skipped and its button stays hidden; entries beyond
                    // position 1 are parsed but bindAction ignores them.
                    int action = Integer.parseInt(parts[ii].trim());
                    boolean enabled = action != 1 || showActionItem;
                    actions[ii] = action;
                    bindAction( ii, actions[ii], enabled);
                }
                catch (NumberFormatException e) {}
            }
        }
    }

    private void hideActionButtons()
    {
        if (singleButtonLayout != null)
            singleButtonLayout.setVisibility(View.GONE);

        if (moreButtonLayout != null)
            moreButtonLayout.setVisibility(View.GONE);

        if (secondaryButtonLayout != null)
            secondaryButtonLayout.setVisibility(View.GONE);

        if (primaryButtonLayout != null)
            primaryButtonLayout.setVisibility(View.GONE);

        if (priorityButtonLayout != null)
            priorityButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Describes one button: color and drawable resource ids, the label string id, the action id
     * stored in the tag, and whether the button can be pressed.
     */
    private class ActionSpec
    {
        int backgroundColor = 0, iconRes = 0, titleRes = 0, actionId = 0;
        boolean enabled = false;

        public ActionSpec( int backgroundColor, int iconRes, int titleRes, int actionId, boolean enabled)
        {
            this.backgroundColor = backgroundColor;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.actionId = actionId;
            this.enabled = enabled;
        }

    }

    /**
     * Maps action numbers 0 to 6 to specs and returns null for any other number; callers show
     * nothing when the spec is null.
     */
    private ActionSpec createAction( int which)
    {
        ActionSpec spec = null;

        switch (which)
        {
            case 0:
                spec = new ActionSpec(getActionColor(which), R.drawable.icon_trash, R.string.actionbar_option_delete, 12, true);
                break;

            case 1:
                spec = new ActionSpec(getActionColor(which), R.drawable.icon_archive, R.string.actionbar_option_archive, 10, true);
                break;

            case 2:
                // When showDone is set, slot 2 becomes a done action that uses the snooze color
                // (index 3). Otherwise showRead picks the read or unread icon and label.
                spec = showDone ? new ActionSpec(getActionColor(3), R.drawable.icon_done, R.string.message_actions_option_done, 15, true) :
                    new ActionSpec(getActionColor(which), showRead ? R.drawable.icon_read : R.drawable.icon_unread, showRead ? R.string.message_actions_option_read : R.string.message_actions_option_unread, 1007, true);
                break;

            case 3:
                // Snooze is the only action that depends on a flag to be enabled; it is disabled
                // by noSnooze.
                spec = new ActionSpec(getActionColor(which), R.drawable.icon_snooze, R.string.actionbar_option_snooze, 9001, !noSnooze);
                break;

            case 4:
                spec = new ActionSpec(getActionColor(which), showStar ? R.drawable.icon_star : R.drawable.icon_unstar, showStar ? R.string.actionbar_option_mark_as_starred : R.string.actionbar_option_mark_as_unstarred, 8, true);
                break;

            case 5:
                spec = new ActionSpec(getActionColor(which), R.drawable.icon_move, R.string.actionbar_option_move, 9, true);
                break;

            case 6:
                spec = new ActionSpec(getActionColor(which), showSpam ? R.drawable.icon_spam : R.drawable.icon_unspam, showSpam ? R.string.actionbar_option_spam : R.string.actionbar_option_unspam, 11, true);
                break;
        }

        return spec;
    }

    /**
     * Returns a color resource id, not a color value, and the callers resolve it through
     * getResources().getColor. Indices outside 0 to 6, such as -1, fall to the "more" color.
     */
    private int getActionColor( int which)
    {
        boolean dark = ThemeManager.isDarkTheme();
        int color;

        switch( which)
        {
            case 0: color = dark ? R.color.dark_action_button_delete : R.color.action_button_delete; break;
            case 1: color = dark ? R.color.dark_action_button_archive : R.color.action_button_archive; break;
            case 2: color = dark ? R.color.dark_action_button_read : R.color.action_button_read; break;
            case 3: color = dark ? R.color.dark_action_button_snooze : R.color.action_button_snooze; break;
            case 4: color = dark ? R.color.dark_action_button_star : R.color.action_button_star; break;
            case 5: color = dark ? R.color.dark_action_button_move : R.color.action_button_move; break;
            case 6: color = dark ? R.color.dark_action_button_spam : R.color.action_button_spam; break;
            default: color = dark ? R.color.dark_action_button_more : R.color.action_button_more; break;
        }

       return color;
    }

    private void showSingleAction( int which)
    {
        if( singleButtonLayout != null)
        {
            // Example: when the preference chooses 1 (archive) and showActionItem is false, delete
            // (0) is shown instead.
            if( which == 1 && !showActionItem) which = 0;

            ActionSpec spec = createAction(which);
            if (spec != null)
            {
                singleButtonLayout.setVisibility(View.VISIBLE);
                singleButtonLayout.setTag(spec.actionId);
                singleButtonLayout.setBackgroundColor(getResources().getColor( spec.backgroundColor));
                styleButton( singleButtonLayout, spec.titleRes, spec.iconRes);
            }
        }
    }

    /**
     * Expects the first child of the layout to be an AolCustomTextView. In dark theme the icon and
     * the text are tinted together; in light theme the text keeps its existing color.
     */
    private void styleButton( LinearLayout layout, int titleRes, int drawRes)
    {
        AolCustomTextView actionText = (AolCustomTextView)layout.getChildAt( 0);
        if ( actionText != null)
        {
            Context context = actionText.getContext();
            Drawable top = ContextCompat.getDrawable(context, drawRes);

            if( ThemeManager.isDarkTheme())
            {
                top.mutate();
                int color = context.getResources().getColor(R.color.dark_card_title_text);
                top.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                actionText.setTextColor(color);
            }

            actionText.setCompoundDrawablesWithIntrinsicBounds( null, top, null, null);
            actionText.setText( titleRes);
            // Sets the content description from the same string as the label, so accessibility
            // reads the action name.
            actionText.setContentDescription( getResources().getString( titleRes));
        }

    }

    /**
     * The archive argument is the enabled flag computed by the caller; only locations 0 and 1 have
     * a button to bind to.
     */
    private void bindAction( int location, int which, boolean archive)
    {
        ActionSpec spec = createAction(which);
        if (spec != null)
        {
            switch( location)
            {
                case 0:
                    bindActionToLayout( primaryButtonLayout, spec, archive);
                    break;

                case 1:
                    bindActionToLayout( secondaryButtonLayout, spec, archive);
                    break;
            }
        }
    }

    private void bindActionToLayout( LinearLayout layout, ActionSpec spec, boolean archive)
    {
        if( layout != null && layout != null)
        {
            // The button stays visible when disabled; it is greyed with the disabled background
            // and stops responding because setEnabled is false.
            boolean enabled = spec.enabled  & archive;
            layout.setVisibility(View.VISIBLE);
            layout.setEnabled(enabled);

            int bg = enabled ? spec.backgroundColor : (ThemeManager.isDarkTheme() ? R.color.dark_message_list_actions_disabled_background_color : R.color.message_list_actions_disabled_background_color);

            layout.setBackgroundColor(getResources().getColor(bg));
            styleButton(layout, spec.titleRes, spec.iconRes);
            layout.setTag(spec.actionId);
        }
    }

    /**
     * With leftOnly set, the single-action button is clicked; otherwise the primary dashboard
     * button is clicked, and only if it is enabled. The result is true only when performClick
     * found a click listener.
     */
    public boolean performActionClick( boolean leftOnly)
    {
        boolean clicked = false;

        if( leftOnly)
        {
            if( singleButtonLayout != null)
                clicked = singleButtonLayout.performClick();
        }
        else
        {
            if( primaryButtonLayout != null && primaryButtonLayout.isEnabled())
                clicked = primaryButtonLayout.performClick();
        }

        return clicked;
    }

    /**
     * While animating is true the row measures normally, so an animation can show a row that would
     * otherwise be collapsed.
     */
    public void setIsAnimating( boolean value)
    {
        animating = value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int heightSpec = heightMeasureSpec;

        // AT_MOST with size 1 limits the row to at most one pixel, which hides it while keeping it
        // in the list.
        if( needsCompactMeasure() && !animating)
            heightSpec = MeasureSpec.makeMeasureSpec(1, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, heightSpec);
    }

    private boolean needsCompactMeasure()
    {
        // While the action manager wants to show its prompt, the row is never collapsed.
        if( MessageActionManager.getInstance().shouldShowPrompt()) return false;

        // The view tag must be a MessageCardHolder or null, because any other type makes this cast
        // throw.
        MessageCardHolder card = (MessageCardHolder)getTag();

        // The key sets are copied again on every measure pass.
        Set<String> images = new HashSet<String>( ((AbstractMap) AppGlobals.getSession().getPreferences().getExceptionMap()).keySet());
        boolean greedy = AppGlobals.getSession().getPreferences().isEnabledByDefault();
        Set<String> images2 = new HashSet<String>( AppGlobals.getSession().getPreferences().getOverrideMap().keySet());
        boolean show = false;

        // Collapse when the message key is overridden, or listed against the default
        if( card != null && card.getMessage() != null && (images2.contains( Utils.showOrHideImages(card.getMessage().getPrimaryKey(), card.getMessage().getSecondaryKey()))))
            show = true;
        else if( card != null && card.getMessage() != null)
        {
            // A listed key reverses the default. Example: with greedy true and the key not in the
            // exception map, false != true, so the row collapses; with greedy false, a listed key
            // collapses it.
            if (images.contains(Utils.showOrHideImages(card.getMessage().getPrimaryKey(), card.getMessage().getSecondaryKey())) != greedy)
                return true;
        }

        return show;
    }

    public void showDivider()
    {
        View divider = findViewById( R.id.message_divider);
        if( divider != null)
        {
            divider.setVisibility( View.VISIBLE);
        }
    }

    public void hideDivider()
    {
        View divider = findViewById( R.id.message_divider);
        if( divider != null)
        {
            divider.setVisibility( View.GONE);
        }
    }

    public void resetSwipe()
    {
        // Requires setSwipeViewLayout to have been called. It moves the swiped content back to x =
        // 0 and returns to single-action mode.
        getSwipeViewLayout().setTranslationX( 0);
        setActionsViewMode( 0);
    }

    public int getActionViewMode()
    {
        return actionViewMode;
    }
}
