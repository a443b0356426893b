/*
 * Shows a full-screen dialog with two RecyclerViews of stacks: system stacks (type 1) and user
 * stacks (type 3). Each list comes from loadStacks with one entry left out, and the user list
 * starts with a "create stack" entry. Taps reach onStackSelected or onCreateRequested through
 * StackListAdapter.StackClickListener and are passed on to the host activity, which onAttach casts
 * to ValueListener. The dialog closes on a spacer tap, the back key or a touch outside it.
 */
package com.garrobex.mobile.mail.stack;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.StackListAdapter;
import com.garrobex.mobile.mail.callbacks.ValueListener;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.ui.BaseDialogFragment;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;

public class CustomStackSelectorFragment extends BaseDialogFragment implements StackListAdapter.StackClickListener {

    /**
     * Set in onAttach and cleared in both onDestroyView and onDestroy; the null checks in the
     * click callbacks drop any tap that arrives after it is cleared.
     */
    protected ValueListener stackListener;
    private String stackName;
    private String stackId;
    private RecyclerView systemStacksRecycler;
    private RecyclerView userStacksRecycler;
    StackListAdapter systemStacksAdapter;
    StackListAdapter userStacksAdapter;

    /**
     * The name and id are kept only in fields, not in arguments; setRetainInstance(true) in
     * onActivityCreated keeps them across configuration changes.
     */
    public static CustomStackSelectorFragment newInstance(String stackName,
            String stackId) {

        CustomStackSelectorFragment f = new CustomStackSelectorFragment();
        f.stackName = stackName;
        f.stackId = stackId;
        return f;

    }

    /*
     * Loads the stacks of the given type, leaving out the first one that matches
     * the given folder name or custom stack id
     */
    public ArrayList<StackFilter> loadStacks(int accountId, int isSystem, String
        excludeFolderName, String excludeCustomStackId) {

        // isSystem is passed straight through as the stack type code; this fragment uses 1 for
        // system stacks and 3 for user stacks.
        ArrayList<StackFilter> stacks = AppGlobals.getSession().getStackFilters(getActivity(),
            accountId, isSystem);

        // user-defined stacks start with the "create stack" entry
        if (isSystem == 3) {

            StackFilter createStack = new StackFilter(0, "create stack",
                88, 6,
                "0", null, 0, 0);
            // Inserting at index 0 puts the create entry at the head of the user list, before the
            // exclusion pass runs.
            stacks.add(0, createStack);

        }

        // Filtering runs only when the list has entries and at least one exclusion value is
        // non-empty. For example, the system call passes "" and stackId, so only the stackId test
        // can match.
        if (stacks != null && !stacks.isEmpty() && (!TextUtils.isEmpty(excludeFolderName)
            || !TextUtils.isEmpty(excludeCustomStackId))) {

            for (StackFilter stackFilter : stacks) {

                if (!TextUtils.isEmpty(excludeFolderName) && excludeFolderName.equals(
                    stackFilter.getFolderName())) {

                    // The break right after the removal stops the for-each before its iterator
                    // advances over the changed list, so at most one entry is removed.
                    stacks.remove(stackFilter);
                    break;

                }

                // The custom stack id is also compared against getFolderName(), the same field as
                // the folder-name test above.
                if (!TextUtils.isEmpty(excludeCustomStackId) && excludeCustomStackId.equals(
                    stackFilter.getFolderName())) {

                    stacks.remove(stackFilter);
                    break;

                }

            }

        }

        return stacks;

    }

    @Override
    public View onCreateView(LayoutInflater l, ViewGroup p, Bundle b) {

        View v = l.inflate(R.layout.custom_stack_picker_layout, p);
        systemStacksRecycler = (RecyclerView) v.findViewById(R.id.system_stacks_recycler);
        userStacksRecycler = (RecyclerView) v.findViewById(R.id.user_stacks_recycler);

        int accountId = 0;

        // With a single account its stacks are shown, otherwise account id 0 is used
        if (AppGlobals.getSession().getAccountManager().getAccountCount() <= 1) {

            // This accountId goes to both loads and both adapters, so the two lists always use the
            // same account scope.
            accountId = AppGlobals.getSession().getAccountManager().getAccounts()
                .get(0).getAccountId();

        }

        // The system list excludes by stackId; the user list below excludes by stackName.
        ArrayList<StackFilter> systemStacks = loadStacks(accountId, 1,
            "", stackId);
        systemStacksAdapter = new StackListAdapter(accountId, null, R.layout.stack_pick_item, this,
            systemStacks, 1);
        systemStacksRecycler.setAdapter(systemStacksAdapter);

        ArrayList<StackFilter> userStacks = loadStacks(accountId, 3,
            stackName, "");
        userStacksAdapter = new StackListAdapter(accountId, null, R.layout.stack_pick_item, this,
            userStacks, 3);
        userStacksRecycler.setAdapter(userStacksAdapter);

        View spacer = v.findViewById(com.urbanairship.R.id.spacer);
        // Tapping the spacer dismisses the dialog, just as a touch outside it does through
        // setCanceledOnTouchOutside(true).
        spacer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }

        });
        return v;

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try {
            stackListener = (ValueListener) activity;
        } catch (ClassCastException e) {
            Logger2.errorWithCause("MailApp - CustomStackSelectorFragment", activity.toString()
                + " must implement listeners!", e);
            Utils.logException(e);
        }

    }

    @Override
    public void onStart() {

        super.onStart();
        Window window = getDialog().getWindow();
        final WindowManager.LayoutParams attribs = window.getAttributes();
        // Applied in onStart because the dialog window exists by then; the area behind the dialog
        // is dimmed to half strength.
        attribs.dimAmount = .5f;
        attribs.flags |= (WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(attribs);

    }

    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

            // Back dismisses the fragment itself; returning false still lets the dialog's own key
            // handling run.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                CustomStackSelectorFragment.this.dismiss();
            }

            return false;

        }

    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && dialog.getWindow() != null) {
            dialog.getWindow().setStatusBarColor(getActivity().getResources().getColor(
                R.color.transparent));
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // A transparent background and a MATCH_PARENT window let the inflated layout fill the
        // whole screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setOnKeyListener(keyListener);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;

    }

    @Override
    public void onActivityCreated(Bundle b) {

        super.onActivityCreated(b);
        // Retaining the instance is what keeps stackName and stackId, which exist only in fields.
        this.setRetainInstance(true);

    }

    @Override
    public void onDestroy() {

        stackListener = null;
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {

        stackListener = null;
        super.onDestroyView();

    }

    @Override
    public void onStackSelected(StackFilter stackFilter) {

        Logger2.debug("+++ stackSelected(), stackFilter.getName():" + stackFilter.getName());

        // isAdded() guards against taps that arrive while the fragment is detached.
        if (this.isAdded()) {

            String folderName = stackFilter.getFolderName();
            String customStackId = stackFilter.getFolderName();

            if (stackListener != null) {
                stackListener.onValueReceived(folderName, customStackId);
            }

        }

    }

    @Override
    public void onCreateRequested() {

        Logger2.info("+++ addStack()");

        if (this.isAdded()) {

            if (stackListener != null) {
                // A create request reports "0" with a null second value.
                stackListener.onValueReceived("0", null);
            }

        }

    }

}
