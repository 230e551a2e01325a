/*
 * Keeps one process-wide map from names to shared objects, with reads and writes locked on the
 * single instance; callers cast what getValue returns and get null for a name that was never set.
 */
package com.belratix.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the program's shared parts by name ("GameContext", "StormApi").
 */
public class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();
    private final Map<String, Object> values = new HashMap<String, Object>();

    public static ConfigManager instance() {
        return instance;
    }

    public synchronized Object getValue(String name) {
        return values.get(name);
    }

    public synchronized void setValue(String name, Object value) {
        values.put(name, value);
    }
}
