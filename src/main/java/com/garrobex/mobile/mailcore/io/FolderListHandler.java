/*
 * Turns a server folder-list reply into a batch of content-provider operations that replace the
 * account's stored folders. buildOperationsFromArray validates the first object of the reply and
 * hands its "folders" array to parseFolders. parseFolders builds a MailFolder from each entry and
 * attaches filter timestamps. It then queues one delete of all the account's folder rows, followed
 * by one insert per folder. Each insert also queues low-watermark operations through
 * addFilterOperations, which is public and static and takes its own continuation and search
 * arguments.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class FolderListHandler extends BaseResponseHandler
{
    Account account;

    /**
     * Per-folder filter timestamps supplied by the caller, keyed by folder internal name and then
     * by filter id as a decimal string; may be null.
     */
    HashMap<String, HashMap<String, Long>> filterCounts;

    public FolderListHandler(Account account, HashMap<String, HashMap<String, Long>> filterCounts)
    {
        super(MailProviderContract.authority);
        this.account = account;
        this.filterCounts = filterCounts;
    }

    @Override
    public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray jsonObjectArray, ContentResolver resolver)
    {

        if (jsonObjectArray != null)
        {
            try
            {
                // Only the first element of the reply array is read; an empty array makes
                // getJSONObject throw, which surfaces as a RuntimeException.
                JSONObject jResponse = jsonObjectArray.getJSONObject(0);
                // When validation returns false no operations are produced, so the stored folders
                // stay as they are.
                if (validateResponse(jResponse))
                {
                    return parseFolders(jResponse.getJSONArray("folders"), resolver);
                }
            }
            catch (ServerException se)
            {
                throw se;
            }
            catch (Exception e1)
            {
                throw new RuntimeException(e1);
            }
        }
        return new ArrayList<ContentProviderOperation>();
    }

    public ArrayList<ContentProviderOperation> parseFolders(JSONArray foldersArray, ContentResolver resolver)
    {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        // A null or empty folder list yields an empty batch, so no delete is queued and the
        // existing folder rows survive.
        if (foldersArray != null && foldersArray.length() > 0)
        {
            try
            {
                // Keyed by internal name in arrival order. A repeated name replaces the earlier
                // folder object but keeps its first position, so for A, B, A the batch inserts the
                // second A with sortId 0 and B with sortId 1.
                LinkedHashMap<String, MailFolder> folderList = new LinkedHashMap<String, MailFolder>();

                for (int i = 0; i < foldersArray.length(); i++)
                {
                    // Each folder entry is itself a JSON array that MailFolder reads.
                    JSONArray folderArray = foldersArray.getJSONArray(i);
                    MailFolder folder = new MailFolder(folderArray, account.getAccountId(), account.getMailAuthority());

                    HashMap<String, Long> foldersFilter = null;
                    if (filterCounts != null)
                    {
                        if (filterCounts.containsKey(folder.getInternalName()))
                        {
                            foldersFilter = filterCounts.get(folder.getInternalName());
                        }
                    }

                    // Timestamps already stored for this folder are set first and the caller's
                    // filterCounts after, so where both exist the caller's map is the one set
                    // last.
                    HashMap<String, Long> dbFolderFilters = QueryHelper.getFilterTimestamps(resolver, folder.getInternalName(),
                            account.getAccountId());
                    if (dbFolderFilters != null)
                    {
                        folder.setFolderCounts(dbFolderFilters);
                    }

                    if (foldersFilter != null)
                        folder.setFolderCounts(foldersFilter);

                    folderList.put(folder.getInternalName(), folder);
                }

                // replace all folders of the account with the received list
                deleteAccountFolders(resolver, batch, String.valueOf(account.getAccountId()));

                // sortId records the position in folderList, starting at 0, so the stored order
                // follows the order the server sent.
                int sortId = 0;
                for (Map.Entry<String, MailFolder> entry : folderList.entrySet())
                {
                    insertFolder(resolver, batch, entry.getValue(), sortId);
                    sortId++;
                }

            }
            catch (Exception e)
            {
                // Any failure while building the batch discards it entirely; no partial list is
                // returned.
                throw new RuntimeException(e);
            }
        }
        return batch;
    }

    private void deleteAccountFolders(ContentResolver resolver, ArrayList<ContentProviderOperation> batch, String aid)
    {
        // One delete with selection aid=? removes every folder row of the account. It is added to
        // the batch before any insert, so applying the batch in order clears the old rows first.
        ContentProviderOperation.Builder cpo = ContentProviderOperation.newDelete(MailProviderContract.FolderColumns.contentUri);
        cpo.withSelection("aid=?", new String[] { aid });
        batch.add(cpo.build());
    }

    /**
     * Queues the insert for one folder, then a low-watermark delete when the folder reports no
     * messages, then its filter operations, in that order.
     */
    private void insertFolder(ContentResolver resolver, ArrayList<ContentProviderOperation> batch, MailFolder folder, int sortId)
    {
        try
        {
            ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(MailProviderContract.FolderColumns.contentUri);
            cpo.withValue("internal_name", folder.getInternalName());
            cpo.withValue("aid", folder.getCount());
            cpo.withValue("name", folder.getName2());
            cpo.withValue("parent_name", folder.getParentName());
            cpo.withValue("depth", folder.getDepth());
            cpo.withValue("is_permanent", folder.isPermanent() ? 1 : 0);
            cpo.withValue("unread_Count", folder.getUnreadCount());
            cpo.withValue("total_Count", folder.getTotalCount());
            cpo.withValue("folder_type", folder.getFolderType());
            cpo.withValue("can_be_moved", folder.canBeMoved() ? 1 : 0);
            cpo.withValue("provider_name", folder.getServerName());
            cpo.withValue("import_state", folder.getSortOrder());
            cpo.withValue("is_deleted", folder.isDeleted());
            cpo.withValue("is_system", folder.isSystem());
            cpo.withValue("is_hidden", folder.isHidden());
            cpo.withValue("no_select", folder.isNoSelect());
            cpo.withValue("no_display", folder.isNoDisplay());
            cpo.withValue("more", folder.isReady() ? 1 : 0);
            cpo.withValue("updated", folder.getUpdatedTime());
            cpo.withValue("sortId", sortId);
            batch.add(cpo.build());
            // an empty folder has no low watermarks left
            if (folder.getTotalCount() == 0)
            {
                String selection = "folder_internal_name=?  AND acccount_id=?";
                String[] selectionArgs = new String[] { folder.getInternalName(), "" + folder.getCount() };
                ContentProviderOperation.Builder cpoFi = ContentProviderOperation
                        .newDelete(MailProviderContract.LowWatermarkColumns.contentUri).withSelection(selection, selectionArgs);
                batch.add(cpoFi.build());
            }
        }
        catch (Exception e)
        {
            // A failure while building these operations is only printed; filter operations for the
            // folder are still queued below.
            e.printStackTrace();
        }
        addFolderFilters(resolver, batch, folder);
    }

    private void addFolderFilters(ContentResolver resolver, ArrayList<ContentProviderOperation> batch, MailFolder folder)
    {
        HashMap<String, Long> filters = folder.getFolderCounts();
        // Folder-list sync passes no continuation filter, a null context and a non-search flag.
        addFilterOperations(resolver, batch, folder.getInternalName(), folder.getCount(), filters, 0, null, false);
    }

    /**
     * For each filter with a positive timestamp, queues an insert into the low-watermark table
     * when no row exists for the folder, account and filter id, or otherwise an update of the
     * stored row by _id. Filters whose timestamp is null or not positive are skipped.
     */
    public static void addFilterOperations(ContentResolver resolver, ArrayList<ContentProviderOperation> batch, String folderName, int aid,
            HashMap<String, Long> filters, int continuationFilterId, String continuationContext, boolean isSearch)
    {
        if (filters != null)
        {
            Set<String> filterKeySet = filters.keySet();
            if (filterKeySet != null)
            {
                for (String mapKey : filterKeySet)
                {
                    Long timestamp = filters.get(mapKey);
                    if (timestamp != null && timestamp > 0)
                    {
                        // Filter keys must be decimal integers; a non-numeric key throws
                        // NumberFormatException here, outside the try below, and stops the loop.
                        int filterId = Integer.valueOf(mapKey);
                        // Looked up against the database when the batch is built, not when it is
                        // applied.
                        ContentValues filterInfo = QueryHelper.findFilterTimestamp(resolver, folderName, aid, filterId, false);
                        ContentProviderOperation.Builder filterCpo = null;
                        if (filterInfo == null)
                        {
                            filterCpo = ContentProviderOperation.newInsert(MailProviderContract.LowWatermarkColumns.contentUri);
                        }
                        else
                        {
                            filterCpo = ContentProviderOperation.newUpdate(MailProviderContract.LowWatermarkColumns.contentUri);
                            filterCpo.withSelection("_id=?", new String[] { "" + filterInfo.get("_id") });
                            Long dbTimestamp = filterInfo.getAsLong("timestamp");
                            // keep the older of the stored and the new timestamp
                            if (dbTimestamp != null && dbTimestamp > 0)
                            {
                                if (timestamp > 0)
                                {
                                    // Example: stored 1000 and new 1500 give 1000, so applying the
                                    // batch never moves a stored watermark to a later time.
                                    timestamp = timestamp > dbTimestamp ? dbTimestamp : timestamp;
                                }
                            }
                        }
                        try
                        {
                            filterCpo.withValue("filter", filterId);
                            if (timestamp > 0)
                                filterCpo.withValue("timestamp", timestamp);
                            filterCpo.withValue("folder_internal_name", folderName);
                            filterCpo.withValue("acccount_id", aid);
                            // The continuation context is written only for the stack folders, and
                            // only on the filter whose id equals continuationFilterId; other rows
                            // get no value for it in this operation.
                            if (folderName.equals("com.garrobex.mobile.mailcore.stack")
                                    || folderName.startsWith("__alto.user.stack__"))
                            {
                                if (continuationFilterId == filterId)
                                    filterCpo.withValue("continuation_context", continuationContext);

                            }
                            filterCpo.withValue("is_search", isSearch ? 1 : 0);

                            batch.add(filterCpo.build());
                        }
                        catch (Exception e)
                        {
                            // A failure here drops only this filter's operation; the remaining
                            // filters are still processed.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

}
