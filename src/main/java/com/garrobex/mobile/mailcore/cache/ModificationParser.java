package com.garrobex.mobile.mailcore.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the smart date links in a message body: the links the server marked with devent_entry,
 * devent_url, devent_date and devent_time attributes. The link's node is the first label of its
 * host, which is how a clicked link is matched back to its event.
 */
public class ModificationParser {

    private static final Pattern LINK_TAG = Pattern.compile("<a\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("\\s([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    private static final Pattern NODE = Pattern.compile("^\\w+://([^./:?#]+)");

    /**
     * Returns "modifications" (Boolean, true when smart links were found), "body" (the body with
     * the devent_* attributes taken out of those links) and "dateEvents" (one map per link with
     * node, devent_entry, devent_url, devent_date and devent_time).
     */
    public Map<String, Object> parse(String body) {
        Map<String, Object> result = new HashMap<String, Object>();
        List<Map<String, String>> dateEvents = new ArrayList<Map<String, String>>();
        StringBuffer modified = new StringBuffer();

        if (body != null) {
            Matcher tag = LINK_TAG.matcher(body);
            while (tag.find()) {
                Map<String, String> event = new HashMap<String, String>();
                StringBuffer cleaned = new StringBuffer();
                Matcher attr = ATTRIBUTE.matcher(tag.group());
                while (attr.find()) {
                    String name = attr.group(1).toLowerCase();
                    String value = attr.group(2) != null ? attr.group(2) : attr.group(3) != null ? attr.group(3) : attr.group(4);
                    if (name.startsWith("devent_")) {
                        event.put(name, value);
                        attr.appendReplacement(cleaned, "");
                    } else if (name.equals("href")) {
                        Matcher node = NODE.matcher(value);
                        if (node.find())
                            event.put("node", node.group(1));
                    }
                }
                attr.appendTail(cleaned);

                if (event.containsKey("devent_time")) {
                    dateEvents.add(event);
                    tag.appendReplacement(modified, Matcher.quoteReplacement(cleaned.toString()));
                }
            }
            tag.appendTail(modified);
        }

        result.put("modifications", Boolean.valueOf(!dateEvents.isEmpty()));
        result.put("body", modified.toString());
        result.put("dateEvents", dateEvents);
        return result;
    }
}
