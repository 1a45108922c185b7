package com.fenbevan.api;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of parsed responses by key, with hit and miss counters.
 */
public class ApiResponseCache {

    private static final ApiResponseCache instance = new ApiResponseCache();

    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Map<String, Long> expiries = new HashMap<String, Long>();
    private int hits;
    private int misses;

    public static ApiResponseCache getInstance() {
        return instance;
    }

    public void removeAll() {
        values.clear();
        expiries.clear();
    }

    /**
     * ttl in milliseconds; -1 keeps the value until removeAll.
     */
    public void put(String key, Object value, long ttl) {
        values.put(key, value);
        expiries.put(key, ttl < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + ttl);
    }

    /**
     * Null when the key is unknown or its value has expired.
     */
    public Object get(String key) {
        Long expiry = expiries.get(key);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            misses++;
            return null;
        }
        hits++;
        return values.get(key);
    }

    public int hitCount() {
        return hits;
    }

    public int missCount() {
        return misses;
    }
}
