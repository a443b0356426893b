/*
 * Reports messages or conversations as spam, or as not spam, with one JSON-RPC request. The
 * request always uses the "reportSpam" message action, and the isSpam field carries the direction.
 * The main constructor picks a ThreadedMessageAction with conversation ids or a MessageAction with
 * uid objects, depending on threadEnabled. The delayed-send constructor reuses a serialised
 * request string. execute posts the stored "requests" array through a MessageMoveHandler, giving
 * it the threading mode from isSuccess and the allSelected flag.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler;
import com.garrobex.mobile.mailcore.io.MessageMoveHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

/**
 * Represents AOL Mark Spam Mail API of JSONRPC
 */
public class MarkSpamCommand extends BaseCommand
{
  /**
   * Goes into the request as isSpam and picks the "Spam" or "Unspam" label in getName.
   */
  boolean spam;
  /**
   * Passed to MessageMoveHandler in execute. Only the main constructor sets it, so a command built
   * for delayed sending keeps false.
   */
  private boolean allSelected;

  public MarkSpamCommand(CommandListener listener, List<SelectedMessage> items, boolean markSpam, String folder,
      Account account, boolean threadEnabled)
  {
    // Convenience form with no select-all, no filters and no text query.
    this(listener, items, markSpam, folder, account, threadEnabled, false, null, null);
  }

  public MarkSpamCommand(CommandListener listener, List<SelectedMessage> items, boolean markSpam, String folder,
      Account account, boolean threadEnabled, boolean allSelected, HashMap<String, String> filters, String textQuery)
  {
    super(AppConfig.getInstance().getRpcUrl(), 11);
    Logger2.debug(TAG, "Mark messages as reportSpam = " + markSpam);
    this.account = account;
    json = new JSONObject();
    params = new Bundle();
    // Read from the items with the threading mode; the handler later receives it as the response
    // body to work against.
    responseBody = joinRequestValues(items, threadEnabled);

    spam = markSpam;
    this.items = items;
    // Stores the threading mode; execute reads it back through isSuccess.
    setSuccess(threadEnabled);
    this.allSelected = allSelected;

    try {
      if (threadEnabled) {
        json.put("action", "ThreadedMessageAction");
        json.put("messageAction", "reportSpam");
        json.put("folder", folder);
        json.put("checkUndo", true);
        json.put("isSpam", spam);

        if (allSelected) {
          // Inside this branch the stored field is always true, so isAllSelected is written as
          // true.
          json.put("isAllSelected", this.allSelected);
          json.put("xcids", toJsonArray(items));
        } else {
          json.put("cids", toJsonArray(items));
        }
      } else {
        json.put("messageAction", "reportSpam");
        json.put("folder", folder);

        if (allSelected) {
          json.put("isAllSelected", this.allSelected);
          // With select-all, the items fill xuids and uids is sent as an empty object; the other
          // branch swaps them, so both keys are always present.
          json.put("xuids", buildFilterJson(items));
          json.put("uids", new JSONObject());
        } else {
          json.put("uids", buildFilterJson(items));
          json.put("xuids", new JSONObject());
        }

        json.put("checkUndo", true);
        json.put("isUndoAction", false);
        json.put("isSpam", spam);
        json.put("action", "MessageAction");
      }

      addTagParam(this.account, json);
      addFilters(allSelected, filters, textQuery);
      // An empty non-null list without allSelected throws IllegalArgumentException, which escapes
      // the JSONException catch. A null list is let through.
      if (items != null && items.size() == 0 && !allSelected) {
        throw new IllegalArgumentException("Invalid message Lid(s): " + items);
      }
      Logger2.debug(TAG, "requests[" + json.toString() + "]");
      params.putString("requests", "[" + json.toString() + "]");
      // Set only after the request is stored; a JSONException above leaves the listener
      // unassigned.
      this.listener = listener;

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public boolean getSpam()
  {
    return spam;
  }

  /**
   * Constructor for delayed sending
   */
  public MarkSpamCommand(CommandListener listener, long timestamp, Account account, boolean markSpam, String jsonString,
      List<SelectedMessage> items)
  {
    super(AppConfig.getInstance().getRpcUrl(), 11);
    spam = markSpam;
    Logger2.debug(TAG, "Mark messages as reportSpam = " + markSpam);
    this.account = account;
    setTimestamp(timestamp);
    boolean tagAdded = false;
    try {
      // A parse failure leaves tagAdded false, and the untouched jsonString is then sent instead.
      json = new JSONObject(jsonString);
      tagAdded = addTagParam(this.account, json);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // setSuccess is not called here, so the threading mode used in execute is the BaseCommand
    // default rather than anything read from jsonString.
    responseBody = joinRequestIds(items);
    this.items = items;
    this.listener = listener;
    params = new Bundle();
    // When the tag was added, the changed object is sent; otherwise the original text is wrapped
    // as "[" + jsonString + "]".
    if (tagAdded) {
      Logger2.debug(TAG, "requests[" + json.toString() + "]");
      params.putString("requests", "[" + json.toString() + "]");
    } else {
      Logger2.debug(TAG, "requests[" + jsonString + "]");
      params.putString("requests", "[" + jsonString + "]");
    }
  }

  @Override
  public void execute(Context context) throws IOException, JSONException
  {
    String analyticsString = ((isSuccess()) ? "ThreadMsgAction" : "MessageAction");
    startAnalytics(analyticsString);
    // Spam reports go through the move handler, which gets the timestamp, the joined ids, the
    // threading mode and the select-all flag.
    MessageMoveHandler handler = new MessageMoveHandler(getTimestamp(), account, responseBody, isSuccess(), allSelected);
    // The URL action is always "reportSpam", for both directions.
    PostTransaction transaction = new PostTransaction(account, context, handler, buildUrl("reportSpam"), getParams(),
        account.getHeaders());
    String id = transaction.post();
    setErrorMessage(id);
    stopAnalytics();
    setActive(true);
    BaseResponseHandler.ResponseStatus status = handler.getStatus();
    // handleResponse runs before reportAnalytics, with the status the handler took from the
    // response.
    handleResponse(status);
    reportAnalytics(transaction, status);
  }

  @Override
  public String getName()
  {
    return "Mark Message As-" + ((spam) ? "Spam" : "Unspam");
  }
}
