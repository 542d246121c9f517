/*
 * Pairs each business-level device command with a lowercase string name and the SpsProtocol
 * command constant it is sent as. Both values are fixed per constant at class load and exposed
 * through getters. toString prints both values.
 */
package com.mivaza.blogic.device.command;

import com.google.common.base.MoreObjects;
import com.mivaza.messaging.sps.protocol.commands.SpsProtocol;

public enum SpsCommandType {
	WHO_AM_I("who_am_i", SpsProtocol.SpsCommandType.WHO_AM_I),
    DAILY_TELEMETRY("daily_telemetry", SpsProtocol.SpsCommandType.DAILY_TELEMETRY),
    ACTIVATION("activation", SpsProtocol.SpsCommandType.ACTIVATION),
    FOTA("fota", SpsProtocol.SpsCommandType.FOTA),
    /**
     * The protocol constant here is FOTA_STATUS, so the enum constant name and the protocol name
     * differ.
     */
    GET_FOTA_STATUS("get_fota_status", SpsProtocol.SpsCommandType.FOTA_STATUS),
    FOTA_ABORT("fota_abort", SpsProtocol.SpsCommandType.FOTA_ABORT),
    FOTA_SET_DATA_APN("fota_set_data_apn", SpsProtocol.SpsCommandType.FOTA_SET_DATA_APN),
    SET_OPERATIONAL_MODE("set_operational_mode", SpsProtocol.SpsCommandType.SET_OPERATIONAL_MODE),
    /**
     * This constant and SET_OUTGOING_PHONE_NUMBER share the name "set_phone_number"; only the
     * protocol command tells them apart, so a lookup by getName alone cannot distinguish them.
     */
    SET_INCOMING_PHONE_NUMBER("set_phone_number", SpsProtocol.SpsCommandType.SET_INCOMING_PHONE_NUMBER),
    SET_OUTGOING_PHONE_NUMBER("set_phone_number", SpsProtocol.SpsCommandType.SET_OUTGOING_PHONE_NUMBER);

    private String name;
    private SpsProtocol.SpsCommandType command;

    SpsCommandType(String name, SpsProtocol.SpsCommandType command) {
        this.name = name;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public SpsProtocol.SpsCommandType getCommand() {
        return command;
    }

    @Override
    public String toString() {
        return MoreObjects
                .toStringHelper(this)
                .add("name", name)
                .add("command", command)
                .toString();
    }
}
