/*
 * Shows a full-screen feedback dialog where the user types free text about a folder-group item and
 * sends it through the session as "Other" feedback. On first creation the fields are copied from
 * the FolderGroup given to newInstance. After recreation they come back from the bundle that
 * onSaveInstanceState writes under the same keys. A text watcher keeps userInput, the send
 * button's enabled state and a characters-left label in step with the edit box, and onResume
 * writes userInput back into the box, which fires that watcher. Send hides the keyboard, then 50
 * ms later builds the parameters, sends them, shows a thank-you toast and dismisses.
 */
package com.garrobex.mobile.mail.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.FolderGroup;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;

import java.util.ArrayList;

public class FeedbackOtherDialogFragment extends BaseDialogFragment {

    private LayoutInflater inflater;
    private int accountId;
    private String messageId;
    private String inputType;
    private String categoryName;
    private String senderEmail;
    /**
     * Holds the typed text; the watcher sets it to "" whenever the box is empty, so a saved empty
     * box restores as empty text.
     */
    private String userInput;
    private String screenshot;
    private EditText textEdit;
    private Button sendButton;
    private String maxCharMessage;
    private TextView maxCharText;
    /**
     * Format string that receives the remaining-character count, passed as a string argument.
     */
    private String charsLeftFormat;
    private FolderGroup feedbackCategory;

    public static FeedbackOtherDialogFragment newInstance(FolderGroup item) {
        FeedbackOtherDialogFragment frag = new FeedbackOtherDialogFragment();

        // category parameter is only used when creating dialog not restoring
        // hence it cannot be persisted by bundling, and can be
        // out of synch with other params
        frag.feedbackCategory = item;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A null bundle means a fresh dialog, so the fields are filled from the category; this
        // path needs feedbackCategory to have been set by newInstance.
        if(savedInstanceState == null) {
            loadFromCategory(feedbackCategory);
        } else {
            accountId = savedInstanceState.getInt("FeedbackOther.FEEDBACK_OTHER_ACCOUNT_ID");
            messageId = savedInstanceState.getString("FeedbackOther.FEEDBACK_OTHER_MESSAGE_ID");
            inputType = savedInstanceState.getString("FeedbackOther.FEEDBACK_OTHER_TYPE");
            categoryName = savedInstanceState.getString("FeedbackOther.FEEDBACK_OTHER_CATEGORY_NAME");
            senderEmail = savedInstanceState.getString("FeedbackOther.FEEDBACK_OTHER_SENDER_EMAIL");
            userInput = savedInstanceState.getString("FeedbackOther.FEEDBACK_OTHER_USER_INPUT");
            screenshot = savedInstanceState.getString("FeedbackOther.FEEDBACK_OTHER_SCREENSHOT");
        }

        inflater = getActivity().getLayoutInflater();
        final View customView = inflater.inflate(R.layout.feedback_other_layout, null);

        maxCharMessage = getResources().getString(R.string.feedback_other_max_char);
        charsLeftFormat = getResources().getString(R.string.feedback_other_has_char_left);


        maxCharText = (TextView) customView.findViewById(R.id.feedback_other_max_char_text);
        textEdit = (EditText) customView.findViewById(R.id.feedback_other_layout_textedit);
        // The watcher uses sendButton, which is assigned further down; no text change happens
        // before this method returns, and the first one comes from onResume's setText.
        textEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean enabled = true;

                // Any non-empty text enables sending; clearing the box disables it again.
                if (textEdit.length() > 0) {
                    enabled = true;
                } else {
                    enabled = false;
                }

                userInput = enabled?textEdit.getText().toString():"";

                sendButton.setEnabled(enabled);

                if (maxCharText != null) {

                    // The count is measured against a fixed 250. For example, 40 typed characters
                    // give 210, and the label shows the max-char message, two spaces and the
                    // formatted 210; with an empty box only the max-char message is shown.
                    int countLeft = 250 - textEdit.length();
                    String detailCharsLeft = "  " + String.format(charsLeftFormat, "" + countLeft);
                    maxCharText.setText(maxCharMessage + (enabled ? detailCharsLeft : ""));

                }
            }
        });

        Button cancelButton = (Button) customView.findViewById(R.id.cancel_button);
        sendButton =  (Button)customView.findViewById(R.id.send_feedback_button);


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        sendButton.setOnClickListener(sendClickListener);

        // Starts disabled so an empty dialog cannot send; onResume's setText re-enables it when
        // the restored text is non-empty.
        sendButton.setEnabled(false);

        Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(customView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Asks for the soft keyboard to be shown when the dialog window gets focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }
    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            KeyboardUtils.hideKeyboard(getActivity(), v);

            // The send work runs 50 ms later on a Handler bound to the current thread's looper,
            // after the keyboard hide has been requested.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // accountId is whatever setFeedbackFields stored. When no account matches,
                    // nothing is sent and no toast is shown, but the dialog is still dismissed.
                    Account account = AppGlobals.getSession().getAccountManager().findAccountById(accountId);

                    if (account != null) {
                        ArrayList<ArrayList<Pair<String, String>>> params = buildParams();
                        // String concatenation turns a null messageId into the text "null" rather
                        // than passing null on.
                        String msgReference = "" + messageId;
                        AppGlobals.getSession().sendFeedback(account, inputType, msgReference, senderEmail, params);
                        Utils.showToast(AppGlobals.appContext, getString(R.string.feedback_thank_you));
                    }

                    dismiss();
                } //run
            }, 50);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {

        Utils.logIfEnabled("FeedbackOther:onSaveInstanceState()", Log.VERBOSE);

        // Writes every feedback field except the category under the keys onCreateDialog reads
        // back, so a recreated dialog rebuilds without feedbackCategory.
        outState.putInt("FeedbackOther.FEEDBACK_OTHER_ACCOUNT_ID", accountId);
        outState.putString("FeedbackOther.FEEDBACK_OTHER_MESSAGE_ID", messageId);
        outState.putString("FeedbackOther.FEEDBACK_OTHER_TYPE", inputType);
        outState.putString("FeedbackOther.FEEDBACK_OTHER_CATEGORY_NAME", categoryName);
        outState.putString("FeedbackOther.FEEDBACK_OTHER_SENDER_EMAIL", senderEmail);
        outState.putString("FeedbackOther.FEEDBACK_OTHER_USER_INPUT", userInput);
        outState.putString("FeedbackOther.FEEDBACK_OTHER_SCREENSHOT", screenshot);
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // textEdit is null until onCreateDialog has run. Setting the text triggers
        // afterTextChanged, which refreshes userInput, the send button and the label from the
        // restored value.
        if(textEdit != null) {
            textEdit.setText(userInput);
            textEdit.setFocusableInTouchMode(true);
            textEdit.requestFocus();
        }
    }

    /**
     * Plain assignment of all seven fields; loadFromCategory is its caller here.
     */
    void setFeedbackFields(int accountId, String messageId, String inputType, String categoryName,
                       String senderEmail,
                       String userInput, String screenshot) {
        this.accountId = accountId;
        this.messageId = messageId;
        this.inputType = inputType;
        this.categoryName = categoryName;
        this.senderEmail = senderEmail;
        this.userInput = userInput;
        this.screenshot = screenshot;
    }

    /**
     * With an empty key list the name stays "Other". That name becomes categoryName, and the other
     * item fields map by position: unreadCount to accountId, folderId as text to messageId, label
     * to inputType, displayName to senderEmail and description to screenshot, with userInput
     * starting empty.
     */
    void loadFromCategory(FolderGroup item) {

        // Only the first key is used
        String accountName = "Other";

        for(FolderGroup.FolderKey folderKey: item.keys) {
            accountName = folderKey.accountName;
            break;
        }

        setFeedbackFields(item.unreadCount, item.folderId + "", item.label, accountName, item.displayName, "", item.description);
    }

    /**
     * Builds a list holding one inner list of four name/value pairs, in order: the category name,
     * a fixed issue summary of "Other", the typed text and the screenshot value.
     */
    ArrayList<ArrayList<Pair<String, String>>> buildParams() {
        ArrayList<ArrayList<Pair<String, String>>> emailParsed = new ArrayList<ArrayList<Pair<String, String>>>();

        ArrayList<Pair<String, String>> accData = new ArrayList<>();
        accData.add(new Pair("categoryName", categoryName));
        accData.add(new Pair("issueSummary", "Other"));
        accData.add(new Pair("userInput", userInput));
        accData.add(new Pair("screenshot", screenshot));
        emailParsed.add(accData);

        return emailParsed;
    }

}
