package com.garrobex.mobile.mail.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.calendar.ui.EventFragment;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mailcore.StandIn;
import com.garrobex.mobile.mailcore.config.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Delete on the event screen, opened from the agenda, removes an event, and with the series
 * question answered "This event" only that occurrence of a recurring event, from the server and
 * from the agenda; cancelling the series question first deletes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteEventTest {
    @Rule
    public final SignedInApp app = new SignedInApp().allowCalendar();

    @Test
    public void anEventAndOneOccurrenceOfASeriesAreDeletedFromTheEventScreen() throws Exception {
        MainActivity main = app.launch();
        main.showAgenda();
        SignedInApp.await(() -> main.findViewById(R.id.agenda_list) != null && shown(main, "Dentist") == 1 && shown(main, "Team stand-up") > 1);
        int standUps = shown(main, "Team stand-up");
        List<String> series = server("ev-standup");

        open(main, "Dentist");
        shadowOf(main).clickMenuItem(R.id.action_delete_cal);
        SignedInApp.await(() -> server("ev-dentist").isEmpty() && shown(main, "Dentist") == 0);

        String rid = open(main, "Team stand-up").getArguments().getString("extra_rec_id");
        assertTrue(series.contains(rid));
        shadowOf(main).clickMenuItem(R.id.action_delete_cal);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Cancel: nothing is deleted
        SignedInApp.await(() -> !question.isShowing());
        assertTrue(series.equals(server("ev-standup")) && shown(main, "Team stand-up") == standUps);
        shadowOf(main).clickMenuItem(R.id.action_delete_cal);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // This event
        SignedInApp.await(() -> !server("ev-standup").contains(rid) && shown(main, "Team stand-up") == standUps - 1);
        series.remove(rid);
        assertEquals(series, server("ev-standup"));
    }

    /** Taps the first agenda row that shows the title; returns the event screen it opens. */
    private static Fragment open(MainActivity main, String title) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.agenda_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (SignedInApp.texts(list.getChildAt(i)).contains(title)) {
                list.getChildAt(i).findViewById(R.id.agenda_item_view).performClick();
                break;
            }
        SignedInApp.await(() -> main.getSupportFragmentManager().findFragmentById(main.getViewEventHolderId()) instanceof EventFragment);
        return main.getSupportFragmentManager().findFragmentById(main.getViewEventHolderId());
    }

    /** How many rows of the whole agenda (each row bound as the list binds it) show the title. */
    @SuppressWarnings("unchecked")
    private static int shown(MainActivity main, String title) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.agenda_list);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        int n = 0;
        for (int p = 0; p < adapter.getItemCount(); p++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(p));
            adapter.bindViewHolder(row, p);
            n += count(row.itemView, title);
        }
        return n;
    }

    /** The visible TextViews under the (unattached) row that show the title. */
    private static int count(View view, String title) {
        if (view.getVisibility() != View.VISIBLE)
            return 0;
        if (view instanceof TextView)
            return title.contentEquals(((TextView) view).getText()) ? 1 : 0;
        int n = 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                n += count(((ViewGroup) view).getChildAt(i), title);
        return n;
    }

    /** The recurrence ids (or "" for a single event) of the event's occurrences on alice's server calendar. */
    private List<String> server(String id) {
        try {
            JSONArray comps = new JSONObject(StandIn.rpcAs(app.session.getSyncListener().getSignInUrl(null), "alice@example.com", "alice-pass",
                    AppConfig.getInstance().getCalendarUrl(), "{\"action\":\"GetComponents\",\"calid\":\"alice-main\","
                            + "\"dtstart\":\"20000101T000000Z\",\"dtend\":\"21000101T000000Z\",\"unrollRecur\":true}")
                    .substring(1).replaceFirst("]\\s*$", "")).getJSONArray("comps");
            List<String> out = new ArrayList<>();
            for (int i = 0; i < comps.length(); i++)
                if (id.equals(comps.getJSONObject(i).getString("id")))
                    out.add(comps.getJSONObject(i).optString("recurrence"));
            return out;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
