/*
 * Debounces change notifications for the message content URI through one shared instance, which
 * keeps the Context from the first getInstance call.
 */
package com.garrobex.mobile.mailcore.account;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class ChangeNotifier {
    Context context;
    Handler handler = null;
    static ChangeNotifier instance;

    private ChangeNotifier(Context context1) {
        context = context1;
    }
    
    public static synchronized ChangeNotifier getInstance(Context context)
    {
        if(instance==null)
            instance = new ChangeNotifier(context);
        return instance;
    }

    /**
     * Each call cancels the pending post and reposts it, so a burst of calls notifies once, 5000
     * ms after the last; the Handler binds to the Looper of the first caller's thread.
     */
    public void scheduleNotify() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        else
            handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger2.debug("DBUpdateHelper", "Notify dateset changed");
                notifyChange(MailProviderContract.MessageColumns.contentUri);
            }
        }, 5000);
    }

    private void notifyChange(Uri uri) {
        context.getContentResolver().notifyChange(uri, null);
    }

    
}
