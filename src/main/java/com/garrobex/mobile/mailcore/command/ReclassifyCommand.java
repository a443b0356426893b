/*
 * Sends user feedback that moves messages from one classification to another as a UserFeedBack
 * RPC. The first constructor builds one feedbackInfo entry per selected message, and the second
 * replays a stored request; both store the payload as a one-element JSON array under the requests
 * parameter. execute posts that payload with a ReclassifyHandler and then hands the handler's
 * status to handleResponse, which notifies the listener.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.ReclassifyHandler;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

/**
 * This is a class to create json string and pass it to User feedbacks endpoint
 */
public class ReclassifyCommand extends BaseCommand {
    protected static String commandName = "CommandSendFeedback";

    public static String CLIENT_VERSION_KEY = "clientVersion";
    public static String TYPE_KEY = "type";
    public static String MID_KEY = "mid";
    public static String SENDER_KEY = "sender";
    public static String TIMESTAMP_KEY = "timeStamp";
    public static String LOG_FEEDBACK_ONLY_KEY = "logFeedbackOnly";
    public static String FEEDBACK_INFO_KEY = "feedbackInfo";
    public static String STACK_KEY = "stack";
    public static String SOURCE_CLASSIFICATION_KEY = "sourceClassification";
    public static String DESTINATION_CLASSIFICATION_KEY = "destinationClassification";
    public static String SOURCE_CLASSIFICATION_ID_KEY = "sourceClassificationId";
    List<SelectedMessage> selectedMessages;
    String sourceClassification;
    String destinationClassification;
    boolean logFeedbackOnly;

    @Override
    public String getName() {
        return "Reclassify";
    }

    /**
     * An empty source classification becomes NONE in the field, which is the value that both the
     * entries and ReclassifyHandler receive.
     */
    public ReclassifyCommand(CommandListener listener, Account account, List<SelectedMessage> selectedMessages, String clientVersion,
            String sourceClassficiation, String destinationClassficiation, int sourceClassficiationId, boolean logFeedbackOnly) {
        super(AppConfig.getInstance().getRpcUrl(), 85);

        params = new Bundle();
        this.listener = listener;
        this.account = account;
        sourceClassification = sourceClassficiation;
        destinationClassification = destinationClassficiation;
        if (TextUtils.isEmpty(sourceClassficiation)) {
            sourceClassification = "NONE";
        }
        this.selectedMessages = selectedMessages;
        this.logFeedbackOnly = logFeedbackOnly;

        try {
            JSONArray feedBackInfo = new JSONArray();
            JSONObject  item;
            SelectedMessage sel;
            for(int i=0;i<selectedMessages.size();i++){
                sel= selectedMessages.get(i);
                item=new JSONObject();
                // The emptiness test reads the field while the written value comes from the
                // parameter; both hold the same destination, and an empty one is sent as NONE.
                if (!TextUtils.isEmpty(destinationClassification)) {
                    item.put(DESTINATION_CLASSIFICATION_KEY, destinationClassficiation);
                }else{
                    item.put(DESTINATION_CLASSIFICATION_KEY, "NONE");
                }
                item.put(MID_KEY, sel.getMessageId());
                item.put(SOURCE_CLASSIFICATION_KEY, sourceClassification);
                // A negative id, such as -1, is sent as the string NONE instead of a number.
                if(sourceClassficiationId >= 0){
                    item.put(SOURCE_CLASSIFICATION_ID_KEY, sourceClassficiationId);
                }else{
                    item.put(SOURCE_CLASSIFICATION_ID_KEY, "NONE");
                }
                // Each entry is stamped with its own current time in ms.
                item.put(TIMESTAMP_KEY, new Date().getTime());
                item.put(SENDER_KEY, !TextUtils.isEmpty(sel.getFromName()) ? sel.getFromName() : "");
                feedBackInfo.put(item);
            }

            json.put(FEEDBACK_INFO_KEY, feedBackInfo);
            json.put("action", "UserFeedBack");
            json.put(TYPE_KEY, STACK_KEY);
            json.put(CLIENT_VERSION_KEY, clientVersion);
            json.put(LOG_FEEDBACK_ONLY_KEY, logFeedbackOnly);

            // The tag goes at the top level of the request, not into each entry.
            BaseCommand.addTagParam(this.account, this.json);
        }catch(Exception e){
            Logger2.error(commandName, " Error processing feedback parameters " + e.toString());
        }

        try {
            Logger2.info(commandName, "stack feedback request " + json.toString(2));
        } catch (Exception e) {

        }


        //Append a single operation with brackets
        params.putString("requests", "[" + json.toString() + "]");
    }

    /**
     * Replay constructor: request is an outer JSON object whose request field is itself a JSON
     * string, such as {"request":"{\"action\":\"UserFeedBack\"}"}. When a tag is added, the
     * re-serialized inner object is sent; otherwise the whole outer string is wrapped as is,
     * including when parsing fails. The classifications and selectedMessages stay null in this
     * case.
     */
    public ReclassifyCommand(CommandListener listener, long timestamp, Account account, String request) {

        super(AppConfig.getInstance().getRpcUrl(), 85);
        this.account = account;
        boolean hasTag = false;
        try{

            json = new JSONObject(request);
            String newrequest = json.optString("request");
            json = new JSONObject(newrequest);
            hasTag = BaseCommand.addTagParam(this.account, this.json);

        }catch(Exception e){
            e.printStackTrace();
        }
        setTimestamp(timestamp);
        this.listener = listener;
        params = new Bundle();

        if (hasTag) {
            Logger2.debug(commandName, "requests" + "[" + json.toString() + "]");
            params.putString("requests", "[" + json.toString() + "]");
        } else {
            Logger2.debug(commandName, "requests" + "[" + request + "]");
            params.putString("requests", "[" + request + "]");
        }
    }

    @Override
    public void execute(Context context) throws IOException, JSONException {
        startAnalytics("ReclassifyMsgs");
        Logger2.info(commandName, json.toString());
        // The handler receives the success flag as it stands before the send.
        ReclassifyHandler handler = new ReclassifyHandler(getTimestamp(),account,sourceClassification,destinationClassification,selectedMessages,success);
        PostTransaction trans = new PostTransaction(account,
                context,
                handler,
                buildUrl("UserFeedBack"),
                getParams(),
                account.getHeaders());

        // Any non-null response counts as success. active is reset to true so that only
        // handleResponse decides whether the listener sees a failure, and stopAnalytics runs first
        // so the timing covers just the transaction.
        setSuccess(trans.send(false) != null);
        setActive(true);
        stopAnalytics();
        ResponseStatus status = handler.getStatus();
        handleResponse (status);
        reportAnalytics(trans, status);
    }

}
