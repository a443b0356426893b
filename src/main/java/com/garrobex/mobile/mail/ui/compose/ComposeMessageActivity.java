/*
 * Hosts the message compose screen and wires the compose fragment to attachment sources, account
 * and send flows, and the activity's exits. Attachment choices from the chooser dialog launch the
 * gallery picker, stack screen, camera or system file picker with request codes 0, 4, 3 and 5.
 * Their results arrive in onActivityResult, which hands them to a background thread running
 * handlePickerResult. That method builds LocalAttachment objects and adds them to the fragment.
 * The allowSendMail flag is cleared while some of these screens are open and set again on return.
 * The camera output URI and two flags survive activity recreation through the saved instance
 * state.
 */
package com.garrobex.mobile.mail.ui.compose;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.applock.AppLockManager;
import com.garrobex.mobile.mail.attachment.AttachmentManager;
import com.garrobex.mobile.mail.callbacks.CellListener;
import com.garrobex.mobile.mail.callbacks.DataChangeListener;
import com.garrobex.mobile.mail.callbacks.MessageListener;
import com.garrobex.mobile.mail.cards.CardMeta;
import com.garrobex.mobile.mail.cards.ImageRef;
import com.garrobex.mobile.mail.cards.SenderKey;
import com.garrobex.mobile.mail.download.DownloadQueue;
import com.garrobex.mobile.mail.event.LogoutEvent;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.ui.ComposeAccountChooserFragment;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.ui.ShakeMonitor;
import com.garrobex.mobile.mail.ui.addressBook.AddressBookActivity;
import com.garrobex.mobile.mail.stack.StackActivity;
import com.garrobex.mobile.mail.utils.FileUtils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.MailMessage;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.calendar.LocalAttachment;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.fiksu.asotracking.FiksuTrackingManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ComposeMessageActivity extends BaseActivity implements AppGlobals.ForegroundListener, CellListener, MessageListener, DataChangeListener

{

    DownloadQueue lockHelper = new DownloadQueue();

    public void onCreate(Bundle savedInstanceState)
    {

        // Applied before super.onCreate and setContentView so the layout inflated below picks up
        // the current theme.
        ThemeManager.applyCurrentTheme(this);
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        setContentView(R.layout.activity_compose);

        messageFragment = (ComposeMessageFragment) getSupportFragmentManager().findFragmentById(R.id.compose_fragment);
        messageFragment.setArguments(extras, (savedInstanceState != null));// true if being created again after having been killed

        // The foreground listener and the logout listener registered here are removed again in
        // onDestroy.
        AppGlobals.addForegroundListener(this);
        loadingView = findViewById(R.id.message_loading_progress);

        AppGlobals.getSession().getEventBus().addListener(logoutListener);
        // Only a recreated activity restores these values; a fresh launch keeps the field
        // defaults, so sending is allowed and no from-switch is recorded.
        if (savedInstanceState != null)
        {
            cameraUriString = savedInstanceState.getString(SAVED_INSTANCE_STATE_CAMERA_URI);
            allowSendMail = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_ALLOW_SEND_MAIL);
            haveSwitchedFrom = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_HAVE_SWITCHED_FROM);
        }
        Logger2.debug("End ComposeActivity:onCreate");

        // The contacts permission is requested only when it is missing and Android reports no
        // rationale is due, which is the case on the first request and after the user chose not to
        // be asked again.
        if (!PermissionHelper.hasPermission(this, Manifest.permission.READ_CONTACTS) && !ActivityCompat
                .shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS))
        {
            PermissionHelper
                    .requestPermission(this, Manifest.permission.READ_CONTACTS);
        }
    }

    private static final String SAVED_INSTANCE_STATE_PREFIX = "SAVED_INSTANCE_STATE.";
    /**
     * Keys share a common prefix so they are unlikely to clash with keys written by the superclass
     * or the fragment into the same bundle.
     */
    private static final String SAVED_INSTANCE_STATE_CAMERA_URI = SAVED_INSTANCE_STATE_PREFIX + "CameraUriString";

    private static final String SAVED_INSTANCE_STATE_ALLOW_SEND_MAIL = SAVED_INSTANCE_STATE_PREFIX + "AllowSendMail";
    private static final String SAVED_INSTANCE_STATE_HAVE_SWITCHED_FROM = SAVED_INSTANCE_STATE_PREFIX + "HaveSwitchedFrom";
    private AttachmentChooserDialog chooserDialog;
    private View loadingView;
    /**
     * Holds the camera output URI from launchCamera until the camera result is handled, so the
     * result can be found even when the returned intent is null.
     */
    private String cameraUriString;
    private AlertDialog confirmDialog;
    /**
     * Set in onGalleryChosen and read in launchAttachmentPicker, so the limit survives the detour
     * through a storage permission request.
     */
    private int attachmentSizeLimit;
    private ComposeMessageFragment messageFragment;
    private ShakeMonitor shakeMonitor;

    /**
     * Set when the sender account is changed in onDataChanged; finishWithDraftSwitch uses it to
     * add the draftSwitchedFromSaved extra.
     */
    private boolean haveSwitchedFrom = false;

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Utils.logIfEnabled("ComposeMessageActivity:onSaveInstanceState()", Log.VERBOSE);
        // A null or empty URI is not written, so a restored activity reads null for it.
        if (!TextUtils.isEmpty(cameraUriString))
        {
            outState.putString(SAVED_INSTANCE_STATE_CAMERA_URI, cameraUriString);
        }
        outState.putBoolean(SAVED_INSTANCE_STATE_ALLOW_SEND_MAIL, allowSendMail);
        outState.putBoolean(SAVED_INSTANCE_STATE_HAVE_SWITCHED_FROM, haveSwitchedFrom);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy()
    {
        // These fields are cleared so later callbacks see null; handlePickerResult, onBackground
        // and the dialog handlers all check the fragment for null before use.
        loadingView = null;
        AppGlobals.removeForegroundListener(this);
        dismissAttachmentChooser();
        AppGlobals.getSession().getEventBus().removeListener(logoutListener);
        logoutListener = null;
        messageFragment = null;
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A shake while compose is in front posts the HideEvent that ComposeUndoManager answers
        // with its undo/redo prompt.
        shakeMonitor = new ShakeMonitor(this);
        // A new monitor is made on every resume and released in onPause, so none is active while
        // the activity is in the background.
        shakeMonitor.setupShakeMonitor(true);
    }

    @Override
    protected void onPause()
    {
        shakeMonitor.release();
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        // When the base class reports a dialog fragment on screen, back removes that fragment and
        // leaves the compose screen open.
        if (dialogFragmentShown)
        {
            popBlackImageFragment();
        }
        else
        {
            // With no unsaved changes the activity closes at once with RESULT_CANCELED. If the
            // fragment is already gone, the discard prompt is shown.
            if (messageFragment != null && !messageFragment.hasUnsavedChanges())
            {
                finishActivity(false);
            }
            else
            {
                showDiscardPrompt();
            }
        }
    }

    @Override
    protected void handleMenuAction(int action, Object data)
    {

        switch (action)
        {
            // Action 66 opens the address book; the fragment takes its pick as the contact
            // picker's (request code 0). All other actions go to the base class.
            case 66:

                Intent i = new Intent(this, AddressBookActivity.class);
                messageFragment.startActivityForResult(i, 0);
                overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
                break;

            default:
                super.handleMenuAction(action, data);
        }
    }

    @Override
    public boolean isActive()
    {
        // Reports false while an external picker or camera started through
        // startActivityForResultSafely is on screen.
        return allowSendMail;
    }

    /**
     * Cleared by startActivityForResultSafely and set back to true in onActivityResult or when the
     * launch throws.
     */
    boolean allowSendMail = true;

    /**
     * Sending stays blocked from launch until onActivityResult. A launch failure is logged and
     * unblocks sending.
     */
    void startActivityForResultSafely(Intent i, int requestCode)
    {
        allowSendMail = false;
        try
        {
            startActivityForResult(i, requestCode);
        }
        catch (Exception e)
        {
            Utils.logException(e);
            allowSendMail = true;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Gives a two-second window after returning from the external screen before the app lock
        // timer runs out.
        AppLockManager.getInstance().startLockTimer(2000);
        // Only the attachment request codes are handled; the work runs off the UI thread because
        // it may copy files and read their sizes.
        if (requestCode == 0 || requestCode == 1 || requestCode == 3 || requestCode == 4 || requestCode == 5)
        {
            Thread t = new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    // By the time the thread runs the activity may be closing, so the result is
                    // dropped rather than added to a dying fragment.
                    if (isFinishing() || isActivityDestroyed())
                    {
                        return;
                    }
                    handlePickerResult(requestCode, resultCode, data);
                }
            });
            t.start();
        }
        if (messageFragment != null)
        {
            // Auto-save was turned off in showAttachmentChooser; it is turned back on here for
            // every request code, including cancelled results.
            messageFragment.setAutoSaveEnabled(true);
        }
        allowSendMail = true;
    }

    /**
     * Synchronized so two picker results handled on separate threads add their attachments one
     * after the other. Dialogs are posted to the UI thread through showErrorDialog.
     */
    private synchronized void handlePickerResult(final int requestCode, final int resultCode, final Intent data)
    {
        // The field is read into a local once because onDestroy can null the field while this
        // thread is running.
        final ComposeMessageFragment messageFragment = this.messageFragment;
        if (messageFragment == null)
        {
            return;
        }
        boolean success = false;
        if (requestCode == 4 && resultCode == Activity.RESULT_OK && data != null)
        {
            ArrayList<MailAttachment> att = data.getParcelableArrayListExtra("StackActivity.selectedItem");
            // An empty or missing selection counts as success here, so no error dialog is shown. A
            // non-empty list goes through addPhotoAssets and its size check.
            success = (att == null || att.size() <= 0) ? true : addPhotoAssets(att);
        }
        else if ((requestCode == 0 || requestCode == 1) && resultCode == Activity.RESULT_OK && data != null)
        {
            // Success starts true, so a result with no GalleryItems list, or with only entries
            // lacking a path or name, ends without an error dialog.
            success = true;
            ArrayList<ImageRef> imgArray = data.getParcelableArrayListExtra("GalleryItems");
            if (imgArray != null)
            {
                success = true;
                for (int i = 0; i < imgArray.size(); i++)
                {
                    ImageRef imageUri = imgArray.get(i);
                    String path = imageUri.getPath();
                    // The ImageRef's name value is passed to LocalAttachment as the MIME type.
                    String mimeType = imageUri.getName();
                    int byteSize = (int) imageUri.getByteSize();
                    if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(mimeType))
                    {
                        LocalAttachment localAttachment =
                                new LocalAttachment(
                                        byteSize,
                                        path.substring(path.lastIndexOf('/') + 1),
                                        mimeType,
                                        "0",
                                        true,
                                        100,
                                        0,
                                        0,
                                        path,
                                        imageUri.getSampleSize(),
                                        "0");
                        success = messageFragment.addAttachment(localAttachment);
                        if (!success)
                        {
                            // The first failed add stops the loop; images already added stay
                            // attached, and success stays false, so the closing check shows the
                            // too-big dialog.
                            break;
                        }
                        else
                        {
                            Account currAccount = AppGlobals.getSession().getActiveAccount(true);
                            Metrics.trackAction("Compose Message - Add Attachment", localAttachment.getFolder(), currAccount);
                        }
                    }
                }
            }
        }
        else if (requestCode == 3 && resultCode == Activity.RESULT_OK && (data != null || !TextUtils.isEmpty(cameraUriString)))
        {

            // The returned intent's data string is preferred; when it is null the URI saved in
            // launchCamera is used instead.
            String cameraOutputPath =
                    data != null && data.getDataString() != null ? data.getDataString() : cameraUriString;
            if (TextUtils.isEmpty(cameraOutputPath))
            {
                // Returning here skips the reset of cameraUriString below, so the saved URI is
                // kept.
                return;
            }
            // Content URIs from the app's own file provider are mapped back to a cached file path
            // by FileUtils.resolveCachedPath.
            if (cameraOutputPath.startsWith("content://com.garrobex.mobile.altomail.fileprovider/cache/"))
            {
                cameraOutputPath = FileUtils.resolveCachedPath(cameraOutputPath);
            }
            else if (cameraOutputPath.startsWith("file://"))
            {
                cameraOutputPath = cameraOutputPath.substring(7);
            }
            File f = new File(cameraOutputPath);
            // A missing file, or one that isCameraOutputAllowed rejects, leaves success false; the
            // closing check then shows the too-big dialog.
            if (f.exists() && isCameraOutputAllowed(f))
            {
                String filename = cameraOutputPath.substring(cameraOutputPath.lastIndexOf('/') + 1);
                LocalAttachment localAttachment = new LocalAttachment(
                        (int) f.length(),
                        filename,
                        "image/jpg",
                        "0",
                        true,
                        100,
                        0,
                        0,
                        cameraOutputPath,
                        "0");
                success = messageFragment.addAttachment(localAttachment);
            }
            // Cleared after the path has been tried, whether or not the add succeeded, so a later
            // result cannot reuse this URI.
            cameraUriString = null;
        }

        else if (requestCode == 5 && resultCode == Activity.RESULT_OK
                && data != null)
        {
            Uri intentUri = data.getData();
            boolean isBigFile = false;
            if (intentUri != null)
            {
                try
                {
                    // Persistable URI grants exist only from KitKat on, so older versions skip
                    // straight to copying the content.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        try
                        {
                            // If the persistable flag is refused with IllegalArgumentException, a
                            // read-only grant is tried; a SecurityException is ignored and the
                            // copy below is still attempted.
                            grantUriPermission(getPackageName(), intentUri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        catch (IllegalArgumentException e)
                        {
                            grantUriPermission(getPackageName(), intentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        catch (SecurityException e) {}
                        // Only the read and write grant bits that the picker actually set on the
                        // result intent are passed to takePersistableUriPermission.
                        final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        try
                        {
                            getContentResolver().takePersistableUriPermission(intentUri, takeFlags);
                        }
                        catch (SecurityException e)
                        {
                            String errorString = e
                                    .toString() + ", uri.getPath():" + intentUri.getPath();
                            Logger2.error("MailApp - ComposeMessageActivity", "takePersistableUriPermission throws: " + errorString);
                        }
                    }
                    // The name and size come from the content provider. The content itself is
                    // copied into a cache file, and that file's path goes into the attachment.
                    Pair<String, Integer> fileInfo = FileUtils.queryNameAndSize(this, intentUri);
                    File file = FileUtils.copyUriToCacheFile(this, intentUri);
                    if (file != null && fileInfo != null)
                    {
                        int size = fileInfo.second;
                        // A size of -1 means the provider gave none, so the length of the copied
                        // file is used; for example a 52,000-byte copy gives size 52,000.
                        if (size == -1)
                        {
                            size = (int) file.length();
                        }
                        String fileName = fileInfo.first;
                        if (TextUtils.isEmpty(fileName))
                        {
                            fileName = intentUri.getLastPathSegment();
                        }

                        if (file.exists())
                        {
                            LocalAttachment attachment = new LocalAttachment(
                                    size,
                                    fileName,
                                    FileUtils.getMimeType(this, intentUri),
                                    "0",
                                    true,
                                    100,
                                    0,
                                    0,
                                    file.getPath(),
                                    "0");
                            success = messageFragment.addAttachment(attachment);
                            // When addAttachment refuses an existing file, the later error dialog
                            // uses the too-big message instead of the general attachment error.
                            isBigFile = !success;
                        }
                        if (!success)
                        {
                            // The cached copy is deleted whenever the attachment was not added, so
                            // failed picks leave no file behind.
                            file.delete();
                        }
                    }
                }
                catch (SecurityException ex)
                {
                    String errorString = ex.toString() + ", uri.getPath():" + intentUri.getPath();
                    Logger2.error("MailApp - ComposeMessageActivity", errorString);
                    Utils.logException(new Exception(errorString));
                }
            }

            if (!success)
            {
                showErrorDialog(
                        R.string.compose_invalid_email_dialog_title,
                        isBigFile
                                ? R.string.compose_attachment_dialog_file_too_big_message
                                : R.string.message_attachemnt_error_message);
                // Returns after its own dialog so the closing check below cannot show a second one
                // for the same result.
                return;
            }
        }

        // Shown for the gallery, stack and camera paths when the pick returned OK but nothing was
        // added. An OK result with a null intent for those codes also lands here.
        if (!success && resultCode == Activity.RESULT_OK)
        {
            showErrorDialog(
                    R.string.compose_invalid_email_dialog_title,
                    R.string.compose_attachment_dialog_file_too_big_message);
        }
    }

    /**
     * Paths are compared in canonical form, so ".." parts and symbolic links cannot move a file
     * outside the checked directories.
     */
    private boolean isCameraOutputAllowed(File file)
    {
        try
        {
            String path = file.getCanonicalPath();
            // Adding "." and canonicalizing gives the cache directory's own canonical path. The
            // separator added below keeps a sibling such as "/x/cacheOld" from matching
            // "/x/cache".
            String cacheDir = new File(AttachmentManager.getCacheDir(), ".").getCanonicalPath();
            if (path.startsWith(cacheDir + File.separator))
            {
                return true;
            }
            // Files under the app's cache directory are accepted first. Any other file under the
            // app's data directory, or under the parent of its files directory, is rejected. Files
            // outside these, such as shared storage, are accepted.
            String[] privateDirs = {
                    new File(getApplicationInfo().dataDir).getCanonicalPath(),
                    getFilesDir().getParentFile().getCanonicalPath()};
            for (String dir : privateDirs)
            {
                if (path.equals(dir) || path.startsWith(dir + File.separator))
                {
                    return false;
                }
            }
            return true;
        }
        catch (IOException e)
        {
            // If a path cannot be resolved, the file is treated as not allowed, and the camera
            // result adds nothing.
            return false;
        }
    }

    private void showErrorDialog(final int titlteStringId, final int message)
    {
        // Called from the picker-result thread, so the dialog is built and shown on the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder b = new AlertDialog.Builder(ComposeMessageActivity.this, Utils.getDialogStyle());
                b.setTitle(titlteStringId);
                b.setMessage(message);
                b.setPositiveButton(getString(R.string.ok_button), null);
                b.setCancelable(true);
                if (!isFinishing())
                {
                    b.show();
                }
            }
        });
    }

    @Override
    public void onMessageAdded(Account from)
    {
        hideKeyboard();
        // The keyboard is hidden first so the account chooser is not covered by the soft input.
        showAccountDialog(from);
    }

    /**
     * Returns false for a null or empty list, when the fragment is gone, or when the size check
     * fails. Otherwise it returns the result of the last add it attempted.
     */
    boolean addPhotoAssets(ArrayList<MailAttachment> att)
    {
        if (att == null || att.size() <= 0)
        {
            return false;
        }
        final ComposeMessageFragment messageFragment = this.messageFragment;
        if (messageFragment == null)
        {
            return false;
        }
        boolean success = true;

        // The total is the fragment's current attachment bytes plus every new asset, checked once
        // before any are added; for example 1,000 existing plus assets of 500 and 700 gives 2,200
        // passed to getBase64Length.
        int attachmentByteLength = messageFragment.getTotalAttachmentSize();
        int newAttachmentByteLength;
        for (MailAttachment attachment : att)
        {

            newAttachmentByteLength = (int) attachment.getSize();
            attachmentByteLength += newAttachmentByteLength;
        }
        if (Utils.isSizeAtLeast(
                (int) Utils.getBase64Length(attachmentByteLength),
                25165824))
        {
            return false;
        }

        for (MailAttachment attachment : att)
        {
            success = messageFragment.addDraftAttachment(attachment);
            if (!success)
            {
                // Assets added before a failed one remain attached.
                break;
            }
            else
            {
                String mimeType = "photo_asset";
                Account currAccount = AppGlobals.getSession().getActiveAccount(true);
                Metrics.trackAction("Compose Message - Add Attachment", mimeType, currAccount);
            }

        }
        return success;
    }

    @Override
    public void onSelectionChanged(int reason)
    {
        int title = R.string.compose_invalid_email_dialog_title;
        int message = R.string.compose_invalid_email_dialog_message;
        int button = R.string.compose_invalid_email_button_title;

        // Reason 121 shows the over-size attachment dialog. Reason 122 keeps the default title but
        // shows the general host error with an OK button. Any other reason shows the invalid email
        // dialog.
        if (reason == 121)
        {
            title = R.string.compose_attachment_dialog_title;
            message = R.string.compose_attachment_dialog_some_file_not_attached_over_size_limit;
            button = R.string.compose_attachment_dialog_OK;
        }
        else if (reason == 122)
        {
            message = R.string.host_error_general;
            button = R.string.ok_button;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this, Utils.getDialogStyle());
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton(getString(button), null);
        b.setCancelable(true);
        // The dialog is skipped if the activity is finishing or destroyed, because showing it then
        // would fail on a dead window.
        if (!isFinishing() && !isActivityDestroyed())
        {
            b.show();
        }

    }

    private boolean isActivityDestroyed()
    {
        boolean isDestroyed = false;
        // Activity.isDestroyed exists only from API 17, so older versions always report not
        // destroyed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            isDestroyed = isDestroyed();
        }
        return isDestroyed;
    }

    @Override
    public void onRangeSelected(int sizeLimitRemaining, int accountId)
    {
        // A sizeLimitRemaining of 0 or less shows nothing.
        if (sizeLimitRemaining > 0)
        {
            showAttachmentChooser(sizeLimitRemaining, accountId);
        }

    }

    @Override
    public void onMessageUpdated(MailMessage msg, boolean sendLater)
    {
        MailMessage prepmsg = null;
        if (msg != null)
        {
            // The message goes through copyMessage and prepareMessage before being queued or sent.
            // A null message yields null.
            MailMessage copy = ComposeMessageFragment.copyMessage(msg);
            prepmsg = ComposeMessageFragment.prepareMessage(copy);
        }
        if (sendLater)
        {
            // A send-later request hands the message to the send queue's draft queue and leaves
            // the activity open.
            AppGlobals.getSession().getSendQueue().queueDraft(this, prepmsg);
        }
        else
        {
            // The fragment's save-as-draft state decides whether the activity then finishes
            // through finishWithDraftSwitch.
            sendMessage(prepmsg, messageFragment.isSaveAsDraft());
        }
    }

    @Override
    public void onUpdate()
    {
        // Any open discard prompt is dismissed before the activity finishes with RESULT_CANCELED.
        dismissConfirmDialog();
        finishActivity(false);
    }

    @Override
    public void onMessageRemoved(MailMessage msg)
    {
        hideKeyboard();
        if (msg != null)
        {

            // The quote marker is stripped from the rich body on the message passed in, before it
            // is copied and prepared for sending.
            String stripedQuote = msg.getRichBody();
            stripedQuote = ComposeMessageFragment.stripQuoteMarker(stripedQuote);
            msg.setRichBody(stripedQuote);

            MailMessage copyMsg = ComposeMessageFragment.copyMessage(msg);
            copyMsg = ComposeMessageFragment.prepareMessage(copyMsg);

            sendAndLog(copyMsg);
        }
    }

    @Override
    public void onAttachmentAdded(SelectedMessage attachment)
    {
        if (attachment != null)
        {
            // The selected message is removed from the session by its local id, group id and
            // folder.
            AppGlobals.getSession().removeMessage(attachment.getLocalId(), attachment.getGroupId(), attachment.getFolder(), false);
        }
    }

    private void showAttachmentChooser(int sizeLimitRemaining, int accountId)
    {
        if (messageFragment != null)
        {
            // Auto-save stays off while the chooser and whatever it launches are in use;
            // onActivityResult turns it back on.
            messageFragment.setAutoSaveEnabled(false);
        }
        // Any chooser already showing is dismissed first, so only one is on screen at a time.
        dismissAttachmentChooser();
        chooserDialog = new AttachmentChooserDialog(this, ThemeManager.getTheme(), sizeLimitRemaining, accountId);
        if (!isFinishing())
        {
            chooserDialog.show();
            ViewGroup vg = (ViewGroup) chooserDialog.getWindow().getDecorView();
            // The slide-in animation runs on the first child of the dialog's decor view, so it
            // plays on the dialog content rather than on the whole window.
            vg.getChildAt(0).startAnimation(
                    AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_from_bottom));
        }
    }

    private void dismissAttachmentChooser()
    {
        if (chooserDialog != null && chooserDialog.isShowing())
        {
            chooserDialog.dismiss();
        }
    }

    private void dismissConfirmDialog()
    {
        if (confirmDialog != null)
        {
            confirmDialog.dismiss();
            // The reference is cleared so a second call is harmless.
            confirmDialog = null;
        }
    }

    private void showDiscardPrompt()
    {
        final InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            View view = getCurrentFocus();
            if (view != null)
            {
                // The keyboard is hidden before the prompt so it does not cover the dialog.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        // No dialog is shown once the state has been saved or the activity is finishing, since a
        // dialog shown then may not survive the state restore.
        if (isFinishing() || isStateSaved)
        {
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this, Utils.getDialogStyle());
        b.setMessage(R.string.compose_close_confirmation_message);
        b.setNeutralButton(
                getString(R.string.compose_message_save_draft),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (messageFragment != null)
                        {
                            messageFragment.saveDraft();
                        }
                        dismissConfirmDialog();
                    }
                });
        b.setPositiveButton(
                getString(R.string.compose_message_discard_draft),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (messageFragment != null)
                        {
                            // The discard choice calls the fragment's sendMessage() and then
                            // finishes with RESULT_CANCELED.
                            messageFragment.sendMessage();
                        }
                        finishActivity(false);
                        dismissConfirmDialog();
                    }
                });
        b.setNegativeButton(getString(R.string.cancel_button), null);
        b.setCancelable(true);
        if (!isFinishing())
        {
            confirmDialog = b.show();
        }
    }

    private void showAccountDialog(Account account)
    {
        ComposeAccountChooserFragment accountChooserDialog = new ComposeAccountChooserFragment();
        if (account != null)
        {
            Bundle args = new Bundle();
            // Passing an account id preselects that account in the chooser; with a null account
            // the chooser opens without arguments.
            args.putInt("use_account_for_list", account.getAccountId());
            accountChooserDialog.setArguments(args);
        }
        accountChooserDialog.show(getSupportFragmentManager(), "AolMailDialogFragment");
    }

    private void sendAndLog(MailMessage msg)
    {
        // The message is handed to the send queue before tracking and finishing, so it is queued
        // even if the account check below leads to the auth-error exit.
        AppGlobals.getSession().getSendQueue().saveDraft(this, msg, true);

        FiksuTrackingManager.uploadPurchase(this, FiksuTrackingManager.PurchaseEvent.EVENT2, 0.0, "USD");
        Account currAccount = AppGlobals.getSession().getAccountManager().getAccountById(msg.getAccountId());
        Metrics.trackAction("Compose Message - Send", currAccount);
        // A healthy account finishes with RESULT_OK; otherwise the caller gets RESULT_OK with the
        // authError extra.
        if (currAccount.isStatusOk())
        {
            finishActivity(true);
        }
        else
        {
            finishWithAuthError();
        }
    }

    private void sendMessage(final MailMessage msg, boolean returnToInbox)
    {
        // The send queue is called only for a message flagged as changed.
        if (msg.hasChangesFlag())
        {
            AppGlobals.getSession().getSendQueue().sendDraft(this, msg);
        }
        // Only when the fragment was in save-as-draft mode does the activity close here; otherwise
        // it stays open after the send.
        if (returnToInbox)
        {
            finishWithDraftSwitch();
        }
    }

    private void finishWithAuthError()
    {
        Intent i = new Intent();
        i.putExtra("authError", true);
        // Returned as RESULT_OK with the extra, so callers must read authError to tell this exit
        // apart from a normal send.
        setResult(Activity.RESULT_OK, i);
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
    }

    private void finishWithResult(boolean success, Intent i)
    {
        if (success)
        {
            setResult(Activity.RESULT_OK, i);
        }
        else
        {
            setResult(Activity.RESULT_CANCELED, i);
        }
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
    }

    private void finishWithDraftSwitch()
    {
        Intent i = new Intent();
        // The extra is set when the sender was switched during this session or when the drafts
        // folder is not the one open, and the activity finishes as cancelled.
        if (haveSwitchedFrom || !AppGlobals.getSession().isDraftsFolderOpen())
        {
            i.putExtra("draftSwitchedFromSaved", true);
        }
        finishWithResult(false, i);
    }

    private void finishActivity(boolean sent)
    {
        Intent i = new Intent();
        // Finishes with an empty result intent; sent picks RESULT_OK over RESULT_CANCELED.
        finishWithResult(sent, i);

    }

    private EventListener<LogoutEvent> logoutListener = new EventListener<LogoutEvent>(LogoutEvent.class)
    {

        @Override
        public boolean onEvent(LogoutEvent evt)
        {
            // A logout closes the compose screen right away, without the discard prompt.
            finish();
            return false;
        }
    };

    @Override
    public void onForeground()
    {
    }

    @Override
    public void onBackground()
    {
        if (messageFragment != null)
        {
            // Going to the background passes true to the fragment's sendMessage while the compose
            // screen is still open.
            messageFragment.sendMessage(true);
        }
    }

    @Override
    public void onPositionChanged(int progress)
    {
        // Progress below 100 shows the loading view with a six-second auto-hide; 100 or more hides
        // it at once. For example, progress 40 shows it and it disappears after 6,000 ms even
        // without a later call.
        if (progress < 100)
        {
            showLoading(true, 6000);
        }
        else
        {
            showLoading(false, 0);
        }
    }

    private void showLoading(boolean loading, int timeout)
    {
        if (loadingView != null)
        {
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (loading && timeout > 0)
        {
            // The handler is bound to the calling thread's looper. Each call posts another delayed
            // hide, and earlier posts still fire.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    if (loadingView != null)
                    {
                        loadingView.setVisibility(View.GONE);
                    }
                }
            }, timeout);
        }
    }

    @Override
    public void onGalleryChosen(int limit)
    {
        attachmentSizeLimit = limit;
        // With read access missing, requestStoragePermission checks the write permission. If write
        // is already held, the picker opens anyway.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            requestStoragePermission();
        }
        else
        {
            launchAttachmentPicker();
        }
    }

    private void launchAttachmentPicker()
    {
        Intent i = new Intent(this, MultipleAttachmentPickerActivity.class);
        // The remaining size limit is passed on so the picker can limit the selection; its result
        // comes back as request code 0.
        i.putExtra("RemainingAttachmentSizeLimit", attachmentSizeLimit);
        startActivityForResultSafely(i, 0);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
    }

    @Override
    public void onStackChosen(int attachmentType, int sizeLimitRemaining, int accountId)
    {

        // The account is taken from the selected account id first, then from accountId when that
        // is positive, and last from the default account.
        Account acc = AppGlobals.getSession().getAccountManager().findAccountById(AppGlobals.getSession().getAccountManager().getSelectedAccountId());
        if (acc == null && accountId > 0)
        {
            acc = AppGlobals.getSession().getAccountManager().getAccountById(accountId);
        }
        if (acc == null)
        {
            acc = AppGlobals.getSession().getAccountManager().getDefaultAccount();
        }

        // Types 2 and 1 open StackActivity with the matching stack type and request code 4; any
        // other type does nothing.
        if (attachmentType == 2)
        {
            Intent i = new Intent(this, StackActivity.class);
            i.putExtra("RemainingAttachmentSizeLimit", sizeLimitRemaining);
            i.putExtra("StackActivity.launchAccountId", acc.getAccountId());
            i.putExtra(
                    "StackActivity.launchStackType",
                    2);
            startActivityForResultSafely(i, 4);
            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
        }
        else if (attachmentType == 1)
        {
            Intent i = new Intent(this, StackActivity.class);
            i.putExtra("RemainingAttachmentSizeLimit", sizeLimitRemaining);
            i.putExtra("StackActivity.launchAccountId", acc.getAccountId());
            i.putExtra(
                    "StackActivity.launchStackType",
                    1);
            startActivityForResultSafely(i, 4);
            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onDataChanged(int action, Object data)
    {
        // Callbacks that arrive after destruction are ignored so no fragment or dialog work runs
        // on a destroyed activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
        {
            return;
        }
        switch (action)
        {
            case 16:
                if (data instanceof SenderKey)
                {
                    if (messageFragment != null)
                    {

                        // Recorded before the switch so finishWithDraftSwitch later marks the
                        // result with draftSwitchedFromSaved; the flag is also kept in saved
                        // state.
                        haveSwitchedFrom = true;

                        messageFragment.changeFromAccount((SenderKey) data);
                    }
                }
                break;

            case 29:
                if (data instanceof CardMeta)
                {
                    // The card's type replaces the action, so a card of type 66 opens the address
                    // book through handleMenuAction.
                    action = ((CardMeta) data).getType();
                    handleMenuAction(action, data);
                }
                break;

            default:
                handleMenuAction(action, data);
                break;
        }
    }

    public void requestStoragePermission()
    {
        if (!PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        else
            launchAttachmentPicker();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {

        switch (requestCode)
        {

            // Request code 3 is handled as the camera grant and 5 as the storage grant. Other
            // codes, and empty results from a cancelled request, take the denied branch or do
            // nothing.
            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    launchCamera();

                else
                    Toast.makeText(this, R.string.camera_permission_denied, Toast.LENGTH_SHORT).show();
                break;

            case 5:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    launchAttachmentPicker();
                else
                    Toast.makeText(this, R.string.storage_permission_denied_compose, Toast.LENGTH_SHORT).show();

                break;
        }
    }

    @Override
    public void onFilePickerChosen(int sizeLimitRemaining, int accountId)
    {

        boolean fallbackFailed = true;
        boolean success = true;

        // A generic content request for any openable type; its result arrives as request code 5.
        // This launch does not go through startActivityForResultSafely, so allowSendMail is not
        // cleared.
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        try
        {
            startActivityForResult(intent, 5);
            fallbackFailed = false;
        }
        catch (ActivityNotFoundException e)
        {
            // This code is for Samsung device
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
            {
                Intent samsungIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
                samsungIntent.putExtra("CONTENT_TYPE", "*/*");
                samsungIntent.addCategory(Intent.CATEGORY_DEFAULT);
                try
                {
                    startActivityForResult(samsungIntent, 5);
                    fallbackFailed = false;
                }
                catch (ActivityNotFoundException ex)
                {
                    fallbackFailed = true;
                    // The fallback's exception replaces the original one, so the logged error
                    // describes the last launch tried.
                    e = ex;
                }
            }
            if (fallbackFailed)
            {
                success = false;
                Toast.makeText(this, R.string.general_intent_error, Toast.LENGTH_SHORT).show();
                Utils.logException(e);
            }
        }

        // The lock timeout is raised only after some picker started; onActivityResult shortens it
        // again to two seconds.
        if (success)
        {
            AppLockManager.getInstance().setMaxTimeout();
        }
    }

    @Override
    public void onCameraChosen()
    {
        if (!PermissionHelper.hasPermission(this, Manifest.permission.CAMERA))
            PermissionHelper.requestPermission(this, Manifest.permission.CAMERA);
        else
            launchCamera();
    }

    private void launchCamera()
    {
        // The photo is written by the camera app to a file in the attachment cache, exposed
        // through the app's file provider.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Calendar now = Calendar.getInstance(AppGlobals.getLocale());
        // Calendar months start at 0, so 1 is added. The fields are joined without padding or
        // separators.
        String imageFileNameStem =
                "image_" + now.get(Calendar.YEAR) + (now.get(Calendar.MONTH) + 1)
                        + now.get(Calendar.DAY_OF_MONTH) + "_" + now.get(Calendar.HOUR_OF_DAY)
                        + now.get(Calendar.MINUTE) + now.get(Calendar.SECOND);

        File file = new File(AttachmentManager.getCacheDir(), imageFileNameStem + ".JPG");

        Uri outputFileUri = FileUtils.getFileUri(this, "com.garrobex.mobile.altomail.fileprovider", file);
        List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(cameraIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // Every activity that can handle the capture intent gets read and write access to the
        // output URI, because the one that handles it is not known in advance.
        for (ResolveInfo resolveInfo : resInfoList)
        {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // Saved before launching so the result handler and onSaveInstanceState can find the output
        // even if the camera returns no data.
        cameraUriString = outputFileUri.toString();

        startActivityForResultSafely(cameraIntent, 3);
        // Raises the lock timeout while the camera is open; onActivityResult brings it back to two
        // seconds.
        AppLockManager.getInstance().setMaxTimeout();

        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);

    }

}
