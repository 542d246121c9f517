package com.mivaza.messaging.sps.protocol.commands;

/**
 * Names of the SPS command arguments and response payload tuples. The same key names a job argument,
 * the SPS request argument it is forwarded as, and the response tuple the messaging worker answers
 * with. Each key is the group prefix plus the lower-cased constant name, so keys of different groups
 * never clash.
 */
public final class CommandArgsOptions {

    private CommandArgsOptions() {
    }

    public enum GeneralField {
        CMD_TYPE, TIMESTAMP, IS_ENCRYPTED;

        public String getKey() {
            return "general_" + name().toLowerCase();
        }
    }

    /**
     * Command type of a data response, carried as the value of the GeneralField.CMD_TYPE tuple: every
     * command a unit answers (the worker protocol's CmdType names).
     */
    public enum CommandTypes {
        WHO_AM_I, DAILY_TELEMETRY, ACTIVATION, FOTA, FOTA_STATUS, FOTA_ABORT, FOTA_SET_DATA_APN, FOTA_SET_URL,
        FOTA_TRIGGER, SET_OPERATIONAL_MODE, SET_INCOMING_PHONE_NUMBER, SET_OUTGOING_PHONE_NUMBER, SET_BATTERY_CURRENT,
        SET_SELF_INVOKED_SMS_DESTINATION;

        public String getKey() {
            return name();
        }

        /**
         * Null for a null or unknown key.
         */
        public static CommandTypes fromKey(String key) {
            for (CommandTypes type : values()) {
                if (type.getKey().equals(key)) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum WhoAmIPayload {
        TELEMETRY_TEST_CODE, ICC_ID, MSISDN, GW_ID, PANEL_ID, BATTERY_ID, IDU_HW_VERSION, IDU_SW_VERSION,
        PANEL_VER, BATTERY_VER, SOC, LAC, CELL_ID, RSSI, RECEIVED_SMS, OPERATION_MODE;

        public String getKey() {
            return "whoami_" + name().toLowerCase();
        }
    }

    public enum DailyTelemetryPayload {
        DATA_INDEX, BODY_SEGMENT;

        public String getKey() {
            return "daily_" + name().toLowerCase();
        }
    }

    public enum ActivationPayload {
        ACTIVATION_END_TIME, TICKS;

        public String getKey() {
            return "activation_" + name().toLowerCase();
        }
    }

    public enum SetOperationalModePayload {
        MODE, SAVE_TO_CACHE;

        public String getKey() {
            return "opmode_" + name().toLowerCase();
        }
    }

    public enum SetPhonePayload {
        PHONE_DIRECTION_C_COMMAND, PHONE_NUMBER;

        public String getKey() {
            return "phone_" + name().toLowerCase();
        }
    }

    public enum FotaPayload {
        UNIT_SERIAL, IMAGE_NAME, IMAGE_LOCATION, DOWNLOAD_TIME_DIFF, DOWNLOAD_TIME_WINDOW, UPGRADE_TIME_DIFF,
        UPGRADE_TIME_WINDOW, FOTA_JOB_ID, MANAGED_UNIT, PRE_SIGNED_URL;

        public String getKey() {
            return "fota_" + name().toLowerCase();
        }
    }

    public enum FotaTriggerPayload {
        STATUS, URL_LENGTH, URL_CRC32, FILE_ENCRYPTION_KEY, FILE_AUTHENTICATION_KEY, FILE_SIGNATURE, PROCESS_TOKEN;

        public String getKey() {
            return "fota_trigger_" + name().toLowerCase();
        }
    }

    public enum FotaStatusPayload {
        STATUS, ERROR, IDU_VER, BATTERY_VER, PANEL_VER;

        public String getKey() {
            return "fota_status_" + name().toLowerCase();
        }
    }

    public enum FotaSetUrlPayload {
        INDEX, DATA, STATUS, URL_CRC32_RESPONSE, PRESIGNED_URL_BYTES, NUMBER_OF_CHUNKS;

        public String getKey() {
            return "fota_url_" + name().toLowerCase();
        }
    }

    public enum FotaSetDataAPN {
        FOTA_APN;

        public String getKey() {
            return "fota_apn_" + name().toLowerCase();
        }
    }

    public enum FotaAbort {
        FILE_TYPE;

        public String getKey() {
            return "fota_abort_" + name().toLowerCase();
        }
    }

    public enum SetCurrentPayload {
        START_TIME, DURATION, CURRENT_STATUS;

        public String getKey() {
            return "current_" + name().toLowerCase();
        }
    }

    public enum SetSelfInvokedSMSDestPayload {
        DESTINATION_MASK;

        public String getKey() {
            return "self_sms_" + name().toLowerCase();
        }
    }
}
