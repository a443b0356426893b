/*
 * Turns a server classifications response into provider insert operations, one per classification
 * entry. buildOperationsFromArray reads the first object of the response array, checks it with
 * validateResponse and passes its "classifications" array to buildClassificationOperations. That
 * method builds a FolderRecord for the session's account from each entry and queues an insert
 * through addClassificationInsert. The operations are returned to the caller, not applied here.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.FolderRecord;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.ClassificationColumns;
import com.garrobex.mobile.mailcore.account.Account;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassificationsHandler extends BaseResponseHandler {

    /**
     * Grows across calls and is never reset. It also counts entries whose insert failed inside
     * addClassificationInsert, because that method swallows its exception.
     */
    private int processedCount = 0;
    Account session;

    public ClassificationsHandler(Account session) {
        super(MailProviderContract.authority);
        this.session = session;
    }

    @Override
    public ArrayList<ContentProviderOperation> buildOperationsFromArray(
            JSONArray response, ContentResolver cr) {

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        try {
            if (response != null) {
                // Only index 0 is read. An empty array makes getJSONObject throw, and that
                // surfaces as a RuntimeException below.
                JSONObject obj = response.getJSONObject(0);
                if (validateResponse(obj)) {
                    JSONArray list = obj.optJSONArray("classifications");
                    if (list != null) {
                        operations = buildClassificationOperations(list, cr);
                    }
                }
            }
        } catch (ServerException e) {
            // Server errors pass through unchanged, while every other failure is wrapped.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return operations;
    }

    public ArrayList<ContentProviderOperation> buildClassificationOperations(JSONArray array, ContentResolver cr) {

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject msg = array.getJSONObject(i);
                FolderRecord f = new FolderRecord(session.getAccountId(), msg);
                addClassificationInsert(cr, operations, f);

                processedCount++;
            }

        } catch (Exception e) {
            Logger2.error("MailCore - ClassificationsHandler", "Exception parsing classifications list : " + e.toString());
            // One bad entry aborts the whole list, and the operations built so far are lost with
            // the exception.
            throw new RuntimeException(e);
        }

        return operations;
    }


    private void addClassificationInsert(ContentResolver cr, ArrayList<ContentProviderOperation> operations, FolderRecord f) {
        ContentProviderOperation.Builder builder;

        builder = ContentProviderOperation.newInsert(ClassificationColumns.contentUri);

        try {
            builder.withValue("aid", f.getAccountId());
            builder.withValue("tid", f.getId());
            builder.withValue("type", f.getType());
            builder.withValue("name", f.getName());
            builder.withValue("display_name", f.getDisplayName());
            builder.withValue("count", f.getCount());
            builder.withValue("count_unread", f.getUnreadCount());
            // Flags are stored as 1 or 0, not booleans.
            builder.withValue("no_move", f.isNoMove() ? 1 : 0);
            builder.withValue("no_rename", f.isNoRename() ? 1 : 0);

            operations.add(builder.build());
        } catch (Exception e) {
            // A failure here only prints the trace, so that entry gets no insert while the loop
            // continues.
            e.printStackTrace();
        }
    }

    public int getProcessedCount() {
        return processedCount;
    }


}
