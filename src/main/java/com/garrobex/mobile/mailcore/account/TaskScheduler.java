/*
 * Each call to start or schedule first clears pending callbacks, so only one timer chain runs, and
 * stop ends it by clearing the handler's queue.
 */
package com.garrobex.mobile.mailcore.account;

import android.os.Handler;

import com.garrobex.mobile.mailcore.MailProvider;
import com.garrobex.mobile.mailcore.logging.Logger2;

/**
 * Asks the provider for a background sync every two minutes,
 * rescheduling itself after each run.
 */

public class TaskScheduler {
	MailProvider syncer;
	
	public TaskScheduler(MailProvider syncer) {
		this.syncer=syncer;
	}
	
	public void start() {
		cancelPending();
		schedule();
	}
	
	public void stop() {
		cancelPending();
	}
	
	public void cancelPending() {
		if(handler!=null)
			handler.removeCallbacksAndMessages(null);
	}
	

	Handler handler=null; 
	
	public void schedule() {
		cancelPending();
		// A new Handler built without arguments binds to the calling thread's Looper, so each
		// delayed run happens on that thread.
		handler=new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				 Logger2.debug("AltoTaskScheduler","Execute schedule tasks");
				 syncer.requestSyncInBackground();
				 
				 // Re-arming inside the callback keeps the two-minute cycle going until stop or
				 // cancelPending empties the queue.
				 schedule();
			}
		}, 2*60*1000);
	}
}
