/*
 * Converts each SpsBytesMessage given to the produce base class into its byte array, which the
 * base class handles from there. KafkaQualifier builds such a message around TEST_MESSAGE_PAYLOAD,
 * and the byte[] consumer compares what arrives against that payload.
 */
package com.mivaza.blogic.status;

import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.MessagingManager;
import com.mivaza.foundations.messaging.kafka.MessageProduceHandlerBase;
import com.mivaza.messaging.sps.protocol.messages.response.SpsBytesMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaLmsHealthStatusProducer extends MessageProduceHandlerBase<SpsBytesMessage> {
	
	private final static Logger logger = LoggerFactory.getLogger(KafkaLmsHealthStatusProducer.class);

	public KafkaLmsHealthStatusProducer(MessagingManager messagingManager, LmsConfiguration lmsConfiguration, LmsConfiguration handlerConfiguration, String topicName) {
		super(SpsBytesMessage.class, messagingManager, lmsConfiguration, handlerConfiguration, topicName);
	}

	@Override
	protected Object handleInternal(SpsBytesMessage message) throws Exception {
		logger.debug("producing kakfa test status message");
		return message.getBytes();
	}
}
