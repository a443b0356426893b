/*
 * Robolectric tests that change mail settings through the settings screens and then check what the
 * rest of the app does with them: threading mode against read/unread swipes, the default sender
 * against a new mail, the dark theme switch against the inbox theme, and toolbar colouring against
 * the inbox toolbar. The local helpers open the inbox, pick a threading row and swipe a row. The
 * static helpers from SettingsJobsTest do the clicks, the dialog picks and the hand-offs between
 * activities. Every test signs in first, and all its steps share the account and server state held
 * by the MailStandIn rule.
 */
package com.garrobex.mobile.mail.ui.settings;

import static com.garrobex.mobile.mail.ui.settings.SettingsJobsTest.choose;
import static com.garrobex.mobile.mail.ui.settings.SettingsJobsTest.click;
import static com.garrobex.mobile.mail.ui.settings.SettingsJobsTest.follow;
import static com.garrobex.mobile.mail.ui.settings.SettingsJobsTest.openMailSetting;
import static com.garrobex.mobile.mail.ui.settings.SettingsJobsTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.compose.ComposeMessageActivity;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Mail settings changed from their screens, then what the app does with them. */
@RunWith(RobolectricTestRunner.class)
public class MailSettingsJobsTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();

    private MainActivity openInbox() {
        // setup() runs the activity through create, start and resume. The inbox is built anew on
        // each call, so it reads whatever settings were stored before the call.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(standIn.app, MainActivity.class).putExtra("first_load", false)).setup().get();
    }

    /** Settings → Mail settings → Threading, the dialog's row picked. */
    private void chooseThreading(int row) {
        // Each call opens a fresh SettingsActivity, so choose acts on the dialog this path has
        // just shown. The inline comments in the test give row 0 as Full and row 2 as Off.
        SettingsActivity settings = openSettings();
        click(settings, R.id.mail_section_item_layout);
        click(settings, R.id.threaded_mode_layout);
        choose(row);
    }

    /** A finger drawn left to right across the inbox row with the subject (its read/unread swipe), as in ListActionsTest. */
    private void swipeRight(String subject) {
        MainActivity main = openInbox();
        ListView list = main.findViewById(android.R.id.list);
        // Waits until the list shows at least three row views before the subject's row is looked
        // up.
        AppStandIn.await(() -> list.getChildCount() >= 3);
        int i = MailStandIn.row(list, subject);
        list.setSelection(i);
        // The half-second idle lets the list lay out after scrolling before the swipe is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // getChildAt counts only the visible children, so the adapter position is shifted by the
        // first visible one. For example, row 5 with row 3 at the top is child 2.
        MailStandIn.swipe(list.getChildAt(i - list.getFirstVisiblePosition()), 0.15f, 0.07f, 20);
    }

    @Test
    public void threadingOffActsOnTheMessageAloneAndFullOnItsConversation() throws Exception {
        standIn.signIn();
        // The values for both subjects are read once. They are then passed to awaitServer and
        // server to read the stored read flag, where "0" is unread and "1" is read, going by the
        // inline comments.
        String first = standIn.column("Lunch on Friday?", "lid"), reply = standIn.column("Re: Lunch on Friday?", "lid");

        chooseThreading(2); // Off: the first mail, read, swiped to unread
        swipeRight("Lunch on Friday?");
        standIn.awaitServer(first, 8, "0");

        // The order of the steps matters. This step starts from the unread state left by the
        // previous one, so a "1" on the first mail can only come from the reply's swipe reaching
        // its whole conversation.
        chooseThreading(0); // Full: the reply swiped to read reads its conversation
        swipeRight("Re: Lunch on Friday?");
        standIn.awaitServer(first, 8, "1");

        chooseThreading(2); // Off: the first mail swiped to unread, the reply stays read
        swipeRight("Lunch on Friday?");
        standIn.awaitServer(first, 8, "0");
        // The reply was set to read by the Full step and is untouched by the Off swipe. This shows
        // that Off acts on the swiped message alone.
        assertEquals("1", standIn.server(reply, 8));
    }

    @Test
    public void theDefaultSenderChosenIsTheFromOfANewMail() throws Exception {
        Account alice = standIn.signIn();
        // an alias of alice's, added from her account's settings
        SettingsActivity settings = openSettings();
        settings.onOptionSelected(alice.getAccountId());
        SettingsAccountActivity account = follow(settings, SettingsAccountActivity.class);
        click(account, R.id.alias_option);
        SettingsSubActivity sub = follow(account, SettingsSubActivity.class);
        ((EditText) sub.findViewById(R.id.default_edit)).setText("ali@example.com");
        ((AliasSettingsFragment) SettingsJobsTest.shown(sub)).addAlias();
        // addAlias completes asynchronously, so the test waits until the account's alias list
        // holds the new value before using it in Mail settings.
        AppStandIn.await(() -> alice.getAliases().stream().anyMatch(a -> "ali@example.com".equals(a.getValue())));

        // Mail settings → Default sender: the added alias (row 0 is alice's own address, row 1 her alias from the server)
        settings = openSettings();
        click(settings, R.id.mail_section_item_layout);
        click(settings, R.id.default_acct_clickable);
        // Row 2 is the alias that was just added, since rows 0 and 1 are taken, as the comment
        // above says.
        choose(2);
        assertEquals("ali@example.com", ((TextView) settings.findViewById(R.id.default_acct_text)).getText().toString());

        // a new mail, as the compose button opens it
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(standIn.app, ComposeMessageActivity.class)).setup().get();
        // A compose screen started without extras shows its From address in the account chooser.
        // It must match the default sender stored a step earlier.
        assertEquals("ali@example.com", ((TextView) compose.findViewById(R.id.account_chooser)).getText().toString());
    }

    @Test
    public void theDarkThemeTurnedOnInSettingsDarkensTheInbox() throws Exception {
        standIn.signIn();
        SettingsActivity settings = openSettings();
        click(settings, R.id.dark_theme_options);
        SettingsSubActivity sub = follow(settings, SettingsSubActivity.class);
        ((CompoundButton) sub.findViewById(R.id.enable_dark_theme_switch)).setChecked(true);

        // The switch is read by an inbox built only after it was set, so the check is on the theme
        // resource the new activity was created with.
        assertEquals(R.style.AppTheme_Dark, openInbox().getThemeResId());
    }

    @Test
    public void colourInTheToolbarGivesTheInboxToolbarTheAccountsColour() throws Exception {
        standIn.signIn();
        SettingsSubActivity sub = openMailSetting(R.id.acct_colors_clickable);
        ((CompoundButton) sub.findViewById(R.id.color_in_toolbar_toggle)).setChecked(true);

        Toolbar toolbar = openInbox().findViewById(R.id.message_list_toolbar);
        // The colour may be applied after setup, so the test polls. It passes once the toolbar
        // background is a plain ColorDrawable whose colour equals the account's colour string
        // parsed by Color.parseColor.
        AppStandIn.await(() -> toolbar.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) toolbar.getBackground()).getColor() == Color.parseColor(Utils.getAccountColor(standIn.account))); // as her settings row shows it
    }
}
