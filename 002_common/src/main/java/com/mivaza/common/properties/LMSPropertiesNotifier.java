package com.mivaza.common.properties;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * In-process notifier of LMS property changes: it keeps the current value of every property set
 * through it and passes each change on to the registered listeners (value null on removal).
 */
public final class LMSPropertiesNotifier {

    private static final Map<String, String> properties = new ConcurrentHashMap<>();
    private static final List<BiConsumer<String, String>> listeners = new CopyOnWriteArrayList<>();

    private LMSPropertiesNotifier() {
    }

    public static void setProperty(String name, String value) {
        properties.put(name, value);
        notifyListeners(name, value);
    }

    public static void removeProperty(String name) {
        properties.remove(name);
        notifyListeners(name, null);
    }

    public static String getProperty(String name) {
        return properties.get(name);
    }

    public static void addListener(BiConsumer<String, String> listener) {
        listeners.add(listener);
    }

    private static void notifyListeners(String name, String value) {
        for (BiConsumer<String, String> listener : listeners) {
            listener.accept(name, value);
        }
    }
}
