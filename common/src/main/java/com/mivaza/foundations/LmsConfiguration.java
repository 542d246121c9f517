/*
 * Immutable string configuration held in a private copy of the given map. Lookups return null, a
 * default, or throw, and getConfigurationSubSet cuts out a prefixed section as a new
 * configuration.
 */
package com.mivaza.foundations;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * String key/value configuration.
 */
public class LmsConfiguration implements Cloneable {

    private final Map<String, String> values;

    public LmsConfiguration(Map<String, String> values) {
        // Copying keeps later changes to the caller's map out of this object; a null map throws
        // NullPointerException.
        this.values = new HashMap<>(values);
    }

    /**
     * @return the value, or null when the key is absent
     */
    public String getValue(String key) {
        return values.get(key);
    }

    public String getValue(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public String getRequiredValue(String key) {
        String value = values.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Required configuration value '" + key + "' is missing");
        }
        return value;
    }

    /**
     * The keys that start with prefix + ".", with that part stripped. Empty, never null, when none does.
     */
    public LmsConfiguration getConfigurationSubSet(String prefix) {
        String start = prefix + ".";
        Map<String, String> subSet = new HashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getKey().startsWith(start)) {
                // For example, prefix producer.JOB_REQ.cfg turns key producer.JOB_REQ.cfg.acks
                // into acks, while the key producer.JOB_REQ itself lacks the trailing dot and is
                // left out.
                subSet.put(entry.getKey().substring(start.length()), entry.getValue());
            }
        }
        return new LmsConfiguration(subSet);
    }

    public boolean hasProperties() {
        return !values.isEmpty();
    }

    @Override
    public LmsConfiguration clone() {
        return new LmsConfiguration(values);
    }

    @Override
    public String toString() {
        // Sorted by key, so the output is stable.
        return new TreeMap<>(values).toString();
    }
}
