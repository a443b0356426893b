/*
 * Runs one shake-to-undo scenario under Robolectric. The test gives the signed-in app a shadow
 * accelerometer, builds a blank compose screen, and types into the body and then the subject. It
 * then sends a synthetic accelerometer event to the registered listeners and expects an
 * AlertDialog. After the test presses the dialog's positive button, only the later subject typing
 * should be gone and the body text should remain.
 */
package com.garrobex.mobile.mail.ui.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.EditText;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.message.MailStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

/** Shake to undo: a shake while composing offers the undo of the last typing. */
@RunWith(RobolectricTestRunner.class)
public class ShakeToUndoTest {
    @Rule
    public final MailStandIn mail = new MailStandIn();

    @Test
    public void aShakeWhileComposingUndoesTheLastTypingAndKeepsTheEarlier() throws Exception {
        mail.signIn();
        ShadowSensorManager sensors = shadowOf((SensorManager) mail.app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added to the shadow sensor manager before compose is built;
        // sendSensorEventToListeners later reaches only listeners registered for this sensor.
        sensors.addSensor(accelerometer);
        ComposeMessageActivity activity = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(mail.app, ComposeMessageActivity.class)).setup().get();
        // Advances main-looper time by 600 ms so that work compose posts after setup has run
        // before any typing starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        EditText body = (EditText) activity.findViewById(R.id.text_content);
        EditText subject = (EditText) activity.findViewById(R.id.subject_field);
        // The order matters: the subject is typed last, so it is the edit the undo should take
        // back, while the earlier body typing stays.
        body.getText().insert(body.getSelectionStart(), "See you at the trailhead.");
        subject.getText().insert(0, "Trail map");

        // The event below has a magnitude of sqrt(20² + 15² + 9.81²) ≈ 26.9 m/s², which is about
        // 2.74 times 9.81.
        Thread.sleep(600); // a shake within 500 ms of the monitor's start is ignored
        // the phone is shaken: the accelerometer reports about 2.7 g
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] { 20f, 15f, 9.81f }).build());
        // Runs the main-looper tasks due within 100 ms, so the prompt that the shake triggers
        // exists before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue("no undo prompt after the shake", prompt instanceof AlertDialog && prompt.isShowing());
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's handling finish on the main looper before the two fields are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals("", subject.getText().toString());
        // Uses contains rather than equals, so the check holds whatever else the body field holds
        // beside the typed sentence.
        assertTrue(body.getText().toString().contains("See you at the trailhead."));
    }
}
