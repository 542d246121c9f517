/*
 * Turns a job request message into the bytes of a protobuf JobRequest. Only the message id is
 * carried over, into the job request id. handleInternal overrides the base handler's hook for
 * typed messages and returns the serialized bytes.
 */
package com.mivaza.blogic.device.command.producers;

import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.JobRequestMessage;
import com.mivaza.foundations.messaging.MessagingManager;
import com.mivaza.foundations.messaging.kafka.MessageProduceHandlerBase;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes a job request message into a protobuf job request.
 */
public class KafkaJobReqProduceHandler extends
		MessageProduceHandlerBase<JobRequestMessage> {

	private static final Logger logger = LoggerFactory
			.getLogger(KafkaJobReqProduceHandler.class);

	public KafkaJobReqProduceHandler(MessagingManager manager,
			LmsConfiguration cfg, LmsConfiguration handlerCfg, String topicName) {
		// Passing JobRequestMessage.class binds the base handler to this message type, along with
		// the manager, both configurations and the topic.
		super(JobRequestMessage.class, manager, cfg, handlerCfg, topicName);
	}

	@Override
	protected Object handleInternal(JobRequestMessage msg) throws Exception {
		// Only msg.getId() is copied. No other content of the job request message reaches the
		// protobuf.
		MessagesProtos.JobRequest jobRequest = MessagesProtos.JobRequest
		.newBuilder()
		.setJobRequestId(msg.getId()).build();
		
		
		logger.debug("handled job request - " + jobRequest.toString());
		// The raw protobuf bytes are returned, not the protobuf object.
		return jobRequest.toByteArray();
	}

}
