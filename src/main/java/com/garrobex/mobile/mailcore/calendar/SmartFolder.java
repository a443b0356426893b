/*
 * Parses a smart folder definition from JSON: name, query, category, sender, recipient and subject
 * filter lists, color, icon, asset id and an update time. Missing keys fall back to defaults
 * through the opt getters, and loaded becomes true only when the constructor runs to its end; any
 * exception stops parsing and is swallowed, leaving just the fields read so far.
 */
package com.garrobex.mobile.mailcore.calendar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartFolder {

    String name;
    String id;
    String query;
    int category;
    ArrayList<String> fromFilters;
    ArrayList<String> toFilters;
    ArrayList<String> subjectFilters;
    String color;
    String iconId;
    int folderCount;
    long updatedDate;
    String assetId;

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Stays false when construction fails, for example with a null JSON object, whose first
     * optString call throws NullPointerException before the lists are created, so the list getters
     * would then return null.
     */
    boolean loaded = false;
    public SmartFolder(JSONObject smartFolderJson) {

        try {
            name = smartFolderJson.optString("name");
            id = smartFolderJson.optString("id");
            query = smartFolderJson.optString("query");
            // optInt returns 7 when category is absent or not a number.
            category = smartFolderJson.optInt("category", 7);
            fromFilters = new ArrayList<>();
            toFilters = new ArrayList<>();
            subjectFilters = new ArrayList<>();
            updatedDate = smartFolderJson.optLong("updatedDate", 0);
            // With a null fallback, a missing assetId stays null rather than becoming an empty
            // string.
            assetId = smartFolderJson.optString("assetId", null);
            folderCount = 0;
            // Without a filters object all three lists stay empty and folderCount stays 0; the
            // folders count is read from inside filters, not from the top level.
            JSONObject filtersJson = smartFolderJson.optJSONObject("filters");
            if (filtersJson != null) {
                JSONArray fromArray = filtersJson.optJSONArray("from");
                if(fromArray != null && fromArray.length() > 0)
                {
                    for(int i =0; i < fromArray.length(); i++)
                    {
                        String from = fromArray.getString(i);
                        if(from != null)
                            fromFilters.add(from);
                    }
                }
                JSONArray toArray = filtersJson.optJSONArray("to");
                if(toArray != null && toArray.length() > 0)
                {
                    for(int i =0; i < toArray.length(); i++)
                    {
                        String to = toArray.getString(i);
                       if(to != null)
                           toFilters.add(to);
                    }
                }
                JSONArray subjectsArray = filtersJson.optJSONArray("subject");
                if(subjectsArray != null && subjectsArray.length() > 0)
                {
                    for(int i =0; i < subjectsArray.length(); i++)
                    {
                        String subject = subjectsArray.getString(i);
                        if(subject != null)
                            subjectFilters.add(subject);
                    }
                }
                folderCount = filtersJson.optInt("folders", 0);
            }
            // The default is a hex color string kept as text; nothing here parses it.
            color = smartFolderJson.optString("color", "#3f72d0");
            iconId = smartFolderJson.optString("iconId");
            loaded  = true;
        } catch (Exception e) {

        }
    }


    public String getQuery() {
        return query;
    }


    public String getId() {
        return id;
    }


    public String getName() {
        return name;
    }


    public int getCategory() {
        return category;
    }


    /**
     * Returns the internal list itself, so changes made by the caller change this folder's
     * filters.
     */
    public ArrayList<String> getFromFilters() {
        return fromFilters;
    }


    public ArrayList<String> getToFilters() {
        return toFilters;
    }


    public ArrayList<String> getSubjectFilters() {
        return subjectFilters;
    }

    public String getColor() {
        return color;
    }

    public String getIconId() {
        return iconId;
    }

    public int getFolderCount() {
        return folderCount;
    }

    public long getUpdatedDate() {
        return updatedDate;
    }

    public String getAssetId() {
        return assetId;
    }
}
