/*
 * Turns a URL-check response string into a list of result strings, with the parsing picked by the
 * mode given to the constructor. applyResponse dispatches on that mode. Mode 1 reads a JSON status
 * object and collects distinct "type" values, mode 2 looks for an in_database tag and adds a fixed
 * label when it holds true, mode 3 splits a pipe-delimited string, and mode 4 gathers category
 * names from nested redirect indicators. Every branch appends to the one results list, which is
 * never cleared, so repeated calls accumulate. Any other mode value adds nothing.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentResolver;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUrlHandler extends BaseResponseHandler {

    /**
     * Fixed at construction; selects the parser in applyResponse.
     */
    private int mode = 0;
    /**
     * Shared output of all four parsers; getResults returns this same list.
     */
    ArrayList<String> results = new ArrayList<>();

    public CheckUrlHandler(int _mode) {
        super(MailProviderContract.authority);
        mode = _mode;
    }

    @Override
    public void applyResponse(String result, ContentResolver cr) {
        // Logs the whole raw response before any parsing.
        Logger2.debug("JSONHandler", " response " + result);
        try {
            switch (mode) {
                case 1:
                    JSONObject json = new JSONObject(result);
                    parseStatusTypes(json);
                    break;
                case 2:
                    // Lookup in phising DB
                    parseInDatabaseFlag(result);
                    break;
                case 3:
                    splitResults(result);
                    break;
                case 4:
                    parseRedirectCategories(result);

            }
        } catch (Exception e) {
            // Any failure not caught inside a parser is rethrown unchecked. This includes
            // malformed JSON in mode 1, where the JSONObject constructor runs outside
            // parseStatusTypes' own catch.
            throw new RuntimeException(e);
        }
    }

    private void parseRedirectCategories(String result) {
        try {
            // Walks result.redirects[].indicators[].contentInfo.category.name, skipping any level
            // that is absent. A JSONException, such as a non-object array element, is logged, and
            // names added before it stay. Duplicates are kept, and because optString yields an
            // empty string for a missing name, such an indicator adds an empty entry.
            JSONObject redirectCategories = new JSONObject(result).optJSONObject("result");
            if (redirectCategories != null) {
                JSONArray redirects = redirectCategories.optJSONArray("redirects");
                if (redirects != null) {
                    for (int i = 0; i < redirects.length(); i++) {
                        JSONObject redirect = redirects.getJSONObject(i);
                        if (redirect != null) {
                            JSONArray indicators = redirect.optJSONArray("indicators");
                            if (indicators != null) {
                                for (int j = 0; j < indicators.length(); j++) {
                                    JSONObject indicator = indicators.getJSONObject(j);
                                    if (indicator != null) {
                                        JSONObject contentInfo = indicator.optJSONObject("contentInfo");
                                        if (contentInfo != null) {
                                            JSONObject category = contentInfo.optJSONObject("category");
                                            if (category != null) {
                                                String categoryName = category.optString("name");
                                                if (categoryName != null) {
                                                    results.add(categoryName);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger2.error("JSONHandler", "CheckUrlHandler(), error parsing " + e.toString());
        }
    }

    private void splitResults(String result) {
        if (!TextUtils.isEmpty(result)) {
            // Only the ends of the whole string are trimmed, so "a|b|c" gives three entries but "a
            // | b" gives "a " and " b". The regex escape makes the pipe literal, and String.split
            // drops trailing empty pieces.
            result = result.trim();
            String[] ret = result.split("\\|");
            for (int i = 0; i < ret.length; i++) {
                results.add(ret[i]);
            }
        }
    }

    private void parseInDatabaseFlag(String response) {
        final String START = "<in_database>";
        final String END = "</in_database>";
        boolean inDatabase = false;
        // Uses the first start tag and the first end tag. For "<in_database>true</in_database>",
        // from is 0 and the 13-character tag puts the value at 13..17, so temp is "true".
        int from = response.indexOf(START);
        int to = -1;
        if (from >= 0) {
            to = response.indexOf(END);
            if ((from + START.length()) < response.length()) {
                if (to >= 0) {
                    // Requires the end tag to come after the start tag with at least one character
                    // between them; otherwise inDatabase stays false.
                    if (to > from + START.length()) {
                        String temp = response.substring(from + START.length(), to);
                        if (!TextUtils.isEmpty(temp)) {
                            // The Boolean string constructor is true only for "true" ignoring
                            // case, so "TRUE" counts but "1" or " true" do not.
                            inDatabase = new Boolean(temp);
                        }
                    }
                }
            }
        }
        if (inDatabase) {
            results.add("phising or malicious");
        }
    }

    /**
     * Runs only when status.code is 200; a missing status or code defaults to 0 and adds nothing.
     * Distinct types are added in the order URLs, Folders, Domains. getJSONArray throws if any of
     * the three arrays is absent, and the catch then keeps the types gathered so far.
     */
    private void parseStatusTypes(JSONObject json) {
        try {
            JSONObject status = json.optJSONObject("status");
            if (status != null) {
                int code = status.optInt("code", 0);
                if (code == 200) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        JSONArray urls = data.getJSONArray("URLs");
                        for (int i = 0; i < urls.length(); i++) {
                            JSONObject cur = urls.getJSONObject(i);
                            String type = cur.getString("type");
                            if (!TextUtils.isEmpty(type) && !results.contains(type)) {
                                results.add(type);
                            }
                        }
                        JSONArray folders = data.getJSONArray("Folders");
                        for (int i = 0; i < folders.length(); i++) {
                            JSONObject cur = folders.getJSONObject(i);
                            String type = cur.getString("type");
                            if (!TextUtils.isEmpty(type) && !results.contains(type)) {
                                results.add(type);
                            }
                        }
                        JSONArray domains = data.getJSONArray("Domains");
                        for (int i = 0; i < domains.length(); i++) {
                            JSONObject cur = domains.getJSONObject(i);
                            String type = cur.getString("type");
                            if (!TextUtils.isEmpty(type) && !results.contains(type)) {
                                results.add(type);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger2.error("JSONHandler", "CheckUrlHandler(), error parsing:" + e.toString());
        }
    }

    public List<String> getResults() {
        return results;
    }

}
