/*
 * Checks a completed PIN or pattern through checkPasscode on AppLockManager and either finishes
 * with RESULT_OK or shakes the panel and clears the field. onResume() refreshes the prompt and,
 * when the device has fingerprint hardware with enrolled fingers and AppLockManager allows it,
 * starts fingerprint authentication that also finishes with RESULT_OK on a match. Pressing back
 * clears the paused time, opens the home screen and finishes this activity.
 */
package com.garrobex.mobile.mail.applock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;

public class PasscodeUnlockActivity extends AbstractPasscodeKeyboardActivity
{

    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }

    void updatePromptText()
    {
        promptView = (TextView)findViewById( R.id.passcodelock_prompt );
        if( !TextUtils.isEmpty( actionMessage ) )
        {
            String old_passcode_message = getString( R.string.passcode_enter_old_passcode );

            if( (actionMessage.equals( old_passcode_message )) && (usingPatternMode) )
                actionMessage = getString( R.string.passcode_enter_old_passcode_pattern );

            promptView.setText( actionMessage );
        }
        else
        {
            // Unlike the management screen, the default prompt is shown without being stored in
            // actionMessage.
            int message = (usingPatternMode) ? R.string.passcodelock_prompt_message_pattern : R.string.passcodelock_prompt_message;

            promptView.setText( message );
        }
    }

    public void onResume()
    {
        super.onResume();

        updatePromptText();

        if( isFingerprintUnlockAvailable() )
        {
            cancellationSignal = new CancellationSignal();
            fingerprintManager.authenticate( null, 0, cancellationSignal, createFingerprintCallback(), null );

            findViewById( R.id.image_fingerprint ).setVisibility( View.VISIBLE );
        }
    }

    // leaving the lock screen sends the user to the home screen instead of back into the app
    @Override
    public void onBackPressed()
    {
        onCleared().clearPausedTime();
        Intent i = new Intent();
        i.setAction( Intent.ACTION_MAIN );
        i.addCategory( Intent.CATEGORY_HOME );
        startActivity( i );
        finish();
    }

    protected void onBackground()
    {
        super.onBackground();

        // pinField is not cleared here: a failed check clears it through
        // showWrongPasscodeAnimation(), and a match finishes the activity.
        String passcodeEnteredByUser = pinField.getText().toString();

        if( onCleared().checkPasscode( passcodeEnteredByUser ) )
        {
            finishWithSuccess();
        }
        else
        {
            showWrongPasscodeAnimation();
        }
    }

    @Override
    protected FingerprintManagerCompat.AuthenticationCallback createFingerprintCallback(){
        return new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                // The boolean returned by checkPasscode is not used; a fingerprint match finishes
                // with RESULT_OK either way.
                onCleared().checkPasscode( "AltoAppLock.fingerPrintMatched" );
                PasscodeUnlockActivity.this.finishWithSuccess();
            }


            @Override
            public void onAuthenticationFailed() {
                // A finger that is read but not matched gives the same shake and toast as a wrong
                // passcode; errors and help messages are ignored.
                PasscodeUnlockActivity.this.showWrongPasscodeAnimation();
            }
        };
    }

    /**
     * All three must hold: hardware present, at least one fingerprint enrolled, and the feature
     * enabled in AppLockManager.
     */
    private boolean isFingerprintUnlockAvailable() {
        return fingerprintManager.isHardwareDetected() &&
                fingerprintManager.hasEnrolledFingerprints() &&
                onCleared().isFingerprintEnabled();
    }
}
