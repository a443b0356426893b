package com.garrobex.mobile.mail.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * The snooze settings screen stores the "tomorrow" time as minutes of the day in MailPreferences;
 * the snooze dialog's Tomorrow option reads it back from there.
 */
@RunWith(RobolectricTestRunner.class)
public class SnoozeTimeSettingTest {

    @Test
    public void tomorrowOptionUsesTheStoredTime() {
        Context context = RuntimeEnvironment.getApplication();
        TestApp.session();

        // What SnoozeSettingsFragment.onTimeChosen(9, 30) writes for the tomorrow row.
        AppGlobals.getSession().getPreferences(context).setSnoozeSettingTomorrow(9 * 60 + 30);

        SnoozeOption option = new SnoozeOptionFactory().createTomorrow(context);
        assertNotNull(option);

        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_YEAR, 1);
        Calendar actual = Calendar.getInstance();
        actual.setTimeInMillis(option.time);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), actual.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, actual.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, actual.get(Calendar.MINUTE));
        assertEquals(4, option.getCode());
    }
}
