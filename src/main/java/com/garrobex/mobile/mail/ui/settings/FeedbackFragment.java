/*
 * Hosts the settings screen where a user writes a problem report, picks the sending account, may
 * attach one PNG screenshot and may include the app log, and the screen also lists expandable FAQ
 * entries. Text edits, log toggles and attachment changes all call updateSendEnabled, which
 * enables or disables the send menu item. Tapping send goes through confirmAndSend and
 * sendFeedback, which start SendFeedbackTask. The task reads feedbackText, feedbackFrom,
 * attachments and sendLog from the fragment and posts them as one multipart form on a background
 * thread. Typed text, sender, log choice and attachments are saved in a nested bundle and restored
 * when the view is recreated.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.SenderKey;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.ComposeAccountChooserFragment;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.ui.compose.ComposeAttachmentItem;
import com.garrobex.mobile.mail.utils.FileUtils;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.LocalAttachment;
import com.garrobex.metrics.DeviceInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment fields are written on the UI thread and read by SendFeedbackTask on its worker thread,
 * so the form reflects whatever the fields hold when uploadFeedback reaches them.
 */
public class FeedbackFragment extends BaseFragment
{
   // ---------- Inner Classes ----------
    private class SendFeedbackTask extends AsyncTask<Void, Integer, String> {

        /**
         * Written by performSend on the worker thread and read by showResult on the UI thread
         * after AsyncTask hands the result over.
         */
        boolean sent = false;

        /**
         * Swallows every exception from uploadFeedback after logging it, so sent stays false when
         * the upload throws.
         */
        public void performSend() throws IOException {

            try {
                sent = uploadFeedback();
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logException(e);
            }
        }

        /**
         * Runs off the UI thread; the returned "true" or "false" string mirrors the sent field.
         */
        @Override
        protected String doInBackground(Void... params) {

            try {
                performSend();
            } catch (IOException e) {
                Logger2.warn("MailApp - FeedbackFragment", "Failed to post," + e.toString());
            }

            return Boolean.toString(sent);
        }

        @Override
        protected void onPostExecute(String result) {

            showResult(result);
        }

        /**
         * Decides success from the sent field, not from the result string. The early return skips
         * all UI work if the fragment has lost its activity while the upload ran.
         */
        protected void showResult(String result) {

            if (isDetached() || getActivity() == null) {
                return;
            }
            // Clears the guard set in sendFeedback so another send is possible after a failure; on
            // success the activity finishes anyway.
            sending = false;
            if (sent) {
                Utils.showToast(getActivity(), getActivity().getResources().getString(R.string.report_sent));
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
            }
            else {
                Utils.showToast(getActivity(), getActivity().getResources().getString(R.string.report_not_sent));
            }
        }

        /**
         * Builds and posts a multipart/form-data body with six text parts in fixed order (r,
         * feedback_text, user_agent, email_address, product_version, feedback_type), then an
         * optional screenshot part and an optional log part. Returns true only when the server
         * answers HTTP 200; any exception or other code gives false.
         */
        private boolean uploadFeedback() {

            // The header declares this string as the boundary, and each delimiter line is "--"
            // plus it, so delimiter lines start with four dashes and the closing one also ends
            // with "--".
            final String boundary = "--MailAppFeedbackReportPartBoundary";
            final String LINE_FEED = "\r\n";
            final String CHARSET = "UTF-8";

            // The version lookup below only runs when this context is an Activity or an
            // Application; for any other context the version stays "unknown".
            Context context = AppGlobals.appContext;
            String feedbackText = FeedbackFragment.this.feedbackText.getText().toString();
            final String feedbackUrl = "https://feedback.example/api/post/mailapp_android/json";
            String userFeedbackParameter = "feedback_text";
            String cpUrlParam = "r";
            String cpUrl = "http://feedback.example/api/post/mailapp_android/json";
            String receiverParam = "email_address";
            String productVersionParam = "product_version";
            String userAgentParam = "user_agent";
            String userFeedbackTypeParam = "feedback_type";
            String applicationVersionName = "unknown";
            String fileAttachParam = "f_attach_screenshot";
            String fileAttachLogParam = "f_attach_log";
            DataOutputStream dos = null;
            HttpURLConnection conn = null;

            if (context instanceof Activity) {
                try {
                    applicationVersionName = ((Activity) context).getApplication().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    Utils.logException(e);
                }
            }
            else if (context instanceof Application) {
                try {
                    applicationVersionName = ((Application) context).getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    Utils.logException(e);
                }
            }

            try {
                // open a URL connection to the uploadUrl
                URL url = new URL(feedbackUrl);
                // HttpURLConnection sends the request when the output stream is opened and
                // written, so all request properties must be set before getOutputStream below.
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true); // Allow Inputs
                conn.setDoOutput(true); // Allow Outputs
                conn.setUseCaches(false); // Don't use a Cached Copy
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data;charset=utf-8;boundary=" + boundary);
                // Multipart body upload
                dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes("--" + boundary + LINE_FEED); // parameter cpUrlParam
                dos.writeBytes("Content-Disposition: form-data; name=\"" + cpUrlParam + "\"" + LINE_FEED + LINE_FEED);
                dos.writeBytes(cpUrl + LINE_FEED);
                // send the feedbackText
                dos.writeBytes("--" + boundary + LINE_FEED); // parameter userFeedbackParameter
                StringBuilder feedbackBuilder = new StringBuilder();
                // A blank body is replaced by a fixed placeholder, which is how a report with only
                // a log or screenshot still carries text.
                if (TextUtils.isEmpty(feedbackText)) {
                    feedbackBuilder.append("Empty user feedback.");
                }
                else {
                    feedbackBuilder.append(feedbackText);
                }

                // Add info about UA
                feedbackBuilder.append(LINE_FEED + "<br/><br/>UA push info:");
                // Push debug info uses CRLF line breaks; converting them to <br/> keeps the whole
                // report as HTML-style lines.
                feedbackBuilder.append(AppGlobals.getSession().getPushManager().getDebugInfo().replace("\r\n", "<br/>"));
                if(AppGlobals.getSession().getAccountManager().hasColId()) {
                    feedbackBuilder.append("\r\n<br/>colId:" + AppGlobals.getSession().getAccountManager().getCollectionId() + "\r\n");
                }

                // Add info about permissions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Each permission is written as 1 or 0, e.g.
                    // "Cal:1;L:0;S-R:1;S-W:1;Con:0;Cam:1" when calendar, storage and camera are
                    // granted. The block only runs on Android 6.0 (API 23) or later.
                    feedbackBuilder.append(LINE_FEED + "<br/><br/>Permissions:");
                    feedbackBuilder.append("<br/>Cal:" + (PermissionHelper.hasPermission(FeedbackFragment.this.getActivity(), Manifest.permission.WRITE_CALENDAR)?"1":"0"));
                    feedbackBuilder.append(";L:" + (PermissionHelper.hasPermission(FeedbackFragment.this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)?"1":"0"));
                    feedbackBuilder.append(";S-R:" + (PermissionHelper.hasPermission(FeedbackFragment.this.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)?"1":"0"));
                    feedbackBuilder.append(";S-W:" + (PermissionHelper.hasPermission(FeedbackFragment.this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)?"1":"0"));
                    feedbackBuilder.append(";Con:" + (PermissionHelper.hasPermission(FeedbackFragment.this.getActivity(), Manifest.permission.READ_CONTACTS)?"1":"0"));
                    feedbackBuilder.append(";Cam:" + (PermissionHelper.hasPermission(FeedbackFragment.this.getActivity(), Manifest.permission.CAMERA)?"1":"0"));
                }

                // Add Launcher info
                feedbackBuilder.append("<br/>Launcher:" + getLauncherInfo().toString());

                // Add tablet specific things
                if (AppGlobals.isTabletDevice()) {
                    // Only tablet devices get this block; it records the screen size from
                    // Utils.getScreenSize, e.g. "wxh:1200 x 1920", and the layout flags.
                    feedbackBuilder.append(LINE_FEED + "<br/><br/>Tablet info:");
                    boolean isAolMailOnePaneModeOnTab = Utils.isSingleColumn(context);
                    boolean isAolMailPortrait = Utils.isPortrait(context);
                    int wxh[] = Utils.getScreenSize(context);
                    feedbackBuilder.append("<br/>wxh:" + wxh[0]).append(" x ").append(wxh[1]);
                    feedbackBuilder.append("<br/>isTablet: \t");
                    feedbackBuilder.append(AppGlobals.isTabletDevice());
                    feedbackBuilder.append("<br/>isTabletMode: \t");
                    feedbackBuilder.append(AppGlobals.isTabletLayout());
                    feedbackBuilder.append("<br/>isPortait: \t");
                    feedbackBuilder.append(isAolMailPortrait);
                    feedbackBuilder.append("<br/>shouldBeOnePane: \t");
                    feedbackBuilder.append(isAolMailOnePaneModeOnTab);
                    feedbackBuilder.append("<br/>isSmallTablet: \t");
                    feedbackBuilder.append(AppGlobals.is7InchDevice());
                    feedbackBuilder.append("<br/>isLargeTablet: \t");
                    feedbackBuilder.append(AppGlobals.is10InchDevice());
                    feedbackBuilder.append("<br/>");
                }

                // Device info
                feedbackBuilder.append("<br/><br/>Device info:");
                // Device time and locale come from the default Date and Locale strings, so their
                // format follows the device settings.
                feedbackBuilder.append("<br/>Device ID:" + DeviceInfo.getDeviceId());
                feedbackBuilder.append("<br/>Device Time:" + new Date());
                feedbackBuilder.append("<br/>Device Locale:" + Locale.getDefault());
                feedbackBuilder.append("<br/>Device TimeZone:" + TimeZone.getDefault().getID());
                feedbackBuilder.append("<br/>");

                // URL-encoding the whole report in UTF-8 turns it into pure ASCII (spaces become
                // "+"), which DataOutputStream.writeBytes writes one byte per character.
                String encodedFinalText = URLEncoder.encode(feedbackBuilder.toString(), CHARSET);

                dos.writeBytes("Content-Disposition: form-data; name=\""+userFeedbackParameter+"\"" + LINE_FEED + LINE_FEED);
                dos.writeBytes(encodedFinalText + LINE_FEED);

                // send the userAgent
                dos.writeBytes("--" + boundary + LINE_FEED); // parameter userAgentParam
                dos.writeBytes("Content-Disposition: form-data; name=\"" + userAgentParam + "\"" + LINE_FEED + LINE_FEED);
                dos.writeBytes(AppGlobals.getSession().getUserAgent() + LINE_FEED);

                // send the receiver
                dos.writeBytes("--" + boundary + LINE_FEED); // parameter receiverParam
                dos.writeBytes("Content-Disposition: form-data; name=\"" + receiverParam + "\"" + LINE_FEED + LINE_FEED);
                // feedbackFrom is the email chosen in loadAccount or the sender name set by
                // applyAccount.
                dos.writeBytes(FeedbackFragment.this.feedbackFrom + LINE_FEED);

                // send the applicationVersionName
                dos.writeBytes("--" + boundary + LINE_FEED); // parameter productVersionParam
                dos.writeBytes("Content-Disposition: form-data; name=\"" + productVersionParam + "\"" + LINE_FEED + LINE_FEED);
                dos.writeBytes(applicationVersionName + LINE_FEED);

                // send the userFeedbackTypeParam
                dos.writeBytes("--" + boundary + LINE_FEED); // parameter userFeedbackTypeParam
                dos.writeBytes("Content-Disposition: form-data; name=\"" + userFeedbackTypeParam + "\"" + LINE_FEED + LINE_FEED);
                // The feedback type is always "Problem"; the screen offers no other choice.
                dos.writeBytes("Problem" + LINE_FEED);
                // This delimiter opens the next part, so the screenshot or log part that follows
                // begins directly with its Content-Disposition line. When no part follows, it is
                // the final "--" delimiter instead.
                dos.writeBytes("--" + boundary + (((attachments != null && attachments.size() > 0) || sendLog) ? "" : "--") + LINE_FEED);

                // send the screenshot
                InputStream in = null;
                // Only the first element is uploaded. addAttachment keeps at most one entry there
                // in normal use.
                if (attachments != null && attachments.size() > 0) {
                    LocalAttachment att = attachments.get(0);
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + fileAttachParam + "\";filename=\"" + att.getLabel() + "\"" + LINE_FEED);
                    // Attachments are file - Set Content-Type header to say so
                    dos.writeBytes("Content-Type: " + "image/png" + LINE_FEED + LINE_FEED);
                    // send the attachment in chunks
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The file is decoded and re-encoded as PNG in memory, so the part always
                    // carries PNG bytes whatever format the picked file had.
                    Bitmap bitmap = BitmapFactory.decodeFile(att.getFilePath());
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
                    byte[] bitmapData = bos.toByteArray();
                    in = new ByteArrayInputStream(bitmapData);

                    // Copies in chunks of at most 1 MiB. A 2.5 MiB image gives reads of 1 MiB, 1
                    // MiB and 0.5 MiB. Once available() is 0, bufferSize is 0 and read returns 0,
                    // which ends the loop.
                    final int MAX_BUFFER_SIZE = 1024 * 1024;
                    int bufferSize = Math.min(in.available(), MAX_BUFFER_SIZE);
                    byte[] buffer = new byte[bufferSize];
                    // read file and write it into form
                    int bytesRead = in.read(buffer, 0, bufferSize);
                    while (bytesRead > 0) {
                        dos.write(buffer, 0, bufferSize);
                        bufferSize = Math.min(in.available(), MAX_BUFFER_SIZE);
                        bytesRead = in.read(buffer, 0, bufferSize);
                    }

                    dos.writeBytes(LINE_FEED);
                    // Closes the form here when no log follows; otherwise opens the log part,
                    // whose Content-Disposition line comes next.
                    if (!sendLog) {
                        dos.writeBytes("--" + boundary + "--" + LINE_FEED);
                    }
                    else {
                        dos.writeBytes("--" + boundary + LINE_FEED);
                    }
                }

                // send the logfile
                if (sendLog) {
                    // The log is sent as a fixed "log.txt" plain-text part holding whatever
                    // Logger2.loadAltoLog returns.
                    final String fileName = "log.txt";
                    try {
                        dos.writeBytes("Content-Disposition: form-data; name=\"" + fileAttachLogParam + "\";filename=\"" + fileName + "\"" + LINE_FEED);
                        dos.writeBytes("Content-Type: " + "text/plain" + LINE_FEED + LINE_FEED);
                        // An IOException while writing the log part is logged and the upload goes
                        // on to read the response.
                        String logTxt = Logger2.loadAltoLog(context);
                        dos.writeBytes(logTxt);
                        dos.writeBytes(LINE_FEED);
                        dos.writeBytes("--" + boundary + "--" + LINE_FEED);
                    } catch (IOException e) {
                        Utils.logException(e);
                    }
                }

                // Asking for the response message makes the connection send the body and read the
                // status line; getResponseCode below then reports that status.
                conn.getResponseMessage();

                if (in != null) {
                    in.close();
                }

                // close the streams //
                dos.flush();
                dos.close();

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuffer responseBuffer = new StringBuffer();
                    String inputLine;
                    // The 200 response body is read to the end and then dropped; only the status
                    // code decides success.
                    BufferedReader responseReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    while((inputLine = responseReader.readLine()) != null) {
                        responseBuffer.append(inputLine);
                    }
                    responseReader.close();
                    return true;
                }
                else {
                    // Non-200 codes are logged and reported as exceptions but not retried.
                    Logger2.error("MailApp - FeedbackFragment", "Non-success response from the server, code is " + responseCode);
                    Utils.logException(new Exception("failed to send userFeedback. server response code is " + responseCode));
                    return false;
                }

            } catch (Exception e) {
                Logger2.error("MailApp - FeedbackFragment", "Exception: " + e.toString());
                Utils.logException(e);
                return false;
            }
            finally {
                // Closes the output stream a second time and disconnects on every path, including
                // the early returns above.
                try {
                    if (dos != null) {
                        dos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Utils.logException(e);
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    //---------- Instance Fields ----------

    private EditText feedbackText;
    /**
     * Shows the sending account; it only becomes clickable in loadAccount when more than one
     * account exists.
     */
    private TextView accountChooser;
    private ImageButton attachmentButton;
    private LinearLayout attachmentContainer;
    private View logClickable;
    private ImageView logCheck;
    private TextView logFileText;
    private TextView logFileTextSm;
    /**
     * Value sent as the email_address form field; stays null if loadAccount finds no accounts and
     * applyAccount never runs.
     */
    private String feedbackFrom;

    /**
     * Maps each attachment id to its row view in attachmentContainer. Created lazily in
     * addAttachment and cleared by releaseAttachmentViews.
     */
    Hashtable<String, View> composeViews;
    Account account;
    MenuItem sendMenuItem;

    /**
     * Holds at most one LocalAttachment in normal use. onDestroyView sets it to null, so later
     * readers check for null.
     */
    ArrayList<LocalAttachment> attachments = new ArrayList<LocalAttachment>();
    LayoutInflater layoutInflater;

    /**
     * Set when a send starts and cleared in showResult, so repeated taps on send while a task is
     * running start no second task.
     */
    private boolean sending;
    /**
     * Starts true, so the log is included and the send item is enabled even before any text is
     * typed.
     */
    private boolean sendLog = true;

    private LinearLayout faqContainer;

   //---------- Public Methods ----------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Asks the host to call onCreateOptionsMenu, where the send item is wired up.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds the views, fills the FAQ list and picks an account before restoring state, so
     * restoreState can overwrite the chosen sender with the saved one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.feedback_layout,container,false);

        this.layoutInflater = inflater;

        feedbackText = (EditText) view.findViewById(R.id.text_content);
        accountChooser = (TextView) view.findViewById(R.id.account_chooser);
        attachmentButton = (ImageButton) view.findViewById(R.id.attachment_button);
        attachmentContainer = (LinearLayout) view.findViewById(R.id.attachment_container);
        logClickable = view.findViewById(R.id.log_clickable);
        logCheck = (ImageView) view.findViewById(R.id.log_check);
        logFileText = (TextView) view.findViewById(R.id.log_file_text);
        // Matches the initial sendLog value of true, so accessibility reads the log option as on.
        logFileText.setContentDescription(getString(R.string.log_file_text) + " " + getString(R.string.setting_switch_on_text));
        logFileTextSm = (TextView) view.findViewById(R.id.log_file_text_sm);

        faqContainer = (LinearLayout) view.findViewById(R.id.faq_container);
        populateFaq();

        loadAccount();

        logClickable.setOnClickListener(logToggleListener);
        logFileText.setOnClickListener(logToggleListener);
        logFileTextSm.setOnClickListener(logToggleListener);

        attachmentButton.setOnClickListener(attachmentListener);

        // Only afterTextChanged is used, re-running updateSendEnabled after each edit.
        feedbackText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        updateSendEnabled();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                        //Nothing since we use afterTextChanged for this feature
                    }
                });

        // Restoring calls addAttachment and updateSendEnabled, which need the views bound above.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        sending = false;

        return view;
    }

    /**
     * Looks up the send item in the menu it is given and sets its enabled state at once, since
     * text may already exist after a restore.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        sendMenuItem = menu.findItem(R.id.action_send_feedback);
        updateSendEnabled();
        sendMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                confirmAndSend();
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Disables send only when all three hold: the log is off, the text is blank after trimming,
     * and there is no attachment. With the log off and text "  ", nothingToSend stays true; typing
     * "a" makes it false.
     */
    private void updateSendEnabled() {

        boolean nothingToSend = false;

        if (sendLog == false) {
            nothingToSend = true;
        }

        if (feedbackText.getText() == null || feedbackText.getText().toString().trim().length() < 1) {
            if (nothingToSend) {
                nothingToSend = true;
            }
        } else {
            nothingToSend = false;
        }

        // Any attachment alone is enough to enable send.
        if (attachments != null && attachments.size() > 0) {
            nothingToSend = false;
        }

        // The menu item may not exist yet when this runs from onCreateView or restoreState;
        // onCreateOptionsMenu calls this again.
        if (sendMenuItem != null) {
            if (nothingToSend) {
                sendMenuItem.setEnabled(false);
            } else {
                Logger2.debug("MailApp - FeedbackFragment", "enable send");
                sendMenuItem.setEnabled(true);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Dropping the list before releasing views means a later removeAttachment or save sees no
        // attachments.
        attachments = null;
        if (composeViews != null) {
            releaseAttachmentViews();
        }
        super.onDestroyView();
    }

   //---------- Private Methods ----------

    private View.OnClickListener logToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)  {
            // Shared by the checkmark area and both labels, so a tap on any of them flips the same
            // flag and updates the checkmark and its spoken on or off state.
            sendLog = !sendLog;

            if (sendLog) {
                logCheck.setVisibility(View.VISIBLE);
                logFileText.setContentDescription(getString(R.string.log_file_text) + " " + getString(R.string.setting_switch_on_text));
            } else {
                logCheck.setVisibility(View.GONE);
                logFileText.setContentDescription(getString(R.string.log_file_text) + " " + getString(R.string.setting_switch_off_text));
            }

            updateSendEnabled();
        }};

    /**
     * Hides the keyboard, then shows the account chooser dialog 100 ms later through a Handler on
     * the UI thread.
     */
    private View.OnClickListener accountChooserListener = new View.OnClickListener() {
        public void onClick(View v)
        {
            KeyboardUtils.hideKeyboard(getActivity(), feedbackText);
            final ComposeAccountChooserFragment accountChooser = new ComposeAccountChooserFragment();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    accountChooser.show(getActivity().getSupportFragmentManager(), "AolMailDialogFragment");
                }
            }, 100);

        }};

    /**
     * Without READ_EXTERNAL_STORAGE the tap goes through pickImageWithPermission; otherwise the
     * gallery picker opens at once.
     */
    private View.OnClickListener attachmentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                pickImageWithPermission();
            } else {
                showAttachmentPicker();
            }
        }
    };

    /**
     * Sets both the account and the value sent as the sender. The null check lets this run before
     * onCreateView has bound the chooser view.
     */
    public void applyAccount(SenderKey sender)
    {
        account = sender.getAccount();
        feedbackFrom = sender.getName();
        if(accountChooser!=null)
        {
            accountChooser.setText(feedbackFrom);
        }
    }

    /**
     * Prefers the active account unless it is aggregated, then falls back to the first listed
     * account. The email of the choice becomes feedbackFrom.
     */
    private void loadAccount()
    {
        account = AppGlobals.getSession().getActiveAccount(true);
        List<Account> accounts = new ArrayList<>(AppGlobals.getSession().getAccountManager().getAccounts());

        if (!accounts.isEmpty()) {
            Account selected = null;
            if (account != null && !account.isAggregated()) {
                selected = account;
            }
            if (selected == null) {
                selected = accounts.get(0);
            }
            accountChooser.setText(selected.getEmail());
            feedbackFrom = selected.getEmail();

            // With a single account the chooser stays a plain label with no click listener.
            if (accounts.size() > 1) {
                accountChooser.setOnClickListener(accountChooserListener);
            }
        }
        else {
            // In this case feedbackFrom and the label keep their previous values.
            Logger2.error("MailApp - FeedbackFragment", "Account Manager is returning no email accounts");
        }

    }

    /**
     * Opens the system image picker for MediaStore images restricted to PNG and local content.
     * Request code 0 is the one onActivityResult checks.
     */
    private void showAttachmentPicker() {
        Logger2.info("MailApp - FeedbackFragment", "showAtachmentPickerView");
        Intent getImageIntent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        getImageIntent.setType("image/png");
        getImageIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(getImageIntent, 0);
    }
    /**
     * When WRITE_EXTERNAL_STORAGE is missing this only requests it; the picker opens on a later
     * tap once the check passes.
     */
    public void pickImageWithPermission() {
        if (!PermissionHelper.hasPermission(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionHelper.requestPermission(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            showAttachmentPicker();
        }
    }

    /**
     * A blank message, after trimming, needs confirmation through a Send/Cancel dialog; any text
     * sends at once.
     */
    private void confirmAndSend() {
        KeyboardUtils.hideKeyboard(getActivity(), feedbackText);
        boolean empty = feedbackText.getText() == null || feedbackText.getText().toString().trim().length() < 1;
        if (empty) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            sendFeedback();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.cancel();
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
            builder.setTitle(R.string.feedback_empty);
            builder.setMessage(R.string.feedback_empty_feedback);
            builder.setPositiveButton(R.string.feedback_send, listener);
            builder.setNegativeButton(R.string.feedback_cancel, listener);
            // The dialog is only shown while the fragment is alive, so a dead fragment simply
            // skips it.
            if (Utils.isFragmentAlive(this)) {
                builder.show();
            }
        } else {
            sendFeedback();
        }
    }

    /**
     * Creates a new task each time because an AsyncTask instance can run only once.
     */
    private void sendFeedback() {
        if (!sending) {
            sending = true;
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.sending_feedback), Toast.LENGTH_LONG).show();
            new SendFeedbackTask().execute();
        }
    }

    /**
     * Get Launcher information
     *
     * @return the launcher's package name and label, or a note why none was found
     */
    String getLauncherInfo() {
        // Returns "package, label" for the default home activity. It returns "no launcher found"
        // when resolving worked but matched nothing, and "get launcher fail" when resolving threw.
        ResolveInfo resInfo = null;
        ActivityInfo activityInfo = null;
        boolean tryOk = false;
        StringBuilder result = new StringBuilder();

        try {
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // MATCH_DEFAULT_ONLY limits matches to activities that accept CATEGORY_DEFAULT, which
            // the intent also carries.
            resInfo = getActivity().getPackageManager(). resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resInfo != null) {
                activityInfo = resInfo.activityInfo;
            }
            tryOk = true;
        }
        catch (Throwable t) {
            tryOk = false;
        }

        if (activityInfo != null) {
            result.append(activityInfo.packageName);
            // If only the label lookup fails, the result keeps the package name alone.
            try {
                result.append(", " + activityInfo.loadLabel(getActivity().getPackageManager()).toString());
            }
            catch (Throwable t) {
                // just in case, so we get as much info as possible...
            }
        }
        else {
            if (tryOk) {
                result.append("no launcher found");
            }
            else {
                result.append("get launcher fail");
            }
        }

        return result.toString();
    }

    /**
     * Only request code 0 from showAttachmentPicker is handled. resultCode is not checked; a
     * cancelled pick arrives with null data and is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            if (requestCode == 0) {
                if (data != null) {
                    Uri uri = data.getData();
                    String filePath = FileUtils.getPathFromUri(getActivity(), uri);
                    if (!TextUtils.isEmpty(filePath)) {
                        // Takes the name after the last '/', e.g. "/sdcard/Pictures/shot.png"
                        // gives "shot.png"; a path with no '/' gives lastIdx -1 and keeps the
                        // whole string.
                        int lastIdx = filePath.lastIndexOf('/');
                        String fileName = filePath.substring(lastIdx + 1, filePath.length());
                        ContentResolver resolver = getActivity().getContentResolver();
                        String fileMimeType = resolver.getType(uri);
                        // The file length is cast to int for the size that addAttachment checks
                        // against the limit.
                        LocalAttachment la = new LocalAttachment((int) new File(filePath).length(), fileName, fileMimeType, "0", true, 100, 0, 0, filePath, "0");
                        addAttachment(la);
                    }
                }
            }
        }
    }

    /**
     * Rejects the new file with a toast when its size plus the sizes already listed exceeds
     * 2097152 bytes (2 MiB). Otherwise it replaces any existing attachment, inserts the new one at
     * index 0, adds its row view and refreshes the send state.
     */
    public boolean addAttachment(LocalAttachment attachment) {
        int totalSize = attachment.getSize();
        for (AttachmentLink sent : attachments) {
            totalSize += sent.getSize();
        }

        // The sum includes the attachment being replaced: a 1.5 MiB file cannot replace a 1 MiB
        // one, since 2.5 MiB is over the limit.
        if ((totalSize) > 2097152) {
            // Toast it
            Utils.showToast(getActivity(), getActivity().getResources().getString(R.string.log_sh_too_long));
            return false;
        }
        // Takes the last key the Hashtable yields as the id of the current row; with one
        // attachment the map holds one entry.
        if (attachments.size() > 0) {
            String id = null;
            for (String key : composeViews.keySet())
                id = key;
            if (id != null)
                removeAttachment(attachments.get(0), id);
        }

        attachments.add(0, attachment);
        ComposeAttachmentItem item = new ComposeAttachmentItem(this, layoutInflater, attachment);

        if (item != null) {
            View view = item.getRootView();

            attachmentContainer.addView(view, 0);
            view.setTag(item);
            // The map is created on first use, so it stays null until an attachment row exists.
            if (composeViews == null)
                composeViews = new Hashtable<String, View>();
            if (composeViews != null)
                composeViews.put(item.getAttachmentId(), view);
        }
        attachmentContainer.setVisibility(View.VISIBLE);
        updateSendEnabled();
        return true;
    }

    /**
     * Removes the attachment from the list and its row from the container, releasing the row's
     * item first. Visibility is then set from the remaining count, and the send state is
     * refreshed.
     */
    public void removeAttachment(AttachmentLink att, String id) {
        if (attachments != null && attachments.size() > 0) {
            attachments.remove(att);
            if (composeViews != null) {
                View view = composeViews.remove(id);
                if (view != null && attachmentContainer != null) {
                    ComposeAttachmentItem item = (ComposeAttachmentItem)view.getTag();
                    if (item != null)
                        item.release();
                    attachmentContainer.removeView(view);
                }
            }
        }
        // attachments is null after onDestroyView; both null and empty hide the container.
        if (attachments == null || attachments.size() <= 0) {
            attachmentContainer.setVisibility(View.GONE);
            attachmentButton.setVisibility(View.VISIBLE);
        }
        else {
            attachmentContainer.setVisibility(View.VISIBLE);
        }

        updateSendEnabled();
    }

    /**
     * Releases every row item but leaves the views in the container. An exception from one item is
     * logged and the loop goes on to the rest.
     */
    public void releaseAttachmentViews() {
        if (composeViews == null) return;

        Enumeration<View> e = composeViews.elements();
        while (e.hasMoreElements()) {
            View view = e.nextElement();
            if (view == null) continue;
            try {
                ComposeAttachmentItem item =  (ComposeAttachmentItem)view.getTag();
                if (item != null) {
                    item.release();
                }
            } catch (Exception ex) {
                Utils.logException(ex);
            }

        }
        composeViews.clear();
    }


    /** ============================================================================================

                                        FAQ Methods

     ==============================================================================================*/

    private void populateFaq() {
        // Question i pairs with answer i, so both arrays must have the same length; a mismatch
        // throws and the view is not created.
        final String[] faqQuestions = getResources().getStringArray(R.array.questions_array);
        final String[] faqAnswers = getResources().getStringArray(R.array.answers_array);

        if (faqQuestions.length != faqAnswers.length) {
            throw new IllegalStateException("Question and Answer counts don't match.");
        }

        // Clearing first keeps repeated calls from adding the entries twice.
        faqContainer.removeAllViews();

        for (int i=0; i<faqQuestions.length; i++) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.faq_item, faqContainer, false);
            TextView questionText = (TextView)view.findViewById(R.id.question_text);
            questionText.setText(faqQuestions[i]);
            final ImageView openCloseImage = (ImageView)view.findViewById(R.id.open_close_image);
            final View answerLayout = view.findViewById(R.id.answer_layout);
            final TextView answerText = (TextView)view.findViewById(R.id.answer_text);
            answerText.setContentDescription(faqAnswers[i]);
            answerText.setText(faqAnswers[i]);
            setupFaqAction(answerLayout, faqAnswers[i]);

            final View.OnClickListener toggle = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The description is chosen from the visibility before the toggle, so an open
                    // answer about to close is announced as "expand".
                    openCloseImage.setContentDescription(answerLayout.getVisibility() == View.VISIBLE ? getString(R.string.expand_answer) : getString(R.string.collapse_answer));
                    answerLayout.setVisibility(answerLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    openCloseImage.animate().rotationBy(180.0f).start();
                }
            };

            questionText.setOnClickListener(toggle);
            openCloseImage.setOnClickListener(toggle);

            faqContainer.addView(view);
        }
    }

    /**
     * Adds a shortcut button only to answers whose text equals one of two known answer strings,
     * ignoring case. Tapping the answer or the button opens the matching settings screen and
     * finishes this activity; any other answer hides the button.
     */
    private void setupFaqAction(View answerLayout, String answerText) {
        View button = answerLayout.findViewById(R.id.faq_action_button);
        if (getString(R.string.faq_answer_swipe_to_delete).equalsIgnoreCase(answerText)) {
            button.setVisibility(View.VISIBLE);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null) {
                        Intent intent = new Intent(getActivity(), SettingsSubActivity.class);
                        intent.putExtra("ACTIVITY_TYPE", 15);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
                        getActivity().finish();
                    }
                }
            };
            answerLayout.setOnClickListener(listener);
            button.setOnClickListener(listener);
        }
        else if (getString(R.string.faq_answer_edit_signature).equalsIgnoreCase(answerText)) {
            // This shortcut opens the main settings screen without extra data.
            button.setVisibility(View.VISIBLE);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            };
            answerLayout.setOnClickListener(listener);
            button.setOnClickListener(listener);
        }
        else {
            button.setVisibility(View.GONE);
        }
    }

    /** ============================================================================================

                                    Rotation / State Restore Helpers...

     ==============================================================================================*/

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores all screen data under one nested "feedbackExtras" bundle that restoreState reads
        // back.
        Utils.logIfEnabled("FeedbackFragment:onSaveInstanceState()", Log.VERBOSE);

        Bundle extras = new Bundle();
        extras.putString("feedbackText", feedbackText.getText().toString());
        extras.putString("feedbackFrom", feedbackFrom);
        extras.putBoolean("feedbackSendLog", sendLog);

        // Each LocalAttachment is stored as a Parcelable. After onDestroyView the list is null and
        // no attachments are saved.
        int count = attachments != null ? attachments.size() : 0;
        if (count > 0) {
            Parcelable[] atts = new Parcelable[count];
            for (int i = 0; i < attachments.size(); i++)
                atts[i] =  attachments.get(i);
            extras.putParcelableArray("feedbackAttachments", atts);
        }


        // additional extras
        outState.putBundle("feedbackExtras", extras);

        // mandatory thing...
        super.onSaveInstanceState(outState);
    }

    /**
     * Does nothing unless the nested bundle exists. If "feedbackSendLog" is missing, getBoolean
     * returns false and the log option comes back off.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("feedbackExtras")) {
            Bundle feedbackExtras = savedInstanceState.getBundle("feedbackExtras");
            String dummy = feedbackExtras.getString("feedbackText");
            feedbackText.setText(dummy);

            sendLog = feedbackExtras.getBoolean("feedbackSendLog");
            if (sendLog) {
                logCheck.setVisibility(View.VISIBLE);
            } else {
                logCheck.setVisibility(View.GONE);
            }

            feedbackFrom = feedbackExtras.getString("feedbackFrom");
            accountChooser.setText(feedbackFrom);

            // Saved attachments are rebuilt into new LocalAttachment objects, passing the same
            // constants as onActivityResult, and re-added through addAttachment so their rows and
            // size check run again.
            if (feedbackExtras.containsKey("feedbackAttachments")) {
                Parcelable[] pa = feedbackExtras.getParcelableArray("feedbackAttachments");
                if (pa != null && pa.length > 0) {
                    for (int i = 0; i < pa.length; i++) {
                        AttachmentLink att = (AttachmentLink) pa[i];
                        addAttachment(new LocalAttachment(att.getFileSize(), att.getLabel(), att.getFolder(), "0", true, 100, 0, 0, att.getDownloadUrl(), "0"));
                    }
                }
            }
            updateSendEnabled();
        }
    }
  }
