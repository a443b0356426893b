/*
 * Fetches ICS data for a draft part from the part URL and passes the response to
 * CalendarCardHandler. The constructor copies the draft's local id and state into the inherited
 * count and status fields and builds flat bundle parameters rather than a JSON request. execute
 * hands those fields to the handler along with the account id.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.DraftInfo;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler;
import com.garrobex.mobile.mailcore.io.CalendarCardHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import org.json.JSONException;

public class GetIcsDataCommand extends BaseCommand
{
    public GetIcsDataCommand(CommandListener listener, Account account, DraftInfo draftInfo)
    {
        super(AppConfig.getInstance().getPartUrl(), 75);
        params = new Bundle();
        count = draftInfo.localId;
        status = draftInfo.state;
        this.listener = listener;
        this.account = account;
        // The bundle carries the local id as uid, the body as partId and the subject as saveAs.
        params.putString("uid", String.valueOf(draftInfo.localId));
        addTagBundle(this.account, params);
        params.putString("partId", draftInfo.body);
        // Uri.encode percent-encodes the subject, so spaces and other reserved characters become
        // escape sequences.
        params.putString("saveAs", Uri.encode(draftInfo.subject));
    }

    @Override
    public void execute(Context context) throws BaseResponseHandler.ServiceException, JSONException
    {
        CalendarCardHandler handler = new CalendarCardHandler(account.getAccountId(), status, count);
        // Unlike the other commands here this one records no analytics.
        setErrorMessage(new PostTransaction(account, context, handler, buildUrl(null), getParams(), account.getHeaders()).execute(1));
        setActive(true);
        handleResponse(handler.getStatus());
    }

    @Override
    public String getName()
    {
        return "Get ICS Data";
    }
}
