/*
 * Shows the first onboarding page, whose button starts with a loading label and is set up once
 * pending calendar accounts are checked. The check runs when a ReadyEvent arrives on the session
 * event bus or when a 15 second timer on the button fires, so it may run twice, and each run
 * rewrites the label and click handler. With no pending accounts the button finishes the activity.
 * Otherwise the activity is told to add the second page, and the button asks the listener to move
 * there. onDestroyView cancels the timer and leaves the bus.
 */
package com.garrobex.mobile.mail.calendar.fte;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.event.ReadyEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.widget.AolCustomButton;
import com.garrobex.mobile.mail.widget.AolCustomTextView;

public class CalendarFTEPage1Fragment extends BaseFragment
    {
        private AolCustomButton button;

        /**
         * Set by newInstance, or taken from the hosting activity when the fragment is recreated;
         * that activity must implement NextPageListener or the cast in onCreateView fails.
         */
        private NextPageListener listener;

        /**
         * A page the fragment manager restores is not built here; it takes its activity as the
         * listener in onCreateView.
         */
        public static CalendarFTEPage1Fragment newInstance(NextPageListener listener)
            {
                CalendarFTEPage1Fragment frag = new CalendarFTEPage1Fragment();
                frag.listener = listener;
                return frag;
            }

        public interface NextPageListener{
            /**
             * Called from the button when pending accounts exist, to move on to the page that
             * lists them.
             */
            void onBackground();
        }

        @Override
        @Nullable
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState)
            {
                if (listener == null)
                    listener = (NextPageListener) getActivity();
                // Inflated with no parent, so the root's XML layout params are not resolved
                // against the container.
                View view = inflater.inflate(R.layout.calendar_fte_page1, null);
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

                button = (AolCustomButton) view.findViewById(R.id.fte_btn);
                button.setText(R.string.calendar_fte_btn1_load);
                // The loading state uses the subtitle colour; updateButton later switches the text
                // to white.
                button.setTextColor(getResources().getColor(R.color.calendar_fte_sub_title_text));

                AppGlobals.getSession().getEventBus().addListener(accountListener);

                // Fallback after 15000 ms in case no ReadyEvent arrives; onDestroyView removes it
                // so it cannot run against a destroyed view.
                button.postDelayed(timeoutRunnable, 15000);

                return view;
            }

        private void updateButton(final boolean complete){
            if(button != null){
                button.setTextColor(getResources().getColor(R.color.white));
                // The flag means no pending accounts. With 0 pending, complete is true, giving the
                // second label and a click that finishes. With 3 pending, complete is false,
                // giving the first label and a click that turns to the second page.
                int stringId =  complete ? R.string.calendar_fte_btn2_text : R.string.calendar_fte_btn1_text;
                button.setText(stringId);
                button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                            {
                                if(complete){
                                    ((CalendarFTEActivity) getActivity()).finish();
                                } else {
                                    if (listener != null) {
                                        listener.onBackground();
                                    }
                                }
                            }
                    });
            }
       }

        private void checkAccounts(){
            // Tested before posting and again inside the runnable, because the fragment can be
            // removed between the post and the run.
            if (getActivity() != null && isAdded()) {
                getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                            {
                                if (getActivity() == null || !isAdded()) {
                                    return;
                                }
                                boolean noAccounts = AppGlobals.getSession().getCalendarManager().getPendingAccounts().size() == 0;
                                updateButton(noAccounts);

                                // Pending accounts exist, so the activity's adapter is refreshed
                                // to add the second page before the user taps the button.
                                if(!noAccounts) {
                                    ((CalendarFTEActivity) getActivity()).onForeground();
                                }
                            }
                        });
            }
        }

        EventListener<ReadyEvent> accountListener  = new EventListener<ReadyEvent>(ReadyEvent.class)
            {
                @Override
                public boolean onEvent(ReadyEvent event)
                    {
                        checkAccounts();
                        return false;
                    }
            };

        private Runnable timeoutRunnable = new Runnable(){
            @Override
            public void run()
                {
                        checkAccounts();
                }
        };

        @Override
        public void onDestroyView(){
            if(button != null){
                button.removeCallbacks(timeoutRunnable);
            }

            // Pairs with addListener in onCreateView, so a recreated view registers again without
            // the old listener staying on the bus.
            AppGlobals.getSession().getEventBus().removeListener(accountListener);
            super.onDestroyView();
        }
    }
