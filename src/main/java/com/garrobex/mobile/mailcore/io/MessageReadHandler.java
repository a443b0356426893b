/*
 * Turns the server's get-message response into local database changes. buildOperations parses the
 * JSON array with Gson and takes its first element. When the status is valid and the uid is
 * non-zero, it queues an insert or update of the message-body row and updates the message row
 * directly. It also queues attachment rows for a newly inserted message and, for sent messages,
 * queues sender records. The queued ContentProviderOperations are returned for the caller to
 * apply, so lookups such as findMessageId see the database as it was before they run. Responses
 * longer than LARGE_STRING_LOWER_LIMIT have their bodies written to account files instead of body
 * columns. conversationId and icsAttachment are filled during the call and read back through the
 * getters afterward.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.DraftInfo;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.cache.Utils;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.io.gsonmodel.GetMessageResponse;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class MessageReadHandler extends BaseResponseHandler {
    Account account;
    boolean storeBodies;
    Context context;
    boolean parseCalendar;
    /**
     * Set only when parseCalendar is on and the message was newly inserted; it holds the last .ics
     * attachment seen and otherwise stays null.
     */
    DraftInfo icsAttachment;
    String conversationId;

    public MessageReadHandler(Account account, boolean storeBodies,
                              Context context, boolean parseCalendar) {
        super(MailProviderContract.authority);
        this.account = account;
        this.storeBodies = storeBodies;
        this.context = context;
        this.parseCalendar = parseCalendar;
    }

    public DraftInfo getIcsAttachment() {
        return icsAttachment;
    }

    /**
     * Responses longer than this many characters keep their bodies in files, not in the body
     * columns.
     */
    static final int LARGE_STRING_LOWER_LIMIT = 200000;
    /**
     * 1*1024*1024 = 1048576 characters; longer responses are parsed through a JsonReader instead
     * of directly from the String.
     */
    static int MAX_PARSE_LENGTH = 1*1024*1024;

    /**
     * Null and empty give false; a length of exactly 200000 gives false, and 200001 gives true.
     */
    static boolean isLargeString(String string) {
        return (!TextUtils.isEmpty(string) && string.length() > LARGE_STRING_LOWER_LIMIT);
    }
    /**
     * Writes the HTML body to <root>.html and the plain text to <root>.txt, with the root built
     * from aid and the gid, so aid 3 and gid "987" give "3_987". The returned root is stored as
     * the message filename, which makes upsertMessage leave the body columns empty. An IOException
     * from either write propagates.
     */
    String saveBodyFiles(GetMessageResponse i, int aid)
            throws IOException {
        String fileRoot = aid + "_" + i.getGid();
        Utils.writeAccountFile(context, aid, fileRoot + ".html", i.body);
        Utils.writeAccountFile(context, account.getAccountId(),
                fileRoot + ".txt", i.textPlain);

        return fileRoot;
    }

    @Override
    public ArrayList<ContentProviderOperation> buildOperations(String data,
                                                               ContentResolver resolver)  throws ServerException {
        ArrayList<ContentProviderOperation> opArray = new ArrayList<ContentProviderOperation>();

        JsonReader reader = null;
        StringReader sr = null;
        try {
            // Null or empty data yields an empty list without any parsing.
            if (TextUtils.isEmpty(data)) {
                return opArray;
            }

            ArrayList<GetMessageResponse> messages = null;
            final Gson gson = new Gson();
            if (data.length() > MAX_PARSE_LENGTH) {
                sr = new StringReader(data);
                reader = new JsonReader(sr);
                messages = gson.fromJson(reader,
                        new TypeToken<ArrayList<GetMessageResponse>>() {
                        }.getType());
            }
            else {
                messages = gson.fromJson(data,
                        new TypeToken<ArrayList<GetMessageResponse>>() {
                        }.getType());
            }
            // Only the first element of the array is used; an empty array makes get(0) throw,
            // which surfaces as a RuntimeException below.
            GetMessageResponse i = messages.get(0);

            if(validateStatus(i.isSuccess, i.errCode, i.error, data)) {
                // Captured before the lid check, so getConversationId reports the cid even when
                // lid is 0 and nothing is queued.
                conversationId = i.cid;
                // A non-numeric uid throws NumberFormatException, which is wrapped in a
                // RuntimeException.
                int lid = Integer.parseInt(i.uid);

                if (lid != 0) {
                    // The filename must be set before processMessage so that upsertMessage writes
                    // empty body columns.
                    if(isLargeString(data))
                        i.setFileName(saveBodyFiles(i, account.getAccountId()));

                    processMessage(resolver, opArray, data, account.getAccountId(),
                            lid, i);
                    // Queued after the message operations, so sender inserts follow the message in
                    // opArray.
                    processSenders(resolver, opArray, i);
                }
            }

        } catch (ServerException ex) {
            throw ex;
        }
        catch (Exception ex) {
            Logger2.error("MessageReadHandler", ex.toString());
            throw new RuntimeException(ex);
        } catch (OutOfMemoryError err) {
            // OutOfMemoryError is not an Exception, so it reaches this handler; the message
            // carries the heap figures from getMemoryInfo, and a collection is requested before
            // rethrowing.
            String errMsg = "MessageReadHandler:parse(), OutOfMemoryError. "+getMemoryInfo();
            System.gc();
            throw new RuntimeException(errMsg);
        } finally {
            // reader and sr are non-null only on the streaming path; closing the JsonReader also
            // closes the StringReader, and a second close of a StringReader has no effect.
            try { if (reader != null) reader.close(); } catch (IOException ex) {}
            if (sr != null) sr.close();
        }
        return opArray;
    }

    /**
     * Reports whole megabytes by integer division: a 268435456-byte maximum and 104857600 bytes in
     * use give "runtime.maxMemory:256MB/used:100MB". Returns an empty string if reading the
     * runtime fails.
     */
    public static String getMemoryInfo() {
        String memInfo ="";
        try {
            Runtime rt = Runtime.getRuntime();
            long used = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
            memInfo = "runtime.maxMemory:"+rt.maxMemory() / (1024 * 1024) + "MB/used:"+used+"MB";
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return memInfo;
    }

    /**
     * Returns false only when i is null, otherwise true whether or not the message row was found.
     * The body row is queued first; the message row update then runs immediately, before the
     * queued operations are applied.
     */
    public boolean processMessage(ContentResolver resolver,
                                   ArrayList<ContentProviderOperation> opArray,
                                   String data, int aid, int lid,
                                   GetMessageResponse i) {
        if (i == null) {
            return false;
        }

        boolean inserted = upsertMessage(resolver, aid, true, i, data,
                opArray, i.getGid());

        ContentValues values = new ContentValues();
        values.put("assetname",
                i.getAssetName());
        values.put("asset_content_type",
                i.getAssetContentType());
        values.put("date",
                i.receivedTime);
        // cid is put only when non-empty, so a missing cid does not overwrite the stored one.
        if(!TextUtils.isEmpty(i.cid))
            values.put("cid", i.cid);


        int rows = resolver.update(MailProviderContract.MessageColumns.updateUri,
                values, "lid=? AND aid=?",
                new String[]{"" + lid, "" + aid});

        // A missing message row is only logged; the body, parts and calendar steps still go ahead.
        if (rows <= 0) {
            Logger2.error("MessageReadHandler",
                    "processMessage(), message does not exists, aid:"+aid+", lid:"+lid);
        }

        // a newly inserted message gets its parts saved
        if(inserted) {
            // Parts are stored only for a newly inserted body row, so an update leaves existing
            // attachment rows alone. A non-numeric gid throws NumberFormatException.
            int messageId = new Integer(i.getGid());
            // save message parts
            processParts(resolver, aid, i, opArray, lid, messageId, i.cid);

            if (parseCalendar) {
                if (i.attachments != null && i.attachments.length > 0) {
                    for (GetMessageResponse.Attachment a : i.attachments) {
                        // Each .ics match overwrites the previous one, so when there are several,
                        // the last in the array is kept.
                        if (a.name.endsWith(".ics")) {
                            icsAttachment = new DraftInfo(account.getAccountId(),
                                    lid, messageId, a.id, a.url, a.name);
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns the _id of the body row with this gid and aid, or 0 when none exists or the query
     * throws; callers treat any value <= 0 as absent.
     */
    static int findMessageId(ContentResolver resolver, int aid, String gid) {
        int fid = 0;
        Cursor cursor = null;

        try {
            cursor = resolver.query(MailProviderContract.MessageBodyColumns.contentUri,
                    new String[]{"_id"},
                    "gid=? and AID=?",
                    new String[]{gid, ""+aid}, null);

            if (cursor != null && cursor.moveToFirst()) {
                fid = cursor.getInt(cursor
                        .getColumnIndex("_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fid;
    }

    /**
     * Attachments are always stored with existingMessage false. Inlines pass true only when they
     * have a contentId, which makes upsertAttachment record it and set att_type 1. Null or empty
     * arrays are skipped.
     */
    public static void processParts(ContentResolver resolver, int aid,
                                    GetMessageResponse response,
                                    ArrayList<ContentProviderOperation> opArray,
                                    int lid, int gid, String cid) {
        if (response == null) {
            return;
        }

        if (response.attachments != null && response.attachments.length > 0) {
            for (GetMessageResponse.Attachment a : response.attachments) {
                upsertAttachment(resolver, aid, lid, gid, cid, false, a, opArray);
            }
        }

        if (response.inlines != null && response.inlines.length > 0) {
            for (GetMessageResponse.Inline i : response.inlines) {
                if (TextUtils.isEmpty(i.contentId))
                    upsertAttachment(resolver, aid, lid, gid, cid, false, i, opArray);
                else
                    upsertAttachment(resolver, aid, lid, gid, cid, true, i, opArray);
            }
        }
    }

    /**
     * Queues one operation: an insert when findMessageId finds no row for gid and aid, otherwise
     * an update by _id. Returns true only for the insert. Each call rewrites every listed column,
     * including cardinfo cleared to null and isLocalDraft set to 0.
     */
    public static boolean upsertMessage(ContentResolver resolver, int aid,
                                        boolean isForceUpsert, GetMessageResponse i,
                                        String data, ArrayList<ContentProviderOperation> opArray,
                                        String gid) {
        int id = findMessageId(resolver, aid, gid);
        ContentProviderOperation.Builder b;
        boolean insert = false;
        if (id <= 0) {
            b = ContentProviderOperation
                    .newInsert(com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageBodyColumns.contentUri);
            insert = true;
        } else {
            Logger2.debug("MessageReadHandler", "Updating record:"+gid);
            b = ContentProviderOperation
                    .newUpdate(com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageBodyColumns.contentUri);
            b.withSelection("_id=?", new String[] { ""
                            + id
            });
        }
        b.withValue("isfromme",
                (i.isFromMe ? 1 : 0));
        b.withValue("isdraft",
                (i.isDraft ? 1 : 0));
        b.withValue("cardinfo", null);

        b.withValue("isLocalDraft",
                0);

        b.withValue(
                "has_link_and_images",
                (i.hasLinksAndImages ? 1 : 0));
        b.withValue("HASINLINE",
                (i.hasInlines ? 1 : 0));
        b.withValue("hasattachment",
                (i.hasAttachments ? 1 : 0));
        b.withValue("isknownsender",
                (i.knownSender ? 1 : 0));
        b.withValue("bcc",
                serializeBcc(i.bcc));
        b.withValue("cc", serializeCc(i.cc));
        b.withValue("recepient",
                serializeTo(i.to));
        b.withValue("aid", aid);
        b.withValue("attachmentcount",
                i.getAttachmentCount());
        b.withValue("assetname",
                Utils.getFileName(i.getAssetName()));
        b.withValue("asset_content_type",
                i.getAssetContentType());
        b.withValue("cid", i.cid);

        b.withValue("fromname",
                i.getFromName());
        b.withValue("fromemail",
                i.getFromEmail());
        b.withValue("bccname",
                i.getBccName());
        b.withValue("bccemail",
                i.getBccEmail());
        b.withValue("ccname",
                i.getCcName());
        b.withValue("ccemail",
                i.getCcEmail());
        b.withValue("toname",
                i.getToName());
        b.withValue("toemail",
                i.getToEmail());
        b.withValue("isplaintext",
                (i.isPlain ? 1 : 0));

        // With a filename, the bodies live in files written by saveBodyFiles, so the columns are
        // set to empty strings.
        if (TextUtils.isEmpty(i.getFileName())) {
            b.withValue(
                    "htmlbody",
                    i.body);
            b.withValue("plaintextbody", i.textPlain);

        } else {
            b.withValue(
                    "htmlbody",
                    "");
            b.withValue("plaintextbody", "");
        }

        // The snippet is written only when non-empty, so an update keeps any snippet already
        // stored.
        if (i.getSnippet() != null && !i.getSnippet().isEmpty()) {
            b.withValue(
                    "snippet",
                    i.getSnippet());
        }

        // The complete raw response string is stored with the message.
        b.withValue("msg", data);

        b.withValue("subject", i.subject);
        b.withValue("gid",
                i.uniqueId);
        // Throws NumberFormatException if uid is not numeric.
        b.withValue("lid",
                Integer.parseInt(i.uid));
        b.withValue("reply_to",
                i.replyToAddrs);
        b.withValue("filename",
                i.getFileName());
        b.withValue("can_unsubscribe", i.canUnsubscribe ? 1 : 0);
        opArray.add(b.build());

        return insert;
    }

    /**
     * Looks up the attachment row by part_id, gid and aid. It then queues either an insert
     * carrying those keys and an empty filename, or an update by _id that leaves them and filename
     * unchanged. existingMessage true requires a GetMessageResponse.Inline, because content_id is
     * read through a cast.
     */
    private static void upsertAttachment(ContentResolver resolver, int aid,
                                         int lid, int gid, String cid,
                                         boolean existingMessage,
                                         GetMessageResponse.Attachment a,
                                         ArrayList<ContentProviderOperation> opArray) {
        int id = -1;
        Cursor cursor = resolver.query(
                com.garrobex.mobile.mailcore.provider.MailProviderContract.AttachmentColumns.contentUri,
                com.garrobex.mobile.mailcore.provider.MailProviderContract.AttachmentColumns.idProjection,
                "part_id=? AND gid=? AND aid=?", new String[] { "" + a.id, "" + gid, "" + aid },
                null);
        if (cursor != null && cursor.moveToFirst()) {
            id = cursor
                    .getInt(cursor.getColumnIndex("_id"));
        }
        if (cursor != null) {
            cursor.close();
        }

        ContentProviderOperation.Builder b;
        if (id == -1) {
            // insert
            b = ContentProviderOperation
                    .newInsert(com.garrobex.mobile.mailcore.provider.MailProviderContract.AttachmentColumns.contentUri);
            b.withValue(
                    "part_id",
                    a.id);
            b.withValue(
                    "gid",
                    gid);
            b.withValue(
                    "aid",
                    aid);

            b.withValue(
                    "filename",
                    "");
        } else {
            // update
            b = ContentProviderOperation
                    .newUpdate(com.garrobex.mobile.mailcore.provider.MailProviderContract.AttachmentColumns.contentUri);
            b.withSelection(
                    "_id=?", new String[] { "" + id });

        }

        //Strip out directory prefix from name if present. We are only interested in filename
        String fullPath = a.name;
        // Keeps the text after the last slash, so "docs/q1/report.pdf" becomes "report.pdf". A
        // name with no slash, or one ending in a slash such as "dir/", is kept whole.
        int dirIndex = fullPath.lastIndexOf("/");
        if (dirIndex >= 0 && dirIndex < fullPath.length() - 1) {
            fullPath = fullPath.substring(dirIndex + 1);
        }

        b.withValue(
                "name",
                fullPath);
        b.withValue(
                "base_type",
                a.baseType);
        b.withValue(
                "sub_type",
                a.subType);

        if(existingMessage) {
            b.withValue(
                    "content_id",
                    ((GetMessageResponse.Inline)a).contentId);
        }
        else {
            b.withValue(
                    "content_id", null);
        }
        // att_type is 1 for inlines that have a content id and 0 for everything else.
        b.withValue(
                "att_type",
                existingMessage ? 1 : 0);
        b.withValue(
                "has_view",
                0);
        b.withValue(
                "size",
                a.size);
        b.withValue(
                "is_forwarded",
                0);
        b.withValue("cid", cid);

        opArray.add(b.build());
    }

    /**
     * Serializes each element with BccSerializer; returns null if serialization throws.
     */
    static String serializeBcc(GetMessageResponse.Bcc[] bccList) {
        String string = null;
        try {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(GetMessageResponse.Bcc.class,
                    new GetMessageResponse.BccSerializer());
            Gson gson = builder.create();
            string = gson.toJson(bccList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return string;
    }

    /**
     * Same as serializeBcc, using CcSerializer for the Cc entries.
     */
    static String serializeCc(GetMessageResponse.Cc[] ccList) {
        String string = null;
        try {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(GetMessageResponse.Cc.class,
                    new GetMessageResponse.CcSerializer());
            Gson gson = builder.create();
            string = gson.toJson(ccList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return string;
    }

    /**
     * Same as serializeBcc, using ToSerializer for the To entries.
     */
    static String serializeTo(GetMessageResponse.To[] toList) {
        String string = null;
        try {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(GetMessageResponse.To.class,
                    new GetMessageResponse.ToSerializer());
            Gson gson = builder.create();
            string = gson.toJson(toList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return string;
    }

    /**
     * Runs only for sent messages. Every To, Cc and Bcc recipient gets an insert op built by
     * QueryHelper, all with the same timestamp, and null recipient arrays are skipped. Any
     * exception is logged and swallowed, so a sender failure does not fail the message read, and
     * ops added before it stay in opArray.
     */
    void processSenders(ContentResolver resolver,
                         ArrayList<ContentProviderOperation> opArray,
                         GetMessageResponse i) {
        try {
            if (i.isSentMessage()) {

                long ts = System.currentTimeMillis();

                if (i.to != null) {
                    for (GetMessageResponse.To t : i.to) {
                        QueryHelper.addSenderInsertOp(opArray, account, t.getName(),
                                t.getEmail(), ts, resolver);
                    }
                }

                if (i.cc != null) {
                    for (GetMessageResponse.Cc c : i.cc) {
                        QueryHelper.addSenderInsertOp(opArray, account, c.getName(),
                                c.getEmail(), ts, resolver);
                    }
                }

                if (i.bcc != null) {
                    for (GetMessageResponse.Bcc b : i.bcc) {
                        QueryHelper.addSenderInsertOp(opArray, account, b.getName(),
                                b.getEmail(), ts, resolver);
                    }
                }
            }
        } catch (Exception ex) {
            Logger2.error("MessageReadHandler",
                    "processSenders(), Error saving senders " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Null until buildOperations has accepted a response; after that it holds the cid of the first
     * message, which may itself be null.
     */
    public String getConversationId() {
        return conversationId;
    }
}
