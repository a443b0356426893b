package com.garrobex.mobile.mailcore.account;

import android.os.Handler;
import android.os.SystemClock;

import com.garrobex.mobile.mailcore.MailProvider;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class RegisterDeviceHelper
{

    MailProvider host;
    Handler handler = null;

    /**
     * Retry count per account. Each enqueueRequest adds or bumps it; it is removed when the
     * scheduled registration runs or when the limit is passed.
     */
    ConcurrentHashMap<Account, Integer> attempts = new ConcurrentHashMap<Account, Integer>();

    // singleton instance of the helper
    static RegisterDeviceHelper instance;

    private RegisterDeviceHelper(MailProvider host)
    {
        this.host = host;
    }

    /**
     * Process-wide singleton. The host passed on the first call is kept; hosts passed later are
     * ignored.
     */
    public static synchronized RegisterDeviceHelper getInstance(MailProvider host)
    {
        if (instance == null)
        {
            instance = new RegisterDeviceHelper(host);
        }
        return instance;
    }

    /**
     * Enqueue request register device to mail for notifications */

    public synchronized boolean enqueueRequest(final Account account, final boolean enabled, final String regId, final String oldRegId, final String appVersion, final String androidVersion, final String osVersion, final JSONObject apps, final String model, final String platform)
    {
        if (account == null)
        {
            return false;
        }

        Logger2.debug("RegisterDeviceHelper", "enqueRequest for:" + account.getEmail());
        final int WAIT_TIME = 30 * 1000;
        final int ATTEMPTS = 3;
        int waitTime = WAIT_TIME;

        // The delay grows with the count of calls made before the registration runs: the first call
        // waits 30 s, then 60, 90 and 120 s. On the fifth such call the stored count is 4, above
        // ATTEMPTS, so the account is dropped and false is returned.
        if (!attempts.containsKey(account))
        {
            attempts.put(account, 1);
            waitTime = WAIT_TIME;
        }
        else
        {
            int a = attempts.get(account);

            if (a > ATTEMPTS) // all attempts are exhausted, we need to clean and move on
            {
                attempts.remove(account);
                return false;

            }

            // increase by 1
            attempts.put(account, a + 1);
            waitTime = WAIT_TIME * (a + 1);
        }

        // Removing callbacks cancels the earlier scheduled run for this account, so only the latest
        // call's delay and parameters apply to it. The Handler is bound to the looper of the thread
        // that first calls this.
        if (handler != null)
        {
            handler.removeCallbacksAndMessages(account);
        }
        else
        {
            handler = new Handler();
        }

        handler.postAtTime(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized(attempts)
                {
                    // One run registers the account of the call that scheduled it, using that
                    // call's parameters.
                    host.registerDevice(account, enabled, regId, oldRegId, appVersion, androidVersion, osVersion, apps, model, platform);
                    attempts.remove(account);
                }
            }
        }, account, SystemClock.uptimeMillis() + waitTime);

        return true;

    }

}
