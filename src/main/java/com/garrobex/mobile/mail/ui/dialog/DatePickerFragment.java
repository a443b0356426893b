/*
 * Shows a date picker dialog and hands the first date set on it to a DateSetListener. The factory
 * methods store the initial date and dark-theme flag in fields and the positive button label in
 * the arguments bundle. onCreateDialog reads these, falls back to today's date, chooses a theme,
 * and createDialog builds the dialog with this fragment as its date-set callback. The listener
 * comes from setListener or, failing that, from the host activity in onAttach. onSaveInstanceState
 * here writes only the dark-theme flag.
 */
package com.garrobex.mobile.mail.ui.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.DatePicker;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.BaseDialogFragment;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;

import java.util.Calendar;

public class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {


    public interface DateSetListener {
        public void onDateChosen(int year, int month, int day);
    }
    
    /**
     * May stay null when setListener was not called and the activity does not implement
     * DateSetListener; a chosen date is then dropped.
     */
    DateSetListener listener;
    
    // Initial date to preselect
    private int m_iInitialYear = 0;
    /**
     * Month and day are passed to DatePickerDialog unchanged, so the month is zero-based like
     * Calendar.MONTH; neither is used unless the year is above 0.
     */
    private int m_iInitialMonth = 0;
    private int m_iInitialDay = 0;
    
    /**
     * Forces the dialog onto the context's own theme instead of the light style; restored from
     * saved state in onCreateDialog.
     */
    private boolean darkTheme = false;
    

	/**
	 * Sets no arguments, so the dialog keeps its default positive button and opens on today's
	 * date.
	 */
	public static DatePickerFragment newInstance(boolean isDarkTheme ) {
        
        DatePickerFragment frag = new DatePickerFragment();

        frag.darkTheme = isDarkTheme;
        return frag;
	}
	
	   /**
	    * Leaves the theme flag false and the initial date unset, so the dialog opens on today's
	    * date.
	    */
	   public static DatePickerFragment newInstanceWithButton(String ok) {
	        
	        DatePickerFragment frag = new DatePickerFragment();
	        Bundle bundle = new Bundle();
	        bundle.putString("positive_btn", ok);
	        frag.setArguments(bundle);
	        
	        return frag;
	    }
	   
	   /**
	    * A year of 0 or less makes onCreateDialog ignore all three date values and use today.
	    */
	   public static DatePickerFragment newInstanceWithDate(int year, int month, int day, String ok, boolean isDarkTheme) {
	        
	        DatePickerFragment frag = new DatePickerFragment();
	        Bundle bundle = new Bundle();
	        bundle.putString("positive_btn", ok);
	        frag.setArguments(bundle);
	        
	        frag.m_iInitialYear = year;
	        frag.m_iInitialMonth = month;
	        frag.m_iInitialDay = day;
	        
	        frag.darkTheme = isDarkTheme;
	        return frag;
	    }

	 @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {

	        // Takes the saved flag over the one set by the factory method.
	        if (savedInstanceState != null) {
	            darkTheme = savedInstanceState.getBoolean(SAVED_INSTANCE_CONTEXT_DARK_THEME);
	        }
	        
	        final Calendar c = Calendar.getInstance();
	        int year = c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);
	        
	        // Year 0 is the "no initial date" marker, so month and day are only applied together
	        // with a positive year.
	        if (m_iInitialYear > 0)
	        {
	            year = m_iInitialYear;
	            month = m_iInitialMonth;
	            day = m_iInitialDay;
	        }
	        
	        String ok = null;
	        
	        Bundle bundle = getArguments();
	        
	        if (null != bundle)
	            ok= bundle.getString("positive_btn");

	        // Samsung devices on API 21–22 always get a Holo Light wrapper, whatever the dark
	        // setting. Otherwise a dark flag or dark app theme passes -1 to keep the activity's
	        // theme, and the light style is used in every other case.
	        final Activity activity = getActivity();
	        // Create a new instance of DatePickerDialog and return it
	        return (isSamsungLollipop()) ?
	        		createDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog),ok, year, month, day, -1) : 
	        			(darkTheme || ThemeManager.isDarkTheme()) ?
	        			createDialog(activity,ok, year, month, day, -1) :
		        			createDialog(activity,ok, year, month, day, R.style.datePickerThemeLight);
	    }
	 
	   
	 
	 /**
	  * A themeResource of -1 selects the constructor without a style, so the dialog inherits the
	  * context's theme.
	  */
	 private DatePickerDialog createDialog(Context context, String ok, int year, int month, int day, int themeResource) {
         DatePickerDialog dialog;
         if (themeResource == -1 )
	        	 dialog = new DatePickerDialog(context, this, year, month, day);
	     else 
	    	 dialog = new DatePickerDialog(context,themeResource, this, year, month, day);

         
         if (!TextUtils.isEmpty(ok)) {
             // The dialog is passed as its own click listener, so the relabelled button keeps the
             // dialog's normal positive-button handling.
             dialog.setButton(DialogInterface.BUTTON_POSITIVE, ok, dialog);
         }
         DatePicker picker = dialog.getDatePicker();
         // Sets the minimum to one second before now, so days before today cannot be picked.
         picker.setMinDate(System.currentTimeMillis()-1000);

         return dialog;
     }

	    
	    /**
	     * The tag on the picker view marks the first delivery, so the listener receives at most
	     * one date per picker even if this callback runs again.
	     */
	    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	    	
	    	// Make sure this is the first time we got a date set for this instance of the fragment
	    	
	    	if(view.getTag() == null)
	    	{
	    		view.setTag("CALLED");
	    		
		        // Do something with the date chosen by the user
		        if (listener != null) {
		            listener.onDateChosen(year, monthOfYear, dayOfMonth);
		        }
	    	}
	    }
	    
	    @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        
	        // Only falls back to the activity when no listener was set; an activity that does not
	        // implement the interface leaves it null without error.
	        try {
	        	if (listener == null)
	            listener = (DateSetListener) activity;
	        } catch (ClassCastException e) {
	        }
	    }
	    
	    public void setListener(DateSetListener listener) {
	        this.listener = listener;
	    }
	    
	    private static boolean isSamsungLollipop() {
	        // True only for Samsung devices with SDK_INT from LOLLIPOP through LOLLIPOP_MR1,
	        // inclusive.
	        return Build.MANUFACTURER.equalsIgnoreCase("samsung") &&
	               isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
	    }

	    private static boolean isSdkInRange(int minVersion, int maxVersion) {
	        return Build.VERSION.SDK_INT >= minVersion && Build.VERSION.SDK_INT <= maxVersion;
	    }
	    
	    private static final String SAVED_INSTANCE_CONTEXT_DARK_THEME = "TimePickerFragment.SAVED_INSTANCE_CONTEXT_DARK_THEME";

	    @Override
	    public void onSaveInstanceState(Bundle outState) {

	        Utils.logIfEnabled("DatePickerFragment:onSaveInstanceState()", Log.VERBOSE);

	        // Only the theme flag is saved; the initial date fields and the listener are not
	        // written here.
	        outState.putBoolean(SAVED_INSTANCE_CONTEXT_DARK_THEME, darkTheme);

	        super.onSaveInstanceState(outState);
	    }
}
