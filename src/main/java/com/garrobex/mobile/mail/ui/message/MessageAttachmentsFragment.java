/*
 * Lists every attachment across a set of conversation messages and opens the gallery when one is
 * picked. A caller passes the messages through setMessages before the view is created.
 * onCreateView then calls updateView, which fills the items list shared with SingleSelectAdapter
 * and sets the header count. Selecting a row gathers the attachments of all messages into one list
 * and starts AttachmentGalleryActivity. The instance is retained across configuration changes, but
 * onDestroyView drops the messages, and onResume pops the fragment off the back stack whenever
 * they are missing. In full-screen mode the root is resized to a centred box on creation and on
 * each configuration change.
 */
package com.garrobex.mobile.mail.ui.message;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.SingleSelectAdapter;
import com.garrobex.mobile.mail.callbacks.DataChangeListener;
import com.garrobex.mobile.mail.ui.AttachmentGalleryActivity;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MessageAttachmentsFragment extends BaseFragment {

    protected LayoutInflater layoutInflater;

    private View header;
    private TextView attachmentCount;
    private TextView subject;
    private TextView label;

    private RelativeLayout rootLayout;
    private RecyclerView attachmentsList;
    private LinearLayoutManager layoutManager;
    private SingleSelectAdapter adapter;

    private DataChangeListener listener;

    private SparseArray<FullMailMessage> messages;
    private boolean fullScreen;

    private int accountId;

    /**
     * Handed to the adapter by reference, and updateView clears and refills this same list.
     * Attachments whose part id is "-99" are left out here, in the header count and in the gallery
     * list alike.
     */
    ArrayList<AttachmentItem> items = new ArrayList<>();


    /**
     * fullScreen is also saved in onSaveInstanceState and restored in onCreateView, where the
     * saved value overrides this one.
     */
    public static MessageAttachmentsFragment newInstance(boolean fullScreen) {
        MessageAttachmentsFragment f = new MessageAttachmentsFragment();
        f.fullScreen = fullScreen;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root,
                             Bundle savedInstanceState) {
        String tag = "TAG";
        Logger2.debug(tag, "onCreateView");
        // With no container no view is built, rootLayout stays null, and applyFullScreenLayout
        // later does nothing.
        if (root == null) {
            return null;
        }

        layoutInflater = inflater;

        View v = inflater.inflate(R.layout.message_attachments_list_layout, root, false);

        header = v.findViewById(R.id.message_attachments_header);
        attachmentCount = (TextView) v.findViewById(R.id.message_attachment_count);
        subject = (TextView) v.findViewById(R.id.message_attachments_subject);
        label = (TextView) v.findViewById(R.id.message_attachments_label);

        attachmentsList = (RecyclerView) v.findViewById(R.id.message_attachments_list);
        layoutManager = new LinearLayoutManager(getActivity());
        attachmentsList.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            // Restore value of members from saved state
            fullScreen = savedInstanceState.getBoolean("attachmentsFragment.displayFullScreen");
        }

        accountId = findAccountId();
        // updateView runs before the adapter exists, so items is already filled when the adapter
        // receives it.
        updateView();


        // First every visible holder recomputes its padding; findViewHolderForAdapterPosition
        // returns null for rows that aren't laid out, and those are skipped. Then the full
        // attachment list is rebuilt from messages rather than from items.
        adapter = new SingleSelectAdapter(getActivity(), items, new SingleSelectAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(View v, AttachmentItem attachmentItem) {
                int itemCount = adapter.getItemCount();
                for (int i = 0; i < itemCount; i++) {
                    AttachmentViewHolder vh = (AttachmentViewHolder) attachmentsList.findViewHolderForAdapterPosition(i);
                    if (vh != null) {
                        vh.updatePadding();
                    }
                }

                // Create an ArrayList and populate it
                ArrayList<AttachmentLink> attachmentsList = new ArrayList<>();

                // Populate the list of attachments from the messages SparseArray
                if (messages != null) {
                    // Messages are read in SparseArray index order, so two messages holding A, B
                    // and C give the list [A, B, C].
                    for (int j = 0; j < messages.size(); j++) {
                        FullMailMessage message = messages.valueAt(j);
                        if (message != null) {

                            ArrayList<AttachmentLink> messageAttachments = message.getAttachments2();
                            if (messageAttachments != null) {
                                for (int k = 0; k < messageAttachments.size(); k++) {
                                    AttachmentLink attachment = messageAttachments.get(k);
                                    if ((attachment != null) && !attachment.getPartId().equalsIgnoreCase("-99")){
                                        attachmentsList.add(attachment);
                                    }
                                }
                            }
                        }
                    }
                }

                // The gallery receives every listed attachment plus the selected item's account
                // index, size and part id.
                Intent attachmentsIntent = new Intent(getActivity(), AttachmentGalleryActivity.class);

                attachmentsIntent.putExtra("AttachmentListExtra", attachmentsList);
                attachmentsIntent.putExtra("AccountId", attachmentItem.getMessage().getAccountIndex());
                attachmentsIntent.putExtra("MessageGid", attachmentItem.getAttachment().getSize());
                attachmentsIntent.putExtra("AssetId", attachmentItem.getAttachment().getPartId());

                startActivity(attachmentsIntent);
            }
        });
        attachmentsList.setAdapter(adapter);

        rootLayout = (RelativeLayout) v.findViewById(R.id.message_attachments_root_layout);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // messages is null when setMessages was never called, or after onDestroyView, which
        // includes a retained instance getting a new view after recreation. The listener gets code
        // 125 and the tag, and then this back-stack entry and everything above it are popped.
        if (messages == null) {
            if (listener != null) {
                listener.onDataChanged(125, "MESSAGE_ATTACHMENTS_FRAGMENT");
            }

            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.popBackStack("MESSAGE_ATTACHMENTS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        super.onResume();
    }

    /**
     * Takes the account of the first non-null message in index order, or -1 when there is none.
     */
    private int findAccountId() {
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                FullMailMessage message = messages.valueAt(i);
                if (message != null) {
                    return message.getAccountIndex();
                }
            }
        }

        return -1;
    }

    /**
     * Uses the same order as findAccountId. The empty string it returns when there are no messages
     * leaves the subject view's text unchanged.
     */
    private String findSubject() {
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                FullMailMessage message = messages.valueAt(i);
                if (message != null) {
                    return message.getSubject();
                }
            }
        }

        return "";
    }


    @Override
    public void onDestroyView() {
        messages = null;
        super.onDestroyView();
    }

    public void setMessages(SparseArray<FullMailMessage> messages) {
        this.messages = messages;
    }

    /**
     * Rows are cleared and rebuilt from messages on each call, so the rows match the header count.
     */
    public void updateView() {
        items.clear();
        String subjectText = findSubject();

        if (!TextUtils.isEmpty(subjectText)) {
            subject.setText(subjectText);
        }

        // find total attachments itNum
        int totalAttachmentNum = 0;

        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                FullMailMessage message = messages.valueAt(i);
                if (message != null) {

                    EmailAddress address = message.getSender();
                    String name = "";

                    // The name falls back from the sender's name to the display-from text, and
                    // then to the bare address when a sender exists.
                    if (address != null) {
                        name = address.getName();
                    }
                    if (TextUtils.isEmpty(name)) {
                        name = message.getDisplayFrom();
                    }

                    if (TextUtils.isEmpty(name) && address != null) {
                        // Fall back to use the email address. Typically that's should be having a non-empty value
                        name = address.getAddress();
                    }

                    // The date is formatted per message with the app locale and the attachment
                    // date pattern.
                    String format = getString(R.string.date_format_attachment);
                    long time = message.getReceivedTime();

                    SimpleDateFormat sdf = new SimpleDateFormat(format, AppGlobals.getLocale());
                    String date = sdf.format(time);

                    int attachmentsNum = 0;

                    // loop total attachements of current msg
                    ArrayList<AttachmentLink> attachments = message.getAttachments2();
                    if (attachments != null && attachments.size() > 0) {
                        for (int j = 0; j < attachments.size(); j++) {
                            AttachmentLink attachment = attachments.get(j);

                            if ((attachment != null) && !attachment.getPartId().equalsIgnoreCase("-99")) {
                                attachmentsNum++;
                            }
                        }
                    }

                    // addItems applies the same "-99" filter, so the rows added match
                    // attachmentsNum.
                    if (attachmentsNum > 0) {
                        addItems(message, attachments, name, date);
                    }

                    totalAttachmentNum += attachmentsNum;
                }
            }
        }
        // The singular label is used only for exactly one attachment. Two messages with 2 and 1
        // valid attachments give 3 rows, the plural label and a header showing "3"; with 0 the
        // header is hidden.
        if (totalAttachmentNum == 1) {
            label.setText(getString(R.string.message_attachments_label_singular));
        } else {
            label.setText(getString(R.string.message_attachments_label_plural));
        }

        if (totalAttachmentNum > 0) {
            header.setVisibility(View.VISIBLE);
            attachmentCount.setText(totalAttachmentNum + "");
        } else {
            header.setVisibility(View.GONE);
        }
    }

    private void addItems(FullMailMessage message, ArrayList<AttachmentLink> attachments, String from, String date) {
        if (attachments != null) {
            for (int j = 0; j < attachments.size(); j++) {
                AttachmentLink attachment = attachments.get(j);

                if ((attachment != null) && !attachment.getPartId().equalsIgnoreCase("-99")) {
                    AttachmentItem item = new AttachmentItem(message, attachment);
                    items.add(item);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining keeps fullScreen and the other fields across rotation, but messages still goes
        // away because onDestroyView clears it.
        setRetainInstance(true);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // If the activity does not implement DataChangeListener, the failure is logged and
            // listener stays null, which onResume checks for.
            listener = (DataChangeListener) getActivity();
        } catch (ClassCastException e) {
            Logger2.errorWithCause("AolMail - MessageAttachmentsFragment", getActivity().toString()
                    + " must implement listeners!", e);

            Utils.logException(e);
        }

        applyFullScreenLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        applyFullScreenLayout();
    }

    /**
     * Sizes the root to 85% of the screen width and 80% of its height, centred; a 1080x1920 screen
     * gives 918x1536. The cast assumes the parent is a FrameLayout, and the size is skipped if
     * either value rounds to 0.
     */
    private void applyFullScreenLayout() {
        if (!fullScreen) return;

        if (rootLayout != null) {
            int[] screenSize = Utils.getScreenSize(getActivity());
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rootLayout.getLayoutParams();
            if (lp != null) {
                int w = (int) (screenSize[0] * 0.85);
                int h = (int) (screenSize[1] * 0.8);
                if (w > 0 && h > 0) {
                    lp.width = w;
                    lp.height = h;
                    lp.gravity = Gravity.CENTER;
                    rootLayout.setLayoutParams(lp);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logIfEnabled("MessageAttachmentsFragment:onSaveInstanceState()", Log.VERBOSE);
        // Uses the same key that onCreateView reads back.
        outState.putBoolean("attachmentsFragment.displayFullScreen", fullScreen);

        super.onSaveInstanceState(outState);
    }


}
