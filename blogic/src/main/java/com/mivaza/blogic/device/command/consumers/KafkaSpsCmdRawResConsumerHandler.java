/*
 * Consumes raw command responses from a Kafka topic and logs each one as a response row.
 * handleInternal parses the protobuf with the raw-data extension, extracts the IV embedded in the
 * raw bytes, and builds the log entity. For responses to a server request, matchRequest then
 * resolves the original request IV and sends a deserialized-status event to the job state manager.
 * The row is saved last, so an exception from parsing, IV extraction or the state event leaves
 * nothing stored for that message. Repositories come from the Spring context once per handler,
 * while the state manager is fetched again for each matched response.
 */
package com.mivaza.blogic.device.command.consumers;

import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistry;
import com.mivaza.blogic.common.ApplicationContextProvider;
import com.mivaza.blogic.management.state.impls.events.SpsCommandStateEvent;
import com.mivaza.blogic.management.state.interfaces.JobStateManager;
import com.mivaza.dal.dao.SpsCommandRequestLogRepository;
import com.mivaza.dal.dao.SpsCommandResponseLogRepository;
import com.mivaza.dal.dao.model.SpsCommandLogResponse;
import com.mivaza.dal.dao.model.management.JobStepsRepository;
import com.mivaza.dal.dao.model.management.JobsRepository;
import com.mivaza.dal.util.SpsCmdLogBuilder;
import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.LmsResponseMessage;
import com.mivaza.foundations.messaging.MessageStatus;
import com.mivaza.foundations.messaging.MessagingManager;
import com.mivaza.foundations.messaging.kafka.MessageConsumeHandlerBase;
import com.mivaza.foundations.util.MessagesProtosUtils;
import com.mivaza.messaging.sps.protocol.utils.ProtocolHelper;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingResponse;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.RawData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * KafkaSpsCmdRawResConsumerHandler is used to parse messages from raw response topic, and
 * persists the messages to DB.
 */
public class KafkaSpsCmdRawResConsumerHandler extends MessageConsumeHandlerBase<byte[]> {
    private static final Logger logger = LoggerFactory.getLogger(KafkaSpsCmdRawResConsumerHandler.class);

    protected SpsCommandResponseLogRepository spsCommandResponseLogRepository;
    protected SpsCommandRequestLogRepository spsCommandRequestLogRepository;
    protected JobsRepository jobsRepository;
    protected JobStepsRepository jobStepsRepository;
    protected ApplicationContext applicationContext;

    public KafkaSpsCmdRawResConsumerHandler(MessagingManager manager, LmsConfiguration configuration,
                                            LmsConfiguration handlerCfg, String topicName) {
        super(manager, configuration, handlerCfg, topicName);
        this.applicationContext = ApplicationContextProvider.getApplicationContext();

        spsCommandResponseLogRepository = applicationContext.getBean(SpsCommandResponseLogRepository.class);

        spsCommandRequestLogRepository = applicationContext.getBean(SpsCommandRequestLogRepository.class);

        jobsRepository = applicationContext.getBean(JobsRepository.class);

        jobStepsRepository = applicationContext.getBean(JobStepsRepository.class);
    }


    @Override
    protected void handleInternal(byte[] msg) throws Exception {
        // The raw-data extension has to be registered here, or getExtension on the next lines sees
        // only an empty default.
        ExtensionRegistry extensionRegistry = MessagesProtosUtils.generateExtensionRegistry(RawData.data);
        MessagingResponse response = MessagesProtos.MessagingResponse.parseFrom(msg, extensionRegistry);
        RawData rawData = response.getExtension(RawData.data);

        logger.info("******************************************\nReceived response in topic '" + this.getTopicName() + "':" + response.toString() + "******************************************");

        ByteString responseRawData = rawData.getMsgBytes();
        // The IV is read from the raw protocol bytes, not from the envelope's request id; its sign
        // later tells unit-originated messages apart.
        long responseIv = ProtocolHelper.extractIvFromRawData(responseRawData.toByteArray());

        SpsCommandLogResponse spsCommandLogResponse = buildCommandLogResponse(response, responseRawData, responseIv);
        logger.debug("sps command log response with spsCommandLogResponse={}", spsCommandLogResponse);

        // Runs before save, so the state event is sent while the response row is not written yet.
        matchRequest(spsCommandLogResponse, response);

        spsCommandResponseLogRepository.save(spsCommandLogResponse);
    }

    private SpsCommandLogResponse buildCommandLogResponse(MessagingResponse response, ByteString rawDataMsgBytes, long responseIv) {
        logger.info("building sps command log response with responseIv={}", responseIv);

        SpsCmdLogBuilder.ResponseBuilder builder = SpsCmdLogBuilder.responseBuilder();

        Byte[] rawData = SpsCmdLogBuilder.convert2ByteArray(rawDataMsgBytes);
        // The source address is stored as the unit phone because the unit is the sender of a
        // response; error fields stay null.
        return builder.errorCode(null).errorMessage(null).rawData(rawData)
                .responseIv(responseIv).unitPhone(response.getSourceAddress()).build();
    }

    /**
     * Only responses with a non-negative IV reach the job state manager. For example, responseIv
     * 17 is mapped through resolveRequestIv to a request IV that is passed on as a decimal string,
     * while -1 is skipped.
     */
    private void matchRequest(SpsCommandLogResponse spsCommandLogResponse, MessagingResponse response) {
        if (!isMessageUnitOriginated(spsCommandLogResponse)) {
            // intValue narrows the stored long IV to the int that resolveRequestIv takes.
            int responseIv = spsCommandLogResponse.getResponseIv().intValue();
            String unitPhone = spsCommandLogResponse.getUnitPhone();
            int requestIv = ProtocolHelper.resolveRequestIv(response, responseIv);
            JobStateManager jobStateManager = applicationContext.getBean(JobStateManager.class);
            jobStateManager.handleEvent(SpsCommandStateEvent.build(new LmsResponseMessage(Integer.toString(requestIv), unitPhone, MessageStatus.DESERIALIZED, "response message deserialized")));
        }
    }

    /**
     * A negative IV marks a message the unit sent on its own, which has no server request to
     * match.
     */
    private boolean isMessageUnitOriginated(SpsCommandLogResponse spsCommandLogResponse) {
        return spsCommandLogResponse.getResponseIv() < 0;
    }


}
