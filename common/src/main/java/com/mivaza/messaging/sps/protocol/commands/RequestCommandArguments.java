/*
 * Mutable set of string arguments for an SPS command, keyed by name, plus an encryption flag. The
 * constructor copies the map it is given, so addArgument never changes the caller's map.
 */
package com.mivaza.messaging.sps.protocol.commands;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Arguments of an SPS command request, by key.
 */
public class RequestCommandArguments {

    private final boolean isEncrypted;
    private final Map<String, String> args;

    public RequestCommandArguments() {
        this(false, new HashMap<String, String>());
    }

    public RequestCommandArguments(boolean isEncrypted, Map<String, String> args) {
        this.isEncrypted = isEncrypted;
        // A null map throws NullPointerException here.
        this.args = new HashMap<>(args);
    }

    public Set<String> keySet() {
        // Returns the live key view of the internal map, so removing a key from it also removes
        // that argument.
        return args.keySet();
    }

    public String getValue(String key) {
        return args.get(key);
    }

    public void addArgument(String key, String value) {
        args.put(key, value);
    }

    public int getRequiredIntValue(String key) {
        // A missing or non-numeric value throws NumberFormatException.
        return Integer.parseInt(args.get(key));
    }
}
