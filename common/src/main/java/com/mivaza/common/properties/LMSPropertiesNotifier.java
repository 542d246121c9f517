package com.mivaza.common.properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process notifier of LMS property changes: it keeps the current value of every property set
 * through it, so that code outside the properties service reads the value last set.
 */
public final class LMSPropertiesNotifier {

    private static final Map<String, String> properties = new ConcurrentHashMap<>();

    private LMSPropertiesNotifier() {
    }

    public static void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public static void removeProperty(String name) {
        properties.remove(name);
    }

    public static String getProperty(String name) {
        return properties.get(name);
    }
}
