/*
 * Process-wide in-memory store of integers per key: order values kept in OrderEntry objects, and a
 * separate map of counts. Unknown keys read as 0 from both, and clearAll empties both maps.
 */
package com.soltera.pomaquy.member;

import android.support.v4.util.ArrayMap;

public class OrderCache {
    /**
     * Created by the first getInstance call.
     */
    static OrderCache instance;
    public static String recommandKey = "recommand";
    public static String tagClassKey = "tag_class";
    private ArrayMap<String, OrderEntry> orders = new ArrayMap<>();
    private ArrayMap<String, Integer> counts = new ArrayMap<>();

    public static OrderCache getInstance() {
        if (instance == null) {
            instance = new OrderCache();
        }
        return instance;
    }

    public int getOrder(String key) {
        OrderEntry entry = orders.get(key);
        return entry != null ? entry.value : 0;
    }

    public void setOrder(String key, int value) {
        OrderEntry entry = ensureEntry(key);
        entry.value = value;
    }

    /**
     * Returns the existing entry or stores a new one with value 0, so callers can keep the
     * returned object and change it directly.
     */
    public OrderEntry ensureEntry(String key) {
        OrderEntry entry = orders.get(key);
        if (entry == null) {
            entry = new OrderEntry();
            orders.put(key, entry);
        }
        return entry;
    }

    public void clearAll() {
        orders.clear();
        counts.clear();
    }

    public class OrderEntry {
        public int value;
    }

    public void putCount(String key, int count) {
        counts.put(key, count);
    }

    public int getCount(String key) {
        Integer intOrNull = counts.get(key);
        return intOrNull != null ? intOrNull : 0;
    }
}
