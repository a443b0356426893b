/*
 * Runs a paged asset sync for each account and asset type. doAssetsSync reads the account's stored
 * indexed tag, marks the (account, type) state as syncing, and queues a SyncAssetsRequest.
 * onCommandResult handles command 50: while more pages remain it queues the next one with the
 * page's context token, and on the last page it saves the new tag and marks the state idle.
 * Failures, enqueue errors and server-changed results reset the state. Every outcome is reported
 * through host.getCallbacks().onAssetSyncResult with success and reset flags. updateAssets
 * separately sets the hidden-until flag of the given assets' cards.
 */
package com.garrobex.mobile.mailcore.account;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.garrobex.mobile.mailcore.MailError;
import com.garrobex.mobile.mailcore.MailProvider;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.command.SyncAssetsRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncAssetsManager implements BaseCommand.CommandListener
{

    /**
     * Holds one SyncState per (account id, asset type). State 1 means a request is in flight and
     * state 0 means idle; entries are created by doAssetsSync and never removed.
     */
    HashMap<Pair<Integer, Integer>, SyncManager.SyncState> syncStates;
    MailProvider host;

    public SyncAssetsManager(MailProvider mailProvider)
    {
        this.host = mailProvider;
        syncStates = new HashMap<Pair<Integer, Integer>, SyncManager.SyncState>();
    }

    /**
     * A pair with no state yet is left alone. Otherwise its last sync time and state are zeroed,
     * so the next doAssetsSync can start a request.
     */
    public void resetSyncState(int accountId, int assetType)
    {
        if(syncStates != null)
        {
            SyncManager.SyncState state = syncStates.get(new Pair<Integer, Integer>(accountId, assetType));
            if(state != null)
            {
                state.setLastSyncTime(0L);
                state.setState(0);
            }
        }

    }

    /**
     * Runs doAssetsSync for each account of the host's account manager, one after another under
     * this object's lock.
     */
    public synchronized void syncAll(int assetType)
    {
        for(Account account : host.getAccountManager2().getAccounts())
        {
            doAssetsSync(account, assetType);
        }
    }

    /**
     * True only for an account with a positive id whose stored indexed tag for this asset type is
     * non-empty.
     */
    boolean hasAtag(Account acc, int asset)
    {
        if(acc != null && acc.getAccountId() > 0)
        {
            String atag = acc.readIndexedTag(host.getContext(), asset);
            if(TextUtils.isEmpty(atag))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        return false;
    }

    public synchronized void doAssetsSync(final Account acc, final int assetType)
    {
        Logger2.debug("SyncAssetsManager", "doAssetsSync: " + acc.getEmail() + " type " + assetType);

        if(!hasAtag(acc, assetType))
        {
            Logger2.debug("SyncAssetsManager", "doAssetsSync: " + acc.getEmail() + " type " + assetType + " No atag");
            return;
        }

        if(!host.isOnline())
            return;

        if(acc == null)
            return;

        int accountId = acc.getAccountId();
        String aTag = acc.readIndexedTag(host.getContext(), assetType);

        // A missing state is created and stored before use, so later results for this pair find
        // it.
        SyncManager.SyncState state = syncStates.get(new Pair<Integer, Integer>(accountId, assetType));

        if(state == null)
        {
            state = new SyncManager.SyncState(accountId);
            syncStates.put(new Pair<Integer, Integer>(accountId, assetType), state);
        }

        if(accountId > 0 && !TextUtils.isEmpty(aTag))
        {
            if(state != null)
            {
                // A sync marked running for more than 120000 ms (two minutes) counts as stuck and
                // is set idle. For example, one started 130 s ago is restarted here.
                if(state.isSyncing() && System.currentTimeMillis() - state.getSyncStartTime() > 120000L)
                {
                    // force sync if current one is stuck for too long
                    state.setState(0);
                }

                if(!state.isSyncing())
                {
                    Logger2.debug("SyncAssetsManager", "doAssetsSync aTag: " + aTag);

                    // The state becomes syncing, with its start time, only if the request was
                    // accepted. A failed enqueue has already reset the state and reported the
                    // failure.
                    if(enqueueSync(acc, assetType, null, aTag))
                    {
                        state.setState(1);
                        state.setSyncStartTime(System.currentTimeMillis());
                    }
                }
                else
                {
                    // While a sync is running, callers are told success without a reset and no
                    // second request is queued.
                    requestSync(true, acc, assetType, false);
                }
            }
        }
        else if(accountId > 0 && TextUtils.isEmpty(aTag))
        {
            state.setState(0);
            state.setLastSyncTime(0L);
            acc.saveIndexedTagForAccount(null, assetType);
            requestSync(false, acc, assetType, true); // this will force a reset

            Logger2.error("SyncAssetsManager", "Sync not possible, atag missing for asset type: " + assetType + ", triggtering reset");
        }

    }

    /**
     * Only reports to the host callbacks. It does not queue any request.
     */
    void requestSync(boolean success, Account acc, int type, boolean reset)
    {
        host.getCallbacks().onAssetSyncResult(acc, type, success, reset);
    }

    /**
     * Each page asks for at most 200 items. contextToken is null for the first page and the previous
     * page's context token after that.
     */
    private boolean enqueueSync(Account acc, int type, String contextToken, String atag)
    {
        final int BACKGROUND_MAX_ITEMS = 200;
        SyncAssetsRequest req =
                new SyncAssetsRequest(this, acc, type, atag, contextToken, BACKGROUND_MAX_ITEMS);
        // A return of 0 from execute means the request was queued. Any other value is a failure.
        int qRet = host.getCommandQueue().execute(req, false);

        // if enqueue failed, then clear sync status so that it can retry later
        if(qRet != 0)
        {
            resetSyncState(acc.getAccountId(), type);
            requestSync(false, acc, type, false);
        }

        return qRet == 0;
    }

    @Override
    public void onCommandResult(BaseCommand req, boolean success, int errorCode, String tag, String value)
    {
        // Results with errorCode -1000 are ignored, and no state changes.
        if(errorCode == -1000)
            return;
        Context context = host.getContext();
        switch(req.getCommandId())
        {

        case 50:

            final SyncAssetsRequest asyncAssetReq = (SyncAssetsRequest)req;

            int type = asyncAssetReq.getType();

            int accountId = asyncAssetReq.getAccountId();

            // The state is looked up by the request's account id and type. doAssetsSync created it
            // before queuing the first page.
            SyncManager.SyncState state = syncStates.get(new Pair<Integer, Integer>(accountId, type));

            // A changed result clears the stored tag and reports a reset. The success or failure
            // handling below still runs for the same result.
            if(asyncAssetReq.getChanged())
            {
                state.setState(0);
                state.setLastSyncTime(0L);
                req.getAccount().saveIndexedTagForAccount(null, type);
                requestSync(false, req.getAccount(), type, true); // this will reset
                Logger2.error("SyncAssetsManager", "Sync failed, resetting assets type " + type);
            }

            if(success)
            {

                // For more pages, the next request continues from this page's context token and keeps
                // the stored tag unchanged.
                if(asyncAssetReq.getHasMore())
                {
                    final String atag = req.getAccount().readIndexedTag(context, type);
                    enqueueSync(asyncAssetReq.getAccount(), type, asyncAssetReq.getContextToken(),
                                atag);
                }
                else
                {
                    Logger2.debug("SyncAssetsManager", "Asset Sync Complete for "
                                                                        + type + " new tag "
                                                                        + asyncAssetReq.getSyncTag());

                    // The sync tag replaces the stored tag only when it is non-empty; otherwise
                    // the old tag stays.
                    if(!TextUtils.isEmpty(asyncAssetReq.getSyncTag()))
                    {
                        asyncAssetReq.getAccount().saveIndexedTag(context,
                                                                  asyncAssetReq.getSyncTag(),
                                                                  type);
                    }
                    // The last sync time is recorded and the state set idle only after the final
                    // page, so syncing stays set across a chain of pages.
                    state.setLastSyncTime(System.currentTimeMillis());
                    state.setState(0);
                    requestSync(success, req.getAccount(), type, false);
                }
            }
            else
            {
                // Error code 2 goes to the account error handlers with the host's own lookup of
                // the account. Other codes go to onCommandError. In both cases the state is then
                // zeroed and the failure is reported.
                if(errorCode == 2)
                {
                    host.recordAccountError(value);
                    host.handleAccountError(host.getAccountManager2().findAccountById(req.getAccountId()), value);
                }
                else
                {
                    host.onCommandError(errorCode);
                }

                state.setState(0);
                state.setLastSyncTime(0L);
                requestSync(success, req.getAccount(), type, false);
            }

            // Failures are also reported to the host as a MailError of kind 3, carrying the code,
            // value, tag and request token. For code 2 the value is set as its message as well.
            if(!success)
            {
                final MailError error = new MailError(3, errorCode, value, tag, req.getToken());
                if(errorCode == 2)
                {
                    error.setMessage(value);
                }

                host.reportError(error);
            }
            break;

        }

    }
    
    
    
    /**
     * Sets or clears the hidden-until flag of the cards of the given assets, by asset id.
     */
    public void updateAssets(ArrayList<MailAttachment> assets, boolean hideUntil)
    {
        // Asset ids are collected in list order and passed in one call. An empty list still calls
        // QueryHelper with no ids.
        ArrayList<String> assetIds = new ArrayList<String>();
        for(MailAttachment asset : assets)
        {
            assetIds.add(asset.getAssetId());
        }
        QueryHelper.setAssetsHiddenUntil(host.getContext(), assetIds, hideUntil);
    }
}
