/*
 * Shows a time picker dialog and passes the first time set on it to a TimeSetListener. The factory
 * puts the hour and minute in the arguments bundle and the listener and dark-theme flag in fields.
 * onCreateDialog restores the flag, uses the stored time or the current one, and builds the dialog
 * in the dark or light style with the device's 24-hour setting.
 */
package com.garrobex.mobile.mail.ui.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TimePicker;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.BaseDialogFragment;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;

import java.util.Calendar;

public class TimePickerFragment extends BaseDialogFragment implements TimePickerDialog.OnTimeSetListener {

	
/**
 * Held only in a field, never in the arguments; it is set through the factory or setListener.
 */
TimeSetListener listener;
	
	private boolean darkTheme = false;


	public static TimePickerFragment newInstance(int hour, int min, TimeSetListener l) {

        return newInstanceWithTheme(hour, min, l, false);
    }

    /**
     * The hour is in 0–23 form, as TimePickerDialog expects for its initial value.
     */
    public static TimePickerFragment newInstanceWithTheme(int hour, int min, TimeSetListener l, boolean isDarkTheme) {


		TimePickerFragment frag = new TimePickerFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("hour", hour);
		bundle.putInt("minute", min);
		frag.setArguments(bundle);

		frag.setListener(l);

        frag.darkTheme = isDarkTheme;
		return frag;


	}
	

	
	public void setListener(TimeSetListener l) {
		this.listener = l;
	}
	
	
	 public interface TimeSetListener {
        public void onTimeChosen(int hour, int minute);
    }
	 
	 @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {

		    if (savedInstanceState != null) {
		            // The saved flag replaces the one set by the factory.
		            darkTheme = savedInstanceState.getBoolean(SAVED_INSTANCE_CONTEXT_DARK_THEME);
	        }

	        // Use the current time as the default values for the picker
	        final Calendar c = Calendar.getInstance();
	        int hour = c.get(Calendar.HOUR_OF_DAY);
	        int minute = c.get(Calendar.MINUTE);
	        
	        // Both factory methods set arguments, so the current time is only used for instances
	        // created some other way; a missing key would read as 0.
	        Bundle bundle = getArguments();
	        if (null != bundle)
	        {
	        	hour = bundle.getInt("hour");
	        	minute = bundle.getInt("minute");
	        }
	        

	        // A dark flag or dark app theme keeps the activity's theme; otherwise the shared light
	        // picker style is applied.
	        Dialog dialog = (darkTheme || ThemeManager.isDarkTheme()) ? new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity())) :

                    new TimePickerDialog(getActivity(),R.style.datePickerThemeLight, this, hour, minute,
                            DateFormat.is24HourFormat(getActivity()));






        return dialog;
	    }
	 
	 @Override
	    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		 // Make sure no one's beaten us to taking the answer.
		 
		 	if(view.getTag() == null)
		 	{
		 		// The tag marks the first delivery, so the listener receives at most one time per
		 		// picker.
		 		view.setTag("CALLED");
		 		
		 		// Do something with the time chosen by the user
			        if (listener != null) {
			            listener.onTimeChosen(hourOfDay, minute);
			        }
		 	}

	    }

    /**
     * Same key text as in DatePickerFragment; each fragment writes it only to its own saved state.
     */
    private static final String SAVED_INSTANCE_CONTEXT_DARK_THEME =  "TimePickerFragment.SAVED_INSTANCE_CONTEXT_DARK_THEME";

    @Override
    public void onSaveInstanceState(Bundle outState) {

        Utils.logIfEnabled("TimePickerFragment:onSaveInstanceState()", Log.VERBOSE);

        // Only the theme flag is saved; the listener is not.
        outState.putBoolean(SAVED_INSTANCE_CONTEXT_DARK_THEME, darkTheme);


        super.onSaveInstanceState(outState);
    }
	
}
