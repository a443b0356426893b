package com.garrobex.mobile.mail.ui.compose;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.MessageListener;
import com.garrobex.mobile.mail.contacts.ContactPerson;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.MultilineStretchableRowLayout;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.MailMessage;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.DraftMessage;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.callbacks.ContactColumns;
import com.garrobex.mobile.mailcore.logging.Logger2;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

@SuppressLint("ValidFragment")
public class ComposeMessageFragment extends BaseFragment implements ComposeWebViewInterface.ComposeWebViewListener,
        AltoScrollView.ScrollViewListener, ContactColumns
{
    public interface ComposeCallback
    {
        void onMessageLoaded(MailMessage msg);
    }

    /**
     * Assumes the row's last field is present. Listeners and adapter are cleared before removal so
     * the detached field stops calling into the fragment.
     */
    private void removeInputField(MultilineStretchableRowLayout contactsLayout)
    {
        MultiAutoCompleteTextView tempField = getLastField(contactsLayout);
        tempField.setOnFocusChangeListener(null);
        tempField.setAdapter(null);
        tempField.setOnItemClickListener(null);
        tempField.addTextChangedListener(null);
        tempField.setOnTouchListener(null);
        tempField.setOnClickListener(null);
        tempField.setOnEditorActionListener(null);

        contactsLayout.removeView(tempField);
    }


    private void addBubble(MultilineStretchableRowLayout contactsLayout, LinearLayout bubble, boolean invalid)
    {
        if (bubble != null)
        {
            // The unboxing cast throws if the layout has no container type tag; every row must
            // carry one.
            int type = (Integer) contactsLayout.getTag(R.id.compose_contacts_container_type);

            // The input must come out before the bubble is added; addView appends, so with the
            // input still present the new bubble would land after it.
            removeInputField(contactsLayout);
            contactsLayout.addView(bubble, measureFieldParams((int) getResources().getDimension(
                    R.dimen.compose_contact_bubble_max_width), bubble));
            bubble.setTag(R.id.compose_contacts_container_type, type);

            // Runs after the bubble is in place, with the row type taken from the layout tag
            // before the change.
            setupRecipientRow(contactsLayout, type, invalid);

            if (autoSaveListener != null)
            {
                int layoutId = contactsLayout.getId();
                autoSaveListener.updateFieldWithLayout(layoutId, "", 0, 0, bubble);
            }
        }
    }


    /**
     * Returns null for a null person; addBubble then does nothing.
     */
    private LinearLayout createBubble(EmailAddress person, boolean valid)
    {
        LinearLayout bubble = null;

        if (person != null)
        {
            // Inflated without a parent, so addBubble supplies the layout params when adding it.
            bubble = (LinearLayout) inflater.inflate(R.layout.compose_contact_bubble_layout, null);
            bubble.setOnClickListener(bubbleClickListener);
            bubble.setOnLongClickListener(chipLongClickListener);
            bubble.setTag(R.id.compose_contacts_person, person);
            TextView contactNameText = (TextView) bubble.findViewById(R.id.contact_bubble_normal_text);
            String name = person.getName();
            // The address stands in when the contact name is empty.
            contactNameText.setText(TextUtils.isEmpty(name) ? (person.getAddress()) : name);
            if (!valid) bubble.setBackgroundResource(R.drawable.compose_bubble_invalid_bg_selector);
        }
        return bubble;
    }


    /**
     * Tapping the selected bubble deselects it; tapping another moves the selection, so only one
     * bubble is selected at once.
     */
    void toggleBubble(LinearLayout contactBubble)
    {
        if (contactsScroller == null)
        {
            selectBubble(contactBubble);
        } else
        {
            if (contactsScroller.equals(contactBubble))
            {
                deselectBubble(contactBubble);
            } else
            {
                deselectBubble(contactsScroller);
                selectBubble(contactBubble);
            }
        }
    }

    private void selectLastBubbleOfRow(int rowIndex)
    {
        // Row indices 0, 1 and 2 are To, Cc and Bcc; any other value does nothing.
        switch (rowIndex)
        {
            case 0:
                selectLastBubble(toRow);
                break;
            case 1:
                selectLastBubble(ccRow);
                break;
            case 2:
                selectLastBubble(bccRow);
                break;
        }
    }


    private void selectLastBubble(MultilineStretchableRowLayout contactsLayout)
    {
        int childCount = contactsLayout.getChildCount();

        // Only acts when no bubble is selected yet and the row holds at least one bubble besides
        // the input field.
        if (contactsScroller == null && childCount > 1)
        {
            // The last child of a row is always its text input, so the last bubble sits one before
            // it. With 3 children (2 bubbles + input), position 1 is the bubble picked.
            int position = childCount - 2;
            View last = contactsLayout.getChildAt(position);
            if (last != null && last instanceof LinearLayout)
                selectBubble((LinearLayout) last);
        }
    }


    private void selectBubble(LinearLayout contactBubble)
    {
        contactBubble.setSelected(true);
        contactsScroller = contactBubble;
        // Focuses the recipient field of the same row type as the selected bubble.
        int type = ((Integer) contactsScroller.getTag(R.id.compose_contacts_container_type)).intValue();
        focusRecipientField(type);
    }


    private void deselectLastBubbleOfRow(int rowIndex)
    {
        switch (rowIndex)
        {
            case 0:
                deselectLastBubble(toRow);
                break;
            case 1:
                deselectLastBubble(ccRow);
                break;
            case 2:
                deselectLastBubble(bccRow);
                break;
        }
    }


    private void deselectLastBubble(MultilineStretchableRowLayout contactsLayout)
    {
        int childCount = contactsLayout.getChildCount();

        // Mirrors selectLastBubble: skips the input at childCount - 1 and only runs while some
        // bubble is selected.
        if (contactsScroller != null && childCount > 1)
        {
            int position = childCount - 2;
            View last = contactsLayout.getChildAt(position);
            if (last != null && last instanceof LinearLayout)
                deselectBubble((LinearLayout) last);
        }
    }


    private void deselectBubble(LinearLayout contactBubble)
    {
        contactBubble.setSelected(false);
        contactsScroller = null;
    }


    private void onInputKey(View input, int keyCode)
    {
        HashMap<String, EmailAddress> contacts = null;
        MultiAutoCompleteTextView inputField = (MultiAutoCompleteTextView) input;
        Editable text = inputField.getText();

        // Delete on an empty field works in two steps: the first press selects the row's last
        // bubble, the second removes the selected bubble.
        if (keyCode == KeyEvent.KEYCODE_DEL)
        {
            if (text.length() < 1)
            {
                if (contactsScroller != null)
                {
                    removeBubbleFromType(
                            ((Integer) contactsScroller.getTag(R.id.compose_contacts_container_type)).intValue(),
                            contactsScroller);
                    contactsScroller = null;
                } else
                {
                    selectLastBubbleOfRow(((Integer) inputField.getTag(R.id.compose_contacts_container_type))
                            .intValue());
                    inputField.setCursorVisible(true);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_ENTER)
        {

            // The contact map is chosen from the parent row's id; if the input has no parent or an
            // unknown row id, Enter adds nothing.
            MultilineStretchableRowLayout container = (MultilineStretchableRowLayout) inputField.getParent();
            if (container != null)
            {
                switch (container.getId())
                {
                    case R.id.to_container:
                        contacts = toContacts;
                        break;
                    case R.id.cc_container:
                        contacts = ccContacts;
                        break;
                    case R.id.bcc_container:
                        contacts = bccContacts;
                        break;
                }

                if (contacts != null) addRecipientFromText(text.toString(), container, contacts, true);
            }
        } else
        {
            // Typing any text ends the bubble selection, so a later delete edits text instead of
            // removing a bubble.
            if (text.length() > 0)
            {
                if (contactsScroller != null)
                {
                    deselectBubble(contactsScroller);
                } else
                {
                    deselectLastBubbleOfRow(((Integer) inputField.getTag(R.id.compose_contacts_container_type))
                            .intValue());
                }
            }
        }
    }


    private void removeBubbleFromType(int type, LinearLayout contactBubble)
    {
        // Same row numbering: 0 To, 1 Cc, 2 Bcc; other values remove nothing.
        switch (type)
        {
            case 0:
                removeBubble(toRow, contactBubble);
                break;
            case 1:
                removeBubble(ccRow, contactBubble);
                break;
            case 2:
                removeBubble(bccRow, contactBubble);
                break;
        }
    }


    private void removeBubble(MultilineStretchableRowLayout layout, LinearLayout contactBubble)
    {
        int type = (Integer) layout.getTag(R.id.compose_contacts_container_type);

        EmailAddress person = (EmailAddress) contactBubble.getTag(R.id.compose_contacts_person);
        if (person != null && !TextUtils.isEmpty(person.getAddress()))
        {
            // The contact maps are keyed by the lowercased address, so removal must lowercase with
            // the same locale or the key will not match.
            String address = person.getAddress().toLowerCase(AppGlobals.getLocale());

            switch (type)
            {
                case 0:
                    if (toContacts.size() > 0)
                    {
                        Object removedPerson = toContacts.remove(address);
                        // The count drops only when a key was actually removed, so a bubble whose
                        // address is absent or a duplicate cannot push recipientCount too low.
                        if (removedPerson != null) recipientCount--;
                    }
                    break;
                case 1:
                    if (ccContacts.size() > 0)
                    {
                        Object removedPerson = ccContacts.remove(address);
                        if (removedPerson != null) recipientCount--;
                    }
                    break;
                case 2:
                    if (bccContacts.size() > 0)
                    {
                        Object removedPerson = bccContacts.remove(address);
                        if (removedPerson != null) recipientCount--;
                    }
                    break;
            }

            updateSendButton();

            if (autoSaveListener != null)
            {
                int layoutId = layout.getId();
                autoSaveListener.updateField(layoutId, person.getAddress());
            }
        }

        // Listeners and background are cleared even when the bubble carries no person, so a
        // removed bubble never calls back into the fragment.
        contactBubble.setOnClickListener(null);
        contactBubble.setOnLongClickListener(null);
        contactBubble.setBackgroundResource(0);
        layout.removeView(contactBubble);

        // One remaining child means only the input is left; its cursor is shown again.
        if (layout.getChildCount() == 1)
        {
            View view = layout.getChildAt(0);
            if (view instanceof MultiAutoCompleteTextView)
            {
                MultiAutoCompleteTextView input = (MultiAutoCompleteTextView) view;
                input.setCursorVisible(true);
            }
        }

        focusLastField(layout);
        notifyListener(true);
    }


    private void updateContactsVisibility()
    {
        // The container shows only for a non-empty list, but addAttachments is called in both
        // cases.
        if (attachments != null && attachments.size() > 0)
        {
            attachmentContainer.setVisibility(View.VISIBLE);
        } else
        {
            attachmentContainer.setVisibility(View.GONE);
        }

        addAttachments(attachments);
    }


    public void setMessageLoaded(boolean loaded)
    {
        draftLoaded = loaded;
    }


    /**
     * Stored in activePosition; -1 means no pending action.
     */
    public void setPendingAction(int action)
    {
        activePosition = action;
    }


    public int getPendingAction()
    {
        return activePosition;
    }


    @Override
    public void onScrollPosition(int pos)
    {

    }


    @Override
    public void onResize()
    {

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 0 is the contact picker result; any other code goes to the base class.
        if (requestCode == 0)
        {
            // Add the picked contact, or every member of the picked group,
            // to the row whose contact button was clicked.
            if (resultCode == Activity.RESULT_OK)
            {
                EmailAddress selectedPerson = (EmailAddress) data.getParcelableExtra("selected_person");
                String groupName = data.getStringExtra("group"); //$NON-NLS-1$

                MultilineStretchableRowLayout targetLayout;
                HashMap<String, EmailAddress> contacts;

                switch (clickedFieldId)
                {
                    case R.id.cc_contact_button:
                        targetLayout = ccRow;
                        contacts = ccContacts;
                        break;
                    case R.id.bcc_contact_button:
                        targetLayout = bccRow;
                        contacts = bccContacts;
                        break;
                    // Any button other than cc or bcc, including none, targets the To row.
                    default:
                        targetLayout = toRow;
                        contacts = toContacts;
                        break;
                }

                // A group is used only when no single person came back; each member found is added
                // in turn.
                if (selectedPerson == null && groupName != null)
                {
                    List<ContactPerson> personsInGroup = Utils.getContactsInGroup(getActivity(), groupName);
                    if (personsInGroup != null)
                    {
                        for (EmailAddress contact : personsInGroup)
                            addContactAndFocus(contact, targetLayout, contacts);
                    }
                } else
                {
                    addContactAndFocus(selectedPerson, targetLayout, contacts);
                }
            }

        } else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * The manager is created once and reused; fields are repopulated on every call.
     */
    private void initSuggestions()
    {
        // create the manager once, then fill in the fields
        if (autoSaveListener == null)
        {
            autoSaveListener = new ComposeUndoManager(this);
        }

        autoSaveListener.populateFields();
    }


    private void loadArguments(Bundle bundle)
    {
        // Captured by the anonymous callbacks below, which can only read final locals.
        final Bundle finalBundle = bundle;

        if (bundle != null)
        {
            composeType = bundle.getInt("com.garrobex.mobile.mail.ui.compose.composeType");

            MessageListener listener = getListener2();
            // Types 4 and 5 open a stored message by its local id.
            if (composeType == 4 || composeType == 5)
            {
                int lid = bundle.getInt("lid");
                String folderName = bundle.getString("folderName");
                String accountName = bundle.getString("accountName");
                Account acct = null;

                // A stored id above 0 wins; otherwise, or when the key is missing (-1), the
                // account is looked up by name.
                int accountId = bundle.getInt("accountId", -1);
                if (accountId > 0)
                {
                    acct = AppGlobals.getSession().getAccountManager().getAccountById(accountId);
                } else
                {
                    acct = AppGlobals.getSession().getAccountManager().getAccountByName(accountName);
                }

                if (acct != null) setDraft(acct);

                FullMailMessage msg = AppGlobals.getSession().getMessage(lid, acct.getAccountId());

                // Marked loaded before the cache lookup, so this holds also when the message still
                // has to be requested.
                setMessageLoaded(true);

                if (msg == null)
                {
                    // Offline with no cached copy: the offline dialog is shown and nothing is
                    // requested.
                    if (!checkOnline(true)) return;

                    if (listener != null) listener.onPositionChanged(0);

                    AppGlobals.getSession().getSyncManager().requestMessage(folderName, lid, false, acct);

                    selectAccountForAddress(acct.getEmail(), acct.getAccountId());

                    setSelectedIndex(lid);
                } else
                {
                    // remember the original ids the message refers to
                    int folderId;
                    // For a draft the ids come from the message it was based on; for other
                    // messages the account index is used.
                    if (msg instanceof DraftMessage)
                    {
                        folderId = ((DraftMessage) msg).getOriginalAccountId();
                    } else
                    {
                        folderId = msg.getAccountIndex();
                    }
                    if (this.accountId != folderId)
                    {
                        this.accountId = folderId;
                    }

                    int messageId;
                    if (msg instanceof DraftMessage)
                    {
                        messageId = ((DraftMessage) msg).getOriginalMessageId();
                    } else
                    {
                        // A non-draft message has no original message, so bccRowIndex gets -1.
                        messageId = -1;
                    }
                    if (bccRowIndex != messageId)
                    {
                        bccRowIndex = messageId;
                    }

                    int draftId = -1;
                    if (msg instanceof DraftMessage)
                    {
                        draftId = ((DraftMessage) msg).getOriginalDraftId();
                    } else if (msg.getFlags().hasFlags())
                    {
                        draftId = msg.getLocalId();
                    }
                    if (ccRowIndex != draftId)
                    {
                        ccRowIndex = draftId;
                    }

                    MailMessage tempMsg = buildComposeHeader(msg, acct, finalBundle);
                    if (tempMsg != null)
                    {
                        tempMsg.setTotalSize(lid);
                        tempMsg.setRemoteIdValue(folderName);
                        tempMsg.setLocalIdValue(Integer.toString(lid));
                        String msgType = tempMsg.getMessageType();
                        // The message type value is used as the sender address when present,
                        // falling back to the account email.
                        String email = msgType != null ? msgType : acct.getEmail();

                        selectAccountForAddress(email, tempMsg.getPartSize());

                        loadMessage(tempMsg, true, false);
                    }
                }
            } else if (composeType == 6)
            {
                loadFromExtras(bundle, new ComposeCallback()
                {
                    @Override
                    public void onMessageLoaded(MailMessage msg)
                    {
                        setMessage(msg);
                    }
                });
            } else if (composeType == 7 || composeType == 8 || composeType == 9)
            {
                int orfId = bundle.getInt("replyOrForwardMessageId");
                String folderName = bundle.getString("folderName");
                int accountId = bundle.getInt("accountId");
                setDraft(AppGlobals.getSession().getAccountManager().getAccountById(accountId));
                draftMessage = AppGlobals.getSession().getMessage(orfId, account.getAccountId());
                if (draftMessage == null)
                {
                    // message not loaded yet, so request it
                    if (listener != null) listener.onPositionChanged(0);

                    AppGlobals.getSession().getSyncManager().requestMessage(folderName, orfId, false, account);

                    // Unlike types 4 and 5, the message is marked not loaded, and the compose type
                    // is kept as the pending action to resume once the requested message arrives.
                    setMessageLoaded(false);

                    String replyFromEmail = bundle.getString("replyFwdFromEmail");
                    // An empty or missing replyFwdFromEmail falls back to the account's own
                    // address.
                    String email = TextUtils.isEmpty(replyFromEmail) ? account.getEmail() : replyFromEmail;

                    selectAccountForAddress(email, account.getAccountId());

                    setSelectedIndex(orfId);

                    setPendingAction(composeType);
                } else
                {
                    loadFromExtras(Utils.buildComposeBundle(composeType, draftMessage, account), new ComposeCallback()
                    {
                        @Override
                        public void onMessageLoaded(MailMessage msg)
                        {
                            String replyFromEmail = finalBundle.getString("replyFwdFromEmail");
                            String email = TextUtils.isEmpty(replyFromEmail) ? account.getEmail() : replyFromEmail;

                            selectAccountForAddress(email, account.getAccountId());

                            loadMessage(msg, false, false);
                        }
                    });
                }
            } else if (composeType == 10)
            {
                Intent incomingIntent = (Intent) bundle.getParcelable("shareIntent");
                if (incomingIntent != null) handleIncomingIntent(incomingIntent);
            } else
            {
                Logger2.debug("ExampleMail - ComposeMessageFragment", "Message is a reply or forward");
                loadFromExtras(bundle, new ComposeCallback()
                {
                    @Override
                    public void onMessageLoaded(MailMessage msg)
                    {
                        String replyFromEmail = finalBundle.getString("replyFwdFromEmail");
                        String email = TextUtils.isEmpty(replyFromEmail) ? account.getEmail() : replyFromEmail;
                        selectAccountForAddress(email, msg.getPartSize());

                        setMessage(msg);
                    }
                });
            }
        }
    }

    private boolean checkOnline(boolean showDialog)
    {
        // Returns false immediately when offline; the dialog is only shown later.
        if (!AppGlobals.getSession().isOnline())
        {
            if (showDialog)
            {
                // Posted with a 10 ms delay, and shown only if the fragment is still alive when
                // the runnable runs.
                rootView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final MessageListener listener = getListener2();
                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
                        // Not cancelable, so the OK button is the only way out; it hides the
                        // keyboard and notifies the listener.
                        adb.setCancelable(false);
                        adb.setMessage(R.string.offline_error);
                        adb.setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                View focusView = getActivity().getWindow().getCurrentFocus();

                                KeyboardUtils.hideKeyboard(getActivity(), focusView);

                                if (listener != null) listener.onUpdate();
                            }
                        });
                        if (Utils.isFragmentAlive(ComposeMessageFragment.this)) adb.show();
                    }
                }, 10);
            }
            return false;
        }
        return true;
    }

    private MailMessage buildComposeHeader(FullMailMessage draftMessage2, Account account, Bundle bundle)
    {
        MailMessage msg = null;

        if (draftMessage2 != null)
        {
            // The message is tagged with the given account before the draft is built from it; a
            // null message yields null.
            draftMessage2.setAccountId(account.getAccountId());

            msg = buildDraftFromMessage(draftMessage2, bundle);
        }

        return msg;
    }

    /**
     * The one bubble currently selected across all rows, or null when none is; toggleBubble and
     * deselectBubble keep at most one selected.
     */
    private LinearLayout contactsScroller;
    View contentView;

    private MultilineStretchableRowLayout toRow, ccRow, bccRow;

    static class LayoutTouchListener implements View.OnTouchListener
    {
        /**
         * Weak references, so the listener held by the row view keeps neither the row nor the
         * fragment alive.
         */
        WeakReference<MultilineStretchableRowLayout> layoutRef;
        WeakReference<ComposeMessageFragment> fragmentRef = null;

        MultilineStretchableRowLayout getLayout()
        {
            return (layoutRef != null) ? layoutRef.get() : null;
        }

        public LayoutTouchListener(MultilineStretchableRowLayout layout, ComposeMessageFragment fragment)
        {
            layoutRef = new WeakReference<MultilineStretchableRowLayout>(layout);
            fragmentRef = new WeakReference<ComposeMessageFragment>(fragment);
        }

        ComposeMessageFragment getFragment()
        {
            return (fragmentRef != null) ? fragmentRef.get() : null;
        }


        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            MultilineStretchableRowLayout layout = getLayout();

            ComposeMessageFragment fragment = getFragment();

            if (fragment != null && layout != null)
            {
                fragment.focusLastField(layout);
            }

            // Always consumes the touch, so a tap anywhere on the row only moves focus to its last
            // field.
            return true;
        }
    }

    private View rootView;

    private int clickedFieldId;

    int composeType, activeField = 0;

    ArrayList<AttachmentLink> attachments = new ArrayList<AttachmentLink>();

    boolean draftLoaded = false;
    private Account account;
    private FullMailMessage draftMessage;
    /**
     * Default -1 for each; loadArguments overwrites them from the loaded message or draft.
     */
    int accountId = -1, ccRowIndex = -1, bccRowIndex = -1;

    TextView headerLabel;
    static int grayColor = 0x999999;
    boolean hasChanges = false;
    int activePosition = -1;
    private HashMap<String, EmailAddress> ccContacts = new HashMap<String, EmailAddress>();
    private HashMap<String, EmailAddress> bccContacts = new HashMap<String, EmailAddress>();
    /**
     * Unlike cc and bcc, the To map keeps insertion order, so its recipients stay in the order
     * they were added.
     */
    private LinkedHashMap<String, EmailAddress> toContacts = new LinkedHashMap<String, EmailAddress>();
    private LinearLayout attachmentContainer;
    private LayoutInflater inflater;
    Hashtable<String, View> attachmentViews;

    /**
     * Volatile so a write on one thread is visible to reads on others.
     */
    volatile boolean isBusy = false;
    int recipientCount;
    ComposeUndoManager autoSaveListener;
    String bodyText = "", bodyText2 = "";

    public AutoSaveTimer callbacks;

    private View.OnClickListener bubbleClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

            if (v instanceof LinearLayout)
            {
                toggleBubble((LinearLayout) v);
            }

        }
    };

    static class AttachmentHolder
    {
        AttachmentHolder(int index, int size, int id, String name, AttachmentLink link)
        {
            this.name = name;
            this.attachment = link;
            this.index = index;
            this.attachmentSize = size;
            this.attachmentId = id;
            this.displayText = "";
            this.label = "";
            this.selected = false;
        }

        /**
         * Drops only the references to name and link; the numeric fields keep their values.
         */
        public void clear()
        {
            name = null;
            attachment = null;
        }

        public String name;
        public AttachmentLink attachment;
        public int attachmentSize;
        public int index;
        public int attachmentId;
        public String displayText;
        public String label;
        public boolean selected;
    }

    public static class ContactSuggestions
    {
        String displayName = "";
        String address = "";
    }
}
