/*
 * Keeps one undo or redo step for the compose screen's subject, body, and To, Cc and Bcc recipient
 * fields, and offers it through a confirmation dialog. The fragment reports edits through
 * updateFieldWithLayout and updateField, which route them to the EditField that populateFields
 * registered under the view id. Moving to another field resets the previous one, so only
 * currentField can be undone. After subscribe, each HideEvent on the session event bus calls
 * showUndoRedoDialog, and confirming the dialog runs the field's undo or redo, which writes back
 * into the fragment. Fragment autosave is switched off while the dialog is pending.
 */
package com.garrobex.mobile.mail.ui.compose;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.event.ForceEvent;
import com.garrobex.mobile.mail.event.HideEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;

public class ComposeUndoManager {
    /**
     * Blocks stacked dialogs: it is set when a dialog is scheduled and cleared when the dialog
     * closes. release also sets it, so no dialog can start after teardown.
     */
    private boolean dialogShowing;
    /**
     * Held weakly so the manager does not keep a destroyed fragment alive; every use goes through
     * getFragment and checks for null.
     */
    WeakReference<ComposeMessageFragment> fragmentRef;
    /**
     * Stays false until populateFields has registered the fields, and showUndoRedoDialog does
     * nothing before then.
     */
    private boolean initialized;
    /**
     * Captured once in the constructor. If the fragment was not attached at that point, this is
     * null and the dialog runnable returns without showing anything.
     */
    private Activity activity;

    public enum FieldType {EDIT_FIELD_TYPE_RECIPIENT, EDIT_FIELD_TYPE_SUBJECT, EDIT_FIELD_TYPE_TEXT_EDITOR};

    /**
     * NO_UNDO_REDO means nothing has been recorded since the last reset. UNDO_READY and REDO_READY
     * choose both the dialog message and which of undo or redo the OK button runs.
     */
    public enum UndoState {NO_UNDO_REDO, UNDO_READY, REDO_READY};

    /**
     * One undoable field. text is the baseline that undo restores, pendingText is the latest
     * recorded value, and savedText is the value undo stashes for redo. baseCursor goes with the
     * baseline and undoCursor with the redo value.
     */
    public static abstract class EditField {

        protected FieldType fieldType;
        protected int fieldId;
        protected UndoState undoState;
        public String text;
        public String pendingText;
        public String savedText;

        protected Handler handler;

        /**
         * Cleared by undo and redo in the subject and body fields, and set again when the delayed
         * state change runs. While it is false, recordEdit and recordChange leave undoCursor
         * alone, so edits recorded between a restore and its state change do not move it.
         */
        protected volatile boolean ready;

        int baseCursor = 0;
        int undoCursor = 0;

        public EditField(FieldType fieldType, int field) {
            this.fieldType = fieldType;
            fieldId = field;
            undoState = UndoState.NO_UNDO_REDO;
            text = pendingText = savedText = "";
            ready = true;
        }

        public abstract void undo(ComposeMessageFragment fragment);

        public abstract void redo(ComposeMessageFragment fragment);

        public void setText(String s) {
            text = s;
        }

        public int getFieldId(){
            return fieldId;
        }

        /**
         * Drops every pending delayed state change so none runs after release. A later
         * scheduleUndoState would create a new Handler.
         */
        public void release() {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        }

        /**
         * Makes the latest recorded value the new baseline and clears all undo and redo data, so
         * leaving a field discards its undo step.
         */
        public void reset() {
            undoState = UndoState.NO_UNDO_REDO;
            text = pendingText;
            savedText = pendingText = "";
            baseCursor = undoCursor = 0;
            ready = true;
        }

        /**
         * The first edit after a reset fixes both cursors at start; later edits move only
         * undoCursor, to start plus delta, and only while ready. For example, a first edit at 5
         * gives base 5 and undo 5; a following edit at 6 with delta 1 gives undoCursor 7.
         */
        public void recordEdit(String val, int start, int delta, LinearLayout layout) {

            if (undoState == UndoState.NO_UNDO_REDO) { // first letter
                baseCursor = undoCursor = start;
            } else {
                if (ready) { // sequence
                    undoCursor = start + delta;
                }
            }

            undoState = UndoState.UNDO_READY;
            pendingText = val;
        }

        /**
         * Records a whole-value change. The cursors go to 0 instead of an edit position, and
         * unlike recordEdit, pendingText is not updated here.
         */
        public void recordChange(String val) {

            if (undoState == UndoState.NO_UNDO_REDO) { // first letter
                baseCursor = 0;
            } else {
                if (ready) {
                    undoCursor = 0;
                }
            }
            undoState = UndoState.UNDO_READY;
        }

        // Applies the new state after a short delay
        protected void scheduleUndoState(final UndoState state){
            if (handler == null){
                // new Handler() binds to the calling thread's Looper, so the first call must come
                // from a thread that has one.
                handler = new Handler();
            }

            // Until this runs, undoState keeps its old value and any recordEdit in between sets
            // UNDO_READY. After 20 ms the runnable overwrites that with the requested state and
            // sets ready again.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    undoState = state;
                    ready = true;
                }
            }, 20);
        }
    }

    /**
     * Recipient field whose undo and redo add a recipient back through the fragment, either from a
     * contact chip layout or from a text address.
     */
    public static class RecipientField extends EditField {
        /**
         * Chip layout from the last recordEdit, held weakly so a removed view can be collected;
         * undo and redo read its EmailAddress tag only while it is still alive.
         */
        WeakReference<LinearLayout> layoutRef = null;
        String recipient = "";
        /**
         * Set by recordChange so undo knows that recipient came from a whole-value change rather
         * than from a chip.
         */
        boolean hasPendingRecipient = false;

        public RecipientField(FieldType fieldType, int id) {
            super(fieldType, id);
        }

        @Override
        public void release(){
            layoutRef = null;
            recipient = null;
            super.release();
        }

        @Override
        public void reset() {
            super.reset();
            layoutRef = null;
            recipient = "";
        }

        @Override
        public void recordEdit(String val, int start, int delta, LinearLayout layout) {
            super.recordEdit(val, start, delta, layout);
            // A chip edit discards any pending text recipient, so only one source drives the next
            // undo.
            layoutRef = new WeakReference<>(layout);
            recipient = "";
            hasPendingRecipient = false;
        }

        @Override
        public void recordChange(String val) {

            super.recordChange(val);

            hasPendingRecipient = true;
            recipient = val;

            // clear temporary edit editField ref and values
            layoutRef = null;
            // Because pendingText is emptied here, a later reset leaves text empty for this field.
            pendingText = savedText = "";
        }


        @Override
        public void setText(String s) {
            // Ignores s, so text stays empty until reset copies pendingText into it.
            super.setText("");
        }

        @Override
        public void undo(ComposeMessageFragment fragment) {
            // Tries the chip layout first, then the pending text recipient, and otherwise adds
            // text. Unlike the other fields, it does not clear ready.
            boolean handled = false;

            savedText = pendingText;

            LinearLayout layout;
            if (layoutRef != null && (layout = layoutRef.get()) != null) {

                EmailAddress email = (EmailAddress) layout.getTag(R.id.compose_contacts_person);
                if (email != null) {
                    // recipient keeps the address read from the tag. Because layoutRef is then
                    // cleared, the following redo takes the addRecipients branch with this same
                    // address.
                    recipient = email.getAddress();
                    fragment.addRecipientFromTag(layout);
                }
                layoutRef = null;
                handled = true;
            } else if (hasPendingRecipient && !TextUtils.isEmpty(recipient)) {
                fragment.addRecipients(fieldId, recipient);
                handled = true;
            }

            if (!handled) {
                fragment.addRecipient(fieldId, text);
                recipient = "";
            }

            scheduleUndoState(UndoState.REDO_READY);
        }

        @Override
        public void redo(ComposeMessageFragment fragment) {

            LinearLayout layout;
            if (layoutRef != null && (layout = layoutRef.get()) != null) {

                EmailAddress email = (EmailAddress) layout.getTag(R.id.compose_contacts_person);
                if (email != null) {
                    recipient = email.getAddress();
                    fragment.addRecipientFromTag(layout);
                }
                layoutRef = null;
            } else if (!TextUtils.isEmpty(recipient)) {
                fragment.addRecipients(fieldId, recipient);
                recipient = "";
            } else {
                // savedText holds what undo copied from pendingText, which recordChange empties,
                // so this is empty unless the last record came from recordEdit.
                fragment.addRecipient(fieldId, savedText);
                recipient = "";
            }

            savedText = "";

            scheduleUndoState(UndoState.UNDO_READY);
        }
    }

    /**
     * Body field. Example: with baseline Hi, edits give pendingText Hi there; undo shows Hi at
     * baseCursor and stores Hi there in savedText, and redo shows Hi there at undoCursor and
     * empties savedText.
     */
    public static class TextEditorField extends EditField {

        public TextEditorField(FieldType fieldType, int id) {
            super(fieldType, id);
        }

        @Override
        public void reset(){
            super.reset();
        }

        @Override
        public void recordEdit(String val, int start, int delta, LinearLayout layout) {
            super.recordEdit(val, start, delta, layout);
        }

        @Override
        public void setText(String s){
            super.setText(s);
        }

        @Override
        public void undo(ComposeMessageFragment fragment) {
            // Cleared before the body is set, so edits recorded before the delayed state change
            // cannot move undoCursor.
            ready = false;
            savedText = pendingText;

            fragment.setBodyHtml(text, baseCursor);

            scheduleUndoState(UndoState.REDO_READY);
        }

        @Override
        public void redo(ComposeMessageFragment fragment) {
            ready = false;
            fragment.setBodyHtml(savedText, undoCursor);
            savedText = "";

            scheduleUndoState(UndoState.UNDO_READY);
        }
    }

    /**
     * Uses the same undo and redo scheme as TextEditorField, applied to the subject through
     * setSubject.
     */
    public static class SubjectField extends EditField {
        public SubjectField(FieldType fieldType, int id) {
            super(fieldType, id);
        }

        @Override
        public void reset(){
            super.reset();
        }

        @Override
        public void recordEdit(String val, int start, int delta, LinearLayout layout) {
            super.recordEdit(val, start, delta, layout);
        }

        @Override
        public void setText(String s){
            super.setText(s);
        }

        @Override
        public void undo(ComposeMessageFragment fragment) {
            ready = false;
            savedText = pendingText;
            fragment.setSubject(text, baseCursor);
            scheduleUndoState(UndoState.REDO_READY);
        }

        @Override
        public void redo(ComposeMessageFragment fragment) {
            ready = false;

            fragment.setSubject(savedText, undoCursor);
            savedText = "";
            scheduleUndoState(UndoState.UNDO_READY);
        }
    }

    /**
     * Field of the latest recorded change; the dialog only ever acts on this field.
     */
    private EditField currentField;
    Hashtable<String, EditField> fieldsByName = new Hashtable<String, EditField>();
    /**
     * Maps view ids to fields. It is filled by populateFields and cleared by release.
     */
    Hashtable<Integer, EditField> fieldsById = new Hashtable<Integer, EditField>();

    /**
     * Each HideEvent is a prompt to offer the dialog; showUndoRedoDialog decides whether one is
     * actually shown.
     */
    EventListener<HideEvent> stateSubscriber = new EventListener<HideEvent>(HideEvent.class) {
        @Override
        public boolean onEvent(HideEvent event) {
            showUndoRedoDialog();
            return false;
        }
    };

    private ComposeMessageFragment getFragment() {
        return fragmentRef != null ? fragmentRef.get() : null;
    }

    public ComposeUndoManager(ComposeMessageFragment fragment) {
        fragmentRef = new WeakReference<ComposeMessageFragment>(fragment);
        this.activity = fragment.getActivity();
        dialogShowing = false;
        initialized = false;
    }

    public void release() {
        // Set first so no new dialog can start during or after teardown. Failures while releasing
        // fields are logged, and the map is still cleared.
        dialogShowing = true;
        unsubscribe();

        fragmentRef = null;
        activity = null;

        if (fieldsById != null) {
            try {
                for (final Enumeration<EditField> emailFields = fieldsById.elements(); emailFields.hasMoreElements(); ) {
                    EditField field = emailFields.nextElement();
                    if (field != null) {
                        field.release();
                    }
                }
            } catch (Exception ex) {
                Utils.logException(ex);
            }
            fieldsById.clear();
        }
    }

    /**
     * Must run before edits are tracked. It snapshots the fragment's current subject and body as
     * baselines, using empty strings if the fragment is gone, and registers five fields under
     * their view ids, replacing earlier entries with the same ids.
     */
    public void populateFields() {
        String curSubject = "";
        String curBody = "";

        ComposeMessageFragment fragment = getFragment();

        if (fragment != null) {
            curSubject = fragment.getSubject();
            curBody = fragment.getBodyHtml();
        }

        SubjectField subjectField = new SubjectField(FieldType.EDIT_FIELD_TYPE_SUBJECT, R.id.subject_field);
        subjectField.setText(curSubject);
        fieldsById.put(R.id.subject_field, subjectField);

        TextEditorField textField = new TextEditorField(FieldType.EDIT_FIELD_TYPE_TEXT_EDITOR, R.id.text_content);
        textField.setText(curBody);
        fieldsById.put(R.id.text_content, textField);

        RecipientField toField = new RecipientField(FieldType.EDIT_FIELD_TYPE_RECIPIENT, R.id.to_container);
        toField.setText("");
        fieldsById.put(R.id.to_container, toField);

        RecipientField ccField = new RecipientField(FieldType.EDIT_FIELD_TYPE_RECIPIENT, R.id.cc_container);
        ccField.setText("");
        fieldsById.put(R.id.cc_container, ccField);

        RecipientField bccField = new RecipientField(FieldType.EDIT_FIELD_TYPE_RECIPIENT, R.id.bcc_container);
        bccField.setText("");
        fieldsById.put(R.id.bcc_container, bccField);

        // Re-enables the dialog after release had blocked it.
        dialogShowing = false;
        initialized = true;

    }

    public void subscribe() {
        // Dispatches ForceEvent(true) before adding the listener. unsubscribe undoes both in
        // reverse order, so each subscribe needs a matching unsubscribe, as release does.
        AppGlobals.getSession().getEventBus().dispatchEvent(new ForceEvent(true));
        AppGlobals.getSession().getEventBus().addListener(stateSubscriber);
    }

    public void unsubscribe() {
        AppGlobals.getSession().getEventBus().removeListener(stateSubscriber);
        AppGlobals.getSession().getEventBus().dispatchEvent(new ForceEvent(false));
    }

    /**
     * Unknown ids are ignored. If the edit is in a field other than currentField, that field is
     * reset first, so undo history is kept for one field at a time.
     */
    public void updateFieldWithLayout(int fieldId, String val, int start, int delta, LinearLayout layout){
        EditField field = fieldsById.get(fieldId);
        if (field != null) {
            if (currentField == null || currentField.getFieldId() != field.getFieldId()) {
                if (currentField != null) {
                    currentField.reset();
                }
                currentField = field;
            }
            currentField.recordEdit(val, start, delta, layout);
        }
    }

    /**
     * Same routing as updateFieldWithLayout, but records a whole-value change.
     */
    public void updateField(int fieldId, String val){

        EditField field = fieldsById.get(fieldId);
        if (field != null) {
            if (currentField == null || currentField.getFieldId() != field.getFieldId()) {
                if (currentField != null) {
                    currentField.reset();
                }
                currentField = field;
            }
            currentField.recordChange(val);
        }
    }

    public void showUndoRedoDialog() {
        ComposeMessageFragment fragment = getFragment();
        // Shows nothing unless a field holds a step, no dialog is pending, the fields are
        // populated, and the fragment and its root view exist.
        if (currentField != null && !dialogShowing && initialized && fragment != null) {

            View rootView = fragment.getRootView();
            // The state is captured here, so OK performs the action the message names even if the
            // field's state changes before the tap.
            final UndoState state = currentField.undoState;

            if (state != UndoState.NO_UNDO_REDO && rootView != null) {
                dialogShowing = true;

                // Autosave stays off from here until OK, Cancel or an outside touch closes the
                // dialog.
                fragment.setAutoSaveEnabled(false);
                final String message = (state == UndoState.REDO_READY ?
                        AppGlobals.appContext.getResources().getString(R.string.compose_message_redo_tying) :
                        AppGlobals.appContext.getResources().getString(R.string.compose_message_undo_tying));

                // The dialog is built 50 ms later on the root view's queue, while dialogShowing
                // already blocks duplicate requests.
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null) {
                            return;
                        }
                        final AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setCancelable(false)
                                .create();

                        // An outside touch cancels the dialog and runs onCancel to restore
                        // autosave. onDismiss clears dialogShowing however the dialog closes.
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                ComposeMessageFragment fragment = getFragment();

                                if (fragment != null) {
                                    fragment.setAutoSaveEnabled(true);
                                }
                            }
                        });
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(final DialogInterface dialog) {
                                dialogShowing = false;
                            }
                        });
                        dialog.setMessage(message);
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                                AppGlobals.appContext.getResources().getString(R.string.ok_button),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, final int i) {

                                        ComposeMessageFragment fragment = getFragment();

                                        // If the field or the fragment is gone by the time of the
                                        // tap, nothing is undone, but dialogShowing is still
                                        // cleared.
                                        if (currentField != null && fragment != null) {
                                            if (state == UndoState.UNDO_READY) {
                                                currentField.undo(fragment);
                                            } else if (state == UndoState.REDO_READY) {
                                                currentField.redo(fragment);
                                            }

                                            fragment.setAutoSaveEnabled(true);
                                        }

                                        dialogShowing = false;
                                    }
                                });

                        dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                                AppGlobals.appContext.getResources().getString(R.string.cancel_button),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, final int i) {
                                        ComposeMessageFragment fragment = getFragment();

                                        if (fragment != null) {
                                            fragment.setAutoSaveEnabled(true);
                                        }

                                        dialogShowing = false;
                                    }
                                });


                        // Checks the fragment captured when the request was made, not a fresh
                        // getFragment result.
                        if (Utils.isFragmentAlive(fragment)) {
                            dialog.show();

                            // The message view is looked up after show(), once the dialog content
                            // has been built, and is then centered.
                            TextView errorText = (TextView) dialog.findViewById(android.R.id.message);
                            errorText.setGravity(Gravity.CENTER);

                        }

                    }
                }, 50);

            }
        }
    }

}
