/*
 * Collects key and value pairs from anywhere in the process and renders them one line per key; put
 * and toString share the instance lock.
 */
package com.norletix.apps.fabby.analytic;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide technical report: the last value put under each key, listed in insertion order.
 */
public final class AppInfo {
    private static final AppInfo INSTANCE = new AppInfo();

    /**
     * Putting an existing key again replaces its value but keeps its first position.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public static AppInfo getInstance() {
        return INSTANCE;
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public synchronized String toString() {
        StringBuilder report = new StringBuilder();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            // Object arrays print their elements, such as [a, b], while other values use
            // String.valueOf, so null prints as null.
            report.append(entry.getKey()).append(" = ")
                    .append(value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value))
                    .append('\n');
        }
        return report.toString();
    }
}
