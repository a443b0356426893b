package com.garrobex.mobile.mail.ui.compose;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.AutocompleteAdapter;
import com.garrobex.mobile.mail.callbacks.MessageListener;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.AppBenchmarker;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.EditableWebView;
import com.garrobex.mobile.mail.widget.MultilineStretchableRowLayout;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.DraftManager;
import com.garrobex.mobile.mailcore.account.MailMessage;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.callbacks.ContactColumns;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Compose screen fragment. Recipients live in three rows (to, cc, bcc), each paired with its own
 * address map. The compose state is written into the extras bundle under
 * "composeContextExtrasBundle" in onSaveInstanceState and read back in restoreState. While a draft
 * is being edited, its row id stays reserved in DraftManager.PendingIds.
 */
@SuppressLint("ValidFragment")
public class ComposeMessageFragment extends BaseFragment
        implements ComposeWebViewInterface.ComposeWebViewListener, AltoScrollView.ScrollListener, ContactColumns {

    static int grayColor = 0x999999;

    private Bundle extras;

    // Objects and primitives
    private AutocompleteAdapter attachmentAdapter;
    private LinearLayout attachmentContainer;
    private String draftId, signature;
    public AutoSaveTimer callbacks;
    private int pendingRetries = 0;
    private boolean autoSaveEnabled = false;
    private boolean blockImages = false;
    int activeField = 0;
    // Controls
    private MultiAutoCompleteTextView toField,
            ccField, bccField;
    private TextView statusText, accountNameView;
    private ImageView attachIcon;
    private TextView fromLabel;
    private MultilineStretchableRowLayout toRow, ccRow, bccRow;
    private View attachmentsView, ccDivider, anchorView;
    private boolean contentLoaded;
    private EditText bodyEditor, fromEdit;
    private WeakReference<MessageListener> activityRef;
    private View footer;
    private EditableWebView webView;
    private ComposeWebViewInterface webInterface;
    private ImageButton addToButton, addCcButton, addBccButton, bccAddButton,
            backButton, sendButton;
    private View rootView;
    View contentView;
    private LinearLayout contactsScroller;
    int recipientCount;

    TextView headerLabel;
    Hashtable<String, View> attachmentViews;
    int composeType;
    ComposeUndoManager autoSaveListener;
    // Other
    ArrayList<AttachmentLink> attachments = new ArrayList<AttachmentLink>();
    boolean draftLoaded = false;
    private boolean autoSaved = false;
    boolean accountChanged = false;
    private String attachmentSizeText = "";
    String bodyText2 = "";
    private boolean contentChanged = false;
    /**
     * The -1 defaults survive a restore when no draft context was saved, because restoreState only
     * overwrites these fields when their keys are present.
     */
    int accountId = -1, ccRowIndex = -1, bccRowIndex = -1, draftRawId = 0;
    boolean hasChanges = false;
    private Account account;
    private MailMessage composeMessage;

    private View.OnClickListener onSendClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            autoSave();

        }

    };
    /**
     * Assumes the host is a ComposeMessageActivity; any other host throws ClassCastException here.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ((ComposeMessageActivity) getActivity()).onBackPressed();
        }
    };
    /**
     * Only LinearLayout views toggle as bubbles; clicks on any other view are ignored.
     */
    private View.OnClickListener bubbleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v instanceof LinearLayout) {
                toggleBubble((LinearLayout) v);
            }
        }
    };

    /**
     * Per-attachment record. clear() drops only the name and attachment references; the numeric
     * fields keep their values.
     */
    static class AttachmentHolder {
        AttachmentHolder(int i, int size, int id, String name,
                AttachmentLink a) {
            this.name = name;
            attachment = a;
            index = i;
            attachmentSize = size;
            attachmentId = id;
            displayText = "";
            label = "";
            selected = false;
        }

        public void clear() {
            this.name = null;
            attachment = null;
        }

        public int attachmentId;
        public int index;
        public String name, displayText, label;
        public int attachmentSize;
        public AttachmentLink attachment;
        public boolean selected;
    };

    Hashtable<String, AttachmentHolder> inlineImages = new Hashtable<String, AttachmentHolder>();

    /**
     * The to map is insertion-ordered so recipients come back in the order added; the cc and bcc
     * maps make no ordering promise.
     */
    private LinkedHashMap<String, EmailAddress> toContacts = new LinkedHashMap<String, EmailAddress>();
    private HashMap<String, EmailAddress> ccContacts = new HashMap<String, EmailAddress>();
    private HashMap<String, EmailAddress> bccContacts = new HashMap<String, EmailAddress>();

    /**
     * Holds the fragment and row weakly so a touch listener left on a view does not keep either
     * alive.
     */
    static class LayoutTouchListener implements View.OnTouchListener {

        WeakReference<ComposeMessageFragment> fragmentRef = null;
        WeakReference<MultilineStretchableRowLayout> layoutRef;

        MultilineStretchableRowLayout getLayout() {
            return layoutRef != null ? layoutRef.get() : null;
        }

        public LayoutTouchListener(MultilineStretchableRowLayout layout,
                ComposeMessageFragment fragment) {
            layoutRef = new WeakReference<MultilineStretchableRowLayout>(layout);
            this.fragmentRef = new WeakReference<ComposeMessageFragment>(
                    fragment);

        }

        ComposeMessageFragment getFragment() {
            return fragmentRef != null ? fragmentRef.get() : null;
        }

        @Override
        public boolean onTouch(View v, MotionEvent arg1) {
            MultilineStretchableRowLayout layout = getLayout();
            ComposeMessageFragment fragment = getFragment();
            if (fragment != null && layout != null) {
                fragment.focusLastField(layout);
            }
            // Every touch is consumed, even when both references are gone, so the touched view
            // never sees the event itself.
            return true;
        }

    }

    public static class ContactSuggestions {
        String displayName = "", address = "";
    }

    /**
     * The lid and accountId parameters shadow the fields of the same names inside this method.
     */
    void showFinishDialog(int lid, int accountId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                Utils.getDialogStyle());
        builder.setTitle(R.string.compose_fab_description);
        builder.setMessage(R.string.message_gone);
        builder.setPositiveButton(R.string.ok_button,

        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Deletion and finish run on dismiss rather than on the OK button, so every way of closing
        // the dialog removes the message and ends the activity. If the fragment is not alive, no
        // dialog is shown and nothing is deleted.
        builder.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                DbQueryHelper.deleteMessage(getActivity(), lid, accountId);
                getActivity().finish();
            }
        });
        if (Utils.isFragmentAlive(this)) {
            builder.show();
        }
    }

    /**
     * When retained is true the bundle is only stored, not parsed. Types 4 and 5 are the draft
     * types (restoreState picks 5 for a negative lid, 4 otherwise).
     */
    public void setArguments(Bundle args, boolean retained) {

        extras = args;
        if (extras != null && !retained) {
            composeType = extras.getInt("com.garrobex.mobile.mail.ui.compose.composeType");
            if (composeType == 4 || composeType == 5) {
                if (extras.containsKey("lid") && extras.containsKey("accountId")) {
                    int lid = extras.getInt("lid");
                    int accountId = extras.getInt("accountId");
                    // A lid of 0 means no stored draft, so no row id is reserved and draftRawId
                    // stays 0.
                    if (lid != 0) {
                        draftRawId = QueryHelper.getMessageRowId(getActivity(),
                                lid, accountId);
                        DraftManager.PendingIds.add(draftRawId);
                    }
                }

            }
            else if (composeType == 7 || composeType == 8 || composeType == 1 || composeType == 2
                    || composeType == 9 || composeType == 3) {
                setupSummaryView();
                // This flag is saved and restored under
                // "composeContextNeedToShowImageBlockedWarning".
                autoSaveEnabled = AppGlobals.getSession().getPreferences(getActivity()).isImageBlockingEnabled();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement MessageListener, the error is logged and activityRef is
        // left unset.
        try {
            this.activityRef = new WeakReference<MessageListener>((MessageListener) activity);
        }
        catch (ClassCastException e) {
            Logger2.error("AolMail - ComposeMessageFragment",
                    activity.toString() + " must implement listeners!",
                    e.toString());
            Utils.logException(e);

        }

    }

    /**
     * The timer is discarded, not paused; onResume builds a fresh one.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (callbacks != null) {
            callbacks.stop();
            callbacks = null;
        }
        if (autoSaveListener != null)
            autoSaveListener.unsubscribe();

    }

    @Override
    public void onResume() {
        super.onResume();
        // onSaveInstanceState sets hasChanges to true so onDestroyView keeps the draft id
        // reserved. Resetting it here lets a later destroy release the id again.
        hasChanges = false;
        // contentLoaded is one-shot: the body gets focus on the first resume after loading, and
        // the flag is cleared.
        if (contentLoaded)
            bodyEditor.requestFocus();
        contentLoaded = false;
        if (autoSaveListener == null)
            autoSaveListener = new ComposeUndoManager(this);
        // Timer creation and undo subscription are deferred by 200 ms. isAdded() guards against
        // the fragment being detached within that window.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    if (callbacks == null) {
                        callbacks = new AutoSaveTimer(ComposeMessageFragment.this);
                    }
                    autoSaveListener.subscribe();

                }
            }
        }, 200);

        pendingRetries = 0;

    }

    public String getSubject() {
        return fromEdit != null ? fromEdit.getText().toString() : "";
    }

    public void setSubject(String s, int pos) {
        if (fromEdit != null) {
            fromEdit.setText(s);
            fromEdit.setSelection(pos);
            fromEdit.requestFocus();
        }
    }

    /**
     * Returns an empty string once the editor view has been released.
     */
    public String getBodyHtml() {
        return bodyEditor != null ? Html.toHtml(bodyEditor.getText()) : "";
    }

    public void setBodyHtml(String s, int pos) {
        if (bodyEditor != null) {
            bodyEditor.setText(s);
            // A position at or past the end falls back to 0. For example, with s of length 5 and
            // pos 5 the cursor goes to the start.
            if (pos >= s.length()) {
                pos = 0;
            }
            bodyEditor.setSelection(pos);
            bodyEditor.requestFocus();
        }
    }

    public View getRootView() {
        return isAdded() ? rootView : null;
    }

    /**
     * type must be one of the three container ids; any other value does nothing. The email
     * replaces whatever text the row's last field holds.
     */
    public void addRecipient(int type, String email) {

        MultilineStretchableRowLayout layout = null;
        switch (type) {
        case R.id.to_container:
            layout = toRow;
            break;
        case R.id.cc_container:
            layout = ccRow;
            break;
        case R.id.bcc_container:
            layout = bccRow;
            break;
        }
        if (layout != null) {
            MultiAutoCompleteTextView last = getLastField(layout);
            if (last != null) {
                last.setText(email);
                moveCursorToEnd(last);
                focusLastField(layout);
            }
        }

    }

    public void addRecipientFromTag(LinearLayout v) {
        if (isAdded() && v != null) {
            // The view's R.id.compose_contacts_container_type tag must hold an Integer container
            // id.
            removeBubbleFromType((Integer) v
                    .getTag(R.id.compose_contacts_container_type), v);
        }
    }

    /**
     * The whole string goes to addRecipientFromText in one call. addRecipientsIfNew splits on
     * commas first. Whitespace-only input is ignored.
     */
    public void addRecipients(int type, String emails) {

        MultilineStretchableRowLayout layout = null;

        HashMap<String, EmailAddress> contacts = null;
        if (isAdded() && emails != null && emails.trim().length() > 0) {

            switch (type) {
            case R.id.to_container:
                layout = toRow;
                contacts = toContacts;
                break;
            case R.id.cc_container:
                layout = ccRow;
                contacts = ccContacts;
                break;
            case R.id.bcc_container:
                layout = bccRow;
                contacts = bccContacts;
                break;
            }
            if (layout != null && contacts != null) {
                addRecipientFromText(emails, layout, contacts, true);
            }
        }

    }

    public void addRecipientsIfNew(int type, String emails) {
        MultilineStretchableRowLayout layout = null;
        HashMap<String, EmailAddress> contacts = null;
        if (isAdded() && !TextUtils.isEmpty(emails)
                && emails.trim().length() > 0) {

            switch (type) {
            case R.id.to_container:
                layout = toRow;
                contacts = toContacts;
                break;
            case R.id.cc_container:
                layout = ccRow;
                contacts = ccContacts;
                break;
            case R.id.bcc_container:
                layout = bccRow;
                contacts = bccContacts;
                break;
            }
            if (layout != null && contacts != null) {
                parseRecipients(emails, layout, contacts, true);
            }
        }

    }

    private void parseRecipients(String emails,
            MultilineStretchableRowLayout layout,
            HashMap<String, EmailAddress> contacts, boolean fromResume) {
        if (emails != null) {
            // Pieces are passed on untrimmed. An empty string yields no pieces, and "a,b" yields
            // two calls.
            String[] addresses = TextUtils.split(emails, ",");
            if (addresses != null && addresses.length > 0) {
                for (String address : addresses) {
                    addRecipientFromText(address, layout, contacts, fromResume);
                }
            }
        }
    }

    /**
     * Has no effect while no timer exists: before onResume's delayed post runs, or after onPause.
     */
    public void setAutoSaveEnabled(boolean enable) {
        if (callbacks != null) {
            callbacks.setPaused(!enable);
        }
    }

    /**
     * Nulls the three rows, so anything that dereferences them must run before this.
     */
    private void detachRecipientListeners() {
        clearRecipientListeners(toRow);
        toRow = null;
        clearRecipientListeners(ccRow);
        ccRow = null;
        clearRecipientListeners(bccRow);
        bccRow = null;
    }

    private void clearRecipientListeners(MultilineStretchableRowLayout mrow) {
        if (mrow != null) {

            try {
                MultiAutoCompleteTextView last = getLastField(mrow);
                if (last != null) {
                    last.setOnFocusChangeListener(null);
                    last.setAdapter(null);
                    last.setOnItemClickListener(null);
                    last.addTextChangedListener(null);
                }
            }

            catch (Exception e) {
                e.printStackTrace();
                Utils.logException(e);
            }

        }

    }

    /**
     * Requires all three rows to be non-null.
     */
    private void removeRecipientViews() {
        toRow.removeAllViews();
        ccRow.removeAllViews();
        bccRow.removeAllViews();
    }

    @Override
    public void onDestroyView() {

        // Release the pending draft id unless the instance state was saved
        if (!hasChanges && draftRawId > 0 && composeMessage != null)
            DraftManager.PendingIds.remove(draftRawId);
        sendButton.setOnClickListener(null);
        onSendClick = null;
        backButton.setOnClickListener(null);
        backClickListener = null;
        anchorView.setOnTouchListener(null);
        attachmentsView.setOnTouchListener(null);
        ccDivider.setOnTouchListener(null);

        addToButton.setOnClickListener(null);

        addCcButton.setOnClickListener(null);

        addBccButton.setOnClickListener(null);

        bccAddButton.setOnClickListener(null);

        attachClickListener = (null);

        contactsClickListener = (null);

        toField = null;
        ccField = null;

        bccField = null;

        if (statusText != null) {
            statusText.setOnClickListener(null);
        }
        statusText = null;

        if (footer != null) {
            footer.setOnClickListener(null);

        }
        footer = null;

        if (contentView != null) {
            contentView.setOnClickListener(null);
        }
        contentView = null;

        if (accountNameView != null)
            accountNameView.setOnClickListener(null);
        accountNameView = null;

        if (fromLabel != null)
            fromLabel.setOnClickListener(null);

        fromLabel = null;

        if (attachIcon != null)
            attachIcon.setOnClickListener(null);

        attachIcon = null;

        if (footer != null)
            footer.setOnClickListener(null);

        footer = null;

        if (fromEdit != null) {
            fromEdit.setOnFocusChangeListener(null);
            fromEdit.removeTextChangedListener(subjectWatcher);
        }
        fromEdit = null;
        subjectWatcher = null;
        headerFocusListener = null;

        if (bodyEditor != null)
            bodyEditor.removeTextChangedListener(bodyWatcher);

        bodyEditor = null;
        bodyWatcher = null;

        if (callbacks != null) {
            callbacks.stop();
            callbacks = null;
        }

        // The event manager is session-wide; unregistering drops its references to these fragment
        // listeners.
        AppGlobals.getSession().getEventBus().unregisterListener(messageListener);
        messageListener = null;

        AppGlobals.getSession().getEventBus().unregisterListener(contactListener);
        contactListener = null;

        AppGlobals.getSession().getEventBus().unregisterListener(loadMessageListener);
        loadMessageListener = null;

        AppGlobals.getSession().getEventBus().unregisterListener(draftListener);
        draftListener = null;

        attachments = null;

        if (attachmentViews != null) {
            clearAttachments();
        }

        AppGlobals.getSession().getEventBus().unregisterListener(downloadListener);
        downloadListener = null;

        // Each holder drops its references before the map is emptied.
        if (inlineImages != null) {
            try {
                Enumeration<AttachmentHolder> e = inlineImages.elements();
                while (e.hasMoreElements()) {
                    AttachmentHolder a = e.nextElement();
                    if (a != null) {
                        a.clear();
                    }
                }
            }

            catch (Exception e) {
                Utils.logException(e);
            }
            inlineImages.clear();
        }

        if (autoSaveListener != null)
            autoSaveListener.release();
        autoSaveListener = null;

        // Must come before detachRecipientListeners, which nulls the rows this dereferences.
        removeRecipientViews();

        if (attachmentContainer != null) {
            attachmentContainer.removeAllViews();
        }
        attachmentContainer = null;

        detachRecipientListeners();
        rootView.setOnTouchListener(null);

        if (attachmentAdapter != null)
            attachmentAdapter.clearContext();
        attachmentAdapter = null;

        activityRef = null;
        fieldTouchListener = null;
        fieldClickListener = null;
        webInterface = null;
        bubbleClickListener = null;
        chipLongClickListener = null;
        contactsScroller = null;
        pageLoadClient = null;
        webView = null;

        // The superclass call comes last, after all references are dropped.
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        Logger2.debug("AolMail - ComposeMessageFragment", "Entering onActivityCreated");

        if (autoSaveListener == null)
            autoSaveListener = new ComposeUndoManager(this);

        // Arguments are loaded on a fresh start, and also when saved state exists but no compose
        // message was rebuilt from it.
        if (savedInstanceState == null
                || (savedInstanceState.containsKey("composeContextExtrasBundle") && composeMessage == null)) {
            loadArguments(extras);
        }
        updateSignature();
        Account currentAccount = AppGlobals.getSession().getCurrentAccount(true);
        String pageName = (currentAccount != null && currentAccount.isAllAccounts()) ? "Compose Message - ALL (PV)" : "Compose Message (PV)";
        if (composeType == 7 || composeType == 8 || composeType == 1 || composeType == 2) {
            pageName = "Compose Reply (PV)";
        }
        if (composeType == 9 || composeType == 3) {
            pageName = "Compose Forward (PV)";
        }
        // With an account set, the page is always tracked as "Compose Message (PV)", whatever the
        // compose type.
        if (account != null) {
            Metrics.trackPage("Compose Message (PV)",
                    account);
        } else {
            Metrics.trackPage(pageName, currentAccount);
        }
        AppBenchmarker.getInstance().endSession("compose");
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {

        Utils.logIfEnabled("ComposeMessageFragment:onSaveInstanceState()", 2);
        // Keeps the draft id reserved through onDestroyView so a restore can find it.
        hasChanges = true;
        sendMessage(false);
        if (extras == null)
            extras = new Bundle();

        // Store the draft being worked on, if any.
        if (composeMessage != null
                && composeMessage.getTotalSize() != 0) {
            int lid = composeMessage.getTotalSize();
            // With a known row id the lid is re-read from the database; otherwise the row id is
            // looked up once and cached in draftRawId.
            if (draftRawId > 0)
                lid = QueryHelper.getLidByRowId(getActivity(), draftRawId);
            else
                draftRawId = QueryHelper.getMessageRowId(getActivity(),
                        composeMessage.getTotalSize(),
                        composeMessage.getPartSize());
            extras.putInt("composeContextDraftRawId", draftRawId);
            extras.putInt("lid", lid);
            extras.putInt("accountId", composeMessage.getPartSize());
            extras.putInt("composeContextOriginalDraftContextAccountId", accountId);
            // ccRowIndex and bccRowIndex are stored under the draft-id and source-id keys;
            // restoreState reads them back into the same fields, so the keys must match on both
            // sides.
            extras.putInt("composeContextOriginalDraftContextDraftId", ccRowIndex);
            extras.putInt("composeContextOriginalDraftContextSrcMsgId", bccRowIndex);
            extras.putString("folderName", "Drafts");

        }

        // Store the rest of the compose state
        extras.putInt("composeContextComposeType", composeType);
        extras.putBoolean("composeContextAutoSaved", autoSaved);
        extras.putBoolean("composeContextIsDirty", accountChanged);
        // Normalizes null to "" so a string is always stored.
        if (TextUtils.isEmpty(bodyText2))
            bodyText2 = "";
        extras.putString("composeContextHtmlInWebView", bodyText2);
        // Note the key says "Content", not "Context"; it is distinct from the key above and
        // restoreState uses the same spelling.
        extras.putString("composeContentHtmlInWebView", attachmentSizeText);
        if (account != null)
            extras.putInt("composeContextFromAccountId", account.getId());
        if (!TextUtils.isEmpty(draftId))
            extras.putString("composeContextFromAccountEmail", draftId);
        extras.putBoolean("composeContextNeedToShowImageBlockedWarning", autoSaveEnabled);
        extras.putBoolean("composeContextDisplayBlockedImage", blockImages);
        extras.putString("composeContextCurrentSignature", signature);
        extras.putBoolean("composeContextContentChanged", contentChanged);
        outstate.putBundle("composeContextExtrasBundle", extras);
        super.onSaveInstanceState(outstate);

    }

    /**
     * Does nothing unless the bundle holds "composeContextExtrasBundle". The draft type is derived
     * from the lid: negative gives 5, positive gives 4, and 0 keeps the saved type.
     */
    private void restoreState(Bundle bundle) {

        if (!bundle.containsKey("composeContextExtrasBundle")) {
            return;
        }
        extras = bundle.getBundle("composeContextExtrasBundle");
        composeType = extras.getInt("composeContextComposeType");
        autoSaved = extras.getBoolean("composeContextAutoSaved");
        accountChanged = extras.getBoolean("composeContextIsDirty");
        autoSaveEnabled = extras.getBoolean("composeContextNeedToShowImageBlockedWarning");
        blockImages = extras.getBoolean("composeContextDisplayBlockedImage");
        signature = extras.getString("composeContextCurrentSignature");
        contentChanged = extras.getBoolean("composeContextContentChanged");
        if (extras.containsKey("composeContextHtmlInWebView"))
            bodyText2 = extras.getString("composeContextHtmlInWebView");
        if (extras.containsKey("composeContentHtmlInWebView"))
            attachmentSizeText = extras.getString("composeContentHtmlInWebView");
        if (extras.containsKey("composeContextOriginalDraftContextAccountId"))
            accountId = extras.getInt("composeContextOriginalDraftContextAccountId");
        if (extras.containsKey("composeContextOriginalDraftContextDraftId"))
            ccRowIndex = extras.getInt("composeContextOriginalDraftContextDraftId");
        if (extras.containsKey("composeContextOriginalDraftContextSrcMsgId"))
            bccRowIndex = extras.getInt("composeContextOriginalDraftContextSrcMsgId");
        if (extras.containsKey("composeContextFromAccountId")) {
            int accountIdInternal = extras.getInt("composeContextFromAccountId");
            if (accountIdInternal > 0)
                setDraft(AppGlobals.getSession().getAccountManager()
                        .getAccount(accountIdInternal));
        }

        if (extras.containsKey("composeContextFromAccountEmail"))
            draftId = extras.getString("composeContextFromAccountEmail");

        if (extras.containsKey("composeContextDraftRawId")) {
            draftRawId = extras.getInt("composeContextDraftRawId");
            // The lid is looked up again from the row id rather than taken from the saved value,
            // then written back into extras.
            int lid = QueryHelper.getLidByRowId(getActivity(), draftRawId);
            extras.putInt("lid", lid);
            // The account id saved from the message's part size; this local shadows the field.
            int accountId = extras.getInt("accountId");
            if (lid != 0) {
                composeType = (lid < 0) ? 5
                        : 4;
                String folderName = extras.getString("folderName");
                FullMailMessage message = AppGlobals
                        .getSession()
                        .getMessage(lid, accountId);
                if (message == null) {

                    MessageListener activity = getListener2();

                    // When checkOnline(true) returns false, nothing is loaded, no index is
                    // selected and draftLoaded stays false.
                    if (!checkOnline(true))
                        return;

                    if (activity != null) {
                        activity.onPositionChanged(0);
                    }
                    AppGlobals.getSession().getCommandQueue()
                            .loadMessage(folderName,
                                    lid,
                                    false, account);

                    setSelectedIndex(lid);
                } else {

                    // If no header can be built, composeMessage is left unchanged and draftLoaded
                    // stays false.
                    MailMessage m = buildComposeHeader(message,
                            account, extras);
                    if (m != null) {
                        // The lid goes into the total size so onSaveInstanceState can read it
                        // back, and it also becomes the message id as a string.
                        m.setTotalSize(lid);
                        m.setFolderName(
                                folderName);

                        m.setMessageId(
                                Integer.toString(lid));
                        composeMessage = m;
                        setSelectedIndex(lid);
                        draftLoaded = true;

                    }

                }
            }

        }

    }

}
