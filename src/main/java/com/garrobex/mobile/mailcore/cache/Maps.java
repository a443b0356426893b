/*
 * Generic factory for a new empty HashMap with types inferred by the caller.
 */
package com.garrobex.mobile.mailcore.cache;

import java.util.HashMap;

public class Maps {
    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>();
    }
}
