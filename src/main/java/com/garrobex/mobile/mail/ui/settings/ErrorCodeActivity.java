/*
 * Lets the user edit one stored mail action, chosen by its list position. onCreate reads the
 * "index" extra and, when it is 0 or more, loads that action from the session data store. It then
 * copies the action's fields into the radio buttons, the two code fields, the checkbox and the
 * retry-count field. Radio clicks update errorType and socketErrorIndex in onRadioButtonClicked.
 * onSave fetches the action again by the same index, writes those values and the text inputs onto
 * it, and registers it with the data store. It depends on the data store still holding an action
 * at that index when Save is pressed.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mailcore.io.TicketInfo;

public class ErrorCodeActivity extends AppCompatActivity {
    Toolbar toolbar;
    EditText jasErrorCode;
    EditText omagErrorCode;
    EditText retryCount;
    RadioButton socketErrorRadio;
    RadioButton malformedRequestRadio;
    CheckBox alwaysCheckBox;

    /**
     * Position of the action in the data store's list, read from the "index" extra. It is -1 when
     * the extra is absent; onCreate then loads nothing and sets errorType to 2.
     */
    int selectedIndex;
    /**
     * Stays -1 until one of the four socket sub-options is clicked or onCreate loads it from a
     * stored socket-error action.
     */
    int socketErrorIndex = -1;
    // 1: socket error, 2: JAS error, 3: malformed request
    int errorType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        selectedIndex = intent.getIntExtra("index", -1);

        setContentView(R.layout.activity_error_code);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white);

        final TextView titleView = (TextView) findViewById(R.id.toolbar_title);

        toolbar.setNavigationContentDescription(getString(R.string.back_acc));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        socketErrorRadio = (RadioButton) findViewById(R.id.socket_error);
        RadioButton jasErrorRadio = (RadioButton) findViewById(R.id.jas_error);
        jasErrorCode = (EditText) findViewById(R.id.jas_error_code);
        omagErrorCode = (EditText) findViewById(R.id.omag_error_code);

        RadioButton socketErrorRadio1 = (RadioButton) findViewById(R.id.socket_error1);
        RadioButton socketErrorRadio2 = (RadioButton) findViewById(R.id.socket_error2);
        RadioButton socketErrorRadio3 = (RadioButton) findViewById(R.id.socket_error3);
        RadioButton socketErrorRadio4 = (RadioButton) findViewById(R.id.socket_error4);
        malformedRequestRadio = (RadioButton) findViewById(R.id.malformed_request);
        alwaysCheckBox = (CheckBox) findViewById(R.id.always);
        retryCount = (EditText) findViewById(R.id.count);

        // The stored type comes back through getRetries() and the retry count through getStatus(),
        // matching the setters that onSave calls. Case 3 restores only its radio, because onSave
        // stores nothing type-specific for it.
        if(selectedIndex > -1){
            TicketInfo.MailAction mailAction = AppGlobals.getSession().getDataStore().getAction(selectedIndex);

            titleView.setText(mailAction.getName());
            errorType = mailAction.getRetries();
            switch(errorType){
                case 1:
                    socketErrorIndex = mailAction.getSocketErrorIndex();
                    // socketErrorIndex takes the stored value even when it is negative. A negative
                    // value leaves every socket radio unchecked. A value above 3 checks the parent
                    // radio but none of the four sub-options.
                    if(mailAction.getSocketErrorIndex() >= 0){
                        socketErrorRadio.setChecked(true);

                        switch(mailAction.getSocketErrorIndex()){
                            case 0:
                                socketErrorRadio1.setChecked(true);
                                break;
                            case 1:
                                socketErrorRadio2.setChecked(true);
                                break;
                            case 2:
                                socketErrorRadio3.setChecked(true);
                                break;
                            case 3:
                                socketErrorRadio4.setChecked(true);
                                break;
                        }
                    }
                    alwaysCheckBox.setChecked(mailAction.isActive());
                    int socketRetry = mailAction.getStatus();
                    // A stored count of 0 or less leaves the field empty, so saving again without
                    // typing falls back to the default count chosen in onSave.
                    if(socketRetry > 0){
                        retryCount.setText("" + socketRetry);
                    }
                    break;
                case 2:
                    jasErrorRadio.setChecked(true);
                    jasErrorCode.setText(mailAction.getErrorCode());
                    omagErrorCode.setText(mailAction.getErrorDetail());

                    alwaysCheckBox.setChecked(mailAction.isActive());

                    int retry = mailAction.getStatus();
                    if(retry > 0){
                        retryCount.setText("" + retry);
                    }
                    break;
                case 3:
                    malformedRequestRadio.setChecked(true);
                    break;
            }
        }
        else{
            // With no action to edit, the second type is preselected only in state; no radio is
            // checked here.
            errorType = 2;
        }
    }

    /**
     * Each socket sub-option also checks the parent socket radio and sets errorType to 1. For
     * example, the third option gives errorType 1 and socketErrorIndex 2. Choosing the parent
     * radio alone keeps the last socketErrorIndex, which is -1 if none was picked or loaded.
     */
    public void onRadioButtonClicked(View view) {
        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.socket_error:
                errorType = 1;
                break;
            case R.id.socket_error1:
                socketErrorRadio.setChecked(true);
                socketErrorIndex = 0;
                errorType = 1;
                break;
            case R.id.socket_error2:
                socketErrorRadio.setChecked(true);
                socketErrorIndex = 1;
                errorType = 1;
                break;
            case R.id.socket_error3:
                socketErrorRadio.setChecked(true);
                socketErrorIndex = 2;
                errorType = 1;
                break;
            case R.id.socket_error4:
                socketErrorRadio.setChecked(true);
                socketErrorIndex = 3;
                errorType = 1;
                break;
            case R.id.jas_error:
                errorType = 2;
                break;
            case R.id.malformed_request:
                errorType = 3;
                break;
        }
    }

    public void onCancel(View view){
        finish();
    }

    public void onSave(View view){
        // The action is fetched again by selectedIndex rather than kept from onCreate.
        TicketInfo.MailAction mailAction = AppGlobals.getSession().getDataStore().getAction(selectedIndex);
        // Type 2 stores both text fields and resets the socket index to -1. Type 1 blanks both
        // codes and stores socketErrorIndex. Type 3 leaves these fields as they were. Any other
        // value returns without saving or closing.
        switch(errorType){
            case 2:
                String jasError = jasErrorCode.getText().toString();
                String omgAgError = omagErrorCode.getText().toString();
                mailAction.setErrorCode(jasError);
                mailAction.setErrorDetail(omgAgError);
                mailAction.setSocketErrorIndex(-1);
                break;
            case 1:
                mailAction.setErrorCode("");
                mailAction.setErrorDetail("");
                mailAction.setSocketErrorIndex(socketErrorIndex);
                break;
            case 3:
                break;
            default:
                return;
        }

        String count = retryCount.getText().toString();

        // An empty field or exactly "0" selects the default: 4 for socket errors and 1 otherwise.
        // For example, "" with errorType 1 stores 4, while "3" stores 3 for any type.
        if(TextUtils.isEmpty(count) || count.equals("0")){
            mailAction.setStatus((1 == errorType) ? 4 : 1);
        }
        else{
            mailAction.setStatus(Integer.parseInt(count));
        }
        // setBusy(true) sets the flag that ErrorSimulatorActivity shows as the row's checked box.
        mailAction.setRetries(errorType);
        mailAction.setActive(alwaysCheckBox.isChecked());
        mailAction.setBusy(true);
        AppGlobals.getSession().getDataStore().register(mailAction);

        finish();
    }
}
