package com.garrobex.mobile.mail.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.cache.ComposeCallback;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.command.CommandQueue;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.CheckUrlHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;

import org.json.JSONException;

/**
 * Checks a link with the link-checking provider before the reader opens it: the link is posted as
 * the form field "url" to the provider's check URL (AppConfig.getPhishingCheckUrl), the reply is
 * read by CheckUrlHandler in that provider's format, and the classifications it finds reach the
 * callback on the main thread. When no reply comes, the reader opens the link after its own wait.
 */
public class AntiPhishService {

    public void startValidation(final ComposeCallback callback, final Account owner, final String link, final int providerId) {
        final CheckUrlHandler handler = new CheckUrlHandler(providerId);
        final Bundle params = new Bundle();
        params.putString("url", link);
        BaseCommand check = new BaseCommand(AppConfig.getInstance().getPhishingCheckUrl(providerId), 0) {
            {
                account = owner;
            }

            @Override
            protected void execute(Context context) throws IOException, JSONException {
                new PostTransaction(account, context, handler, getBaseUrl(), params, null).executePost(1);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        callback.onResult(0, link, handler.getResults(), providerId, 0L);
                    }
                });
            }

            @Override
            public String getName() {
                return "CheckUrl";
            }
        };
        check.setRetryLimit(1);
        CommandQueue.enqueue(AppGlobals.getSession().getContext(), check);
    }
}
