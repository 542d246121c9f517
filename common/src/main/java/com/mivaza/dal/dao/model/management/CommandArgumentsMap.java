package com.mivaza.dal.dao.model.management;

import java.util.Map;

/**
 * The argument map of a job's command arguments. It wraps the given map without copying it.
 */
public class CommandArgumentsMap {

    private final Map<String, String> argMap;

    public CommandArgumentsMap(Map<String, String> argMap) {
        this.argMap = argMap;
    }

    public Map<String, String> getArgMap() {
        return argMap;
    }
}
