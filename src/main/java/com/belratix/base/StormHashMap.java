/*
 * Adds typed getters over a string-keyed HashMap, coercing whatever value is stored.
 */
package com.belratix.base;

import java.util.HashMap;

/**
 * A dictionary of the server's answers and of call parameters; an absent key gives null, 0 or false.
 */
public class StormHashMap extends HashMap<String, Object> {
    public StormHashMap getDictionary(String key) {
        Object value = get(key);
        return value instanceof StormHashMap ? (StormHashMap) value : null;
    }

    public String getString(String key) {
        Object value = get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * Numbers are truncated by intValue, so 6.9 gives 6. Other non-null values are parsed from
     * their text, so "12" gives 12 and "abc" throws NumberFormatException.
     */
    public int getInt(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value != null ? Integer.parseInt(value.toString()) : 0;
    }

    /**
     * A value that is not a Boolean counts as true only when its text is "true", ignoring case, so
     * the string "yes" or the number 1 gives false.
     */
    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }
}
