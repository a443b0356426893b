/*
 * Talks to a credentials web service under a base URL: it builds sign-in, config and collection
 * URLs, turns sign-in redirect URLs into login callbacks, and queues commands on a CommandQueue
 * for token validation and captcha lookup. Token refreshes go through RequestTracker's pending
 * set, so a refresh for an id already in flight is dropped until the command's listener clears it.
 * parseResponse reads each refresh reply, and its status code picks the callback method that
 * fires. refreshTokenAsync adds a time gate and an in-progress flag, so it starts a refresh no
 * more often than once per two minutes.
 */
package com.garrobex.mobile.mailcore.credentials;

import android.net.Uri;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.command.CaptchaUrlCommand;
import com.garrobex.mobile.mailcore.command.CommandQueue;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CredentialServiceProvider extends RequestTracker implements CredentialProvider {

    CommandQueue dispatcher;
    String baseUrl;
    /**
     * Set while a refreshTokenAsync command is queued and reset at the end of its listener;
     * shouldRefresh refuses new async refreshes meanwhile.
     */
    boolean refreshInProgress = false;
    /**
     * Time of the last refreshTokenAsync call that passed the gate, stamped even when the id then
     * turns out to be pending.
     */
    long lastRefreshMillis = 0;
    /**
     * 1000 * 60 * 2 = 120000 ms, the minimum gap between refreshTokenAsync attempts.
     */
    long refreshIntervalMillis = 1000 * 60 * 2;

    public CredentialServiceProvider(CommandQueue dispatcher, String baseUrl, String appId, String
            clientName) {
        super(appId, clientName);
        this.dispatcher = dispatcher;
        this.baseUrl = baseUrl;
    }

    /**
     * Appends every map entry as a query parameter; baseUrl is joined by plain concatenation, so
     * it must end with a slash. Parameter order follows HashMap iteration.
     */
    public String getSignInUrl(HashMap<String, String> params) {
        Uri.Builder uriBuilder = Uri.parse(this.baseUrl + "CredentialsService/api/signin").buildUpon();
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet())
                uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return uriBuilder.build().toString();
    }

    /**
     * Builds the login page configuration URL
     */
    public String getLoginPageConfigUrl(HashMap<String, String> params) {
        // Unlike buildServiceUrl, this adds no agent parameter.
        Uri.Builder uriBuilder = Uri.parse(this.baseUrl + "CredentialsService/api/getLoginPageConfig").buildUpon();
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet())
                uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return uriBuilder.build().toString();
    }

    public String getExchangeCodeUrl() {
        return baseUrl + "CredentialsService/api/exchangeCode";
    }

    public boolean supportsTokenRefresh() {
        return false;
    }

    String getValidateTokenUrl() {
        return baseUrl + "CredentialsService/api/validateToken";
    }

    public String getJoinCollectionUrl(HashMap<String, String> params) {
        return buildServiceUrl("CredentialsService/api/joinCollection", params);
    }

    public String getLeaveCollectionUrl(HashMap<String, String> params) {
        return buildServiceUrl("CredentialsService/api/leaveCollection", params);
    }

    public String getRemoveFromCollectionUrl(HashMap<String, String> params) {
        return buildServiceUrl("CredentialsService/api/removeFromCollection", params);
    }

    public String getChangePrimaryUrl(HashMap<String, String> params) {
        return buildServiceUrl("CredentialsService/api/changePrimary", params);
    }

    /**
     * Writes agent=mobile_android into the caller's own map, so the map is changed by the call. A
     * null or empty map gets no agent parameter and yields the bare service URL. Example: {id=5}
     * gives baseUrl + service + "?id=5&agent=mobile_android", in HashMap order.
     */
    public String buildServiceUrl(String serviceName, HashMap<String, String> params) {
        Uri.Builder builder = Uri.parse(baseUrl + serviceName).buildUpon();

        if (params != null && params.size() > 0) {
            params.put("agent", "mobile_android");

            for (Map.Entry<String, String> entry : params.entrySet())
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        return builder.build().toString();
    }

    /**
     * Result of parseResponse: statusCode 0 means the body could not be parsed, and token is
     * filled only on a 200 OK reply.
     */
    class ServiceResponse {
        int statusCode = 0;
        String token = "";
        String statusDetailCode = "";
        String statusText = "";
    }

    /**
     * Expects a body of the form
     * {"response":{"statusCode":200,"statusText":"OK","data":{"token":...}}}.
     */
    ServiceResponse parseResponse(String response, String currentToken) {
        ServiceResponse serviceResponse = new ServiceResponse();
        try {
            JSONObject json = new JSONObject(response);
            JSONObject responseObject = json.getJSONObject("response");

            serviceResponse.statusCode = responseObject.getInt("statusCode");
            serviceResponse.statusText = responseObject.optString("statusText", "");

            // On 200 with statusText OK, the token stays currentToken unless data.token is
            // non-empty, so a reply without a new token keeps the old one. A 200 whose statusText
            // is not OK keeps statusCode 200 but leaves token empty. Any other status records
            // statusDetailCode instead.
            if (serviceResponse.statusCode == 200 && serviceResponse.statusText.equals("OK")) {
                serviceResponse.token = currentToken;
                JSONObject data = responseObject.optJSONObject("data");
                if (data != null) {
                    String newToken = data.optString("token");
                    if (!TextUtils.isEmpty(newToken))
                        serviceResponse.token = newToken;
                }
            } else {
                serviceResponse.statusDetailCode = responseObject.optString("statusDetailCode");
            }
        } catch (Exception ex) {
            Logger2.debug("CredentialServiceProvider", "Invalid credential service reposne: " + response);
            // Malformed JSON, a missing response object or a missing statusCode all end here with
            // statusCode 0, which the refresh listeners treat as invalid JSON.
            serviceResponse.statusCode = 0;
        }

        return serviceResponse;
    }

    /**
     * Does nothing when lid already has a refresh in flight, so a duplicate call gets no callback
     * at all. Otherwise it marks lid pending and queues a validate-token command whose listener
     * reports the reply.
     */
    @Override
    public void refreshToken(final int lid, final String currentToken, final TokenCallback callback) {

        if (!isPending(lid)) {
            markPending(lid);

            BaseCommand.CommandListener listener = new BaseCommand.CommandListener() {

                @Override
                public void onCommandResult(BaseCommand command, boolean isSuccessful, int errorCode, String
                        errorMessage, String strErrorCode) {

                    // Cleared before any callback runs, so a callback can start a new refresh for
                    // the same id.
                    clearPending(lid);

                    // With a null callback the reply is ignored entirely, including the retry
                    // path.
                    if (callback != null) {
                        if (!isSuccessful) {
                            Logger2.error("CredentialServiceProvider", "Token refresh failed(connection problem)" +
                                    ":errorCode: "
                                    + errorCode + " errorMsg: " + errorMessage + " strErrorCode: " + strErrorCode);
                            callback.onConnectionError(lid, errorCode, errorMessage, strErrorCode);
                        } else {
                            String response = command.getErrorMessage(); //get response from response parser
                            ServiceResponse serviceResponse = parseResponse(response, currentToken);
                            // 200 hands back the token; 400 and 451 are service errors; -500 and 0
                            // are reported as connection errors carrying the command's own codes;
                            // any other status is retried.
                            switch (serviceResponse.statusCode) {
                                case 200:
                                    callback.onTokenReceived(lid, serviceResponse.token, -1);
                                    break;
                                case 400:
                                case 451:
                                    Logger2.error("CredentialServiceProvider",
                                            "Token refresh failed: " + response);
                                    callback.onServiceError(lid, serviceResponse.statusCode, serviceResponse
                                            .statusText, serviceResponse.statusDetailCode);
                                    break;
                                case -500:
                                    Logger2.error("CredentialServiceProvider",
                                            "Token refresh failed (connection errror)");
                                    callback.onConnectionError(lid, errorCode, errorMessage, strErrorCode);
                                    break;
                                case 0:
                                    Logger2.error("CredentialServiceProvider",
                                            "Token refresh failed (invalid json): " + response);
                                    callback.onConnectionError(lid, errorCode, errorMessage, strErrorCode);
                                    break;
                                default:
                                    // Retries while the retry limit exceeds 1, decrementing it
                                    // each time. A limit of 3 allows two requeues, and the third
                                    // unexpected status is reported as a service error. lid is
                                    // marked pending again so overlapping calls stay blocked
                                    // during the retry.
                                    if (command.getRetryLimit() > 1) {
                                        Logger2.error("CredentialServiceProvider",
                                                "Token refresh failed: " + response + " retry: " + command
                                                        .getRetryLimit());
                                        command.setRetryLimit(command.getRetryLimit() - 1);
                                        markPending(lid);
                                        dispatcher.enqueue(command);
                                    } else {
                                        Logger2.error("CredentialServiceProvider",
                                                "Token refresh failed: " + response);
                                        callback.onServiceError(lid, serviceResponse.statusCode, serviceResponse
                                                .statusText, serviceResponse.statusDetailCode);
                                    }
                                    break;
                            }
                        }
                    }
                }
            };
            BaseCommand command = dispatcher.getRequestFactory().createRefreshAuthTokenCommand(lid, currentToken, getValidateTokenUrl(), listener);
            dispatcher.enqueue(command);
        }
    }

    /**
     * True only when no async refresh is running and more than refreshIntervalMillis have passed;
     * with lastRefreshMillis 0 the first call passes.
     */
    synchronized boolean shouldRefresh() {
        return !refreshInProgress && (System.currentTimeMillis() - lastRefreshMillis) > refreshIntervalMillis;
    }

    /**
     * Synchronized like shouldRefresh, so the gate check and the timestamp update happen together.
     * Calls rejected by the gate return silently without a callback.
     */
    public synchronized void refreshTokenAsync(final int lid, final String currentToken, final AsyncTokenCallback
            callback) {
        if (!shouldRefresh())
            return;

        // Stamped before the pending check, so a call blocked by a pending id still restarts the
        // two-minute wait.
        lastRefreshMillis = System.currentTimeMillis();

        if (!isPending(lid)) {
            // The flag is set only when a command is actually queued, so a blocked call leaves the
            // gate open.
            refreshInProgress = true;
            markPending(lid);

            BaseCommand.CommandListener listener = new BaseCommand.CommandListener() {

                @Override
                public void onCommandResult(BaseCommand command, boolean isSuccessful, int errorCode, String errorMessage, String strErrorCode) {
                    clearPending(lid);

                    if (callback != null) {
                        String response = command.getErrorMessage();//get response from response parser
                        ServiceResponse serviceResponse = parseResponse(response, currentToken);
                        if (!isSuccessful) {
                            Logger2.error("CredentialServiceProvider", "Token refresh failed(connection problem):errorCode: " + errorCode + " errorMsg: " + errorMessage + " strErrorCode: " + strErrorCode);
                            callback.onConnectionError(lid, errorCode, errorMessage, strErrorCode);
                        } else {
                            // Unlike refreshToken, this path never retries, and -500, unparsable
                            // replies and other unexpected statuses are all reported as service
                            // errors carrying the command's codes.
                            switch (serviceResponse.statusCode) {
                                case 200:
                                    callback.onTokenReceived(lid, serviceResponse.token, -1);
                                    break;
                                case 400:
                                case 451:
                                    Logger2.error("CredentialServiceProvider", "Token refresh failed: " + response);
                                    callback.onServiceError(lid, serviceResponse.statusCode, serviceResponse.statusText, serviceResponse.statusDetailCode);
                                    break;
                                case 0:
                                    Logger2.error("CredentialServiceProvider", "Token refresh failed (invalid json): " + response);
                                    callback.onServiceError(lid, errorCode, errorMessage, strErrorCode);
                                    break;
                                default:
                                    Logger2.error("CredentialServiceProvider", "Token refresh failed: " + response);
                                    callback.onServiceError(lid, errorCode, errorMessage, strErrorCode);
                            }
                        }
                    }

                    // Reset whether or not a callback was given, which reopens the gate once the
                    // interval has also passed.
                    refreshInProgress = false;
                }
            };
            BaseCommand command = dispatcher.getRequestFactory().createRefreshAuthTokenCommand(lid, currentToken, getValidateTokenUrl(), listener);
            dispatcher.enqueue(command);
        }
    }

    /**
     * Returns true only for a URL containing m-signin-result: success gets its token and userName
     * parameters, and a missing or empty token is reported as failure. A URL with
     * error_description reports failure with that text but still returns false. With a null
     * callback, false is returned without inspecting the URL.
     */
    @Override
    public boolean processCallbackUrl(String targetUrl, LoginCallback
            callback) {
        if (callback != null) {
            if (!TextUtils.isEmpty(targetUrl) && targetUrl.contains("m-signin-result")) {
                // The whole URL is percent-decoded first, so its query parameters are found even
                // when the result URL arrives encoded as a whole.
                Uri uri = Uri.parse(Uri.decode(targetUrl));
                final String token = uri.getQueryParameter("token");
                Logger2.debug("CredentialServiceProvider", "processCallbackurl, signin result received");
                final String userName = uri.getQueryParameter("userName");
                if (TextUtils.isEmpty(token)) {
                    callback.onLoginFailure(null, null);
                } else {
                    callback.onLoginSuccess(token, userName);
                }
                return true;
            } else if (targetUrl.contains("error_description")) {
                callback.onLoginFailure(null, Uri.parse(targetUrl).getQueryParameter("error_description"));
            }
        }
        return false;
    }

    @Override
    public Map<String, String> getAuthHeaders(String token) {
        // Each call takes a fresh request id from nextRequestId and sends the token unchanged as
        // the Authorization value.
        Map<String, String> headers = new HashMap<>();
        headers.put("X-AOL-LID", nextRequestId());
        headers.put("Authorization", token);
        headers.put("AuthType", "Credentials");
        return headers;
    }

    @Override
    public void fetchCaptchaUrl(final CaptchaListener listener, final String token, final Account account, final
    Locale locale) {
        // Returns with no callback when the account or its URL is missing.
        if (account == null || TextUtils.isEmpty(account.getUrl()))
            return;

        BaseCommand.CommandListener commandListener = new BaseCommand.CommandListener() {

            @Override
            public void onCommandResult(BaseCommand command, boolean isSuccessful, int errorCode, String errorMessage, String
                    strErrorCode) {
                CaptchaUrlCommand captchaCommand = (CaptchaUrlCommand) command;
                if (captchaCommand == null || !isSuccessful) {
                    if (listener != null) {
                        // Error code 2 means not authenticated; any other failure passes the
                        // command's string code and message to onError.
                        if (errorCode == 2)
                            listener.onNotAuthenticated();
                        else
                            listener.onError(strErrorCode, errorMessage);
                    }
                } else {
                    if (listener != null)
                        listener.onSuccess(captchaCommand.getCaptchaUrl());
                }
            }
        };

        BaseCommand command = dispatcher.getRequestFactory().createCaptchaUrlCommand(commandListener, account, account.getUrl());
        dispatcher.enqueue(command);
    }
}
