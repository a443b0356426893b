/*
 * Moves a set of messages or conversations from one folder to another with a single JSON-RPC
 * request. The main constructor builds a ThreadedMessageAction with cids or xcids, or a
 * MessageAction with uids and xuids objects, depending on threadEnabled. In both forms the request
 * names the source and destination folders. The delayed-send constructor rebuilds folder and
 * destFolder from a serialised request string. execute posts the stored "requests" array through a
 * MessageMoveHandler and passes the status to handleResponse.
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
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.MessageMoveHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

/**
 * Represents AOL Move Messages Mail API of JSONRPC
 */
public class MoveMessagesCommand extends BaseCommand
{
  /**
   * Source and destination folder names; callers read them through getFolder and getDestFolder.
   */
  String folder, destFolder;
  /**
   * Passed to MessageMoveHandler; the delayed constructor never sets it, so it stays false there.
   */
  boolean allSelected;

  public MoveMessagesCommand(CommandListener listener, List<SelectedMessage> items, String from, String to,
      Account account, boolean threadEnabled)
  {
    // Convenience form with no select-all, no filters and no text query.
    this(listener, items, from, to, account, threadEnabled, false, null, null);
  }

  public MoveMessagesCommand(CommandListener listener, List<SelectedMessage> items, String from, String to,
      Account account, boolean threadEnabled, boolean allSelected, HashMap<String, String> filters, String textQuery)
  {
    super(AppConfig.getInstance().getRpcUrl(), 12);

    this.account = account;
    destFolder = to;
    folder = from;
    setSuccess(threadEnabled);
    // Reads the success field directly, so it must come after setSuccess above or it would see the
    // old threading mode.
    responseBody = joinRequestValues(items, success);
    this.items = items;
    this.allSelected = allSelected;
    params = new Bundle();
    this.listener = listener;
    json = new JSONObject();

    try {
      if (success) {
        json.put("action", "ThreadedMessageAction");
        json.put("messageAction", "move");
        json.put("folder", from);
        json.put("destFolder", to);
        json.put("checkUndo", true);
        // With select-all, the items go under xcids; otherwise they go under cids.
        if (allSelected) {
          json.put("isAllSelected", allSelected);
          json.put("xcids", toJsonArray(items));
        } else {
          json.put("cids", toJsonArray(items));
        }

      } else {
        json.put("action", "MessageAction");
        json.put("messageAction", "move");
        json.put("folder", from);
        // The uids and xuids keys are both always sent: with select-all the items fill xuids and
        // uids is empty, and otherwise the reverse.
        if (allSelected) {
          json.put("isAllSelected", allSelected);
          json.put("uids", new JSONObject());
          json.put("xuids", buildFilterJson(items));
        } else {
          json.put("uids", buildFilterJson(items));
          json.put("xuids", new JSONObject());
        }
        json.put("checkUndo", true);
        json.put("isUndoAction", false);

        json.put("destFolder", to);
      }

      addTagParam(this.account, json);
      addFilters(allSelected, filters, textQuery);
      // An empty non-null list without select-all throws IllegalArgumentException, which is not
      // caught here. A null list passes.
      if (items != null && items.size() == 0 && !allSelected) {
        throw new IllegalArgumentException("Invalid message Lid(s): " + items);
      }
      Logger2.debug(TAG, "requests[" + json.toString() + "]");
      params.putString("requests", "[" + json.toString() + "]");
      this.listener = listener;
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public String getDestFolder()
  {
    return destFolder;
  }

  public String getFolder()
  {
    return folder;
  }

  /**
   * Delayed constructor
   */
  public MoveMessagesCommand(CommandListener listener, long timestamp, Account account, String jsonString,
                             List<SelectedMessage> items)
  {
    super(AppConfig.getInstance().getRpcUrl(), 12);

    this.account = account;
    boolean tagAdded = false;
    try {
      json = new JSONObject(jsonString);
      // optString gives "" when a key is absent. If parsing throws first, both folder fields stay
      // null.
      destFolder = json.optString("destFolder");
      folder = json.optString("folder");
      tagAdded = addTagParam(this.account, json);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // setSuccess is not called, so execute uses the BaseCommand default threading mode for the
    // handler and the analytics label.
    setTimestamp(timestamp);
    responseBody = joinRequestIds(items);
    this.items = items;
    this.listener = listener;
    params = new Bundle();
    // An unparsed or untagged request is sent exactly as given, wrapped as "[" + jsonString + "]".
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
    // The handler gets the timestamp, the joined ids, the threading mode and the select-all flag
    // before the post.
    MessageMoveHandler handler = new MessageMoveHandler(getTimestamp(), account, responseBody, isSuccess(), allSelected);
    PostTransaction transaction = new PostTransaction(account, context, handler, buildUrl("move"), getParams(),
        account.getHeaders());
    String id = transaction.post();
    setErrorMessage(id);
    stopAnalytics();
    setActive(true);
    // The status comes from the handler only after post has returned.
    ResponseStatus s = handler.getStatus();
    handleResponse(s);
    reportAnalytics(transaction, s);
  }

  @Override
  public String getName()
  {
    return "Move Messages";
  }
}
