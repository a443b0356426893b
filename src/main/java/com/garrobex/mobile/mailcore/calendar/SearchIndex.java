/*
 * Bundles a list of string/integer entries, a key-to-integer map, integer/string pairs and a list
 * of names for callers to look up. The two-argument constructor stores the given list and map
 * themselves, replacing the empty defaults; indexPairs can be set but is not read back here.
 */
package com.garrobex.mobile.mailcore.calendar;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchIndex
{
    public SearchIndex()
    {

    }

    public SearchIndex(List<Pair<String, Integer>> entries, HashMap<String, Integer> indexByKey)
    {
        this.entries = entries;
        this.indexByKey = indexByKey;
    }

    List<Pair<String,Integer>> entries = new ArrayList<>();
    HashMap<String, Integer> indexByKey = new HashMap<>();
    List<Pair<Integer,String>> indexPairs = new ArrayList<>();
    List<String> names = new ArrayList<>();

    public List<Pair<String, Integer>> getEntries() {
        return entries;
    }

    public HashMap<String,Integer> getIndexByKey() {
        return indexByKey;
    }

    public void setIndexPairs(List<Pair<Integer,String>> indexPairs)
    {
        this.indexPairs = indexPairs;
    }

    public void setNames(List<String> names)
    {
        this.names = names;
    }

    public List<String> getNames()
    {
        return names;
    }
}
