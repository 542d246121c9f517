/*
 * Serializes an SPS command request into protobuf bytes. The client request's IV, destination,
 * mapped command type, creation time and a resolved time-to-live fill an SPSRequest. Each argument
 * pair with a non-null key and value becomes a key/value tuple. The SPSRequest is then wrapped in
 * a MessagingRequest. getMessageTTL reads the handler configuration held by the base class, so
 * configuration supplies the TTL only when the request carries no positive one.
 */
package com.mivaza.blogic.device.command.producers;

import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.MessagingManager;
import com.mivaza.foundations.messaging.kafka.MessageProduceHandlerBase;
import com.mivaza.messaging.client.SPSCommandRequest;
import com.mivaza.messaging.client.utils.SpsMessagingUtils;
import com.mivaza.messaging.sps.protocol.commands.RequestCommandArguments;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingRequest;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingRequest.SPSRequest;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingRequest.SPSRequest.Builder;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingRequest.SPSRequest.CmdArgTuple;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes an SPS command request into a protobuf messaging request.
 */
public class KafkaSpsCmdReqProduceHandler extends
        MessageProduceHandlerBase<SPSCommandRequest> {

    private static final Logger logger = LoggerFactory
            .getLogger(KafkaSpsCmdReqProduceHandler.class);

    public KafkaSpsCmdReqProduceHandler(MessagingManager manager,
                                        LmsConfiguration cfg, LmsConfiguration handlerCfg, String topicName) {
        super(SPSCommandRequest.class, manager, cfg, handlerCfg, topicName);
    }

    /**
     * A positive ttl on the request wins. Zero or a negative value falls back to the handler
     * configuration's default_message_ttl, and if that key is absent, Integer.MAX_VALUE is used.
     * For example, ttl 0 with default_message_ttl set to 3600 yields 3600. A configured value that
     * is not a number makes Long.parseLong throw NumberFormatException, which propagates out of
     * handleInternal.
     */
    private long getMessageTTL(SPSCommandRequest msg) {
        if (msg.ttl() > 0) {
            return msg.ttl();
        } else {
            String val = super.handlerCfg
                    .getValue("default_message_ttl");
            if (val == null) {
                return Integer.MAX_VALUE;
            } else {
                return Long.parseLong(val);
            }
        }
    }

    @Override
    protected Object handleInternal(SPSCommandRequest msg) throws Exception {

        long messageTTL = getMessageTTL(msg);

        Builder reqBld = MessagingRequest.SPSRequest.newBuilder();
        // The client request's IV becomes the request id. The command type is translated from the
        // SPS type by SpsMessagingUtils, and the version type is always DEFAULT.
        reqBld.setRequestId(msg.getSpsClientRequest().getIV())
                .setDestinationAddress(
                        msg.getSpsClientRequest().getDestinationAddress())
                .setCmdType(
                        SpsMessagingUtils.fromSpsCmdTypeToProtoBufCmdType(msg
                                .getSpsClientRequest().getMessageType()))
                .setVersionType(
                        MessagingRequest.CommandVersionType.DEFAULT)
                .setCreationTime(msg.creationTime()).setTtl(messageTTL);

        RequestCommandArguments cmdArgs = msg.getSpsClientRequest()
                .getCommandArgs();
        // A request without arguments yields no tuples. Pairs whose key or value is null are
        // skipped, because protobuf setters reject null values.
        if (cmdArgs != null)
            for (String key : cmdArgs.keySet()) {
                String val = cmdArgs.getValue(key);
                if (key != null && val != null) {
                    reqBld.addCommandArgs(createTuple(key, val));
                }
            }

        SPSRequest request = reqBld.build();

        // The SPS request is nested in a MessagingRequest, so the returned bytes are those of this
        // envelope rather than of the bare SPSRequest.
        MessagingRequest messagingRequest = MessagingRequest.newBuilder()
                .setSpsRequest(request).build();

        logger.debug("handled SPS command request:\n" + messagingRequest.toString());
        return messagingRequest.toByteArray();
    }

    private CmdArgTuple createTuple(String key, String val) {
        return CmdArgTuple.newBuilder().setKey(key).setValue(val).build();
    }

}
