/*
 * Handles activation top-up messages from a Kafka topic. The base class calls handleInternal for
 * each consumed message. Each raw message is parsed as a protobuf ActivationTopUp and logged, then
 * passed with the configured tenant name to SpsCommandService.accumulatedActivation. The service
 * bean is looked up lazily from the Spring context that the constructor captures.
 */
package com.mivaza.blogic.device.command.consumers;

import com.mivaza.blogic.common.ApplicationContextProvider;
import com.mivaza.blogic.device.command.SpsCommandService;
import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.MessagingManager;
import com.mivaza.foundations.messaging.kafka.MessageConsumeHandlerBase;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * handler for ACTIVATION TOP-UP messages
 *
 */
public class KafkaActivationTopUpConsumerHandler extends MessageConsumeHandlerBase {
	private final static Logger logger = LoggerFactory.getLogger(KafkaActivationTopUpConsumerHandler.class);

	private ApplicationContext applicationContext;
	private SpsCommandService cmdService;
	
    public KafkaActivationTopUpConsumerHandler(MessagingManager msgMgr,
			LmsConfiguration bulkHandlerCfg, LmsConfiguration consumeHandlerCfg, String topicName) {
		super(msgMgr, bulkHandlerCfg, consumeHandlerCfg, topicName);

		// Only the context is taken here, and the SpsCommandService bean is looked up on the first
		// message instead, so that lookup does not happen while the handler is being built.
		this.applicationContext = ApplicationContextProvider.getApplicationContext();
	}
	
	/**
	 * @return the command service, looked up lazily from the application context
	 */
	private SpsCommandService getCmdService() {
		if(cmdService == null) {
			cmdService = applicationContext.getBean(SpsCommandService.class);
		}
		return cmdService;
	}

	protected void handleInternal(Object msg) throws Exception {
    	SpsCommandService cmdSvc = getCmdService();
    	// The tenant name is read from the handler configuration each time a message arrives.
    	String tenantName = this.handlerCfg.getRequiredValue("tenantName");
        
        // The message must be a byte array holding a serialized ActivationTopUp. Otherwise the
        // cast or parseFrom throws, and the exception leaves handleInternal before the service is
        // called.
        MessagesProtos.ActivationTopUp activation = MessagesProtos.ActivationTopUp.parseFrom((byte[])msg);
        logger.info("******************************************\n" +
                "Received activation top-up request in topic '" + this.getTopicName() + "' from tenant '" + tenantName + "':" +
                        activation.toString() +
                "******************************************");

        // The source phone goes first and the destination number second, followed by the tenant.
        cmdSvc.accumulatedActivation(activation.getSourcePhone(), activation.getDestinationNumber(), tenantName);
	}

}
