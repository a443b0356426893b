/*
 * Fetches a list of events from a REST endpoint with Volley and turns a few of them into card rows
 * in the mail content provider. The Volley success listener passes the JSON array to
 * SonomaEventsTask. On a background thread, the task filters entries by platform, language and
 * time window, and builds at most two insert operations for the active account. When there is at
 * least one insert, it deletes all stored rows with card_type 13 and then applies the inserts as
 * one batch. updateCards and clearSonomaEvents let the settings screen reload these cards or
 * remove them.
 */
package com.garrobex.mobile.mail.utils;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.models.MailServices;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SonomaEvents {

    /**
     * Requests four times the given count as the server limit. Example: count 2 gives limit=8; the
     * task still inserts at most two cards.
     */
    public static void loadEvents(Context context, int count) {
        loadEventsByType(context, count * 4, null);
    }

    public static void loadEventsByType(final Context context, int eventCount, String eventType) {

        String requestUrl = "https://releases-api.comet.garrobex.com/api/v2/sonoma/events";

        // A count of zero or less sends no limit parameter, leaving the list size to the server.
        if (eventCount > 0) {
            requestUrl = requestUrl + "?limit=" + String.valueOf(eventCount);
        }

        if(!TextUtils.isEmpty(eventType)) {
            // Picks "?" or "&" depending on whether a limit was already added. Example: limit 8
            // and type x give ...events?limit=8&event_type=x.
            requestUrl+=(requestUrl.indexOf("?")==-1 ? "?" : "&");
            requestUrl+="event_type="+eventType;
        }

        com.android.volley.toolbox.JsonArrayRequest objectRequest = new com.android.volley.toolbox.JsonArrayRequest(requestUrl,
                new com.android.volley.Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Parsing and database writes happen in the AsyncTask, not in the Volley
                        // listener.
                        new SonomaEventsTask(context).execute(response);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // On failure the error is only logged; cards stored earlier stay as they are.
                Utils.logException(new Exception("SonomaUtils loadEvents failed:"+error));
            }
        });

        MailServices.getRequestQueue().add(objectRequest);
    }

    /**
     * Filters the fetched events and writes the surviving ones as card rows; the context is held
     * for content resolver access.
     */
    static class SonomaEventsTask extends AsyncTask<JSONArray, Void, Void> {

        private Context context;

        public SonomaEventsTask (Context context) {
            super();
            this.context = context;
        }

        @Override
        protected Void doInBackground(JSONArray... jsonArrays) {
            // Only the first array passed to execute is processed.
            JSONArray jsonArray = jsonArrays[0];

            if (jsonArray != null) {
                int count = jsonArray.length();

                if (count > 0) {
                    JSONObject jObject;
                    String platform;
                    String locale;
                    boolean eventValid;
                    String eventType;
                    String eventId;
                    boolean eventAllDay;
                    long startTime;

                    String cardInfo;
                    Calendar calendar;
                    long eventTimestamp;
                    long eventTimestampExpiry;

                    // Caps the number of inserted cards; the loop condition stops reading the
                    // array once two cards are built.
                    final int MAX_EVENT_COUNT = 2;
                    int eventCount=0;

                    // Asset ids the user has hidden are read once, before the loop, so re-inserted
                    // cards keep their hidden state.
                    List<String> hiddenAssetIds = DbQueryHelper.getHiddenCardAssetIds(AppGlobals.appContext);

                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                    for (int i = 0; i < count && eventCount<MAX_EVENT_COUNT; i++) {
                        jObject = jsonArray.optJSONObject(i);

                        if (jObject == null) {
                            continue;
                        }

                        platform = jObject.optString("platform");

                        // Only entries whose platform is "all" or "android" (case ignored) pass; a
                        // missing platform is skipped.
                        if (TextUtils.isEmpty(platform) || !(platform.equalsIgnoreCase("all") || platform.equalsIgnoreCase("android"))) {
                            continue;
                        }

                        locale = jObject.optString("locale");
                        eventValid = true;
                        if (!TextUtils.isEmpty(locale)) {
                            // Compares the first two characters of the event locale with the app
                            // language. Example: "en_US" passes when the language is "en". An
                            // empty locale lets the event through.
                            eventValid = (locale.substring(0, 2).equalsIgnoreCase(AppGlobals.getLocale().getLanguage()));
                        }

                        if (!eventValid) {
                            continue;
                        }

                        eventType = jObject.optString("event_type");
                        eventId = jObject.optString("id");

                        eventAllDay = jObject.optBoolean("start_all_day", true);
                        startTime = jObject.optLong("start");

                        // Events without a type or a positive start time are dropped. start is in
                        // seconds, so 100 becomes 100000 ms.
                        if (!TextUtils.isEmpty(eventType) && startTime > 0) {
                            // check date
                            eventTimestamp = startTime*1000;

                            calendar = DateTimeUtils.getNowCalendar();
                            calendar.setTimeInMillis(eventTimestamp);

                            // The expiry is one day after the start for all-day events and seven
                            // days after it for other events. An event whose expiry is already
                            // past is skipped.
                            if (eventAllDay) {
                                calendar.add(Calendar.DAY_OF_YEAR, 1); // show all day event for next 1 day
                            } else {
                                calendar.add(Calendar.DAY_OF_YEAR, 7); // show other events for 1 week
                            }

                            eventTimestampExpiry = calendar.getTimeInMillis();

                            if (System.currentTimeMillis() > eventTimestampExpiry) {
                                continue;
                            }

                            // Independently of the expiry, a card is inserted only while now is no
                            // later than one day after the start. A future start passes this
                            // check. The seven-day value matters only as the stored expiry column.
                            calendar.setTimeInMillis(eventTimestamp);
                            calendar.add(Calendar.DAY_OF_YEAR, 1); // only up to 1 day after the start date

                            if (System.currentTimeMillis() <= calendar.getTimeInMillis()) {
                                // display the card
                                cardInfo = null;

                                // If the card JSON cannot be built, cardInfo stays null and the
                                // row is still inserted.
                                try {
                                    cardInfo = buildCardInfo(jObject, eventType);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                ContentValues values = new ContentValues();

                                Account account = AppGlobals.getSession().getActiveAccount(false);

                                // Without an active account the whole task ends here. Nothing is
                                // written, and onSonomaEventsLoaded is not called.
                                if (account == null) {
                                    return null;
                                }

                                values.put("aid", account.getAccountId());
                                values.put("gid", -1);

                                values.put("asset_id", eventId);
                                values.put("card_type", 13);
                                values.put("valid", 1);
                                values.put("card_info", cardInfo);
                                values.put("date_of_interest", eventTimestamp);
                                values.put("date_of_interest_expiry_time", eventTimestampExpiry);

                                // The thread id is the event id prefixed with "-", for example id
                                // 42 gives "-42".
                                values.put("thread_id", "-"+eventId);

                                // The hide column is set only for hidden ids; for other rows it is
                                // left out of the insert.
                                if (hiddenAssetIds != null && hiddenAssetIds.contains(eventId)) {
                                    values.put("hide", 1);
                                }

                                android.content.ContentProviderOperation.Builder builder = android.content.ContentProviderOperation
                                        .newInsert(MailProviderContract.CardColumns.contentUri);
                                builder.withValues(values);
                                operations.add(builder.build());
                                eventCount++;
                            }
                        }
                    }

                    // Existing cards are cleared only when there is something new to insert, so a
                    // response with no qualifying events leaves the old cards. The delete runs
                    // before the batch and is not part of it.
                    if (!operations.isEmpty() && context != null) {
                        try {
                            clearSonomaEvents(context);
                            context.getContentResolver().applyBatch(MailProviderContract.authority, operations);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            Utils.logException(new Exception("SonomaResponseHandler::Events::RemoteException"+e));
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                            Utils.logException(new Exception("SonomaResponseHandler::Events::OperationApplicationException"+e));

                        }
                    }
                    // Called whenever the array was non-empty and an account existed, even if
                    // nothing was inserted or the batch failed.
                    AppGlobals.getSession().onSonomaEventsLoaded();
                }
            }
            return null;
        }

        /**
         * Wraps the raw event in a one-element array: [{"entityName": fixed name, "entityDetails":
         * {"event": original object, "type": eventType}}], and returns it as a string.
         */
        public static String buildCardInfo (JSONObject jsonEvent, String eventType) throws JSONException{

            JSONArray cardInfo = new JSONArray();

            JSONObject entity = new JSONObject();

            JSONObject details = new JSONObject();
            details.put("event", jsonEvent);
            details.put("type", eventType);

            entity.put("entityName", "sonoma");
            entity.put("entityDetails", details);

            cardInfo.put(entity);
            return cardInfo.toString();
        }
    }

    /**
     * Applies the event-cards option of the settings screen (sonoma_show_cards): 2 shows no event
     * cards, so the stored ones are removed; any other option loads the events again.
     */
    public static void updateCards(Context context, int option) {
        if (option == 2) {
            clearSonomaEvents(context);
        } else {
            // Any option other than 2 reloads with count 2, that is a server limit of 8.
            loadEvents(context, 2);
        }
    }

    /**
     * Deletes every row with card_type 13 for all accounts, because the selection has no account
     * filter. Any exception is swallowed, so a failed delete is silent.
     */
    public static void clearSonomaEvents(Context context) {
        try {
            if (context!=null) {
                context.getContentResolver().delete(MailProviderContract.CardColumns.contentUri, "card_type =13", null);
            }
        } catch (Exception e ) {

        }
    }
}
