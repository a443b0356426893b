/*
 * Process-wide configuration singleton that stores base URLs, scope, language, user agent and
 * secret, and builds service endpoint URLs from them on each call. The setters must run before the
 * URL getters, since a null base is concatenated as the text null. An empty scope becomes the
 * literal scope and an empty language becomes en-US. Static fields hold push flags, app
 * identifiers and server error codes, some as ints and some as strings, so comparisons must use
 * the matching type.
 */
package com.garrobex.mobile.mailcore.config;

import android.text.TextUtils;

/**
 * Basic endpoint definitions and error codes;
 */
public class AppConfig {
	private static AppConfig instance = null;
	/**
	 * Starts false and changes only when getRpcUrl runs.
	 */
	private boolean qaEnvironment;

	private AppConfig() {
		qaEnvironment = false;
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances; the instance is
	 * created lazily on first use.
	 */
	public static synchronized AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public static String pushEnabledFlag = "1";
	public static String pushTypeGcm = "GCM";
    public static String pushTypeAdm = "ADM";

    public static String appId = "66008";
    public static String clientId = "462";
    public static int apiLevel = 1;

    public static int errorCodeTimeout = 14103;
    public static int errorCodeNetwork = 14102;
	public static int errorCodeLoginRequired = 14101;
	public static String codeSessionExpired = "3108";
	public static String codeLoginFailed = "3107";

	public static String errorCodeInvalid = "ERR802";

	public static String errorCodeGeneric = "ERR6";

	public static String errorCodeRate = "440:12003";

	public static String errorCodeAccess = "500:13050";

	public static String errorCodeAccessShared = "550:13045";

	public static String errorCodeFolder = "500:11033";

	public static String errorCodeQuota = "500:13047";

	public static String errorCodeQuotaShared = "550:13047";

    public static String errorCodeServerBusy = "500:13052";


	public final String apiVersion = "v1";
	public final String apiVersionLabel = "V1";
	public final String apiVersionPath = "v1";

	String scope;

    /** sent as the User-Agent header of requests **/
	String userAgent;

	String secret;

    /** service base URLs **/
    String webmailBaseUrl;
    String cardsBaseUrl;
    String calBaseUrl;

	String language;

    public void setWebmailBaseUrl(String bp) {
        webmailBaseUrl = bp;
    }

    public void setCardsBaseUrl(String sb) {
        cardsBaseUrl = sb;
    }

    public void setCalBaseUrl(String sb) {
        calBaseUrl = sb;
    }

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

    /** language tag used in RPC URLs, "en-US" when unset **/
	public void setLanguage(String language) {
		this.language = language;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getScope() {
		return TextUtils.isEmpty(scope) ? "scope" : scope;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}


	/**
     * tokenization endpoints;
     */
    public String getQrCodeUrl() {
		return webmailBaseUrl + "webmail/getQrCode/";
	}

	public String getTokenUrl() {
		return webmailBaseUrl + "webmail/getToken/";
	}

	public String getRegisterUrl() {
		// Same empty-scope fallback as getScope, repeated inline; with base B and no scope the
		// result is B followed by webmail/app/register?scope=scope.
		String scopeToUse = TextUtils.isEmpty(scope) ? "scope" : scope;
		return webmailBaseUrl + "webmail/app/register?scope=" + scopeToUse;
	}

	public String getUnregisterUrl() {
		String scopeToUse = TextUtils.isEmpty(scope) ? "scope" : scope;
		return webmailBaseUrl + "webmail/app/unregister?scope=" + scopeToUse;
	}

    /** main rpc endpoints; also records whether the webmail base points at QA **/
    public String getRpcUrl() {
		String base = webmailBaseUrl;
		String lang = TextUtils.isEmpty(language) ? "en-US" : language;
		String scopeToUse = TextUtils.isEmpty(scope) ? "scope" : scope;
		// Calls contains on the base, so webmailBaseUrl must be set before this getter runs or it
		// throws NullPointerException.
		qaEnvironment = base.contains("rpc.qa");
		// With base B, no language and no scope this gives B + webmail/rpc/v1/en-US/?scope=scope.
		return webmailBaseUrl + "webmail/rpc/" + apiVersionPath + "/" + lang + "/?scope=" + scopeToUse;
	}

	public String getCardsUrl() {
		String scopeToUse = TextUtils.isEmpty(scope) ? "scope" : scope;
		String lang = TextUtils.isEmpty(language) ? "en-US" : language;
		// Uses the upper-case apiVersionLabel, unlike the rpc and calendar URLs, so the path
		// segment here is V1.
		return cardsBaseUrl + "cardsvc/rpc/" + apiVersionLabel + "/" + lang + "/?scope=" + scopeToUse;
	}

	public String getPartUrl() {
		String scopeToUse = TextUtils.isEmpty(scope) ? "scope" : scope;
		return webmailBaseUrl + "webmail/getPart?scope=" + scopeToUse;
	}

    /** phishing endpoints; external providers for lookups, the crawler (4) on the webmail host **/
	public String getPhishingCheckUrl(int index) {
		String url = null;
		switch (index) {
		case 1:
			url = "https://dev.metacert.com/v5/check";
			break;
		case 2:
			url = "http://phisheye.sentrybay.com/api/aol.php";
			break;
		case 3:
			url = "https://ws.isitphishing.org/check";
			break;
		case 4:
			url = webmailBaseUrl + "crawler/v1/jobs";
			break;
		}
		// Any index other than 1 to 4 leaves url null, so callers get null for unknown indices.
		return url;
	}

    /** calendar **/

    public String getCalendarUrl() {
        String lang = TextUtils.isEmpty(language) ? "en-US" : language;
        String scopeToUse = TextUtils.isEmpty(scope) ? "scope" : scope;
        // Built from calBaseUrl with the lower-case apiVersion, giving a path of calsvc/rpc/v1/
        // followed by the language.
        return calBaseUrl + "calsvc/rpc/" + apiVersion + "/" + lang + "/?scope=" + scopeToUse;
    }

}
