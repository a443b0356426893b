/*
 * Lists the session's pending calendar accounts as rows and lets the user grant calendar access
 * one account at a time. Tapping a row requests account scope; when that fails with error code 2,
 * the user is sent to LoginActivity to sign in again. Two bus listeners feed onAccountAdded, which
 * records the account, drops it from the manager's pending set and from the local SparseArray, and
 * rebuilds the rows. The finish button, or a report that arrives once the list is already empty,
 * syncs the recorded accounts' flags and closes the activity.
 */
package com.garrobex.mobile.mail.calendar.fte;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.event.MessageLoadedEvent;
import com.garrobex.mobile.mail.event.MessageMoveEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.signin.LoginActivity;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AolCustomButton;
import com.garrobex.mobile.mail.widget.AolCustomTextView;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.callbacks.MailCallbacks;

import java.util.ArrayList;

public class CalendarFTEPage2Fragment extends BaseFragment
    {
        /**
         * Kept from onCreateView for addAccountRow, so rows can only be built after the view
         * exists.
         */
        LayoutInflater inflater;

        LinearLayout accountsList;
        /**
         * Taken from getPendingAccounts when the view is created. Entries are removed by the
         * email's hashCode, so an entry stored under any other key stays in the list.
         */
        SparseArray<Account> accounts;

        /**
         * Holds each reported account in arrival order. Nothing removes entries or checks for
         * duplicates, so an account reported twice is synced twice.
         */
        ArrayList<Account> addedAccounts = new ArrayList<Account>();

        @Override
        @Nullable
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState)
            {
                this.inflater = inflater;

                View view = inflater.inflate(R.layout.calendar_fte_page2, null);

                accountsList =  (LinearLayout)view.findViewById(R.id.no_scope_calendars_list);
                accounts = AppGlobals.getSession().getCalendarManager().getPendingAccounts();
                populateAccounts();

                AppGlobals.getSession().getEventBus().addListener(accountListener);
                AppGlobals.getSession().getEventBus().addListener(scopeListener);

                AolCustomTextView tv = (AolCustomTextView) view.findViewById(R.id.btn_learn_more);

                BackgroundDrawables.setBackgroundRes(tv, R.color.white);


                tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                            {
                                ((CalendarFTEActivity)getActivity()).onCleared();
                            }
                    });

                AolCustomButton button = (AolCustomButton)view.findViewById(R.id.fte_btn);
                button.setText(R.string.calendar_fte_btn2_text);
                button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                            {
                                // Flags are synced only for accounts already recorded; a pending
                                // account that was never reported is not synced.
                                saveAddedAccounts();
                                ((CalendarFTEActivity) getActivity()).finish();
                            }
                    });

               return view;
            }

        private void addAccountRow(LinearLayout layout, String label, Account account){
            View row = inflater.inflate(R.layout.layout_account_item_fte1, null);

            AolCustomTextView calendarAccount = (AolCustomTextView)row.findViewById(R.id.calendar_account);
            calendarAccount.setText(label);

            // The tag carries the account into the click handler, which reads it back from the
            // clicked view.
            row.setTag(account);

            BackgroundDrawables.setBackgroundRes(row, R.color.mail_purple_color, true);


            row.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                        {
                            final Account account = (Account) view.getTag();
                            // Tapping a row with no account, or with an aggregated account, does
                            // nothing.
                            if (account != null && !account.isAggregated()) {
                                MailCallbacks.AccountCallback callback = new MailCallbacks.AccountCallback()
                                    {
                                        @Override
                                        public void onAccount(boolean success, int errorCode, Account account)
                                            {
                                                // Only a failure with error code 2 leads to sign-in;
                                                // a success or any other error code ends here with
                                                // nothing shown.
                                                boolean needToAuthenticate = (!success && (errorCode == 2));
                                                // The callback can arrive after the user has left,
                                                // so the activity and fragment state are checked
                                                // before anything is started.
                                                if (Utils.isActivityAlive(getActivity()) && isAdded() && !isDetached()
                                                        && needToAuthenticate) {
                                                    String email = null;
                                                    String provider = null;

                                                    // Email and provider come from the callback's
                                                    // account, which shadows the tapped one; a null
                                                    // account leaves email null, so no sign-in starts.
                                                    if (account != null) {
                                                        email = account.getEmail();
                                                        provider = account.getMailAuthority();
                                                    }

                                                    if (!TextUtils
                                                              .isEmpty(email)) {
                                                        Intent intent = new Intent(AppGlobals
                                                                .appContext, LoginActivity.class);
                                                        intent.putExtra("requestEmailAddress", email);
                                                        intent.putExtra("requestEmailProvider", provider);
                                                        // The same code, 2, is sent as an extra and used as
                                                        // the request code for the result.
                                                        intent.putExtra("requestCode", 2);
                                                        intent.putExtra("LoginActivity.LOGIN_MODE", "relogin");
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        getActivity().startActivityForResult(intent, 2);
                                                    }
                                                }
                                            }
                                    };

                                AppGlobals.getSession().getAccountManager().requestAccountScope(account, true , callback);
                            }
                        }
                });

            layout.addView(row);
        }

        /**
         * A MessageLoadedEvent with notify set, an account added, is handled as an account gaining
         * scope, and getAccount() is passed on as the account. Without notify it only reports an
         * account whose mail was refreshed, which gives it no scope.
         */
        EventListener<MessageLoadedEvent> accountListener  = new EventListener<MessageLoadedEvent>(MessageLoadedEvent.class)
            {
                @Override
                public boolean onEvent(MessageLoadedEvent event)
                    {
                        // Events without the notify flag are ignored.
                        if(event != null && event.isNotify()){
                            onAccountAdded(event.getAccount());
                        }
                        return false;
                    }
            };


        /**
         * MessageMoveEvent gets the same handling, using getAccount().
         */
        EventListener<MessageMoveEvent> scopeListener  = new EventListener<MessageMoveEvent>(MessageMoveEvent.class)
            {
                @Override
                public boolean onEvent(MessageMoveEvent event)
                    {
                        if(event != null){
                            onAccountAdded(event.getAccount());
                        }
                        return false;
                    }
            };


        private void populateAccounts(){
            if(accountsList != null) {
                accountsList.removeAllViews();
                if (accounts != null) {
                    int limit = accounts.size();
                    if (limit > 0) {
                        // SparseArray keeps its keys in ascending order, so rows follow the order
                        // of the email hash keys rather than the order accounts were added; a null
                        // value gets no row.
                        for(int i = 0; i < limit; i++){
                            int key = accounts.keyAt(i);
                            Account account = accounts.get(key);
                            if(account != null) {
                                addAccountRow(accountsList, account.getEmail(), account);
                            }
                        }
                    }
                }
            }
        }

        //Records the account and takes it off the list, finishing when no accounts are left
         private void onAccountAdded(final Account account)
            {
                // Tested only before posting; the runnable does not check the fragment again.
                if (getActivity() != null && isAdded() && account != null)
                    {
                        getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                    {
                                        addedAccounts.add(account);
                                        AppGlobals.getSession().getCalendarManager().removePendingAccount(account);
                                        //Remove the account so it doesn't appear in the list
                                        if (accounts != null && accounts.size() > 0) {
                                            accounts.remove(account.getEmail().hashCode());
                                        } else {
                                            // Reached only when the list was already empty when
                                            // the report arrived. With two accounts, the first
                                            // report leaves one row and the second leaves none
                                            // without finishing. A later report then saves and
                                            // finishes, and the empty list is still rebuilt below.
                                            saveAddedAccounts();
                                            ((CalendarFTEActivity) getActivity()).finish();
                                        }
                                        populateAccounts();
                                    }
                            });
                    }
            }


        @Override
        public void onDestroyView()
            {
               // Pairs with the two registrations in onCreateView, so a recreated view does not
               // leave earlier listeners on the bus.
               AppGlobals.getSession().getEventBus().removeListener(accountListener);
               AppGlobals.getSession().getEventBus().removeListener(scopeListener);
               super.onDestroyView();
            }

        private void saveAddedAccounts() {
            for (Account account : addedAccounts) {
                // Runs for every recorded account each time it is called, because the list is not
                // cleared afterwards.
                AppGlobals.getSession().getCalendarManager().syncAccountFlags(account, true, false);
            }
        }
    }
