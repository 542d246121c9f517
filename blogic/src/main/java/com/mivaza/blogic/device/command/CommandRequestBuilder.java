package com.mivaza.blogic.device.command;

import com.mivaza.api.client.model.device.command.ActivationCommand;
import com.mivaza.api.client.model.device.command.DailyTelemetryCommand;
import com.mivaza.api.client.model.device.command.FotaCommand;
import com.mivaza.api.client.model.device.command.GetFotaStatusCommand;
import com.mivaza.api.client.model.device.command.SetOperationalModeCommand;
import com.mivaza.api.client.model.device.command.SetPhoneCommand;
import com.mivaza.api.client.model.device.command.SpsBaseCommand;
import com.mivaza.api.client.model.device.command.WhoAmICommand;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions;
import com.mivaza.messaging.sps.protocol.commands.RequestCommandArguments;

import java.util.HashMap;
import java.util.Map;

/**
 * Command request builder.
 * This builder is used to translate command object received from a consumer to internal command request object that the business logic can understand.
 * This builder also parses any arguments originally received from consumer to the format needed by business logic to perform required task
 */
public class CommandRequestBuilder {
    // Maps all the builder functions
    private static final Map<Class<? extends SpsBaseCommand>, BuilderImpl> builders = new HashMap<>();

    // Inserts all available builders in mapper in order to make the right translation when a command is received
    static {
        // Filled once when the class loads and only read afterwards. Each builder must be
        // registered under the class its type parameter names. It is invoked through the raw type,
        // so a wrong pairing compiles and fails with a ClassCastException only when that command
        // is built.
        builders.put(WhoAmICommand.class, new WhoAmICommandBuilder());
        builders.put(ActivationCommand.class, new ActivationCommandBuilder());
        builders.put(DailyTelemetryCommand.class, new DailyTelemetryCommandBuilder());
        builders.put(FotaCommand.class, new FotaCommandBuilder());
        builders.put(SetPhoneCommand.class, new SetPhoneCommandBuilder());
        builders.put(SetOperationalModeCommand.class, new SetOperationalModeCommandBuilder());
        builders.put(GetFotaStatusCommand.class, new getFotaStatusCommandBuilder());
    }

    /**
     * Builds a command request by calling the appropriate builder function.
     * This build function parses command arguments as they received and building command request accordingly.
     * In addition, this function assigns SPS to the command request
     * @param spsId Chip ID of the target SPS
     * @param command Command received from the consumer
     * @return Command request for the business logic
     * @throws UnsupportedOperationException if no builder exists for the command type
     */
    public static CommandRequest build(String spsId, SpsBaseCommand command) {
        // Lookup is by exact runtime class: a subclass of a registered command is not found and is
        // rejected below. A null command throws NullPointerException here.
        BuilderImpl builder = builders.get(command.getClass());
        if (builder == null) {
            throw new UnsupportedOperationException("command type '" + command.getClass().getName() + "' is not supported");
        }

        // Unchecked call through the raw type. It is correct only because the map key and the
        // builder's type parameter match.
        return builder.build(spsId, command);
    }

    // Builder for WhoAmI command
    private static class WhoAmICommandBuilder implements BuilderImpl<WhoAmICommand> {
        @Override
        public CommandRequest build(String spsId, WhoAmICommand command) {
            // The payload is fixed: the test code is always "0" and nothing from the command
            // except its encryption flag is used.
            RequestCommandArguments cmdArgs = new RequestCommandArguments(false, new HashMap<String,String>() {{
                put(CommandArgsOptions.WhoAmIPayload.TELEMETRY_TEST_CODE.getKey(), "0");
            }});

            return new CommandRequest(spsId, SpsCommandType.WHO_AM_I, command.getEncrypted(), cmdArgs);
        }
    }

    // Builder for Activation command
    private static class ActivationCommandBuilder implements BuilderImpl<ActivationCommand> {
        @Override
        public CommandRequest build(String spsId, ActivationCommand command) {
            RequestCommandArguments cmdArgs = new RequestCommandArguments(false, new HashMap<String,String>() {{
                // Values are turned into text by string concatenation, because the argument map
                // holds only strings.
                put(CommandArgsOptions.ActivationPayload.ACTIVATION_END_TIME.getKey(), command.getEndTime() + "");
                put(CommandArgsOptions.ActivationPayload.TICKS.getKey(), command.getTime() + "");
            }});

            return new CommandRequest(spsId, SpsCommandType.ACTIVATION, command.getEncrypted(), cmdArgs);
        }
    }

    // Builder for SetOperationalMode command
    private static class SetOperationalModeCommandBuilder implements BuilderImpl<SetOperationalModeCommand> {
        @Override
        public CommandRequest build(String spsId, SetOperationalModeCommand command) {
            RequestCommandArguments cmdArgs = new RequestCommandArguments(false, new HashMap<String,String>() {{
                put(CommandArgsOptions.SetOperationalModePayload.MODE.getKey(), command.getMode() + "");
                put(CommandArgsOptions.SetOperationalModePayload.SAVE_TO_CACHE.getKey(), command.getSaveToCache() + "");
            }});

            return new CommandRequest(spsId, SpsCommandType.SET_OPERATIONAL_MODE, command.getEncrypted(), cmdArgs);
        }
    }

    // Builder for getFotaStatus command
    private static class getFotaStatusCommandBuilder implements BuilderImpl<GetFotaStatusCommand> {
        @Override
        public CommandRequest build(String spsId, GetFotaStatusCommand command) {

            // This builder passes no payload keys, and, unlike the others, the first constructor
            // argument follows the command's encryption flag instead of false.
            RequestCommandArguments cmdArgs = new RequestCommandArguments(command.getEncrypted(), new HashMap<String,String>());

            return new CommandRequest(spsId, SpsCommandType.GET_FOTA_STATUS, command.getEncrypted(), cmdArgs);
        }
    }

    // Builder for DailyTelemetry command
    private static class DailyTelemetryCommandBuilder implements BuilderImpl<DailyTelemetryCommand> {
        @Override
        public CommandRequest build(String spsId, DailyTelemetryCommand command) {
            RequestCommandArguments cmdArgs = new RequestCommandArguments(false, new HashMap<String,String>() {{
                put(CommandArgsOptions.DailyTelemetryPayload.DATA_INDEX.getKey(), command.getDataIndex() + "");
            }});

            return new CommandRequest(spsId, SpsCommandType.DAILY_TELEMETRY, command.getEncrypted(), cmdArgs);
        }
    }

    // Builder for FOTA command
    private static class FotaCommandBuilder implements BuilderImpl<FotaCommand> {
        @Override
        public CommandRequest build(String spsId, FotaCommand command) {
            RequestCommandArguments cmdArgs = new RequestCommandArguments(false, new HashMap<String,String>() {{
                // The unit serial is taken from the same SPS ID that addresses the request, not
                // from the command.
                put(CommandArgsOptions.FotaPayload.UNIT_SERIAL.getKey(), spsId);
                put(CommandArgsOptions.FotaPayload.IMAGE_NAME.getKey(), command.getImageName());
                put(CommandArgsOptions.FotaPayload.IMAGE_LOCATION.getKey(), command.getImageLocation());
                // The four timing values are written as decimal text with Integer.toString.
                put(CommandArgsOptions.FotaPayload.DOWNLOAD_TIME_DIFF.getKey(), Integer.toString(command.getDownloadTimeDiff()));
                put(CommandArgsOptions.FotaPayload.DOWNLOAD_TIME_WINDOW.getKey(), Integer.toString(command.getDownloadTimeWindow()));
                put(CommandArgsOptions.FotaPayload.UPGRADE_TIME_DIFF.getKey(), Integer.toString(command.getUpgradeTimeDiff()));
                put(CommandArgsOptions.FotaPayload.UPGRADE_TIME_WINDOW.getKey(), Integer.toString(command.getUpgradeTimeWindow()));
            }});

            return new CommandRequest(spsId, SpsCommandType.FOTA, command.getEncrypted(), cmdArgs);
        }
    }

    // Builder for SetPhone command
    private static class SetPhoneCommandBuilder implements BuilderImpl<SetPhoneCommand> {
        @Override
        public CommandRequest build(String spsId, SetPhoneCommand command) {

            // Sets the command type according to the target number direction (i.e incoming vs outgoing)
            SpsCommandType phoneCommandType = null;
            // Only the first character of the direction counts, case-insensitively: "In",
            // "incoming" and "I" all select incoming, "OUT" selects outgoing.
            if (command.getDirection().toLowerCase().charAt(0) == 'i') {
                phoneCommandType = SpsCommandType.SET_INCOMING_PHONE_NUMBER;
            } else if (command.getDirection().toLowerCase().charAt(0) == 'o') {
                phoneCommandType = SpsCommandType.SET_OUTGOING_PHONE_NUMBER;
            }

            HashMap<String, String> cmdArgsMap = new HashMap<>();
            // The chosen direction appears twice: as the request type and as its numeric C command
            // ID in the payload, so both always agree.
            cmdArgsMap.put(CommandArgsOptions.SetPhonePayload.PHONE_DIRECTION_C_COMMAND.getKey(), Short.toString(phoneCommandType.getCommand().cCommandId()));
            cmdArgsMap.put(CommandArgsOptions.SetPhonePayload.PHONE_NUMBER.getKey(), command.getPhoneNumber());

            RequestCommandArguments cmdArgs = new RequestCommandArguments(false, cmdArgsMap);

            // The request type is the direction-specific phone command, not a single generic one,
            // so consumers see incoming and outgoing as different types.
            return new CommandRequest(spsId, phoneCommandType, command.getEncrypted(), cmdArgs);
        }
    }

    // Generic builder interface.
    // All the builders are implementing this interface
    private interface BuilderImpl<T extends SpsBaseCommand> {
        /**
         * Builds the request for one SPS from an already-typed command. Implementations must not
         * return null, since build passes the result straight back to the caller.
         */
        CommandRequest build(String spsId, T command);
    }
}
