/*
 * Pairs a base id and dates with a string map of arguments.
 */
package com.mivaza.api.client.model.device.command;

import com.mivaza.api.client.model.BaseDto;

import java.util.Date;
import java.util.Map;

/**
 * The arguments a job was sent with.
 */
public class CommandArgumentsDto extends BaseDto {

    private Map<String, String> args;

    public CommandArgumentsDto(String id, Date creationDate, Date updateDate, Map<String, String> args) {
        super(id, creationDate, updateDate);
        // The map is stored by reference, not copied, so getArgs returns the caller's own map,
        // null included.
        this.args = args;
    }

    public Map<String, String> getArgs() {
        return args;
    }
}
