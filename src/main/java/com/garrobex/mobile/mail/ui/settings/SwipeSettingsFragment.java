/*
 * Lets the user pick the message action for three swipe slots: right swipe (0), left primary (1)
 * and left secondary (2). The choices are seven labels, and each label's array index is the action
 * number that gets stored. The right slot is stored as a single int preference, while the two left
 * slots share one "primary,secondary" string. Tapping a slot opens a single-choice dialog. A pick
 * is saved through saveSlotAction, which first moves the displaced action into whichever slot
 * already held the new one; the labels are then refreshed, an archive metric is tracked and a
 * SwitchEvent is dispatched.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.event.SwitchEvent;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.Utils;

public class SwipeSettingsFragment extends BaseFragment {

    /**
     * Index order must match the stored action numbers; the array is filled in onAttach, once the
     * fragment has a context for getString.
     */
    private CharSequence[] swipeActionLabels = new CharSequence[7];
    private TextView rightSwipeView;
    private TextView leftPrimarySwipeView;
    private TextView leftSecondarySwipeView;
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        swipeActionLabels[0] = getString(R.string.actionbar_option_delete);
        swipeActionLabels[1] = getString(R.string.actionbar_option_archive);
        swipeActionLabels[2] = getString(R.string.message_actions_option_read);
        swipeActionLabels[3] = getString(R.string.actionbar_option_snooze);
        swipeActionLabels[4] = getString(R.string.actionbar_option_mark_as_starred);
        swipeActionLabels[5] = getString(R.string.actionbar_option_move);
        swipeActionLabels[6] = getString(R.string.actionbar_option_spam);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.swipe_settings_layout, container, false);
        rightSwipeView = (TextView)rootView.findViewById(R.id.right_swipe_action);
        leftPrimarySwipeView = (TextView)rootView.findViewById(R.id.left_primary_swipe_action);
        leftSecondarySwipeView = (TextView)rootView.findViewById(R.id.left_secondary_swipe_action);
        View clickable = rootView.findViewById(R.id.right_swipe_actions_clickable);
        clickable.setOnClickListener(actionClickListener);
        clickable = rootView.findViewById(R.id.left_primary_swipe_actions_clickable);
        clickable.setOnClickListener(actionClickListener);
        clickable = rootView.findViewById(R.id.left_secondary_swipe_actions_clickable);
        clickable.setOnClickListener(actionClickListener);
        refreshActionLabels();
        return rootView;
    }
    
    private void refreshActionLabels() {
        int[] slots = new int[]{0,1,2};
        int action;
        for (int i = 0; i<slots.length; i++) {
            int slot = slots[i];
            action = loadSlotAction(slot);
            // Stored actions must lie in 0 to 6 to index the label array.
            CharSequence label = swipeActionLabels[action];
            if (slot==0) rightSwipeView.setText(label);
            else if (slot==1) leftPrimarySwipeView.setText(label);
            else leftSecondarySwipeView.setText(label);
        }
    }

    /**
     * Unknown slots yield -1; the right slot falls back to action 2 when no preference is stored.
     */
    private int loadSlotAction(int slot) {
        int action = -1;
        switch(slot) {
            case 0:
                action = AppGlobals.getSession().getPreferences(getActivity()).getSingleActionOnSwipe(2);
                break;
            case 1:
                action = loadQuarterSwipeAction(true);
                break;
            case 2:
                action = loadQuarterSwipeAction(false);
                break;
        }
        return action;
    }

    private int getSlotTitleRes(int slot) {
        int resid = -1;
        switch (slot) {
            case 0:
                resid = R.string.right_swipe_text;
                break;
            case 1:
                resid = R.string.left_primary_swipe_text;
                break;
            case 2:
                resid = R.string.left_secondary_swipe_text;
                break;
        }
        return resid;
    }
    
    /**
     * Example with right = 2 and quarter "0,3": setting slot 1 to 3 calls applySlotAction(3, 0).
     * The right slot is not 3, and the primary is 0, not 3. The secondary is 3, so it becomes 0,
     * giving "0,0"; the primary is then saved as 3, giving "3,0". The slots swap instead of
     * duplicating.
     */
    private void saveSlotAction(int slot, int action) {
        applySlotAction(action, loadSlotAction(slot));
        switch (slot) {
            case 0:
                AppGlobals.getSession().getPreferences(getActivity()).setSingleActionOnSwipe(action);
                break;
            case 1:
                saveQuarterSwipeAction(true, action);
                break;
            case 2:
                saveQuarterSwipeAction(false, action);
                break;
        }
    }
    
    // Hands the slot's previous action to whichever slot already holds the newly chosen one.
    private void applySlotAction(int sourceAction, int targetAction) {
        // The right slot is checked first; when it holds the chosen action, the left slots are not
        // examined.
        if(loadSlotAction(0) == sourceAction) {
            AppGlobals.getSession().getPreferences(getActivity()).setSingleActionOnSwipe(targetAction);
        }
        else {
            if(loadQuarterSwipeAction(true)==sourceAction) {
                saveQuarterSwipeAction(true, targetAction);
            }
            if(loadQuarterSwipeAction(false)==sourceAction) {
                saveQuarterSwipeAction(false, targetAction);
            }                
        }
    }

    // The quarter-swipe setting is stored as "primary,secondary" action indices.
    private int loadQuarterSwipeAction(boolean isPrimary) {
        // Example: "0,3" gives primary 0 and secondary 3; a string with fewer than two entries
        // gives -1, and a non-numeric entry makes Integer.parseInt throw NumberFormatException.
        String actions = AppGlobals.getSession().getPreferences(getActivity()).getMultiActionsOnSwipe("0,3");
        if(!TextUtils.isEmpty(actions)) {
            String[] actionsArray = actions.split(",");
            if(actionsArray.length>1) {
                return Integer.parseInt((isPrimary?actionsArray[0]:actionsArray[1]).trim());
            }
            else return -1;
        }
        else {
            return -1;
        }
    }

    private void saveQuarterSwipeAction(boolean isPrimary, int action) {
        // Only the chosen position is rewritten and the other entry is kept; an empty stored
        // string saves nothing.
        String actionsString = AppGlobals.getSession().getPreferences(getActivity()).getMultiActionsOnSwipe("0,3");
        if(!TextUtils.isEmpty(actionsString)) {
            String[] actions = actionsString.split(",");
            actions[isPrimary?0:1] = action+"";
            actionsString = TextUtils.join(",", actions);
            AppGlobals.getSession().getPreferences(getActivity()).setMultiActionsOnSwipe(actionsString);
        }
    }
    
    /**
     * Maps the three clickable row ids to slots; any other id gives -1.
     */
    private int slotForViewId(int viewId) {
        int slot = -1;
        switch (viewId) {
            case R.id.right_swipe_actions_clickable:
                slot = 0;
                break;
            case R.id.left_primary_swipe_actions_clickable:
                slot = 1;
                break;
            case R.id.left_secondary_swipe_actions_clickable:
                slot = 2;
                break;
        }
        return slot;
    }
    View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int slot = slotForViewId(v.getId());
            int action = loadSlotAction(slot);
            int title = getSlotTitleRes(slot);
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
            b.setTitle(title);
            b.setNegativeButton(R.string.cancel_button, null);

            if (swipeActionLabels == null || swipeActionLabels.length <= 0)
                Utils.logException(new Exception("SettingsSwipeFragment::selectActionsClicked:onClick(), mSwipeActionsList is empty."));
            // The slot's current action is preselected; a -1 leaves no item checked.
            b.setSingleChoiceItems(swipeActionLabels, action, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Saving comes before the refresh so the labels read the new preferences.
                    saveSlotAction(slot, which);
                    refreshActionLabels();

                    // Archive is detected by comparing label text. Choosing archive for any slot
                    // counts as ON, and any other choice counts as OFF, even if another slot still
                    // holds archive.
                    boolean clickedOnArchive = swipeActionLabels[which].toString().equalsIgnoreCase(getString(R.string.actionbar_option_archive));
                    if (clickedOnArchive) {
                        Metrics.trackAction("Settings - Quarter-swipe to archive ON", AppGlobals.getSession().getActiveAccount(true));
                    }
                    else {
                        Metrics.trackAction("Settings - Quarter-swipe to archive OFF", AppGlobals.getSession().getActiveAccount(true));
                    }
                    // The event carries the same archive flag that was tracked above.
                    SwitchEvent switchEvent = new SwitchEvent(clickedOnArchive);
                    AppGlobals.getSession().getEventBus().dispatchEvent(switchEvent);

                    dialog.dismiss();
                }
            });
            b.setCancelable(true);
            Utils.logBreadcrumb("SettingsSwipeFragment::selectActionsClicked:onClick(), open AlertDialog");
            // The dialog is only shown while the fragment is still alive.
            if (Utils.isFragmentAlive(SwipeSettingsFragment.this)) {
                b.show();
            }
        }
    };
}
