/*
 * Runs one HTTP request per command object and reports the outcome to a listener on the main
 * thread. A caller invokes run, which stops at a deleted account and otherwise logs the request
 * and calls the subclass's execute. A typical execute builds the URL with buildUrl, sends a
 * transaction, and passes the handler's status to handleResponse; failures go through fail,
 * failOutOfMemory, failWithCode or failWithMessage instead. Each of these paths posts a Message
 * whose what code decides, in CommandHandler, which numeric status the listener receives. The
 * active flag records whether the command still counts as successful, and startAnalytics,
 * stopAnalytics and reportAnalytics time the transaction around it.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.SessionManager;
import com.garrobex.mobile.mailcore.calendar.RequestTiming;
import com.garrobex.mobile.mailcore.cache.Utils;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ServiceException;
import com.garrobex.mobile.mailcore.io.TicketInfo;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.CaptchaHandler;
import com.garrobex.mobile.mailcore.account.ErrorReporter;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.transaction.Transaction;

/**
 * Base class for all HTTP related commands.
 */

public abstract class BaseCommand {

    /**
     * Delivers each command's result on the main looper, so listeners run on the UI thread
     * whichever thread called fail or handleResponse. It holds its command until the first message
     * is handled and then drops it.
     */
    private static final class CommandHandler extends Handler {
        BaseCommand command;

        public CommandHandler(BaseCommand cmd) {
            super(Looper.getMainLooper());
            command = cmd;
        }

        // what: 2 exception, 3 failure with code, 4 error response, 5 account deleted,
        // 6 failure with message, anything else success
        @Override
        public void handleMessage(Message msg) {

            try {
                if (command != null) {
                    if (command.listener != null) {

                        CommandResult res = (CommandResult) msg.obj;

                        // Details for logFailure are taken only when the command has turned
                        // inactive or the message reports an exception, which are the cases in
                        // which a failure gets logged; a missing result gives empty strings.
                        String errCode = (!command.active || msg.what == 2) ? (res != null ? res.errorCode : "") : null;
                        String errMsg = (!command.active || msg.what == 2) ? (res != null ? res.message : "") : null;

                        switch (msg.what) {

                            // Exception path from fail or failOutOfMemory: it is always logged and
                            // reported with status 1, the exception message and its code.
                            case 2:
                                logFailure(command.getName(), command.account, 1, errCode, errMsg);
                                if (res != null) {
                                    command.listener.onCommandResult(command, command.active, 1, res.message, res.errorCode);
                                } else {
                                    command.listener.onCommandResult(command, command.active, 1, "", "");
                                }
                                break;

                            // Code-only failure from failWithCode reports status 2; the listener
                            // is not called if the result is null.
                            case 3:
                                if (!command.active) {
                                    logFailure(command.getName(), command.account, 2, errCode, errMsg);
                                }
                                CommandResult rest = (CommandResult) msg.obj;
                                if (rest != null) {
                                    command.listener.onCommandResult(command, command.active, 2, rest.message, rest.errorCode);
                                }
                                break;

                            // Path from failWithMessage: it reports status -1 with the message and
                            // the -500 code that the result carries.
                            case 6:
                                if (!command.active) {
                                    logFailure(command.getName(), command.account, -1, errCode, errMsg);
                                }

                                CommandResult resg = (CommandResult) msg.obj;
                                if (resg != null) {
                                    command.listener.onCommandResult(command, command.active, -1, resg.message, resg.errorCode);
                                }

                                break;

                            // Server error from handleResponse: the status number is parsed from
                            // the error code, and the listener gets the result's own success flag
                            // rather than active. With no result object the status falls back to 1
                            // and the listener is not called.
                            case 4:
                                int status = res != null ? Utils.parseErrorCode(res.errorCode) : 1;
                                if (!command.active) {
                                    logFailure(command.getName(), command.account, status, errCode, errMsg);
                                }
                                if (res != null) {
                                    command.listener.onCommandResult(command, res.success, status, res.message, res.errorCode);
                                }
                                break;

                            // Sent by onAccountDeleted; it reports status -1000 with an empty
                            // message and code.
                            case 5:
                                if (!command.active) {
                                    logFailure(command.getName(), command.account, -1000, errCode, "account deleted");
                                }
                                command.listener.onCommandResult(command, command.active, -1000, "", "");
                                break;

                            // The what 1 success message from handleResponse lands here and
                            // reports status 0; the failure log fires only if something has turned
                            // the command inactive.
                            default:
                                if (!command.active) {
                                    logFailure(command.getName(), command.account, 0, errCode, errMsg);
                                }
                                command.listener.onCommandResult(command, command.active, 0, "", "");
                        }
                    } else {
                        // Reached when the command still exists but its listener has been cleared,
                        // for example by an earlier handled message.
                        String strError = "Calling handleMessage [" + msg.what + "] xxx ---> mCmd is gone!";
                        Logger2.error(TAG, strError);
                        ErrorReporter.getInstance().logException(new Exception(strError));
                    }
                }


            } finally {
                // Clearing the listener, the handler and the back reference makes delivery
                // one-shot and lets the command and its listener be released once the result is
                // out.
                if (command != null) {
                    command.listener = null;
                    command.handler = null;
                }
                command = null;
            }
        }

    }

    /**
     * Payload for a handler message; detail stays empty unless the four-argument constructor is
     * used. Because this is an inner class, each instance keeps a reference to its command.
     */
    public class CommandResult {

        boolean success;
        String message;
        String errorCode;
        String detail;

        public CommandResult(final boolean success, final String message, final String errorCode) {
            this.success = success;
            this.message = message;
            this.errorCode = errorCode;
            this.detail = "";
        }

        public CommandResult(final boolean success, final String message, final String errorCode, final String detailCode) {
            this.success = success;
            this.message = message;
            this.errorCode = errorCode;
            this.detail = detailCode;
        }
    }

    /**
     * success is the command's active flag on most paths, but the result's own flag for server
     * errors. errorCode is the numeric status chosen by CommandHandler, or 3 from notifyListener,
     * and errCode is the server or failure code string.
     */
    public interface CommandListener {
        void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode);
    }

    /**
     * Shared by all commands; each constructed command takes the next value as its id, starting at
     * 0.
     */
    static final AtomicLong idCounter = new AtomicLong();
    protected static String TAG = "Command";
    protected Account account;
    protected int status;
    String errorMessage;
    protected JSONObject json = new JSONObject();
    protected int count;
    protected boolean success;
    protected String token;
    /**
     * Starts true. Every failure path, a failed handleResponse and onAccountDeleted set it false,
     * and it is passed to the listener as the success flag.
     */
    protected boolean active = true;
    protected String sourceName;
    /**
     * Request body fields; subclasses create and fill the Bundle, and getParams hands it to the
     * transaction.
     */
    Bundle params;
    String baseUrl;
    List<SelectedMessage> items;
    List<String> ids;
    long timestamp;
    CommandListener listener;
    /**
     * The constructor raises this to 1; setAttempts may overwrite it.
     */
    int attempts;
    int commandId;
    long id = 0;
    CommandHandler handler = new CommandHandler(this);
    // For Analytics
    private RequestTiming analytics;
    /**
     * Read by getRetryDelay; 3 or more gives the shortest delay.
     */
    int retryLimit = 4;
    String url;
    /**
     * The value that isCancelled reports.
     */
    protected boolean finished = false;
    String responseBody;

    private BaseCommand() {
    }

    /**
     * Assigns a fresh id and a handler bound to this instance; subclasses fill in account,
     * listener and params afterwards.
     */
    public BaseCommand(String baseUrl, int commandId) {
        this.baseUrl = baseUrl;
        this.commandId = commandId;

        attempts++;
        id = idCounter.getAndIncrement();
        handler = new CommandHandler(this);

    }

    public int getAccountId() {
        return account == null ? 0 : account.getAccountId();
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Sends status 3 directly on the calling thread, bypassing CommandHandler, so the listener
     * stays attached afterwards.
     */
    protected void notifyListener() {
        if (listener != null) {
            listener.onCommandResult(this, active, 3, "", "");
        }
    }

    public long getId() {
        return id;
    }

    public int getCommandId() {
        return commandId;
    }

    /**
     * The cmd value also becomes the token, which handleResponse uses to look up a simulated
     * error, so buildUrl must run before handleResponse for the simulator to match. An empty cmd
     * returns baseUrl untouched and leaves url and token as they were.
     */
    public String buildUrl(String cmd) {
        String res = baseUrl;

        if (!TextUtils.isEmpty(cmd)) {
            setToken(cmd);
            url = appendQueryParams(baseUrl, cmd);
            Logger2.debug(TAG, url);

            res = url;
        } else {
            Logger2.debug(TAG, baseUrl);
        }
        return res;
    }

    public Bundle getParams() {
        return params;
    }

    public void setAttempts(int v) {
        attempts = v;
    }

    public void setErrorMessage(final String msg) {
        errorMessage = msg;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setId(int id) {
        this.id = id;

    }

    public void setRetryLimit(int level) {
        retryLimit = level;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    protected void execute(Context context) throws IOException, JSONException {

    }

    /**
     * Maps the exception to a code. An IOException that is not a ServiceException, or a
     * ServiceException carrying -500, gives -500; anything else, such as a ServiceException with
     * code E1 or a JSONException, gives an empty code.
     */
    public void fail(Exception e) {
        setErrorMessage(null);
        setActive(false);
        CommandResult res = !(e instanceof ServiceException) && e instanceof IOException
                || e instanceof ServiceException
                && "-500".equals(((ServiceException) e).getErrorCode()) ? new CommandResult(false, e.getMessage(), "-500") : new CommandResult(false, e.getMessage(), "");

        handler.sendMessage(Message.obtain(handler, 2, res));

    }

    /**
     * Uses the same what 2 path as fail, so the listener sees status 1 with the error's message
     * and an empty code.
     */
    public void failOutOfMemory(OutOfMemoryError err) {
        setErrorMessage(null);
        setActive(false);
        CommandResult res = new CommandResult(false, err.getMessage(), "");

        handler.sendMessage(Message.obtain(handler, 2, res));
    }

    public void failWithCode(String code) {
        setErrorMessage(null);
        setActive(false);
        CommandResult res = new CommandResult(false, "", code);

        handler.sendMessage(Message.obtain(handler, 3, res));

    }

    /**
     * The code is fixed at -500 whatever the message is.
     */
    public void failWithMessage(String message) {
        setErrorMessage(null);
        setActive(false);
        CommandResult res = new CommandResult(false, message, "-500");

        handler.sendMessage(Message.obtain(handler, 6, res));
    }

    protected void setActive(boolean b) {
        active = b;
    }

    /**
     * A null status counts as success. Only an explicit failed status, or an error chosen for the
     * request in the error simulator, marks the command inactive and sends the code.
     */
    protected void handleResponse(ResponseStatus status) {
        // An error chosen in the error simulator for this request replaces the server's result.
        TicketInfo.MailAction simulated = TicketInfo.getInstance().lookup(getToken());
        // A simulated error overrides even a successful status; when there is no simulated error
        // and the status is null, the else branch reports success.
        if (status != null || simulated != null) {

            // success can be true only without a simulated error, and status is read only in that
            // case.
            boolean success = simulated == null && status.isSuccess();
            String errorMsg = simulated != null ? simulated.getErrorMessage() : status.getMessage();
            String errCode = simulated != null ? simulated.getErrorCode() : status.getErrorCode();
            String detailCode = simulated != null ? simulated.getErrorDetail() : status.getDetailCode();

            if (success) {
                handler.sendMessage(Message.obtain(handler, 1));
            } else {
                Logger2.error(TAG, "cmd:" + getName() + ", success:" + success + ", errorMsg:" + errorMsg + ", errCode:" + errCode);
                setActive(false);
                // Handlers give the code with or without its "ERR" prefix.
                if (account != null && errCode != null && CaptchaHandler.ERROR_CODE.equals(errCode.replaceFirst("^ERR", ""))) {
                    // The server asks for a captcha: the account is flagged, and its captcha page
                    // leads on to the passed page.
                    account.setUrl(CaptchaHandler.PASSED_URL);
                    account.updateCaptcha(true);
                }

                // The result also carries detailCode, although CommandHandler's case 4 forwards
                // only the message and the code.
                CommandResult res = new CommandResult(success, errorMsg, errCode, detailCode);
                handler.sendMessage(Message.obtain(handler, 4, res));
            }

        } else {
            handler.sendMessage(Message.obtain(handler, 1));
        }
    }

    /**
     * Marks the command inactive and posts what 5, which reports status -1000.
     */
    protected void onAccountDeleted() {
        active = false;
        handler.sendMessage(Message.obtain(handler, 5));
    }

    public String getResponseBody() {
        return responseBody;
    }

    protected String joinRequestIds(List<SelectedMessage> selectedMessages) {
        return joinRequestValues(selectedMessages, false);
    }

    /**
     * Joins either message cids or local ids with commas; for example, local ids 4 and 9 give
     * "4,9". In a value starting with "--", every "--" is turned into "-", so "--12" becomes
     * "-12". Returns null, not an empty string, for a null or empty list.
     */
    public static String joinRequestValues(List<SelectedMessage> selectedMessages, boolean useMessageId) {
        String ids = null;

        if (selectedMessages != null && selectedMessages.size() > 0) {
            List<String> idsl = new ArrayList<String>();
            for (SelectedMessage sel : selectedMessages) {
                String id = useMessageId ? sel.getCid() : "" + sel.getLocalId();
                if (!TextUtils.isEmpty(id) && id.startsWith("--")) {
                    id = id.replace("--", "-");
                }
                idsl.add(id);
            }
            ids = Utils.joinList(idsl, ",");
        }

        return ids;
    }

    /**
     * Groups local ids by folder into an object of the form {folder: [ids]}; for example, two
     * messages in one folder and one in another give two keys. Key order follows the HashMap and
     * is not fixed, and a null list yields an empty object.
     */
    public JSONObject buildFilterJson(List<SelectedMessage> selectedMessages) {
        JSONObject json = new JSONObject();
        if (selectedMessages != null) {
            HashMap<String, ArrayList<Integer>> folderMessages = new HashMap<>();
            for (SelectedMessage sel : selectedMessages) {
                ArrayList<Integer> localIds = folderMessages.get(sel.getFolder());
                if (localIds == null) {
                    localIds = new ArrayList<Integer>();
                    folderMessages.put(sel.getFolder(), localIds);
                }
                localIds.add(Integer.valueOf(sel.getLocalId()));
            }

            for (Map.Entry<String, ArrayList<Integer>> e : folderMessages.entrySet()) {
                JSONArray arr = new JSONArray();
                for (Integer msgId : e.getValue()) {
                    arr.put(msgId.intValue());
                }

                try {
                    json.put(e.getKey(), arr);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

        }

        return json;
    }

    /**
     * Collects only cids, in list order; null input gives an empty array.
     */
    protected JSONArray toJsonArray(List<SelectedMessage> selectedMessages) {
        JSONArray arr = new JSONArray();
        if (selectedMessages != null) {
            for (SelectedMessage sel : selectedMessages) {
                arr.put(sel.getCid());
            }

        }
        return arr;
    }

    public List<SelectedMessage> getItems() {
        return items;
    }

    public String getJsonString() {
        return json.toString();

    }

    public void setTimestamp(long ts) {
        timestamp = ts;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    protected void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getSourceName() {
        return sourceName;
    }

    public int getCount() {
        return count;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns the account guid, or an empty string when there is no account or no guid.
     */
    public String getAccountName() {
        String accountName = null;
        if (account == null) {
            accountName = null;
        } else {
            accountName = account.getGuid();
        }
        accountName = !TextUtils.isEmpty(accountName) ? accountName : "";
        return accountName;
    }

    /**
     * Takes the first non-empty source: the items size, else the ids size, else "1" when count is
     * non-zero, else "0".
     */
    public String getItemCountString() {
        int numberOfItems = 0;
        if (items != null && items.size() > 0) {
            numberOfItems = items.size();
        } else if (ids != null && ids.size() > 0) {
            numberOfItems = ids.size();
        } else if (count != 0) {
            numberOfItems = 1;
        }
        return Integer.toString(numberOfItems);
    }

    /**
     * This is the only place analytics is created, so stopAnalytics and recordAnalytics need this
     * call first; reportAnalytics checks for null instead.
     */
    protected void startAnalytics(String commandName) {
        analytics = new RequestTiming(commandName, getAccountName(), baseUrl, getItemCountString());
        analytics.markStart();
    }

    protected void stopAnalytics() {
        analytics.markEnd();
    }

    /**
     * The status code is set before the end mark is taken.
     */
    protected void recordAnalytics(int statusCode) {
        analytics.setStatusCode(statusCode);
        stopAnalytics();
    }

    /**
     * Dispatches only when a session exists and analytics has been started.
     */
    protected void reportAnalytics(Transaction trans, ResponseStatus status) {
        SessionManager session = SessionManager.getInstance();
        if (session != null && analytics != null) {
            analytics.recordResult(trans, status);
            session.dispatch(analytics);
        }
    }

    /**
     * Adds a set to the token, when it is non-empty, and r set to the current time in ms; for
     * example, a base ending in /rpc with token UserFeedBack becomes /rpc?a=UserFeedBack&r=
     * followed by the millis. If parsing or building throws, the original url is returned
     * unchanged.
     */
    public static String appendQueryParams(String url, String token) {
        String random = System.currentTimeMillis() + "";
        try {
            Uri parsed = Uri.parse(url);
            Uri.Builder uriBuilder = parsed.buildUpon();
            if (!TextUtils.isEmpty(token)) {
                uriBuilder = uriBuilder.appendQueryParameter("a", token);
            }
            uriBuilder = uriBuilder.appendQueryParameter("r", random);
            Uri uri = uriBuilder.build();
            url = uri.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * With a limit of 3 or above the shift is 0 and the delay is 1000 ms; a limit of 2 gives 2000
     * ms, 1 gives 4000 ms and 0 gives 8000 ms.
     */
    public int getRetryDelay() {
        return 1000 << ((4 - (retryLimit + 1)) < 0 ? 0 : 4 - (retryLimit + 1)); // 1000 ms at the default limit,
        // doubling for each lower limit
    }

    /**
     * A deleted account triggers onAccountDeleted, so the listener gets status -1000 and false is
     * returned; a null account counts as valid.
     */
    protected boolean isAccountValid() {
        boolean active = true;
        if (account != null && account.isDeleted()) {
            onAccountDeleted();
            active = false;
        }
        return active;
    }

    /**
     * The logging block swallows any Throwable, so reporting problems never stop execute, while
     * exceptions from execute propagate to the caller.
     */
    public void run(Context context) throws IOException, JSONException {
        if (isAccountValid()) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("+++ +++").append(" ").append("cmd").append(":").append("handleExecute()").append(" ").append(getName()).append(", ").append("account").append(":").append((account != null ? (Object) Integer.valueOf(account.getAccountId()) : "null"));
                ErrorReporter.getInstance().logCounter(sb.toString(), 4);

                HashMap<String, String> eventParams = new HashMap<>();
                eventParams.put("command", getName());
                ErrorReporter.getInstance().logEventMap("Command Request", eventParams);
            } catch (Throwable e) {
            }

            execute(context);
        }
    }

    /**
     * Subclasses override this; the name feeds the request log, events and failure reports.
     */
    public String getName() {
        return "";
    }

    /**
     * Writes the access token under tg only when the account has a non-empty auth token, and
     * returns whether it did. ReclassifyCommand's replay constructor uses that result to choose
     * which request text to send.
     */
    public static boolean addTagParam(Account account, JSONObject json) throws JSONException {
        if (account != null && !TextUtils.isEmpty(account.getAuthToken())) {
            json.put("tg", account.getAccessToken());
            return true;
        }
        return false;
    }

    /**
     * Applies the same rule as addTagParam but writes into a Bundle.
     */
    public static boolean addTagBundle(Account account, Bundle bundle) {
        if (account != null && !TextUtils.isEmpty(account.getAuthToken())) {
            bundle.putString("tg", account.getAccessToken());
            return true;
        }
        return false;
    }

    /**
     * Add filters to json
     *
     * @param filterEnabled     Add filters to json if filter enabled
     * @param filterQueryMap    Query key/value pairs, each added as its own filter object
     * @param filterResultGroup Tag added as a "tag:#" query filter
     */
    protected void addFilters(boolean filterEnabled, HashMap<String, String> filterQueryMap, String filterResultGroup) {
        // Each map entry becomes its own one-key object, and the group becomes a query object; for
        // example, {folder: Inbox} with group 7 gives filters [{folder: Inbox}, {query: tag:#7}].
        // A non-null but empty map still writes an empty filters array. Nothing is written when
        // filtering is off, or when the map is null and the group is empty.
        JSONArray filterArray = null;

        if (filterEnabled) {
            try {
                if (filterQueryMap != null) {
                    filterArray = new JSONArray();
                    Set<String> fKeys = filterQueryMap.keySet();
                    if (fKeys != null) {
                        for (String k : fKeys) {
                            JSONObject fObject = new JSONObject();
                            fObject.put(k, filterQueryMap.get(k));
                            filterArray.put(fObject);
                        }
                    }
                }

                if (!TextUtils.isEmpty(filterResultGroup)) {
                    if (filterArray == null) {
                        filterArray = new JSONArray();
                    }
                    JSONObject fObject = new JSONObject();
                    fObject.put("query", "tag:#" + filterResultGroup);
                    filterArray.put(fObject);
                }

                if (filterArray != null) {
                    json.put("filters", filterArray);
                }
            } catch (JSONException e) {
                Logger2.error(TAG, "addFilterParameters(), Json exception while adding filter parameter " + e.toString());
            }
        }
    }

    public boolean isCancelled() {
        return finished;
    }

    public CommandListener getListener() {
        return listener;
    }

    /**
     * Reports the failure twice: as an exception with code 1 holding the full text, and as a
     * Failed Command Request event. Any Throwable is swallowed so that logging cannot disturb
     * result delivery.
     */
    public static void logFailure(String name, Account account, int statusCode, String errCode, String errMsg) {
        try{
            String cmd = TextUtils.isEmpty(name) ? "" : name;

            StringBuilder sb = new StringBuilder();
            sb.append("+++ +++").append(" ").append("cmd").append(":").append(cmd).append(", ").append("account").append(":").append((account != null ? (Object) Integer.valueOf(account.getAccountId()) : "null")).append(", ").append("success").append(":").append(" ").append("false").append(", ").append("errorMsg").append(":").append(errMsg).append(", ").append("errCode").append(":").append(errCode);
            ErrorReporter.getInstance().logExceptionWithCode(new Exception(sb.toString()), 1);

            // Only the part before the first colon becomes the event key, so Sync:Inbox becomes
            // Sync; a colon at index 0 leaves the name whole.
            int colonIndex = cmd.indexOf(":");
            if (colonIndex > 0) {
                cmd = cmd.substring(0, colonIndex);
            }
            String mailDomain = "";
            String value = statusCode + ":" + errCode;// value joins mailDomain if we have account details

            HashMap<String, String> eventParams = new HashMap<>();

            // With a mail authority, for example domain d with status 2, code E1 and command Sync,
            // the events are Sync to d:2:E1 and d to Sync:2:E1. Without an authority only Sync to
            // 2:E1 is logged.
            if (account != null && account.getAccountId() > 0) {
                mailDomain = account.getMailAuthority();
                if (!TextUtils.isEmpty(mailDomain)) {
                    value = mailDomain + ":" + value;
                }
            }

            eventParams.put(cmd, value);

            if (!TextUtils.isEmpty(mailDomain)) {
                eventParams.put(mailDomain, cmd + ":" + statusCode + ":" + errCode);// joins command if we have account
            }

            ErrorReporter.getInstance().logEventMap("Failed Command Request", eventParams);

            Logger2.debug(TAG, sb.toString());

        }catch (Throwable e){

        }
    }

}
