/*
 * Builds a protobuf MessagingResponse of type Status from a response message and returns its
 * bytes. The status is mapped by enum constant name, and the destination and request id are
 * copied. A StatusResponse extension with fixed text is attached.
 */
package com.mivaza.blogic.device.command.producers;

import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.LmsResponseMessage;
import com.mivaza.foundations.messaging.MessagingManager;
import com.mivaza.foundations.messaging.kafka.MessageProduceHandlerBase;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingResponse;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingResponse.MessageStatus;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.StatusResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes a response message into a protobuf messaging status response.
 */
public class StatusProduceHandler extends
		MessageProduceHandlerBase<LmsResponseMessage> {

	private static final Logger logger = LoggerFactory
			.getLogger(StatusProduceHandler.class);

	public StatusProduceHandler(MessagingManager manager,
			LmsConfiguration cfg, LmsConfiguration handlerCfg, String topicName) {
		super(LmsResponseMessage.class, manager, cfg, handlerCfg, topicName);
	}
	

	@Override
	protected Object handleInternal(LmsResponseMessage msg) throws Exception {
		
		logger.debug("producing status response");
		
		// Maps by name, so the message's status constant needs a MessageStatus constant with the
		// same name. If none exists, valueOf throws IllegalArgumentException.
		MessageStatus status = MessageStatus.valueOf(msg.getStatus().name());
		
		MessagingResponse.Builder responseBuilder = MessagingResponse
				.newBuilder();

		responseBuilder.setStatus(status);

		responseBuilder.setDestinationAddress(msg.getDestination());
		// The string id is parsed as an int. A non-numeric id, or one outside the int range, makes
		// parseInt throw NumberFormatException and aborts the handling.
		responseBuilder.setRequestId(Integer.parseInt(msg.getId()));

		// sets the proper type
		responseBuilder.setType(MessagingResponse.Type.Status);

		StatusResponse.Builder statusResponseBuilder = StatusResponse.newBuilder();
		statusResponseBuilder.setResponseMessage("Sps command status response");
		
		// The StatusResponse is attached as a protobuf extension of the response, keyed by
		// StatusResponse.response. Its text is the same constant for every message.
		responseBuilder.setExtension(StatusResponse.response, statusResponseBuilder.build());

		MessagingResponse resMsg = responseBuilder.build();
		logger.debug("******************************************\nhandled messaging status response:" + responseBuilder.toString() + "******************************************");
		return resMsg.toByteArray();
	}

}
