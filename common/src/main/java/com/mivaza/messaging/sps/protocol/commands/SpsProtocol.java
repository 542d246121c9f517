/*
 * Lists the SPS unit commands. Each one carries the firmware command id it is sent as, numbered 1
 * to 14 in declaration order.
 */
package com.mivaza.messaging.sps.protocol.commands;

/**
 * Commands of the SPS unit protocol.
 */
public class SpsProtocol {

    public enum SpsCommandType {
        WHO_AM_I(1),
        DAILY_TELEMETRY(2),
        ACTIVATION(3),
        FOTA(4),
        FOTA_STATUS(5),
        FOTA_ABORT(6),
        FOTA_SET_DATA_APN(7),
        FOTA_SET_URL(8),
        FOTA_TRIGGER(9),
        SET_OPERATIONAL_MODE(10),
        SET_INCOMING_PHONE_NUMBER(11),
        SET_OUTGOING_PHONE_NUMBER(12),
        SET_BATTERY_CURRENT(13),
        SET_SELF_INVOKED_SMS_DESTINATION(14);

        private final short cCommandId;

        SpsCommandType(int cCommandId) {
            // The cast keeps the low 16 bits, which holds every id from 1 to 14 unchanged.
            this.cCommandId = (short) cCommandId;
        }

        /**
         * The command's id in the unit firmware.
         */
        public short cCommandId() {
            return cCommandId;
        }
    }
}
