/*
 * Runs a portrait onboarding screen for calendar access as a ViewPager of one or two pages. The
 * adapter shows the second page only while the session's calendar manager reports pending
 * accounts. The first page calls back into this activity: onForeground re-reads that count so the
 * second page can appear, onBackground scrolls to it, and onCleared opens the help page. Finishing
 * puts back the mail status bar colour that onCreate replaced.
 */
package com.garrobex.mobile.mail.calendar.fte;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.ui.signin.ViewerActivity;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.ToolbarColors;

public class CalendarFTEActivity extends BaseActivity
        implements
        CalendarFTEPage1Fragment.NextPageListener
    {


        private ViewPager pager;
        private CalendarFTEPagerAdapter adapter;

        private class CalendarFTEPagerAdapter extends FragmentPagerAdapter
            {
                /**
                 * Read once when the adapter is built, so getCount keeps its first answer until
                 * refresh runs; zero pending accounts gives one page, any other count gives two.
                 */
                private boolean hasNoAccounts = AppGlobals.getSession().getCalendarManager().getPendingAccounts().size() == 0;

                public CalendarFTEPagerAdapter(FragmentManager fm)
                    {
                        super(fm);
                    }

                @Override
                public Fragment getItem(int position)
                    {
                        Fragment result = null;
                        // Position 0 gets this activity as its NextPageListener; a position other
                        // than 0 or 1 returns null, but getCount never reports more than two
                        // pages.
                        if(position == 0) {
                            result = CalendarFTEPage1Fragment.newInstance(CalendarFTEActivity.this);
                        } else if(position == 1) {
                            result = new CalendarFTEPage2Fragment();
                        }

                        return result;
                    }

                @Override
                public int getCount()
                    {
                        return hasNoAccounts ? 1 : 2;
                    }

                public void refresh()
                    {
                        // The new count is stored before notifyDataSetChanged so the pager sees
                        // it, for example growing from one page to two once an account becomes
                        // pending.
                        hasNoAccounts = AppGlobals.getSession().getCalendarManager().getPendingAccounts().size() == 0;
                        notifyDataSetChanged();
                    }
            }

        @Override
        protected void onCreate(Bundle savedInstanceState){
            ThemeManager.setActivityTheme(this, R.style.AppTheme_Dark);
            super.onCreate(savedInstanceState);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.calendar_fte_layout);

            pager = (ViewPager) findViewById(R.id.upgrade_fte_pager);
            adapter = new CalendarFTEPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(adapter);

            ToolbarColors.setStatusBarColorRes(this, R.color.calendar_fte_background);
            // The adapter has already counted pending accounts, so any change this refresh makes
            // reaches the pager only through a later onForeground.
            AppGlobals.getSession().getCalendarManager().refreshAccountCalendars(true, true);
        }

        public void onForeground(){
            if(adapter != null){
                adapter.refresh();
            }
        }

        @Override
        public void onBackground(){
            if(pager != null) {
                // Smooth scroll to the second page, which exists only while getCount returns 2.
                pager.setCurrentItem(1, true);
            }
        }

        @Override
        public void finish(){
            ToolbarColors.setStatusBarColorRes(this, R.color.mail_purple_color);
            super.finish();
        }

        public void onCleared(){
            // Open the help page in the viewer activity
            String url = this.getResources().getString(R.string.help_url);

            // The help URL is passed under the "urlToView" extra, and the slide-in animation
            // replaces the default transition.
            final Intent intent = new Intent(this, ViewerActivity.class);
            intent.putExtra("urlToView", url);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
        }
    }
