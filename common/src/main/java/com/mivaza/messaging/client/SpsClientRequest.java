/*
 * Immutable value for one SPS command to send: the IV, destination phone number, command type,
 * arguments and command version. A package-private constructor sets all five once, and getters
 * read them. The version has no getter and appears only in toString.
 */
package com.mivaza.messaging.client;

import com.mivaza.messaging.sps.protocol.commands.RequestCommandArguments;
import com.mivaza.messaging.sps.protocol.commands.SpsProtocol;

/**
 * The SPS command itself: IV, unit phone number, command and its arguments.
 */
public class SpsClientRequest {

    private final int iv;
    private final String destinationAddress;
    private final SpsProtocol.SpsCommandType messageType;
    private final RequestCommandArguments commandArgs;
    private final CommandVersion version;

    /**
     * Package-private, so only classes in com.mivaza.messaging.client can create a request.
     * commandArgs is kept as given, so a later addArgument on the same RequestCommandArguments
     * object also shows up here.
     */
    SpsClientRequest(int iv, String destinationAddress, SpsProtocol.SpsCommandType messageType,
                     RequestCommandArguments commandArgs, CommandVersion version) {
        this.iv = iv;
        this.destinationAddress = destinationAddress;
        this.messageType = messageType;
        this.commandArgs = commandArgs;
        this.version = version;
    }

    public int getIV() {
        return iv;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public SpsProtocol.SpsCommandType getMessageType() {
        return messageType;
    }

    public RequestCommandArguments getCommandArgs() {
        return commandArgs;
    }

    @Override
    public String toString() {
        return "SpsClientRequest{iv=" + iv + ", destination=" + destinationAddress + ", command=" + messageType
                + ", version=" + version + "}";
    }
}
