/*
 * Checks the message pipeline with a loopback. execute resets shared static state, submits a fixed
 * two-byte message to the sanity topic and waits for the consumer to count the latch down. The
 * consumer writes its result through setStatusResult before releasing the latch, so the value read
 * after await comes from that message. The fields are static, so the consumer reaches them with no
 * reference to this bean, and all instances share them.
 */
package com.mivaza.blogic.status;

import com.mivaza.foundations.StatusResult;
import com.mivaza.foundations.messaging.MessagingManager;
import com.mivaza.foundations.messaging.MessagingTopic;
import com.mivaza.messaging.sps.protocol.messages.response.SpsBytesMessage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Resource;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Kafka loopback test
 */
@Component("kafka-status-qualifier")
@Scope("prototype")
public class KafkaQualifier implements StatusQualifier {

	public static final byte[] TEST_MESSAGE_PAYLOAD = new byte[] {0x5, 0xA};
	
	public static final int CONSUMER_TIMEOUT_MS = 300;
	
	protected static StatusResult statusResult;
	
	protected static CountDownLatch latch;
	
	@Resource(name = "messagingManager")
	private MessagingManager messagingManager;
	
	public static void downLatch()
	{
		latch.countDown();
	}
	
	public static void setStatusResult(StatusResult statusResult) {
		KafkaQualifier.statusResult = statusResult;
	}
	
	@Override
	public StatusResult execute() throws Exception {
		
		init();
		
		SpsBytesMessage spsBytesMessage = new SpsBytesMessage("test message", "test message", TEST_MESSAGE_PAYLOAD);
		
		// submit test message
		messagingManager.submit(MessagingTopic.MESSAGE_QUEUE_SANITY, spsBytesMessage);
		
		// await returns false when 300 ms pass with the count still at one, and that case becomes
		// a TimeoutException rather than an ERROR result.
		if (!latch.await(CONSUMER_TIMEOUT_MS, TimeUnit.MILLISECONDS))
			throw new TimeoutException("Timeout waiting period for lms status test consume message has elapsed");
			
		return statusResult;
	}

	private void init() {
		// A fresh latch of count one and an ERROR default are set before submitting, so a
		// mismatched payload, which releases the latch without setting a result, yields ERROR.
		latch = new CountDownLatch(1);
		statusResult = StatusResult.ERROR;
	}
}
