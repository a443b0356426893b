/*
 * Shows the upgrade introduction as a pager of pages, or an info panel in its place, and keeps the
 * pager position and three flags across recreation. onSaveInstanceState writes these values and
 * setupViews reads them back before choosing which of the two views is visible. Page fragments
 * call back through UpgradeFteCallbacks to open the account-collection help URL in ViewerActivity,
 * open SettingsActivity, or close the screen. The back button moves the pager one page left, and
 * on page 0 it falls through to the default back behaviour.
 */
package com.garrobex.mobile.mail.ui.upgrade;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.ui.settings.SettingsActivity;
import com.garrobex.mobile.mail.ui.signin.ViewerActivity;
import com.garrobex.mobile.mail.utils.Utils;

public class UpgradeFteActivity extends BaseActivity implements UpgradeFtePagerAdapter.UpgradeFteCallbacks
{    

    /**
     * Both flags are saved under fixed Bundle keys, and markAccountCollectionComplete sets both to
     * true.
     */
    boolean accountCollectionComplete = false;
    boolean accountCollectionSuccess = false;
    /**
     * Chooses between the pager and the info panel. It is set only from saved state, so it is
     * false on a fresh launch.
     */
    boolean showingInfoPage = false;
    
    /**
     * Updated by the page-change listener so that the last selected page survives recreation in
     * the Bundle.
     */
    int pagerPosition = 0;
    
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    
    /**
     * Sets both flags to true with no condition. It runs in setupViews and on every onResume, so
     * after creation the restored values are always replaced by true.
     */
    void markAccountCollectionComplete() 
    {
    	accountCollectionSuccess = true;
		accountCollectionComplete = true;
		
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_fte_activity_layout);
        pager = (ViewPager) findViewById(R.id.upgrade_fte_pager);
        // The adapter reports exactly one page, so the pager here holds a single fragment.
        pagerAdapter = new UpgradeFtePagerAdapter(getSupportFragmentManager());
    	pager.setAdapter(pagerAdapter);
        // setupViews runs after pager is assigned because it attaches the page-change listener to
        // it.
        setupViews(savedInstanceState);
    }
    

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Utils.logIfEnabled("UpgradeFteActivity:onSaveInstanceState()", Log.VERBOSE);
        // These keys must match the ones read back in setupViews, or the restored values fall back
        // to false and 0.
        outState.putBoolean("upgradeFteActivity.upgradeToAccountCollectionComplete", accountCollectionComplete);
        outState.putBoolean("upgradeFteActivity.upgradeToAccountCollectionSuccess", accountCollectionSuccess);
        outState.putBoolean("upgradeFteActivity.showingInfoPage", showingInfoPage);
        outState.putInt("upgradeFteActivity.upgradePagerPosition", pagerPosition); 
        super.onSaveInstanceState(outState); 
    }

    @Override
    public void onResume()
    {
        super.onResume();     
        markAccountCollectionComplete();
    }
    
    @Override
    public void onDestroy()
    {
    	// Removes the listener registered in setupViews, which holds a reference to this activity.
    	pager.clearOnPageChangeListeners();
    	super.onDestroy();
    }
    
    void setupViews(Bundle savedState)
    {  
    	// The Bundle is null on first creation. Missing keys read as false or 0.
    	if(savedState != null)
    	{
    		accountCollectionComplete = savedState.getBoolean("upgradeFteActivity.upgradeToAccountCollectionComplete");
    		accountCollectionSuccess = savedState.getBoolean("upgradeFteActivity.upgradeToAccountCollectionSuccess");
    		showingInfoPage = savedState.getBoolean("upgradeFteActivity.showingInfoPage");
    		pagerPosition = savedState.getInt("upgradeFteActivity.upgradePagerPosition");
    	}
    	
    	markAccountCollectionComplete();
    	
    	// The two views are mutually exclusive: if showingInfoPage is true the pager is GONE and
    	// the login panel is VISIBLE, and if it is false the reverse holds.
    	if(pager != null)
    		pager.setVisibility(showingInfoPage ? View.GONE : View.VISIBLE);
    	
    	findViewById(R.id.upgrade_fte_login_page).setVisibility(showingInfoPage ? View.VISIBLE : View.GONE);
    	
    	pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() 
    	{

			@Override
			public void onPageScrollStateChanged(int state) 
			{
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
			{
				
			}

			@Override
			public void onPageSelected(int currentPage) 
			{
				pagerPosition = currentPage;
			}
		});
    	
    	findViewById(R.id.info_bt_learn_more).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openAccountCollectionHelp();
			}
		});
		
		// Only finishes, which returns to the activity that launched this one.
		findViewById(R.id.info_bt_signin).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
    }
    
    
    @Override
    public void onBackPressed()
    {
    	int currentPage = pager.getCurrentItem();
    	
    	// The adapter has one page, so the current item is always 0 and back takes the default
    	// path. With more pages, back from page 2 would go to page 1.
    	if(currentPage == 0)
        {
    		super.onBackPressed(); 
        }
    	else
    	{
    		pager.setCurrentItem(pager.getCurrentItem() - 1);
    	}
    }
    
	/**
	 * Passes the help URL string resource to ViewerActivity under the "urlToView" extra.
	 */
	void openAccountCollectionHelp()
	{		
		Intent intent = new Intent(this, ViewerActivity.class);
		intent.putExtra("urlToView", getResources().getString(R.string.account_collection_help_url));
		startActivity(intent);
	}
	
	@Override
	public void onLearnMore()
	{
		openAccountCollectionHelp();
		
	}
	
	@Override
	public void onDismiss()
	{
		finish();
		
	}

	@Override
	public void onOpenSettings()
	{
		Intent intentSettings = new Intent(this, SettingsActivity.class);
		// With CLEAR_TOP, an existing SettingsActivity in the task is brought forward and the
		// activities above it are closed.
		intentSettings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intentSettings);
		// Must come right after startActivity so the slide-in animation applies to this
		// transition.
		overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
		
		// Finishes so that leaving settings does not return to this screen.
		finish();
	}
 

}
