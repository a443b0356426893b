/*
 * Shared lock-screen activity that collects either a drawn pattern or a four-digit PIN and shows
 * only the matching input panel. onCreate chooses the panel from the stored input type, or from
 * the requested one when actionType is 0. A drawn pattern and keypad digits both end up as text in
 * pinField, and after a 500 ms delay onBackground() runs; subclasses override it to act on that
 * text according to actionType. The fields actionType, actionMessage, enteredPasscode,
 * usingPatternMode and actionData carry the flow's state and survive recreation under fixed bundle
 * keys. The help links open onForeground(), a security-question dialog that can stand in for the
 * passcode, while fingerprint listening started by subclasses is cancelled here in onPause().
 */
package com.garrobex.mobile.mail.applock;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mail.utils.Utils;

import java.util.List;

public abstract class AbstractPasscodeKeyboardActivity extends BaseActivity
{
    /**
     * Holds the current entry for both modes: keypad digits are appended here and a detected
     * pattern's text replaces the content, so subclasses read the entry from this one field.
     */
    protected EditText pinField;

    /**
     * Filled in onCreate with a one-character cap plus digitFilter, so an EditText given this
     * array accepts one digit per edit.
     */
    protected InputFilter[] inputFilters = null;
    protected TextView promptView = null;
    /**
     * Stored passcode string from AppLockManager, loaded in onCreate only in pattern mode and
     * reloaded by onForeground(); until then it holds "-1", and the checks for actions 1 to 3
     * refuse a match while it still equals "-1".
     */
    private String storedPasscodeHash = "-1";

    public boolean usingPatternMode = true;

    protected String actionMessage =  "";
    /**
     * Defaults to -1 when the intent gives none; onForeground() and the subclasses branch on -1
     * and on 0 to 3, and a successful check for 2 switches it to 0.
     */
    protected int actionType = -1;
    /**
     * First entry of a new passcode while actionType is 0; empty means the next entry is the first
     * one.
     */
    protected String enteredPasscode = "";
    /**
     * Input type requested by the caller, used in onCreate to pick the panel for actionType 0 and
     * handed back in finishWithSuccess().
     */
    protected int actionData = -1;

    private MaterialLockView patternLockView;

    @Override
    public void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );
        // Replaces the stored intent so later getIntent() calls see the newest extras; onCreate is
        // not run again, so the current flow keeps its fields.
        setIntent( intent );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        int patternMode = AppLockManager.getPatternIndex();
        // The pattern panel is used when AppLockManager's stored input type equals its pattern
        // index; any other type shows the PIN keypad.
        usingPatternMode = (AppLockManager.getInstance().getInputType() == patternMode);

        // A fresh start takes its flow from intent extras, while a recreated activity takes it
        // from the saved state and does not read the intent again.
        if( savedInstanceState == null )
        {
            Bundle extras = getIntent().getExtras();
            if( extras != null )
            {
                actionMessage =  extras.getString( "message", "" );

                actionType =  extras.getInt( "applocSettingActionType", -1 );

                // actionData only takes effect below when actionType is 0 and it is not negative:
                // equal to the pattern index it forces the pattern panel, any other value forces
                // the keypad, whatever type is stored.
                actionData = extras.getInt( "applocSettingActionData", -1 );

                // when creating a new passcode the requested input mode overrides the stored one
                if( (actionType == 0) && actionData >= 0 )
                    usingPatternMode = (actionData == patternMode) ? true : false;
            }

        }
        else
        {
            actionType =  savedInstanceState.getInt( "AbstractPasscodeKeyboardActivity.context.actionType" );
            actionMessage =  savedInstanceState.getString( "AbstractPasscodeKeyboardActivity.context.actionMessage" );
            enteredPasscode = savedInstanceState.getString( "AbstractPasscodeKeyboardActivity.context.enteredPasscode" );
            usingPatternMode = savedInstanceState.getBoolean( "AbstractPasscodeKeyboardActivity.context.usingPatternMode" );
            actionData = savedInstanceState.getInt( "AbstractPasscodeKeyboardActivity.context.actionData" );
        }

        // Phones are held in portrait unless the allow_rotation resource permits turning; tablet
        // layouts are never locked here.
        if( !AppGlobals.isTabletLayout()  && !getResources().getBoolean( R.bool.allow_rotation ) )
        {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }
        setContentView( R.layout.app_passcode_keyboard );

        promptView = (TextView)findViewById( R.id.passcodelock_prompt );

        // Only one of the two input panels stays visible; GONE also takes the hidden one out of
        // the layout.
        findViewById( R.id.pattern_root ).setVisibility( usingPatternMode ? View.VISIBLE : View.GONE );

        findViewById( R.id.kb_root ).setVisibility( !usingPatternMode ? View.VISIBLE : View.GONE );

        if( usingPatternMode )
        {
            // Loaded here only for the pattern flow, where onPatternDetected compares against it.
            storedPasscodeHash = onCleared().getStoredPasscodeString();
            patternLockView = (MaterialLockView)findViewById( R.id.pattern );
            patternLockView.setOnPatternListener( new MaterialLockView.OnPatternListener()
            {
                @Override
                public void onPatternDetected( List< MaterialLockView.Cell > pattern, String SimplePattern )
                {
                    // pinField is assigned further down in onCreate, which completes before any
                    // touch reaches this listener; the text is also cut to the 9-character filter
                    // set on pinField.
                    pinField.setText( SimplePattern );

                    // The delay keeps the Correct or Wrong display set below visible for 500 ms
                    // before onBackground() clears the drawing and the subclass acts on pinField.
                    new Handler().postDelayed( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onBackground();
                        }
                    }, 500 );

                    boolean authenticated = true;

                    String     patterPasscodeString = String.valueOf( storedPasscodeHash );

                    // The drawn text becomes its String.hashCode() in decimal, the form compared
                    // against the stored string below.
                    String newPattern = String.valueOf( SimplePattern.hashCode() );

                    // only decides how the drawn pattern is shown; the passcode itself is checked in onBackground()
                    if( actionType == -1 )
                    {
                        authenticated = newPattern.equals( patterPasscodeString );
                    }
                    else if( actionType != 0 || !TextUtils.isEmpty( enteredPasscode ) )
                    {
                        // In create mode the second drawing is compared with the first as raw
                        // text, not as a hash; the first drawing (enteredPasscode empty) skips
                        // this block and always shows Correct.
                        if( actionType == 0 && !TextUtils.isEmpty( enteredPasscode ) )
                        {
                            authenticated = SimplePattern.equals( enteredPasscode );
                        }
                        else if( !(actionType == 1 &&
                                        newPattern.equals( patterPasscodeString ) && !storedPasscodeHash.equals( "-1" )) &&
                                !(actionType == 2 &&
                                        newPattern.equals( patterPasscodeString ) && !storedPasscodeHash.equals( "-1" )) &&
                                !(actionType == 3 &&
                                        newPattern.equals( patterPasscodeString ) && !storedPasscodeHash.equals( "-1" )) )
                        {
                            // Reached for actions 1 to 3 when the hash differs or "-1" is stored,
                            // and for any other action type; for example, actionType 2 with a
                            // matching hash but "-1" stored shows Wrong.
                            authenticated = false;
                        }
                    }
                    if( !authenticated )
                    {
                        patternLockView.setDisplayMode( MaterialLockView.DisplayMode.Wrong );
                    }
                    else
                    {
                        patternLockView.setDisplayMode( MaterialLockView.DisplayMode.Correct );
                    }
                    super.onPatternDetected( pattern, SimplePattern );
                }
            } );

            TextView helpView = (TextView)findViewById( R.id.passcode_help );
            // Underlines the help link and shows it only when a security question is set, since
            // onForeground() asks for that question's answer.
            helpView.setPaintFlags( helpView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );

            helpView.setVisibility( TextUtils.isEmpty( AppLockManager.getInstance().getSecurityQuestion() ) ? View.GONE : View.VISIBLE );

            helpView.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    onForeground();
                }
            } );
        }

        // These filters stay in the field; pinField itself gets only the length cap below.
        inputFilters = new InputFilter[2];
        inputFilters[0] = new InputFilter.LengthFilter( 1 );
        inputFilters[1] = digitFilter;
        pinField = (EditText)findViewById( R.id.pin_field );
        // Caps pinField at 4 characters for a PIN and 9 for pattern text; the keypad hands the
        // entry on once 4 digits are present.
        InputFilter[] filters = { new InputFilter.LengthFilter( usingPatternMode ? 9 : 4 ) };
        pinField.setFilters( filters );

        findViewById( R.id.erase_bt ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Removes the last character and puts the cursor at the end; an empty field is
                // left as it is.
                String current = pinField.getText().toString();
                if( current.length() > 0 )
                {
                    pinField.setText( current.substring( 0, current.length() - 1 ) );
                    pinField.setSelection( pinField.length() );
                }
            }
        } );

        // All ten digit buttons share one listener, which maps the view id back to its digit.
        findViewById( R.id.button0 ).setOnClickListener( digitClickListener );
        findViewById( R.id.button1 ).setOnClickListener( digitClickListener );
        findViewById( R.id.button2 ).setOnClickListener( digitClickListener );
        findViewById( R.id.button3 ).setOnClickListener( digitClickListener );
        findViewById( R.id.button4 ).setOnClickListener( digitClickListener );
        findViewById( R.id.button5 ).setOnClickListener( digitClickListener );
        findViewById( R.id.button6 ).setOnClickListener( digitClickListener );
        findViewById( R.id.button7 ).setOnClickListener( digitClickListener );
        findViewById( R.id.button8 ).setOnClickListener( digitClickListener );
        findViewById( R.id.button9 ).setOnClickListener( digitClickListener );

        Button button = (Button)findViewById( R.id.button_help );
        button.setPaintFlags( button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
        // Same visibility rule as the pattern help link, applied to the keypad's help button.
        button.setVisibility( TextUtils.isEmpty( AppLockManager.getInstance().getSecurityQuestion() ) ? View.GONE : View.VISIBLE );
        findViewById( R.id.button_help ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                onForeground();
            }
        } );

        // Created last in onCreate so that a subclass's onResume(), which runs afterwards, can
        // check hardware and enrolment and start authentication.
        fingerprintManager = FingerprintManagerCompat.from( this );
    }

    /**
     * Saves the flow state under the same keys that onCreate and onRestoreInstanceState read, so a
     * rotation mid-flow keeps, for example, the first entry of a new passcode.
     */
    public void onSaveInstanceState( Bundle outState )
    {

        Utils.logIfEnabled("AbstractPasscodeKeyboardActivity:onSaveInstanceState()", Log.VERBOSE);

        outState.putInt( "AbstractPasscodeKeyboardActivity.context.actionType", actionType );
        outState.putString( "AbstractPasscodeKeyboardActivity.context.actionMessage", actionMessage );
        outState.putString( "AbstractPasscodeKeyboardActivity.context.enteredPasscode", enteredPasscode );
        outState.putBoolean( "AbstractPasscodeKeyboardActivity.context.usingPatternMode", usingPatternMode );
        outState.putInt( "AbstractPasscodeKeyboardActivity.context.actionData", actionData );

        super.onSaveInstanceState( outState );
    }

    public void onRestoreInstanceState( Bundle savedInstanceState )
    {
        // Reapplies the values onCreate already read from this same bundle.
        super.onRestoreInstanceState( savedInstanceState );

        if( savedInstanceState != null )
        {
            actionType =  savedInstanceState.getInt( "AbstractPasscodeKeyboardActivity.context.actionType" );
            actionMessage =  savedInstanceState.getString( "AbstractPasscodeKeyboardActivity.context.actionMessage" );
            enteredPasscode = savedInstanceState.getString( "AbstractPasscodeKeyboardActivity.context.enteredPasscode" );
            usingPatternMode = savedInstanceState.getBoolean( "AbstractPasscodeKeyboardActivity.context.usingPatternMode" );
            actionData = savedInstanceState.getInt( "AbstractPasscodeKeyboardActivity.context.actionData" );
        }
    }

    // shows the security question dialog as an alternative way to unlock
    void onForeground()
    {
        // Reloaded so the actionType 2 branch below sees the current stored string even in keypad
        // mode, where onCreate never loads it.
        storedPasscodeHash = onCleared().getStoredPasscodeString();

        AppLockManager.getInstance().resetTimeout();

        String securityQuestion = AppLockManager.getInstance().getSecurityQuestion();
        AppLockManager.getInstance().getSecurityAnswerHash();

        // The dialog shows the question read-only and collects only the answer.
        final Dialog dialog = new Dialog( this, Utils.getDialogStyle() );
        dialog.setContentView( R.layout.passcode_security_question );

        String title = getString( R.string.preferences_verify_security_question );
        TextView titleView = (TextView)dialog.findViewById( R.id.security_dlg_title );
        titleView.setText( title );

        final EditText questionEdit = (EditText)dialog.findViewById( R.id.question_edit );
        questionEdit.setText( securityQuestion );
        questionEdit.setEnabled( false );
        final EditText answerEdit = (EditText)dialog.findViewById( R.id.answer_edit );

        dialog.findViewById( R.id.cancel_bt ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                dialog.dismiss();
            }
        } );

        dialog.findViewById( R.id.ok_bt ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                questionEdit.getText().toString();
                String answer = answerEdit.getText().toString();

                // A correct answer acts on actionType the way a correct passcode would; a wrong
                // one shakes the input panel and shows the wrong-passcode toast.
                boolean ok = AppLockManager.getInstance().checkSecurityAnswer( answer );

                if( ok )
                {
                    if( actionType == -1 )
                    {
                        // 30 * 1000 is 30000, against 6000 for actionType 3 below; each is passed
                        // to setSessionTimeout before finishing with RESULT_OK.
                        AppLockManager.getInstance().setSessionTimeout( 30 * 1000 );
                        finishWithSuccess();
                    }
                    else
                    {
                        if( actionType == 0 )
                        {
                            // Clearing enteredPasscode restarts the two-step entry of a new
                            // passcode from its first entry.
                            enteredPasscode = "";
                            actionMessage = getString( (!usingPatternMode) ? R.string.passcodelock_prompt_message_create_pin : R.string.passcodelock_prompt_message_create_pattern );
                            promptView.setText( actionMessage );
                        }
                        else
                        {
                            if( actionType == 1 )
                            {
                                // Passing null to setPasscode is the same step the management
                                // screen takes for actionType 1 after a correct passcode.
                                AppLockManager.getInstance().setPasscode( null );
                                finishWithSuccess();
                            }
                            else
                            {
                                // For actionType 2 a correct answer turns the flow into actionType
                                // 0, so the next entries define a new passcode; with "-1" stored
                                // nothing changes and the dialog just closes.
                                if( (actionType == 2) && !storedPasscodeHash.equals( "-1" ) )
                                {
                                    actionMessage = getString( (!usingPatternMode) ? R.string.passcodelock_prompt_message_create_pin : R.string.passcodelock_prompt_message_create_pattern );
                                    promptView.setText( actionMessage );
                                    actionType = 0;
                                }
                                else
                                {
                                    if( actionType == 3 )
                                    {
                                        AppLockManager.getInstance().setSessionTimeout( 6000 );
                                        finishWithSuccess();
                                    }
                                }
                            }
                        }
                    }
                    // Runs for every branch except -1, including the one that has just switched 2
                    // to 0.
                    if( actionType != -1 )
                        AppLockManager.getInstance().resetTimeout();
                }
                else
                {
                    showWrongPasscodeAnimation();
                }

                // Hiding the keyboard is best effort; any exception is ignored so the dialog still
                // closes.
                try
                {
                    KeyboardUtils.hideKeyboard( AbstractPasscodeKeyboardActivity.this, view );
                }
                catch( Exception e )
                {
                }

                dialog.dismiss();
                dialog.cancel();
            }
        } );

        dialog.show();
    }

    // handles a completed passcode or pattern entry
    protected void onBackground()
    {
        // patternLockView stays null in keypad mode, so only the pattern flow clears its drawing
        // here; subclasses call this first and then read pinField.
        if( patternLockView != null )
            patternLockView.clearPattern();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stops a fingerprint listen a subclass started in onResume(); each onResume() starts a
        // new one with a fresh signal.
        if( cancellationSignal != null )
            cancellationSignal.cancel();
    }

    /**
     * Subclasses supply what a fingerprint match or failure does and pass it to authenticate() in
     * onResume().
     */
    protected abstract FingerprintManagerCompat.AuthenticationCallback createFingerprintCallback();

    protected FingerprintManagerCompat fingerprintManager;
    protected CancellationSignal cancellationSignal;

    /**
     * Returns the AppLockManager singleton; the stored passcode string is read through this
     * method.
     */
    protected AppLockManager onCleared()
    {
        return AppLockManager.getInstance();
    }

    private View.OnClickListener digitClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View view )
        {
            // The id chain below yields the pressed digit, 0 to 9.
            int value = -1;
            int id = view.getId();
            if( id == R.id.button0 )
                value = 0;
            else if( id == R.id.button1 )
                value = 1;
            else if( id == R.id.button2 )
                value = 2;
            else if( id == R.id.button3 )
                value = 3;
            else if( id == R.id.button4 )
                value = 4;
            else if( id == R.id.button5 )
                value = 5;
            else if( id == R.id.button6 )
                value = 6;
            else if( id == R.id.button7 )
                value = 7;
            else if( id == R.id.button8 )
                value = 8;
            else if( id == R.id.button9 )
                value = 9;
            String textToAppend = String.valueOf( value );
            // The new text passes through pinField's length filter, so in keypad mode it never
            // grows past 4 characters.
            String newText = pinField.getText() + textToAppend;
            pinField.setText( newText );
            pinField.setSelection( pinField.length() );

            // At 4 or more characters the entry counts as complete, and onBackground() receives it
            // after 500 ms.
            if( pinField.length() >= 4 )
            {
                new Handler().postDelayed( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onBackground();
                    }
                }, 500 );
            }
        }
    };
    private InputFilter digitFilter = new InputFilter()
    {
        @Override
        public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend )
        {
            String ret = null;
            // Multi-character input such as a paste is dropped by returning an empty replacement;
            // an empty source is a deletion, and returning null keeps it unchanged.
            if( source.length() > 1 )
            {
                return "";
            }
            else
            {
                if( source.length() == 0 )
                {
                    return null;
                }
            }

            // The empty default rejects the character unless it parses as one digit: "7" is kept,
            // while "a" throws NumberFormatException and is dropped.
            ret = "";
            try
            {
                int v = Integer.parseInt( source.toString() );
                if( v >= 0 && v <= 9 )
                {
                    ret = String.valueOf( v );
                }
            }
            catch( NumberFormatException nfe )
            {
            }
            return ret;
        }
    };

    protected void finishWithSuccess()
    {
        Intent resultIntent = new Intent();
        resultIntent.putExtra( "applocSettingActionData", actionData );
        // actionData goes back to the caller unchanged.
        setResult( RESULT_OK, resultIntent );
        finish();
    }

    protected void showWrongPasscodeAnimation()
    {
        // runOnUiThread runs this at once on the UI thread or posts it there; the Thread object
        // only serves as its Runnable and is never started.
        runOnUiThread( new Thread()
        {
            public void run()
            {
                Animation shake = AnimationUtils.loadAnimation( AbstractPasscodeKeyboardActivity.this, R.anim.shake );

                // Shakes whichever panel is visible, the pattern view or the keypad layout.
                if( usingPatternMode )
                    findViewById( R.id.pattern ).startAnimation( shake );
                else
                    findViewById( R.id.AppUnlockLinearLayout1 ).startAnimation( shake );

                showWrongPasscodeToast();

                // Clearing the field readies the next attempt.
                pinField.setText( "" );
            }
        } );
    }

    protected void showWrongPasscodeToast()
    {
        String message = usingPatternMode ? getString( R.string.passcode_wrong_passcode_patthern ) : getString( R.string.passcode_wrong_passcode );
        // The toast is placed 30 px below the top.
        Toast t = Toast.makeText( this, message, Toast.LENGTH_SHORT );
        t.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 30 );
        t.show();
    }

    protected void setHelpButtonsVisible( boolean visible )
    {
        // Both help views are looked up with null checks, so either may be missing from the
        // layout.
        View tv = findViewById( R.id.passcode_help );
        if( tv != null )
            tv.setVisibility( visible ? View.VISIBLE : View.GONE );

        View bv = findViewById( R.id.button_help );
        if( bv != null )
            bv.setVisibility( visible ? View.VISIBLE : View.GONE );
    }

}
