package com.garrobex.mobile.mail.ui.compose;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.ParcelableAttachment;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.MultilineStretchableRowLayout;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.MailMessage;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.callbacks.ContactColumns;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("ValidFragment")
public class ComposeMessageFragment extends BaseFragment implements ComposeWebViewInterface.ComposeWebViewListener,
        AltoScrollView.ScrollViewListener, ContactColumns {
    static int                                  grayColor                           = 0x999999;
    static int                                  blueColor                           = 0x21242B;
    static int							        dropDownOffset		            	= 15;

    private Account           				    account;
    private MailMessage							composeMessage;
    private TextView							toLabel;
    private TextView							ccLabel;
    private TextView							bccLabel;
    private LinearLayout						attachmentContainer;
    private TextView							statusText;
    private FullMailMessage						draftMessage;
    private ImageButton							addCcButton;
    private ImageButton							addBccButton;
    private ImageButton							bccAddButton;
    View                  				        contentView;
    int                                         composeMode;
    TextView							        headerLabel;
    Hashtable<String, View>                     contactViews;
    ComposeUndoManager                          autoSaveListener;
    int                 				        activeField                         = 0;
    boolean 									editSubject							= false;
    int 								        messageId                           = -1;
    boolean								        accountChanged						= false;
    private int 								activeContainerType					= 0; // to
    /**
     * -1 means the id is not yet set.
     */
    int									        accountId                           = -1;
    int									        draftId                             = -1;
    MultilineStretchableRowLayout               currentRowLayout                    = null;

    public interface ComposeCallback {
        void onMessageLoaded(MailMessage composeMessage);
    }

    /**
     * Get string identifier for a reply option (Reply, Reply All or Forward)
     *
     * @param type reply type
     * @return resource identifier of string label
     */
    private int getReplyOptionString(int type) {
        // Types 2, 8 and 37 map to Reply All and 3, 9 and 38 to Forward. Every other type,
        // including unknown ones, falls back to Reply.
        int replyOptionResource = R.string.message_reply_option;
        switch (type) {
            case 2:
            case 8:
            case 37:
                replyOptionResource = R.string.message_replyall_option;
                break;

            case 3:
            case 9:
            case 38:
                replyOptionResource = R.string.message_forward_option;
                break;

            default:
                break;
        }

        return replyOptionResource;
    }

    /**
     * Show a popup menu from action bar title
     */
    private void showReplyMenu() {
        PopupMenu popup;
        // The Gravity.TOP constructor of PopupMenu exists only from KITKAT on; older versions use
        // the default placement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            popup = new PopupMenu(getContext(), statusText, Gravity.TOP);
        } else {
            popup = new PopupMenu(getContext(), statusText);
        }
        // Menu item ids are the string resource ids, so the click handler can switch on the same
        // constants.
        popup.getMenu().add(0, R.string.message_reply_option, 0, getResources().getString(R.string.message_reply_option));

                        /*
                        The Reply All option is only offered when the recipient list or the
                        cc list holds more than one address.
                         */
        if (draftMessage != null) {
            // A null list counts as having at most one address.
            boolean showReplyAll = draftMessage.getRecipients() != null && draftMessage.getRecipients().size() > 1;
            showReplyAll = showReplyAll || (draftMessage.getCcList() != null && draftMessage.getCcList().size() > 1);

            if (showReplyAll) {
                popup.getMenu().add(0, R.string.message_replyall_option, 0, getResources().getString(R.string.message_replyall_option));
            }
        }

        popup.getMenu().add(0, R.string.message_forward_option, 0, getResources().getString(R.string.message_forward_option));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // 1 is the reply type; it is kept for the plain Reply item and any other id.
                int replyType = 1;
                // The current message, recipients, recipient rows and attachments are all reset
                // before the new bundle loads. This keeps content from the previous reply type out
                // of the new one.
                composeMessage = null;
                setSendEnabled(false);
                clearRecipients();
                removeRecipientViews();
                setupRecipientRows();

                if (attachmentContainer != null){
                    attachmentContainer.removeAllViews();
                }

                switch (item.getItemId()) {
                    case R.string.message_forward_option:
                        replyType = 3;
                        break;

                    case R.string.message_replyall_option:
                        replyType = 2;
                        break;

                    default:
                        break;
                }

                statusText.setText(getReplyOptionString(replyType));

                Bundle extras = Utils.buildComposeBundle(replyType, draftMessage, account);
                loadFromExtras(extras, new ComposeCallback(){
                    @Override
                    public void onMessageLoaded(MailMessage message){
                        // The account is reselected from its own address and id before the loaded
                        // message is applied.
                        selectAccountForAddress(account.getEmail(), account.getAccountId());
                        loadMessage(message, false, false);
                    }
                });


                // Returning false leaves the click unconsumed by this listener.
                return false;
            }
        });

        popup.show();
    }

    void setDraft(Account draft) {
        account = draft;
        // accountId is taken only while it is still the -1 default, so a later call keeps the
        // first account's id.
        if (accountId < 0){
            accountId = draft.getAccountId();
        }

        // When the account has no drafts folder, the case is logged and folders are refreshed on a
        // background thread. The thread reads the account field when it runs, so it uses whichever
        // account is set at that moment.
        if(draft.getDraftsFolder() == null)
        {
            Utils.logException(new Exception("ComposeMessageFragment(), draft not exist on the account"));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (account != null) {
                        AppGlobals.getSession().getMailController().refreshFolders(account.getAccountId());
                    }
                }
            }).start();

        }

    }

    static class AttachmentHolder{
        public String name;
        public AttachmentLink attachment;
        public int index;
        public int attachmentSize;
        public int attachmentId;
        public String displayText;
        public String label;
        public boolean selected;

        /**
         * displayText and label start as empty strings and selected starts false.
         */
        AttachmentHolder(int index, int attachmentSize, int attachmentId, String name, AttachmentLink link){
            this.name = name;
            this.attachment = link;
            this.index = index;
            this.attachmentSize = attachmentSize;
            this.attachmentId = attachmentId;
            this.displayText = "";
            this.label = "";
            this.selected = false;
        }

        /**
         * clear drops only the name and attachment references; the numeric fields keep their
         * values.
         */
        public void clear(){
            this.name = null;
            this.attachment = null;
        }

    }


    static class LayoutTouchListener implements View.OnTouchListener{
        /**
         * Listeners hold weak references so they don't keep the fragment or its views alive. Every
         * callback does nothing once a referent is gone.
         */
        WeakReference<ComposeMessageFragment>   fragmentRef = null;
        WeakReference<MultilineStretchableRowLayout>      layoutRef;
        MultilineStretchableRowLayout getLayout(){
            return layoutRef != null ? layoutRef.get() : null;
        }


        public LayoutTouchListener(MultilineStretchableRowLayout layout, ComposeMessageFragment fragment){
            layoutRef = new WeakReference<MultilineStretchableRowLayout>(layout);
            fragmentRef = new WeakReference<ComposeMessageFragment>(fragment);
        }

        ComposeMessageFragment getFragment(){
            return fragmentRef != null ? fragmentRef.get() : null;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            MultilineStretchableRowLayout containingLayout = getLayout();
            ComposeMessageFragment fragment = getFragment();

            //if we're not clicked on a contact focus on the field at the end
            if (fragment != null && containingLayout != null){
                fragment.focusLastField(containingLayout);
            }

            // The touch is always consumed, including when the fragment or layout has been
            // collected.
            return true;
        }

    };

    static class EditorActionHandler implements TextView.OnEditorActionListener{
        WeakReference<MultiAutoCompleteTextView>   viewRef = null;
        WeakReference<RecipientTextWatcher>        watcherRef = null;
        WeakReference<ComposeMessageFragment>      fragmentRef = null;

        public EditorActionHandler(MultiAutoCompleteTextView view, RecipientTextWatcher watcher, ComposeMessageFragment fragment){
            fragmentRef = new WeakReference<ComposeMessageFragment>(fragment);
            viewRef = new WeakReference<MultiAutoCompleteTextView>(view);
            watcherRef = new WeakReference<RecipientTextWatcher>(watcher);
        }

        MultiAutoCompleteTextView getView(){
            return viewRef != null ? viewRef.get() : null;
        }

        RecipientTextWatcher getWatcher() { return watcherRef != null ? watcherRef.get() : null; }
        ComposeMessageFragment getFragment(){
            return fragmentRef != null ? fragmentRef.get() : null;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            MultiAutoCompleteTextView directEdit = getView();
            RecipientTextWatcher watcher = getWatcher();
            ComposeMessageFragment fragment = getFragment();

            boolean handled = true;
            // Only real Enter key events add a recipient. IME actions arrive with a null event and
            // return false, so the default action still runs.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && directEdit != null && directEdit.getEditableText() != null && watcher != null && fragment != null) {
                fragment.addRecipientFromText(directEdit.getEditableText().toString().trim(), watcher.getLayout(), watcher.getMap(), true);
            }
            else{
                handled = false;
            }

            return handled;
        }
    };



    private static class RecipientItemClickListener implements AdapterView.OnItemClickListener{
        private WeakReference<MultilineStretchableRowLayout> layoutRef;
        private WeakReference<HashMap<String,EmailAddress>> mapRef;
        WeakReference<ComposeMessageFragment> fragmentRef = null;


        public RecipientItemClickListener(MultilineStretchableRowLayout layout, HashMap<String, EmailAddress> map, ComposeMessageFragment fragment){
            this.layoutRef = new WeakReference<MultilineStretchableRowLayout>(layout);
            this.mapRef = new WeakReference<HashMap<String, EmailAddress>>(map);
            this.fragmentRef = new WeakReference<ComposeMessageFragment>(fragment);
        }

        ComposeMessageFragment getFragment(){
            return fragmentRef != null ? fragmentRef.get() : null;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MultilineStretchableRowLayout containingLayout = layoutRef.get();
            HashMap<String, EmailAddress> containingMap = mapRef.get();
            ComposeMessageFragment fragment = getFragment();

            if ((containingLayout != null && fragment != null) && containingMap != null){
                Cursor mc = (Cursor)parent.getItemAtPosition(position);
                String name = fragment.getEmail(mc);

                // if this click is on the name of a group, add all of the contacts in this group
                // to the field.
                if(name.contains("("))
                {
                    String group = mc.getString(0);
                    List<ParcelableAttachment> attach = Utils.getContactsInGroup(fragment.getActivity(), group);
                    if(attach != null)
                    {
                        for(ParcelableAttachment conatctItem : attach)
                        {
                            fragment.addContactAndFocus(conatctItem, containingLayout, containingMap);
                        }
                    }
                }//if just adding a normal contact, add just that one.
                else
                {
                    fragment.addContactAndFocus(new ParcelableAttachment(fragment.getDisplayName(mc), fragment.getEmail(mc), fragment.getContactThumbnail(mc)),
                            containingLayout, containingMap);
                }
            }
        }
    };

    private static class RecipientTextWatcher implements TextWatcher{

        private WeakReference<MultilineStretchableRowLayout> layoutRef;
        private WeakReference<HashMap<String, EmailAddress>> mapRef;
        WeakReference<ComposeMessageFragment> fragmentRef = null;


        public RecipientTextWatcher(MultilineStretchableRowLayout layout, HashMap<String, EmailAddress> map, ComposeMessageFragment fragment){
            this.layoutRef = new WeakReference<MultilineStretchableRowLayout>(layout);
            this.mapRef = new WeakReference<HashMap<String, EmailAddress>>(map);
            this.fragmentRef = new WeakReference<ComposeMessageFragment>(fragment);
        }

        ComposeMessageFragment getFragment(){
            return fragmentRef != null ? fragmentRef.get() : null;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            MultilineStretchableRowLayout layout = layoutRef.get();
            HashMap<String, EmailAddress> map = mapRef.get();

            if (layout != null && map != null){
                MultiAutoCompleteTextView view = getLastField(layout);
                ComposeMessageFragment fragment = getFragment();

                // Text changes made while a suggestion is being completed are skipped, so a picked
                // suggestion is not also parsed as typed text.
                if (fragment != null && view != null && !view.isPerformingCompletion()){

                    String fullText = s.toString();

                    // An emptied field is taken as a delete key press, then refilled with a single
                    // space. That space keeps the field from looking empty, so the next backspace
                    // empties it again and reaches this branch. The setText call re-enters this
                    // watcher with " ".
                    if (fullText.length() == 0){
                        fragment.onInputKey(view, KeyEvent.KEYCODE_DEL);
                        view.setText(" ");
                        moveCursorToEnd(view);
                    }
                    else if (!TextUtils.isEmpty(fullText)){
                        Pattern p = Pattern.compile("[,;\n\\s]$");
                        Matcher m = p.matcher(fullText);

                        if (m.find()){
                            String label = fullText.substring(0, fullText.length() - 1).trim();

                            if (ComposeMessageFragment.isAddressValid(label)){
                                fragment.addRecipientFromText(label, layout, map, true);
                            }
                        }
                    }
                    else{
                        //nothing in this field
                        if (fragment.autoSaveListener != null){
                            int fieldId = layout.getId();
                            int cursorPos = view.getSelectionStart();
                            fragment.autoSaveListener.updateFieldWithLayout(fieldId, fullText, cursorPos, 0, null);
                        }
                        fragment.notifyListener(true);
                    }
                }
            }
        }

        public MultilineStretchableRowLayout getLayout(){
            return layoutRef.get();
        }

        public HashMap<String, EmailAddress> getMap() {
            return mapRef.get();
        }

    }

    private static class FieldFocusListener implements View.OnFocusChangeListener{

        private WeakReference<MultilineStretchableRowLayout> layoutRef;
        private WeakReference<HashMap<String, EmailAddress>> mapRef;
        WeakReference<ComposeMessageFragment> fragmentRef = null;

        public FieldFocusListener(MultilineStretchableRowLayout layout, HashMap<String, EmailAddress> map, ComposeMessageFragment fragment){
            this.layoutRef = new WeakReference<MultilineStretchableRowLayout>(layout);
            this.mapRef = new WeakReference<HashMap<String, EmailAddress>>(map);
            this.fragmentRef = new WeakReference<ComposeMessageFragment>(fragment);
        }

        ComposeMessageFragment getFragment(){
            return fragmentRef != null ? fragmentRef.get() : null;
        }


        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            final MultilineStretchableRowLayout layout = layoutRef.get();
            final HashMap<String, EmailAddress> map = mapRef.get();

            if (layout != null || map != null ){
                if (!hasFocus) {
                    // Check if the field lost focus and has text inside
                    if (v instanceof TextView) {
                          final TextView textView = (TextView)v;
                        final String text = textView.getText().toString();
                        if (text != null && text.length() > 0) {
                            // Add text to contact field
                            boolean validAddress = ComposeMessageFragment.isAddressValid(text.trim());
                            // Text is accepted either as a valid address or as text with no
                            // special characters. Anything else raises the invalid-address dialog.
                            if (validAddress || Utils.hasNoSpecialChars(text.trim())){
                                // Adding is deferred by 1 ms so it runs after the focus change has
                                // finished. By then the fragment may be detached, so it is checked
                                // again with isAdded before use.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ComposeMessageFragment fragment = getFragment();

                                        if (fragment != null && fragment.isAdded()){
                                            //add a single space at the end so that the replacement algorithm can run smoothly
                                            String finalText = text.endsWith(" ") ? text : text + " ";
                                            fragment.addRecipientFromText(finalText, layout, map, false);
                                        }
                                    }
                                }, 1);

                            } else {
                                // Invalid email address inserted
                                ComposeMessageFragment fragment = getFragment();

                                if (fragment != null){
                                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(),  Utils.getDialogStyle());
                                    builder.setTitle(R.string.compose_message_invalid_email);
                                    builder.setMessage(R.string.compose_message_entered_invalid_email);
                                    builder.setPositiveButton(R.string.compose_dialog_modify_button_text, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Modify returns focus to the rejected field so the
                                            // text can be corrected. The dialog is shown only
                                            // while the fragment is alive.
                                            textView.requestFocus();
                                        }
                                    });
                                    if( Utils.isFragmentAlive(fragment))
                                        builder.show();
                                }

                            }
                        }
                    }
                }

                // Change color of labels and show/hide adding contact button
                ComposeMessageFragment fragment = getFragment();

                if (fragment != null){
                    // The container type tag must be set on every recipient layout. 0 is the to
                    // row, 1 the cc row, 2 the bcc row; any other value leaves labelView and
                    // addContactButton null.
                    int type = (Integer)layout.getTag(R.id.compose_contacts_container_type);
                    int color = Integer.MIN_VALUE;
                    TextView labelView = null;
                    ImageButton addContactButton = null;

                    switch (type) {
                        case 0:
                            labelView = fragment.toLabel;
                            // Each row shows the button stored in the next field: the to row uses
                            // addCcButton, the cc row addBccButton, the bcc row bccAddButton.
                            addContactButton = fragment.addCcButton;
                            // activeContainerType follows the last row whose focus changed,
                            // whether it gained or lost focus.
                            fragment.activeContainerType = 0;
                            break;
                        case 1:
                            labelView = fragment.ccLabel;
                            addContactButton = fragment.addBccButton;
                            fragment.activeContainerType = 1;
                            break;
                        case 2:
                            labelView = fragment.bccLabel;
                            addContactButton = fragment.bccAddButton;
                            fragment.activeContainerType = 2;
                            break;
                    }

                    if (hasFocus) {
                        // Change color
                        color = blueColor;
                        addContactButton.setVisibility(View.VISIBLE);
                    } else {
                        // Change color
                        color = grayColor;
                        // Hide add contact icon
                        addContactButton.setVisibility(View.INVISIBLE);
                    }
                    labelView.setTextColor(color);
                }
            }
        }

    }

    static class AutoSaveTimer
    {
        boolean pendingSave = false;
        /**
         * 30 * 1000 = 30000 ms between auto-save checks.
         */
        long intervalMillis = 30 * 1000;

        WeakReference<ComposeMessageFragment> fragmentRef = null;
        private Handler handler = null;
        private Runnable saveRunnable = null;
        boolean paused = false;

        ComposeMessageFragment getFragment(){
            return fragmentRef != null ? fragmentRef.get() : null;
        }

        AutoSaveTimer(ComposeMessageFragment fragment){
            fragmentRef = new WeakReference<ComposeMessageFragment>(fragment);
            schedule();
        }

        public synchronized void stop() {
            // pendingSave serves as a once-only guard, so callbacks are cancelled on the first
            // stop only. The fragment reference is dropped on every call, so a late tick finds no
            // fragment and does nothing.
            if(!pendingSave){
                pendingSave = true;
                cancelCallbacks();
            }
            fragmentRef = null;
        }

        public void setPendingSave(boolean pending) {
            ComposeMessageFragment fragment = getFragment();

            if (fragment != null){
                // This writes the fragment's accountChanged field, which is the flag each timer
                // tick checks before saving.
                fragment.accountChanged = pending;
            }
        }

        public void setPaused(boolean paused){
            this.paused = paused;
        }

        public void schedule() {
            if (saveRunnable == null) {

                // The Handler binds to the Looper of the thread calling schedule, so ticks run on
                // that thread. A second schedule while a runnable exists does nothing.
                handler = new Handler();
                saveRunnable = new Runnable() {

                    @Override
                    public void run() {
                        ComposeMessageFragment fragment = getFragment();

                        // A tick saves only when the fragment's accountChanged flag is set and the
                        // timer is not paused. While paused the flag is kept, so the save happens
                        // on the first tick after resuming.
                        if (fragment != null) {
                            if (fragment.accountChanged) {
                                if (!paused) {
                                    // The flag is cleared before saving. A save that throws is
                                    // therefore not retried until something sets the flag again.
                                    fragment.accountChanged=false;

                                    try {
                                        runAutoSave();
                                    } catch (Exception e) {
                                        // Exceptions are caught here so the repost below is still
                                        // reached and the timer keeps running.
                                        e.printStackTrace();
                                        Utils.logException(e);
                                    }
                                }
                            }
                        }
                        // The runnable reposts itself every intervalMillis. Once cancelCallbacks
                        // has nulled the handler, a tick that is already running does not repost.
                        if (handler != null)
                            handler.postDelayed(this, intervalMillis);
                    }
                };
                handler.postDelayed(saveRunnable, intervalMillis);
            }
        }

        private synchronized void runAutoSave() {
            ComposeMessageFragment fragment = getFragment();

            if (fragment != null) {
                // The auto-save goes through the fragment's sendMessage path with false.
                fragment.sendMessage(false);
            }
        }

        private synchronized void cancelCallbacks() {
            if (handler != null && saveRunnable != null) {
                handler.removeCallbacks(saveRunnable);
            }
            handler = null;
            saveRunnable = null;
        }
    }

    public static class ContactSuggestions{
        /**
         * Both fields default to empty strings so they are never null before being assigned.
         */
        String displayName = "";
        String address = "";
    }
}
