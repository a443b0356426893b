/*
 * Runs the passcode setting flows on the shared lock screen, with actionType choosing what a
 * completed entry does. Action 0 asks for a new passcode twice and stores it when both entries
 * match, and 1 checks the current passcode and removes it. Action 2 checks it and then switches
 * the flow to 0, and 3 checks it, sets a 6000 session timeout and finishes. onResume() refreshes
 * the prompt from actionMessage and may start fingerprint authentication, and each successful path
 * ends in finishWithSuccess(), which returns RESULT_OK to the caller.
 */
package com.garrobex.mobile.mail.applock;

import android.os.Bundle;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;

public class PasscodeManagePasswordActivity extends AbstractPasscodeKeyboardActivity
{

    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }

    void updatePromptText()
    {
        promptView = (TextView)findViewById( R.id.passcodelock_prompt );
        // A message from the intent or from an earlier step wins; the generic old-passcode text is
        // swapped for its pattern version when drawing.
        if( !TextUtils.isEmpty( actionMessage ) )
        {
            String old_passcode_message = getString( R.string.passcode_enter_old_passcode );

            if( (actionMessage.equals( old_passcode_message )) && (usingPatternMode) )
                actionMessage = getString( R.string.passcode_enter_old_passcode_pattern );

            promptView.setText( actionMessage );
        }
        else
        {
            int message = usingPatternMode ? R.string.passcodelock_prompt_message_pattern : R.string.passcodelock_prompt_message;
            // In create mode the create prompt is used and both help links are hidden.
            if( actionType == 0 )
            {
                message = usingPatternMode ? R.string.passcodelock_prompt_message_create_pattern : R.string.passcodelock_prompt_message_create_pin;
                setHelpButtonsVisible( false );
            }
            // Storing the chosen prompt in actionMessage keeps it across recreation, since
            // actionMessage is part of the saved state.
            actionMessage = getString( message );
            promptView.setText( actionMessage );
        }
    }

    public void onResume()
    {
        super.onResume();

        updatePromptText();

        // Fingerprint is offered only for action 1, and only when fingerprint unlock is enabled
        // in AppLockManager. A match removes the passcode just like a correct entry.
        if( fingerprintManager.isHardwareDetected() &&
                fingerprintManager.hasEnrolledFingerprints() &&
                AppLockManager.getInstance().isFingerprintEnabled() &&
                actionType == 1 )
        {
            // A new signal on each resume, because onPause() cancels the previous one.
            cancellationSignal = new CancellationSignal();
            fingerprintManager.authenticate( null, 0, cancellationSignal, createFingerprintCallback(), null );

            findViewById( R.id.image_fingerprint ).setVisibility( View.VISIBLE );
        }
    }

    protected void onBackground()
    {
        super.onBackground();

        String passcodeEnteredByUser = pinField.getText().toString();
        // The field is cleared before acting, so every branch leaves the next attempt empty.
        pinField.setText( "" );

        switch( actionType )
        {
            case 0:

                // the new passcode has to be entered twice
                if( TextUtils.isEmpty( enteredPasscode ) )
                {
                    actionMessage = getString( usingPatternMode ? R.string.passcode_re_enter_passcode_pattern : R.string.passcode_re_enter_passcode );
                    promptView.setText( actionMessage );

                    // For example, a first entry "1234" is held here; a second "1234" stores it,
                    // while a second "1243" clears it and starts over with the create prompt.
                    enteredPasscode = passcodeEnteredByUser;
                }
                else
                {
                    if( passcodeEnteredByUser.equals( enteredPasscode ) )
                    {
                        AppLockManager.getInstance().setPasscode( passcodeEnteredByUser );
                        finishWithSuccess();
                    }
                    else
                    {
                        enteredPasscode = "";
                        actionMessage = getString( !usingPatternMode ? R.string.passcodelock_prompt_message_create_pin : R.string.passcodelock_prompt_message_create_pattern );
                        promptView.setText( actionMessage );
                        showWrongPasscodeAnimation();
                    }
                }
                break;
            case 1:
                if( AppLockManager.getInstance().checkPasscode( passcodeEnteredByUser ) )
                {
                    AppLockManager.getInstance().setPasscode( null );
                    finishWithSuccess();
                }
                else
                {
                    showWrongPasscodeAnimation();
                }
                break;
            case 2:
                if( AppLockManager.getInstance().checkPasscode( passcodeEnteredByUser ) )
                {
                    actionMessage = getString( !usingPatternMode ? R.string.passcodelock_prompt_message_create_pin : R.string.passcodelock_prompt_message_create_pattern );

                    promptView.setText( actionMessage );

                    // Switching to 0 makes the next two entries run the create branch above.
                    actionType = 0;
                }
                else
                {
                    showWrongPasscodeAnimation();
                }
                break;
            case 3:
                if( AppLockManager.getInstance().checkPasscode( passcodeEnteredByUser ) )
                {
                    // 6000 is the same value the security-question path sets for actionType 3.
                    AppLockManager.getInstance().setSessionTimeout( 6000 );
                    finishWithSuccess();
                }
                else
                {
                    showWrongPasscodeAnimation();
                }
                break;
        }
    }

    @Override
    protected FingerprintManagerCompat.AuthenticationCallback createFingerprintCallback() {
        return new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                super.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                AppLockManager.getInstance().setPasscode( null );
                PasscodeManagePasswordActivity.this.finishWithSuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // A finger that is read but not matched shakes the panel and shows the
                // wrong-passcode toast; errors and help messages only reach the base callback.
                PasscodeManagePasswordActivity.this.showWrongPasscodeAnimation();
            }
        };
    }

}
