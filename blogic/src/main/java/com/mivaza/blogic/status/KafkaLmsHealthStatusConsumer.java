/*
 * Receives the raw bytes of the loopback test message from its configured topic and reports the
 * outcome to KafkaQualifier through that class's static state. A payload equal byte for byte to
 * TEST_MESSAGE_PAYLOAD sets the result to OK. Anything else leaves the ERROR value that
 * KafkaQualifier stored before sending. In both cases the latch is counted down, so the waiting
 * execute call returns.
 */
package com.mivaza.blogic.status;

import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.StatusResult;
import com.mivaza.foundations.messaging.MessagingManager;
import com.mivaza.foundations.messaging.kafka.MessageConsumeHandlerBase;

import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaLmsHealthStatusConsumer extends MessageConsumeHandlerBase<byte[]> {

	private final static Logger logger = LoggerFactory.getLogger(KafkaLmsHealthStatusConsumer.class);
	
	public KafkaLmsHealthStatusConsumer(MessagingManager messagingManager, LmsConfiguration lmsConfiguration,LmsConfiguration handlerConfiguration, String topicName) {
		super(messagingManager, lmsConfiguration, handlerConfiguration, topicName);
	}

	@Override
	protected void handleInternal(byte[] msg) throws Exception {
		
		logger.info("Consumed kakfa test status message=" + msg.toString());
		
		// Arrays.equals compares contents, so a separate array holding the same two bytes still
		// matches.
		if (Arrays.equals(msg, KafkaQualifier.TEST_MESSAGE_PAYLOAD)) {
			logger.info("Successful MQ loopback test");
			KafkaQualifier.setStatusResult(StatusResult.OK);
		} else {
			logger.info("Error in comparing between produce and consume lms status message, consumed message" + encodeHexString(msg));
		}

		// release the waiting qualifier
		KafkaQualifier.downLatch();
	}

	private String encodeHexString(byte[] message) {
		return Hex.encodeHexString(message);
	}
}
