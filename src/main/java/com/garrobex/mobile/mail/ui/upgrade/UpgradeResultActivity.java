/*
 * Shows a dialog-style upgrade result whose layout, title, text and manual-upgrade flag come from
 * Intent extras. If the account manager reports a changed primary email, the text becomes a
 * relogin prompt and OK signs out and opens LoginActivity for that address. Otherwise OK opens
 * AccountChooserActivity, whose result may lead to a sign-out and LoginActivity. needManualUpgrade
 * and newPrimaryEmail survive recreation through the Bundle, and any activity result closes this
 * screen.
 */
package com.garrobex.mobile.mail.ui.upgrade;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.ui.signin.AccountChooserActivity;
import com.garrobex.mobile.mail.ui.signin.LoginActivity;
import com.garrobex.mobile.mail.ui.signin.ViewerActivity;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;

public class UpgradeResultActivity extends BaseActivity
{
    /**
     * Defaults to -1 when the extra is missing and is passed straight to setContentView.
     * populateDialog and updateTopSpacerVisibility wire views only when it equals
     * upgrade_result_dlg.
     */
    int dialogLayout = -1;
    
    /**
     * Null or empty means the primary email has not changed, which sends OK to the account chooser
     * instead of a direct relogin.
     */
    String newPrimaryEmail;
    
    boolean needManualUpgrade = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate so the window is created with it.
        ThemeManager.applyCurrentTheme(this);
        
        super.onCreate(savedInstanceState);
        
        // Android requires requestFeature before setContentView, or it throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialogLayout = getIntent().getIntExtra("com.garrobex.mobile.mail.UPGRADE_RESULT_DIALOG" , -1);
        
        String titleText = getIntent().getStringExtra("com.garrobex.mobile.mail.UPGRADE_RESULT_DIALOG_TILTLE");
        String infoText = getIntent().getStringExtra("com.garrobex.mobile.mail.UPGRADE_RESULT_DIALOG_TEXT");
        needManualUpgrade = getIntent().getBooleanExtra("com.garrobex.mobile.mail.UPGRADE_RESULT_DIALOG_NEED_MANUAL_UPGRADE", false);
        
        setContentView(dialogLayout);   
        
        // Saved values take precedence over the needManualUpgrade flag already read from the
        // Intent.
        if(savedInstanceState != null)
		{
			needManualUpgrade = savedInstanceState.getBoolean("UpgradeResultActivity.INSTANCE_CONTEXT_NEED_MANUAL_UPGRADE");
			newPrimaryEmail = savedInstanceState.getString("UpgradeResultActivity.INSTANCE_CONTEXT_NEW_PRIMARY_EMAIL");
		}
        else if(!needManualUpgrade)
        {
        	// Looked up only on a fresh launch that needs no manual upgrade. When a manual upgrade
        	// is needed, newPrimaryEmail stays null.
        	newPrimaryEmail = AppGlobals.getSession().getAccountManager().getChangedPrimaryEmail();
        }
        
        
        populateDialog(titleText, infoText);
    }
    
    void populateDialog(String titleText, String infoText)
    {
        if(dialogLayout == R.layout.upgrade_result_dlg)
        {        
        	if(!TextUtils.isEmpty(newPrimaryEmail))
            {
        		// For example, with a changed primary email, the formatted string containing that
        		// address replaces the infoText passed in.
        		infoText = getResources().getString(R.string.account_primary_changed_need_relogin_with_new_primary, newPrimaryEmail);
            }
        	
        	((TextView)findViewById(R.id.upgrade_result_title)).setText(titleText);
            ((TextView)findViewById(R.id.upgrade_result_text)).setText(infoText);
            
            Button cancel = ((Button)findViewById(R.id.upgrade_result_dlg_cancel));
            
            // The cancel button is shown only for a manual upgrade, and it opens the help page
            // instead of cancelling.
            cancel.setVisibility(needManualUpgrade ? View.VISIBLE : View.GONE);
            
            if(cancel.getVisibility() == View.VISIBLE)
            {
            	cancel.setOnClickListener(new View.OnClickListener()
	            {
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(UpgradeResultActivity.this, ViewerActivity.class);
						intent.putExtra("urlToView", getResources().getString(R.string.account_collection_help_url));
						UpgradeResultActivity.this.startActivity(intent);
						// Slides the viewer in from the left while this dialog holds in place.
						overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
					}
	            });
            }
            
            ((Button)findViewById(R.id.upgrade_result_dlg_ok)).setOnClickListener(new View.OnClickListener()
            {
				@Override
				public void onClick(View v)
				{
					continueToLogin();
				}
            });
        }
        
        updateTopSpacerVisibility();
    }
    
    void continueToLogin()
	{
		// A non-empty new primary email goes straight to relogin. Otherwise the account picker is
		// shown.
		if(!TextUtils.isEmpty(newPrimaryEmail))
		{
			reloginWithNewPrimaryEmail();
		}
		else
		{
			Intent intent = new Intent(this, AccountChooserActivity.class);
			intent.putExtra("show_account_picker", true);
			intent.putExtra("requestCode", 1);
			intent.putExtra("upgrade_change_primary_login", true);
			// Request code 1 is the only code onActivityResult inspects.
			this.startActivityForResult(intent, 1);
		}		
	}
	
	void reloginWithNewPrimaryEmail()
	{		
		DataModel dataModel = AppGlobals.getSession();
		
		if(dataModel != null && !TextUtils.isEmpty(newPrimaryEmail))
		{            
			Logger2.debug("UA", "relogin signout");
			// Signs out of the current session before starting the relogin.
			dataModel.signOut(false);        		
			
			// Stays empty if no account matches newPrimaryEmail, and LoginActivity then receives
			// an empty provider.
			String emailProvider = "";
			Account account = dataModel.getAccountManager().getAccountByAddress(newPrimaryEmail);
			if(account != null)
				emailProvider = account.getMailAuthority();
			
		
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("requestEmailAddress", newPrimaryEmail);
			intent.putExtra("requestEmailProvider", emailProvider);
			intent.putExtra("upgrade_change_primary_login", true);
			intent.putExtra("requestCode", 2);
			intent.putExtra("LoginActivity.LOGIN_MODE", "relogin");
			// Request code 2 gets no special handling in onActivityResult, which simply finishes
			// this screen.
			this.startActivityForResult(intent, 2);
			
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold);
		}
	}
    
    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		Utils.logIfEnabled("UpgradeResultActivity:onSaveInstanceState()", Log.VERBOSE);
		
		outState.putBoolean("UpgradeResultActivity.INSTANCE_CONTEXT_NEED_MANUAL_UPGRADE", needManualUpgrade);
		outState.putString("UpgradeResultActivity.INSTANCE_CONTEXT_NEW_PRIMARY_EMAIL", newPrimaryEmail);
		
		super.onSaveInstanceState(outState);
	}
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
    	super.onActivityResult(requestCode, resultCode, data);
    	
		if(requestCode == 1 && data != null)
		{
			Bundle b = data.getExtras();
			
			if(b != null)
			{
				// A second login starts only when request 1 returns extras with showLoginActivity
				// set to true. It carries the service URL and the external-login flag from that
				// result.
				if(b.containsKey("showLoginActivity") && b.getBoolean("showLoginActivity"))
				{
					DataModel dataModel = AppGlobals.getSession();
					
					if(dataModel != null)
					{
						Logger2.debug("UA", "upgrade signout");
						dataModel.signOut(false);
						
						Intent intent = new Intent(this, LoginActivity.class);
						intent.putExtra("requestCode", 2);
						intent.putExtra("loginServiceUrl", b.getString("loginServiceUrl"));
						intent.putExtra("externalLogin", b.getBoolean("externalLogin"));
		    			intent.putExtra("upgrade_change_primary_login", true);
						this.startActivityForResult(intent, 2);					
						
						overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold);
					}
				}
			}
		}
		
		// Runs for every request code and result, including right after LoginActivity is launched
		// above, so this dialog always closes here.
		finish();
	}
    
    void updateTopSpacerVisibility()
    {
        if(dialogLayout == R.layout.upgrade_result_dlg)
        {
            int visibility = View.VISIBLE;
            
            // The top spacer is visible in portrait only and GONE in landscape.
            if(!Utils.isPortrait(AppGlobals.appContext))
                visibility = View.GONE;
            
            final View topSpacerView = findViewById(R.id.upgrade_dlg_top_space);
            topSpacerView.setVisibility(visibility);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // When the activity handles a configuration change itself, the spacer is updated here on
        // rotation instead of through recreation.
        updateTopSpacerVisibility();
    }

    
    @Override
    public void onResume()
    {
        super.onResume();     
    }

    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
        finish();
        // Plays the slide-down exit animation for this dialog.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
    }
    
    
	
}
