/*
 * Bottom-anchored dialog with three toggles that choose which content kinds (messages, photos,
 * files) to include, kept as a bitmask where 0x1 is messages, 0x2 photos and 0x4 files.
 * newInstance sets the starting mask, onCreateView unpacks it into the three flags and toggles,
 * and each toggle change rebuilds the mask from the flags. Done sends the current mask to
 * onItemTapped and then, like Cancel, calls onRefreshComplete. A toggle change that would leave
 * nothing selected turns messages back on, so after any change the mask is nonzero.
 */
package com.garrobex.mobile.mail.widget;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.callbacks.ItemTapListener;
import com.garrobex.mobile.mail.ui.BaseDialogFragment;

public class StackContentPickerDialog extends BaseDialogFragment {

    private ItemTapListener listener;
    private View rootView;
    private View cancelButton;
    private View doneButton;
    /**
     * Defaults to all three kinds; for example 0x5 means messages and files on, photos off.
     */
    private int optionMask = 0x7; // 111
    private boolean messagesEnabled = true;
    private boolean photosEnabled = true;
    private boolean filesEnabled = true;

    public static StackContentPickerDialog newInstance(ItemTapListener l, int optionMask) {
        StackContentPickerDialog picker = new StackContentPickerDialog();
        picker.optionMask = optionMask;
        picker.listener = l;
        return picker;
    }

    /**
     * Tags on the two buttons let the one shared click listener tell them apart.
     */
    int doneTag = 1;
    int cancelTag = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.stack_content_picker, container);
        cancelButton = root.findViewById(R.id.cancel_button);
        doneButton = root.findViewById(R.id.done_button);
        cancelButton.setTag(cancelTag);
        doneButton.setTag(doneTag);
        cancelButton.setOnClickListener(buttonClickListener);
        doneButton.setOnClickListener(buttonClickListener);

        // Each flag reads its own bit, so bits above 0x4 are ignored here, though Done still sends
        // the mask as given until a toggle changes.
        messagesEnabled = (optionMask & 0x1) == 0x1;
        photosEnabled = (optionMask & 0x2) == 0x2;
        filesEnabled = (optionMask & 0x4) == 0x4;

        // The type numbers 1 to 3 are also stored as toggle tags and choose the flag in the change
        // listener.
        bindOption(root, 1, messagesEnabled);
        bindOption(root, 2, photosEnabled);
        bindOption(root, 3, filesEnabled);

        rootView = root;
        return root;
    }

    /**
     * Done reports the mask before onRefreshComplete; Cancel only calls onRefreshComplete; with no
     * listener neither does anything.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                if ((int) v.getTag() == doneTag) listener.onItemTapped(optionMask);
                listener.onRefreshComplete();
            }
        }
    };

    /**
     * Finds the row for type, sets its title and toggle state, and installs the listener that
     * keeps the flags and the mask in step.
     */
    private void bindOption(View root, int type, boolean checked) {
        String title = null;
        LinearLayout optionLayout = null;
        switch (type) {
        case 1:
            optionLayout = (LinearLayout) root.findViewById(R.id.messages_option_layout);
            title = getResources().getString(R.string.stack_message_title);
            break;
        case 2:
            optionLayout = (LinearLayout) root.findViewById(R.id.photos_option_layout);
            title = getResources().getString(R.string.stack_photos_title);
            break;
        case 3:
            optionLayout = (LinearLayout) root.findViewById(R.id.files_option_layout);
            title = getResources().getString(R.string.stack_files_title);
            break;
        default:
            ;
        }

        AolCustomTextView titleView = (AolCustomTextView) optionLayout.findViewById(android.support.design.R.id.title);
        CompoundButton optionToggle = (CompoundButton) optionLayout.findViewById(R.id.btn_toggle);
        titleView.setText(title);
        // The state is set before this call's listener is attached, so on a re-bind a change here
        // reaches the listener installed by the earlier bind.
        optionToggle.setChecked(checked);
        optionToggle.setContentDescription(title);
        optionToggle.setTag(type);
        optionToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch ((int) buttonView.getTag()) {
                case 1:
                    messagesEnabled = isChecked;
                    break;
                case 2:
                    photosEnabled = isChecked;
                    break;
                case 3:
                    filesEnabled = isChecked;
                default:
                    ;
                }

                // Rebuilt from all three flags rather than by flipping one bit, so it always
                // matches the toggles; photos and files on gives 0x2 + 0x4 = 0x6.
                optionMask = 0;
                if (messagesEnabled) optionMask += 0x1;
                if (photosEnabled) optionMask += 0x2;
                if (filesEnabled) optionMask += 0x4;

                // reset option when all options are unchecked.
                if (optionMask == 0) {
                    optionMask = 0x1;
                    messagesEnabled = true;
                    // Re-binding row 1 checks its toggle, which was off, so the earlier listener
                    // runs with type 1, sets messagesEnabled and recomputes the mask as 0x1.
                    bindOption(rootView, 1, messagesEnabled);
                }

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs once the dialog is shown, placing it at the bottom and dimming what is behind it by
        // half.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.5f;
        params.gravity = Gravity.BOTTOM;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);
    }

    @TargetApi(21)
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A transparent background and full width with wrapped height let the inflated layout
        // define the visible shape.
        Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && dialog.getWindow() != null) {
            dialog.getWindow().setStatusBarColor(getActivity().getResources().getColor(R.color.transparent));
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps optionMask and the flags across configuration changes, since none of them are
        // written to the saved state.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        listener = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        listener = null;
        super.onDestroyView();
    }
}
