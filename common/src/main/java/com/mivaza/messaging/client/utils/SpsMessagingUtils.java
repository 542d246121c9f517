/*
 * Converts the SPS command enum to the worker protobuf CmdType by matching constant names.
 */
package com.mivaza.messaging.client.utils;

import com.mivaza.messaging.sps.protocol.commands.SpsProtocol;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingRequest.SPSRequest.CmdType;

public class SpsMessagingUtils {

    /**
     * Both enums use the same constant names.
     */
    public static CmdType fromSpsCmdTypeToProtoBufCmdType(SpsProtocol.SpsCommandType type) {
        // Throws IllegalArgumentException if CmdType has no constant with this name, and
        // NullPointerException for a null type.
        return CmdType.valueOf(type.name());
    }
}
