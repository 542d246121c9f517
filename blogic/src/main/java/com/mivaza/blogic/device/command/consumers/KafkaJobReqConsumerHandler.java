/*
 * Consumes job requests from a Kafka topic and passes each one to the job state manager. Each
 * message body is parsed as a protobuf JobRequest, logged, and forwarded as a SpsCommandStateEvent
 * with the request's job id and ENQUEUE status. The JobStateManager bean is resolved from the
 * static application context when the handler is constructed.
 */
package com.mivaza.blogic.device.command.consumers;

import com.mivaza.blogic.common.ApplicationContextProvider;
import com.mivaza.blogic.management.state.impls.events.SpsCommandStateEvent;
import com.mivaza.blogic.management.state.interfaces.JobStateManager;
import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.MessageStatus;
import com.mivaza.foundations.messaging.MessagingManager;
import com.mivaza.foundations.messaging.kafka.MessageConsumeHandlerBase;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class KafkaJobReqConsumerHandler extends MessageConsumeHandlerBase<byte[]> {
    private static final Logger logger = LoggerFactory.getLogger(KafkaJobReqConsumerHandler.class);

    private ApplicationContext applicationContext = ApplicationContextProvider.getApplicationContext();
    private JobStateManager jobStateManager = applicationContext.getBean(JobStateManager.class);

    public KafkaJobReqConsumerHandler(MessagingManager manager, LmsConfiguration configuration,
                                      LmsConfiguration handlerCfg, String topicName) {
        super(manager, configuration , handlerCfg, topicName);
    }

    @Override
    protected void handleInternal(byte[] msg) throws Exception {
        MessagesProtos.JobRequest request = MessagesProtos.JobRequest.parseFrom(msg);
        logger.info("\n******************************************\nReceived job request in topic '" + getTopicName() + "':" +
                request.toString() +
                "******************************************");


        // Only the job request id and ENQUEUE are passed on; any other JobRequest fields appear in
        // the log above but are not used.
        jobStateManager.handleEvent(SpsCommandStateEvent.build(request.getJobRequestId(), MessageStatus.ENQUEUE));

    }
}
