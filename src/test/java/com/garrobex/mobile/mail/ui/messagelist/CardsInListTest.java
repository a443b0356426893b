package com.garrobex.mobile.mail.ui.messagelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.alarms.AlarmUtils;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.StartActivity;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mail.ui.messagelist.card.EventCardHolder;
import com.garrobex.mobile.mail.ui.messagelist.card.GenericCardHolder;
import com.garrobex.mobile.mail.ui.messagelist.card.HotelCardHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Card mails in the inbox list: each shows in its card holder, and an invite answered from its row keeps its answer. */
@RunWith(RobolectricTestRunner.class)
public class CardsInListTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();
    private ListView list;

    /** The row of the message with the subject, scrolled into view. */
    private View row(String subject) {
        for (int i = 0; i < list.getCount(); i++) {
            Cursor c = (Cursor) list.getItemAtPosition(i);
            if (subject.equals(c.getString(c.getColumnIndex("subject")))) {
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + subject);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** The row shows its card in the holder of its kind, with the detail in the card's table. */
    private void assertCard(String subject, Class<?> holder, String detail) {
        View row = row(subject);
        assertEquals(subject, holder, row.getTag().getClass());
        assertTrue(subject, shows(row.findViewById(R.id.card_details_container), detail));
    }

    /** The server's copy of the event in alice's calendar (the server filed it there on the invitation's delivery). */
    private JSONObject serverEvent(String eventId) throws Exception {
        return standIn.rpc("{\"action\":\"GetComponent\",\"calid\":\"alice-main\",\"id\":\"" + eventId + "\"}")
                .getJSONArray("comps").getJSONObject(0);
    }

    /** Alice's attendee status in the server's copy of the event. */
    private String serverStatus(String eventId) {
        try {
            JSONArray attendees = serverEvent(eventId).getJSONArray("attendees");
            for (int i = 0; i < attendees.length(); i++)
                if ("alice@example.com".equals(attendees.getJSONObject(i).getString("email")))
                    return attendees.getJSONObject(i).getString("status");
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The row's answer shows as chosen (white on its colour; the others are black). */
    private boolean chosen(String subject, int answer) {
        return ((TextView) row(subject).findViewById(answer)).getCurrentTextColor() == Color.WHITE;
    }

    /** Alice signs in and opens the main screen: the inbox's 13 rows; a while later the calendar manager has her calendars. */
    private ActivityController<MainActivity> openInbox() throws Exception {
        shadowOf(standIn.app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        standIn.signIn();
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = opened.get();
        list = (ListView) main.findViewById(android.R.id.list);
        MailStandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return list.getCount() >= 13 && AlarmUtils.isCardsDailyAlarmSet(main) && !standIn.session.getCalendarManager().getCalendars().isEmpty();
        });
        return opened;
    }

    /** The main screen closed and opened again from the launcher, with the inbox's rows. */
    private void reopen(ActivityController<MainActivity> opened) {
        opened.pause().stop().destroy();
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        list = (ListView) Robolectric.buildActivity(MainActivity.class, shadowOf(standIn.app).getNextStartedActivity()).setup().get().findViewById(android.R.id.list);
        MailStandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return list.getCount() >= 13;
        });
    }

    @Test
    public void cardMailsShowInTheirHoldersAndInvitesAreAnsweredFromTheirRows() throws Exception {
        ActivityController<MainActivity> opened = openInbox();

        assertCard("Reservation confirmed: Harborview Hotel Porto", HotelCardHolder.class, "Harborview Hotel Porto");
        assertCard("Your table at Casa Azul is booked", GenericCardHolder.class, "Casa Azul");
        assertCard("Your tickets: Harbor Lights Orchestra, Summer Gala", EventCardHolder.class, "Symphony Hall");

        assertTrue(row("Invitation: Quarterly planning").findViewById(R.id.invite_reply_yes).performClick());
        MailStandIn.await(() -> "ACCEPTED".equals(serverStatus("ev-plan-2030q3")));
        // the reply changes alice's answer only: the event keeps its summary and start
        assertEquals("Quarterly planning", serverEvent("ev-plan-2030q3").getString("summary"));
        assertEquals("20300605T150000Z", serverEvent("ev-plan-2030q3").getString("start"));
        // Yes by mistake, then No once the row shows the Yes as chosen: the No replaces it on the server and in the row
        assertTrue(row("Invitation: Design review").findViewById(R.id.invite_reply_yes).performClick());
        MailStandIn.await(() -> "ACCEPTED".equals(serverStatus("ev-review-2030")) && chosen("Invitation: Design review", R.id.invite_reply_yes));
        assertTrue(row("Invitation: Design review").findViewById(R.id.invite_reply_no).performClick());
        MailStandIn.await(() -> "DECLINED".equals(serverStatus("ev-review-2030")) && chosen("Invitation: Design review", R.id.invite_reply_no));
        assertEquals(Color.BLACK, ((TextView) row("Invitation: Design review").findViewById(R.id.invite_reply_yes)).getCurrentTextColor());

        // the main screen closed and opened again from the launcher shows both answers
        reopen(opened);
        assertTrue(chosen("Invitation: Quarterly planning", R.id.invite_reply_yes));
        assertTrue(chosen("Invitation: Design review", R.id.invite_reply_no));
    }

    /** The server refuses a Yes to an invitation whose event alice deleted from her other client: the row, also opened again, shows no answer chosen. */
    @Test
    public void anAnswerTheServerRefusesIsNotShownAsChosen() throws Exception {
        ActivityController<MainActivity> opened = openInbox();
        standIn.rpc("{\"action\":\"DeleteComponent\",\"calid\":\"alice-main\",\"id\":\"ev-review-2030\"}");

        assertTrue(row("Invitation: Design review").findViewById(R.id.invite_reply_yes).performClick());
        // a Yes to the other invitation, sent after the refused one, goes through and shows
        assertTrue(row("Invitation: Quarterly planning").findViewById(R.id.invite_reply_yes).performClick());
        MailStandIn.await(() -> "ACCEPTED".equals(serverStatus("ev-plan-2030q3")) && chosen("Invitation: Quarterly planning", R.id.invite_reply_yes));
        assertFalse(chosen("Invitation: Design review", R.id.invite_reply_yes));

        // the main screen closed and opened again from the launcher
        reopen(opened);
        assertTrue(chosen("Invitation: Quarterly planning", R.id.invite_reply_yes));
        assertFalse(chosen("Invitation: Design review", R.id.invite_reply_yes));
    }

    /** Yes tapped while the account is held back sends nothing; once it is back, the row still takes the answer. */
    @Test
    public void anAnswerTappedWhileTheAccountIsHeldBackLeavesTheRowAnswerable() throws Exception {
        openInbox();
        View yes = row("Invitation: Quarterly planning").findViewById(R.id.invite_reply_yes);
        standIn.session.setAccountAvailable(standIn.account.getAccountId(), false); // as a calendar sync refused with 770 leaves it
        yes.performClick();
        standIn.session.setAccountAvailable(standIn.account.getAccountId(), true);
        yes.performClick();
        MailStandIn.await(() -> "ACCEPTED".equals(serverStatus("ev-plan-2030q3")));
    }
}
