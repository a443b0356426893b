/*
 * Base class for the mail activities that keeps a few lifecycle flags, reacts to app-wide events
 * and builds the action menus for message lists. onCreate restores two saved flags and then
 * registers a receiver that recreates the activity when either dark-theme alarm action is
 * broadcast, and onDestroy unregisters it under the same condition. While the activity is resumed,
 * a listener on the session event bus opens the captcha web view for pending message status
 * events. buildActionItems turns a numeric source and a flag array into CardMeta entries.
 * handleMenuAction later receives an entry's type code and payload and runs it through
 * MessageActionManager or the session.
 */
package com.garrobex.mobile.mail.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.CardMeta;
import com.garrobex.mobile.mail.event.MessageStatusEvent;
import com.garrobex.mobile.mail.metrics.MetricsActivity;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MessageListModel;
import com.garrobex.mobile.mail.oauth.CaptchaWebViewActivity;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.calendar.MailFolder;

import java.util.ArrayList;

public abstract class BaseActivity extends MetricsActivity
{
    /**
     * Static, so one value is shared by every instance of every subclass.
     */
    protected static boolean debugFlag = false;
    protected ProgressDialog progressDialog = null;
    protected boolean isBusy = false;
    protected boolean isResultPending = false;
    protected boolean isLoading = false;
    /**
     * Survives recreation through the saved-instance bundle; popBlackImageFragment sets it back to
     * false when it pops the black image entry.
     */
    protected boolean dialogFragmentShown = false;
    /**
     * True from onSaveInstanceState until the next onStart or onResume, so subclasses can tell
     * whether the fragment state has already been saved.
     */
    protected boolean isStateSaved = false;
    /**
     * Read in onCreate before registering and again in onDestroy; no code in this class changes it
     * after the restore in onCreate, so one instance registers and unregisters under the same
     * value.
     */
    private boolean isReCreateAllowed = true;
    /**
     * Non-null only while registered; unregisterDarkThemeReceiver clears it.
     */
    private DarkThemeReceiver darkThemeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restoring must happen before registerDarkThemeReceiver runs, because that method reads
        // isReCreateAllowed to decide whether to register the receiver.
        if (savedInstanceState != null)
        {
            dialogFragmentShown = savedInstanceState.getBoolean("baseActivityContext.dialogFragmentShown");
            isReCreateAllowed = savedInstanceState.getBoolean("baseActivityContext.isReCreateAllowed");
        }
        // This registration is paired with the unregister in onDestroy through unregisterDarkThemeReceiver. The two
        // must stay matched or the receiver leaks.
        registerDarkThemeReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Set before the bundle goes to the superclass; onStart and onResume clear it again.
        isStateSaved = true;
        outState.putBoolean("baseActivityContext.dialogFragmentShown", dialogFragmentShown);
        outState.putBoolean("baseActivityContext.isReCreateAllowed", isReCreateAllowed);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        isStateSaved = false;
    }

    protected void showErrorToast(int aResource)
    {
        Utils.showToast(this, aResource);
    }

    protected void showToastText(String aText)
    {
        Utils.showToast(this, aText, Toast.LENGTH_SHORT);
    }

    protected void showToastResource(int aText)
    {
        Utils.showToast(this, aText, Toast.LENGTH_SHORT);
    }

    public void hideKeyboard()
    {
        KeyboardUtils.hideKeyboard(this, getCurrentFocus());
    }

    /**
     * The id must name a FrameLayout in the current layout: any other view type fails the cast,
     * and a missing id leaves a null view that fails on getVisibility. The same holds for showView
     * and hideView.
     */
    protected boolean isViewVisible(int aId)
    {
        FrameLayout view = (FrameLayout) findViewById(aId);
        return (view.getVisibility() == View.VISIBLE);
    }

    protected void showView(int aId)
    {
        FrameLayout view = (FrameLayout) findViewById(aId);
        if (view.getVisibility() != View.VISIBLE)
            view.setVisibility(View.VISIBLE);
    }

    protected void hideView(int aId)
    {
        FrameLayout view = (FrameLayout) findViewById(aId);
        // INVISIBLE keeps the frame's layout space, unlike GONE, so surrounding views do not
        // shift.
        view.setVisibility(View.INVISIBLE);
    }

    protected void showFragment(Fragment aFragment, FragmentTransaction aTrans)
    {
        showFragment(aFragment, aTrans, true, true, false);
    }

    protected void showFragment(Fragment aFragment, FragmentTransaction aTrans, boolean isTop)
    {
        showFragment(aFragment, aTrans, true, true, isTop);
    }

    /**
     * The shorter overloads pass anim and isCommit as true. The four animation ids are the
     * transaction's enter, exit, pop-enter and pop-exit animations.
     */
    protected void showFragment(Fragment aFragment, FragmentTransaction aTrans, boolean anim, boolean isCommit, boolean isTop)
    {
        // isTop hides the action bar before the fragment is shown; a later hideFragment with
        // showBar true brings it back.
        if (isTop)
            hideActionBar();

        // anim selects sliding in from the bottom instead of from the top
        if (anim)
            aTrans.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.hold, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
        else
            aTrans.setCustomAnimations(R.anim.slide_in_from_top, R.anim.hold, R.anim.slide_in_from_top, R.anim.slide_out_to_top);

        aTrans.show(aFragment);
        // When isCommit is false the caller owns the transaction and must commit it; a finishing
        // activity never commits. commitAllowingStateLoss lets the commit through even after
        // isStateSaved has become true.
        if (isCommit && !isFinishing())
            aTrans.commitAllowingStateLoss();
    }

    protected void hideFragment(Fragment aFragment, FragmentTransaction aTrans)
    {
        hideFragment(aFragment, aTrans, true, false);
    }

    protected void hideFragment(Fragment aFragment, FragmentTransaction aTrans, boolean showBar)
    {
        hideFragment(aFragment, aTrans, true, showBar);
    }

    /**
     * Both shorter overloads commit; the two-argument one never shows the action bar.
     */
    protected void hideFragment(Fragment aFragment, FragmentTransaction aTrans, boolean isCommit, boolean showBar)
    {
        if (showBar)
            showActionBar();

        // For this fragment type the action bar is shown and the back stack is popped
        // synchronously before the hide is added to aTrans, even when showBar is false.
        if (aFragment instanceof MoveToFolderFullMenuListFragment)
        {
            showActionBar();
            getSupportFragmentManager().popBackStackImmediate();
        }

        // The exit animation slides the fragment out to the bottom; the pop animations match those
        // showFragment uses when anim is true.
        aTrans.setCustomAnimations(R.anim.hold, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
        aTrans.hide(aFragment);
        // Like showFragment, this uses commitAllowingStateLoss(), which does not throw once the
        // state has been saved.
        if (isCommit && !isFinishing())
            aTrans.commitAllowingStateLoss();
    }

    protected void hideActionBar()
    {
        ActionBar bar = getSupportActionBar();
        // Checking isShowing first avoids calling hide on a bar that is already hidden;
        // showActionBar mirrors this.
        if (bar != null && bar.isShowing())
            bar.hide();
    }

    protected void showActionBar()
    {
        ActionBar bar = getSupportActionBar();
        if (bar != null && !bar.isShowing())
            bar.show();
    }

    protected void popBlackImageFragment()
    {
        dialogFragmentShown = false;
        // Pops every back stack entry above the one named BLACK_IMAGE_FRAG and that entry itself;
        // popBackStack is asynchronous, so the fragments go away after this method returns.
        getSupportFragmentManager().popBackStack("BLACK_IMAGE_FRAG", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    protected ArrayList<CardMeta> buildActionItems(int source, SparseBooleanArray readStatuses)
    {
        return buildActionItems(source, readStatuses, null, 0);
    }

    protected ArrayList<CardMeta> buildActionItems(int source, Object originMessage, int flags)
    {
        return buildActionItems(source, null, originMessage, flags);
    }

    /**
     * readStatuses is read as flag slots by index, and SparseBooleanArray.get returns false for a
     * slot that was never set. Sources 5, 1 and 3 read slot 0 as the read state, and source 3
     * reads slot 3 to decide on Move. Any source not matched below, such as the 0 that
     * addListActions passes for ordinary folders, yields an empty list.
     */
    protected ArrayList<CardMeta> buildActionItems(int source, SparseBooleanArray readStatuses, Object originMessage,
        int flags)
    {
        int i;
        String text;
        ArrayList<CardMeta> items = new ArrayList<CardMeta>();
        if (source == 5)
        {
            // Without flags the message counts as read, so the entry offers mark as unread.
            boolean isRead = (readStatuses != null) ? readStatuses.get(0) : true;
            text = isRead ? getString(R.string.message_actions_option_markasunread) : getString(R.string.message_actions_option_markasread);
            items.add(new CardMeta(7, text, 0));
            items.add(new CardMeta(8, getString(R.string.message_actions_option_star),
                R.drawable.msg_list_starwhite));
        }
        else if (source == 1)
        {
            boolean isRead = (readStatuses != null) ? readStatuses.get(0) : true;
            text = isRead ? getString(R.string.message_actions_option_markasunread) : getString(R.string.message_actions_option_markasread);
            items.add(new CardMeta(7, text, 0));
            items.add(new CardMeta(8, getString(R.string.message_actions_option_star),
                R.drawable.msg_list_starwhite));
            items.add(new CardMeta(9, getString(R.string.message_actions_option_move),
                R.drawable.msg_list_folderwhite, true));
        }
        else if (source == 3)
        {
            boolean isRead = false;
            boolean isFromGroup = false;
            if (readStatuses != null)
            {
                isRead = readStatuses.get(0);
                isFromGroup = readStatuses.get(3);
            }
            else
                isRead = true;

            text = isRead ? getString(R.string.message_actions_option_markasunread) : getString(R.string.message_actions_option_markasread);
            items.add(new CardMeta(7, text, R.drawable.read_msg_markasunread));
            items.add(new CardMeta(8, getString(R.string.message_actions_option_star),
                R.drawable.msg_list_starwhite));

            // Move is added only when slot 3 was set; with null flags it is never added.
            if (isFromGroup)
            {
                items.add(new CardMeta(9, getString(R.string.message_actions_option_move),
                    R.drawable.read_msg_folder, true));
            }
        }
        else if (source == 7)
        {
            boolean isRead = false;
            boolean isFromGroup = false;
            boolean isSpam = false;
            boolean isStarred = false;
            boolean isCanSpam = false;
            boolean isCanStar = false;
            boolean isDoneVisible = true;
            // Slots: 0 read, 1 spam, 5 can spam, 6 starred, 7 read entry visible, 8 can star, 9
            // done entry. Entries appear in the order star, read, done, spam.
            if (readStatuses != null)
            {
                isRead = readStatuses.get(0);
                isSpam = readStatuses.get(1);
                isStarred = readStatuses.get(6);
                isCanSpam = readStatuses.get(5);
                isDoneVisible = readStatuses.get(7);
                isCanStar = readStatuses.get(8);
                isFromGroup = readStatuses.get(9);
            }
            else
            {
                // With no flags, the star, read and spam entries all take their reversing text
                // (unstar, unread, not spam), done stays hidden, and the read entry shows because
                // isDoneVisible starts true.
                isCanStar = true;
                isCanSpam = true;
                isStarred = true;
                isSpam = true;
                isRead = true;
            }

            if (isCanStar)
            {
                text = isStarred ? getString(R.string.actionbar_option_mark_as_unstarred)
                    : getString(R.string.actionbar_option_mark_as_starred);
                // Type 1008 reaches the same branch of handleMenuAction as 8.
                items.add(new CardMeta(1008, text, -1));
            }

            if (isDoneVisible)
            {
                text = isRead ? getString(R.string.message_actions_option_unread) : getString(R.string.message_actions_option_read);
                items.add(new CardMeta(7, text, -1));
            }

            if (isFromGroup)
            {
                text = getString(R.string.message_actions_option_done);
                items.add(new CardMeta(15, text, -1));
            }

            if (isCanSpam)
            {
                text = isSpam ? getString(R.string.message_actions_option_not_spam) : getString(R.string.message_actions_option_spam);
                items.add(new CardMeta(11, text, -1));
            }
        }
        else if (source == 10)
        {
            text = getString(R.string.empty_all_spam_messages);
            items.add(new CardMeta(90, text, -1, originMessage, 0));
        }
        else if (source == 9)
        {
            text = getString(R.string.empty_all_trash_messages);
            items.add(new CardMeta(89, text, -1, originMessage, 0));
        }
        else if (source == 8)
        {
            // Starts from seven swipe choice codes and drops those already assigned. Example: if
            // the preferences return 2 and "0,3", the list [0,1,3,2,4,6,5] loses 2, then 0 and 3,
            // leaving [1,4,6,5]. Star and spam then merge into 7, giving [1,5,7] plus 20, 21 and
            // 22: archive, move, mark as, reply, reply all, forward.
            Integer cur = AppGlobals.getSession().getPreferences(this).getSingleActionOnSwipe(2);
            String prefs = AppGlobals.getSession().getPreferences(this).getMultiActionsOnSwipe("0,3");
            String[] allchoices = prefs.split(",");

            ArrayList<Integer> items1 = new ArrayList<Integer>(12);
            items1.add(0);
            items1.add(1);
            items1.add(3);
            items1.add(2);
            items1.add(4);
            items1.add(6);
            // cur is an Integer, so the following remove(cur) resolves to remove(Object) and
            // deletes that value, not the element at that index; a value not in the list leaves it
            // unchanged.
            items1.add(5);

            // Remove the currently stored choice
            items1.remove(cur);

            // Remove the choices listed in the preference string
            for (i = 0; i < allchoices.length; i++)
            {
                try
                {
                    // Integer.valueOf boxes the parsed code so remove(Object) deletes by value; a
                    // bare int would remove by index and could throw. Blank or non-numeric entries
                    // fail parseInt and are skipped, and a repeated code is harmless because the
                    // second remove finds nothing.
                    items1.remove(Integer.valueOf(Integer.parseInt(allchoices[i].trim())));
                }
                catch (NumberFormatException e)
                {
                    // Skip entries that are not numbers
                }
            }

            // These checks run after the removals, so a code already assigned to a swipe does not
            // count toward the merge.
            boolean isRead = items1.contains(2);
            boolean isStarred = items1.contains(4);
            boolean isSpam = items1.contains(6);
            // Merge two or more of read, star and spam into one Mark As entry
            if (isRead && isStarred && isSpam)
            {
                // When two or three of read (2), star (4) and spam (6) remain, they are replaced
                // by one 7 appended at the end; a single survivor stays as its own entry. new
                // Integer likewise forces removal by value.
                items1.add(7);
                items1.remove(new Integer(2));
                items1.remove(new Integer(4));
                items1.remove(new Integer(6));
            }
            else if (isRead && isStarred)
            {
                items1.add(7);
                items1.remove(new Integer(2));
                items1.remove(new Integer(4));
            }
            else if (isStarred && isSpam)
            {
                items1.add(7);
                items1.remove(new Integer(4));
                items1.remove(new Integer(6));
            }
            else if (isRead && isSpam)
            {
                items1.add(7);
                items1.remove(new Integer(2));
                items1.remove(new Integer(6));
            }

            // Reply, reply all and forward are always offered
            items1.add(20);
            items1.add(21);
            items1.add(22);

            // count is taken after 20, 21 and 22 are appended, so every code in the list,
            // including a merged 7, becomes exactly one CardMeta in list order.
            int count = items1.size();
            for (i = 0; i < count; i++)
            {
                int event = items1.get(i);
                // A code with no case keeps these starting values and so becomes a Delete entry
                // with action 12.
                int action = 12;
                int resource = R.string.actionbar_option_delete;

                switch (event)
                {
                    case 0:
                    {
                        action = 12;
                        resource = R.string.actionbar_option_delete;
                        break;
                    }
                    case 1:
                    {
                        action = 10;
                        resource = R.string.actionbar_option_archive;
                        break;
                    }
                    case 2:
                    {
                        action = 101;
                        resource = R.string.message_actions_option_read;
                        break;
                    }
                    case 6:
                    {
                        action = 11;
                        resource = R.string.actionbar_option_spam;
                        break;
                    }
                    case 4:
                    {
                        action = 8;
                        resource = R.string.actionbar_option_mark_as_starred;
                        break;
                    }
                    case 7:
                    {
                        action = 84;
                        resource = R.string.message_list_mark_as_button;
                        break;
                    }
                    case 5:
                    {
                        action = 9;
                        resource = R.string.actionbar_option_move;
                        break;
                    }
                    case 3:
                    {
                        action = 9001;
                        resource = R.string.actionbar_option_snooze;
                        break;
                    }
                    case 20:
                    {
                        action = 83;
                        resource = R.string.message_reply_option;
                        break;
                    }
                    case 21:
                    {
                        action = 130;
                        resource = R.string.message_replyall_option;
                        break;
                    }
                    case 22:
                    {
                        action = 131;
                        resource = R.string.message_forward_option;
                        break;
                    }
                    default:
                        break;
                }

                // The stored type is the translated action code, not the swipe code held in
                // items1.
                items.add(new CardMeta(action, getString(resource), -1));
            }
        }
        return items;
    }

    /**
     * Adds the list's own items to its menu: the trash list offers to empty the trash (source 9),
     * the spam list to empty spam (source 10). A tapped item runs its action with the folder.
     */
    public void addListActions(Menu menu, MessageListModel list)
    {
        // Each lookup is skipped when the previous step gave null, so a missing list, account or
        // folder ends with source 0 and no menu items.
        Account account = list != null ? AppGlobals.getSession().getAccountManager().findAccountById(list.getAccountId()) : null;
        MailFolder folder = account != null ? account.findFolder(list.getFolderName()) : null;
        int source = folder == null ? 0 : folder.isTrash() ? 9 : folder.isSpam() ? 10 : 0;
        for (final CardMeta item : buildActionItems(source, folder, 0))
        {
            // Each item is captured as final so its listener runs that item's own type and
            // payload; returning true marks the click as handled.
            menu.add(item.getName()).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    handleMenuAction(item.getType(), item.getPayload());
                    return true;
                }
            });
        }
    }

    /**
     * Dispatches a CardMeta type code: 7/1007 and 8/1008 share branches, 13 only shows a toast, 49
     * pops the black image fragment, and any other code is ignored.
     */
    protected void handleMenuAction(int action, Object origin)
    {
        switch (action)
        {
            case 7:
            case 1007:
            {
                // A Boolean origin gives the target read state directly.
                if (origin != null && origin instanceof Boolean)
                {
                    boolean canBeRead = ((Boolean) origin).booleanValue();
                    markMessagesAsRead(canBeRead);
                }
                else
                {
                    DataModel dataModel = AppGlobals.getSession();
                    // With a selection this marks read when any selected message is unread and
                    // unread when none is; with nothing selected it calls
                    // markMessagesAsRead(false). Example: three selected, one unread, so hasUnread
                    // is true, flag is false and markMessagesAsRead(true) runs.
                    boolean flag = dataModel.getEditMessagesManager().getCount() > 0 ? dataModel.getEditMessagesManager()
                        .hasUnread() == false : true;
                    markMessagesAsRead(!flag);
                }
                break;
            }
            case 8:
            case 1008:
            {
                if (origin != null && origin instanceof Boolean)
                {
                    boolean value = ((Boolean) origin).booleanValue();
                    // A Boolean origin passes false as the first argument with the given value; a
                    // SelectedMessage flips that message's current star state.
                    starMessages(false, value);
                }
                else if (origin != null && origin instanceof SelectedMessage)
                {
                    boolean starred = ((SelectedMessage) origin).isStarred();
                    starMessages(true, !starred);
                }
                else
                {
                    DataModel dataModel = AppGlobals.getSession();
                    // Same pattern as the read branch: with a selection it stars when any selected
                    // message is unflagged and unstars otherwise; with no selection it calls
                    // starMessages(true, false).
                    boolean flag = dataModel.getEditMessagesManager().getCount() > 0 ? dataModel.getEditMessagesManager()
                        .hasUnflagged() == false : true;
                    starMessages(true, !flag);
                }
                break;
            }
            case 13:
            {
                showErrorToast(R.string.feature_not_implemented_toast);
                break;
            }
            case 49:
            {
                popBlackImageFragment();
                break;
            }
            // The cast throws if origin is not a MailFolder; action 89 passes true as the second
            // argument and 90 passes false.
            case 89:
            case 90:
            {
                // origin is the trash (89) or spam (90) folder whose list offered the item
                AppGlobals.getSession().emptyFolder((MailFolder) origin, action == 89);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back presses while finishing are dropped instead of reaching the fragment back stack.
        if (!isFinishing())
            super.onBackPressed();
    }

    protected void markMessagesAsRead(boolean aIsRead)
    {
        Logger2.debug("AolMail - BaseActivity", "Enter markMessagesAsRead - read: " + aIsRead);
        // A toast appears only when the manager returns non-empty text.
        String text = MessageActionManager.getInstance().markReadUnread(aIsRead);
        if (!TextUtils.isEmpty(text))
            showToastText(text);
    }

    protected void starMessages(boolean isSingle, boolean mark)
    {
        Logger2.debug("AolMail - BaseActivity", "Enter starMessages, toggle:" + isSingle + ", falg");
        int count = MessageActionManager.getInstance().starMessages(isSingle, mark);
        // The count returned by the manager picks the toast: 1 the singular text, more than 1 the
        // plural, and 0 or less shows nothing.
        if (count == 1)
        {
            if (mark)
                showToastResource(R.string.message_marked_as_star_toast);
            else
                showToastResource(R.string.message_marked_as_unstar_toast);
        }
        else if (count > 1)
        {
            if (mark)
                showToastResource(R.string.messages_marked_as_star_toast);
            else
                showToastResource(R.string.messages_marked_as_unstar_toast);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Only test builds inflate the benchmark menu; returning true still lets the menu appear
        // with whatever items other code adds.
        if (AppGlobals.isTestBuild())
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.benchmark_menu, menu);
        }
        return true;
    }

    protected void openMoveToFolder(int aAcctId)
    {
        Logger2.debug("AolMail - BaseActivity", "toggleMoveToFolderList acct:" + aAcctId);

        // Without a selection, only the toast from hasSelectedMessages appears and nothing is
        // started.
        if (hasSelectedMessages())
        {
            Intent intent = new Intent(this, MoveToFolderActivity.class);
            intent.putExtra("account_id", aAcctId);

            // Request code 4 identifies this result when onActivityResult is called.
            startActivityForResult(intent, 4);
            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
        }
    }

    private boolean hasSelectedMessages()
    {
        // Returns false and shows a toast when the edit-messages manager holds no selection.
        boolean flag = true;
        if (AppGlobals.getSession().getEditMessagesManager().getCount() == 0)
        {
            showErrorToast(R.string.message_selected_messages_move);
            flag = false;
        }
        return flag;
    }

    /**
     * Registered in onResume and removed in onPause, so only the resumed activity reacts. Only
     * STATE_PENDING events are acted on, and the event's note is passed on as the captcha URL.
     */
    EventListener<MessageStatusEvent> captchaListener = new EventListener<MessageStatusEvent>(MessageStatusEvent.class)
    {
        @Override
        public boolean onEvent(MessageStatusEvent aEvent)
        {
            if (aEvent.getState() == MessageStatusEvent.STATE_PENDING)
            {
                // Both a non-empty note and a positive account id are required; otherwise the
                // event is only logged with its note and the account email.
                if ((!TextUtils.isEmpty(aEvent.getNote()) && aEvent.getAccount().getAccountId() > 0))
                {
                    Intent intent = new Intent(AppGlobals.getSession().getContext(), CaptchaWebViewActivity.class);
                    intent.putExtra("captcha_url", aEvent.getNote());
                    intent.putExtra("account_id", aEvent.getAccount().getAccountId());
                    startActivity(intent);
                }
                else
                    Logger2.error("AolMail - BaseActivity", "Invalid captcha parameters URL:" + aEvent.getNote() + "  account:"
                        + aEvent.getAccount().getEmail());
            }
            return false;
        }
    };

    @Override
    protected void onResume()
    {
        // Cleared here as well as in onStart because onResume can follow a saved state without
        // onStart in between, as when the activity was only paused.
        isStateSaved = false;
        super.onResume();
        AppGlobals.getSession().getEventBus().addListener(captchaListener);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppGlobals.getSession().getEventBus().removeListener(captchaListener);
    }

    protected void showLoading(String aText)
    {
        // Only records the state in isLoading; this method does not display aText.
        isLoading = true;
    }

    protected void hideLoading()
    {
        isLoading = false;
    }

    public void onEmptyHook()
    {
    }

    @Override
    protected void onDestroy()
    {
        // The listener was already removed from the event bus in onPause before this runs.
        captchaListener = null;
        // Unregistering runs before super.onDestroy, while the activity is still a valid context.
        unregisterDarkThemeReceiver();
        super.onDestroy();
    }

    private class DarkThemeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Either of the two dark-theme actions recreates the activity, which carries the flags
            // across through onSaveInstanceState and onCreate.
            if (intent != null
                && (intent.getAction().equals("ACTION_DARK_THEME_ALARM") || intent.getAction().equals(
                    "ACTION_DARK_THEME_ALARM_LOCAL")))
            {
                recreate();
            }
        }
    }

    private void registerDarkThemeReceiver()
    {
        // When the restored flag is false no receiver is created, so theme broadcasts do not
        // recreate this instance.
        if (isReCreateAllowed)
        {
            darkThemeReceiver = new DarkThemeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_DARK_THEME_ALARM");
            filter.addAction("ACTION_DARK_THEME_ALARM_LOCAL");
            registerReceiver(darkThemeReceiver, filter);
        }
    }

    private void unregisterDarkThemeReceiver()
    {
        // The null check also covers the case where registration was skipped.
        if (isReCreateAllowed && darkThemeReceiver != null)
        {
            unregisterReceiver(darkThemeReceiver);
            darkThemeReceiver = null;
        }
    }

}
