/*
 * Consumes raw command requests from a Kafka topic as protobuf bytes and writes one request log
 * row per message. handleInternal parses the bytes with the raw-data extension registered, checks
 * the message type, and looks up the matching sub-job. It then passes the response and the
 * resolved job id to buildCommandLogRequest, which copies the raw bytes, request id and
 * destination phone into the row that is saved. Both repositories are looked up once from the
 * Spring context in the constructor and reused for every message.
 */
package com.mivaza.blogic.device.command.consumers;

import static com.mivaza.foundations.util.MessagesProtosUtils.verifyMessageType;

import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistry;
import com.mivaza.blogic.common.ApplicationContextProvider;
import com.mivaza.dal.dao.SpsCommandRequestLogRepository;
import com.mivaza.dal.dao.model.SpsCommandLogRequest;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobsRepository;
import com.mivaza.dal.util.SpsCmdLogBuilder;
import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.MessagingManager;
import com.mivaza.foundations.messaging.kafka.MessageConsumeHandlerBase;
import com.mivaza.foundations.util.MessagesProtosUtils;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingResponse;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingResponse.Type;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.RawData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * KafkaSpsCmdRawReqConsumerHandler is used to parse messages from raw request topic, and
 * persists the messages to DB.
 */
public class KafkaSpsCmdRawReqConsumerHandler extends MessageConsumeHandlerBase<byte[]> {
    private static final Logger logger = LoggerFactory.getLogger(KafkaSpsCmdRawReqConsumerHandler.class);
    private ApplicationContext applicationContext;
    private SpsCommandRequestLogRepository spsCommandRequestLogRepository;
    private JobsRepository jobsRepository;

    /**
     * Pulls the repositories from the shared application context, so that context must already be
     * available when the handler is built; a missing bean makes construction fail instead of the
     * first message.
     */
    public KafkaSpsCmdRawReqConsumerHandler(MessagingManager manager, LmsConfiguration configuration,
                                            LmsConfiguration handlerCfg, String topicName) {
        super(manager, configuration, handlerCfg, topicName);
        this.applicationContext = ApplicationContextProvider.getApplicationContext();

        this.spsCommandRequestLogRepository = applicationContext.getBean(SpsCommandRequestLogRepository.class);

        this.jobsRepository = applicationContext.getBean(JobsRepository.class);
    }


    /**
     * Parses a raw request, finds the sub-job it belongs to, and stores a request log row linked
     * to that job's id, or to job id 0 when no sub-job matches.
     */
    @Override
    protected void handleInternal(byte[] msg) throws Exception {
        logger.debug("handle new message on topic");
        // The extension must be registered before parsing, otherwise protobuf keeps the payload as
        // unknown fields and getExtension in buildCommandLogRequest returns an empty default
        // RawData.
        ExtensionRegistry extensionRegistry = MessagesProtosUtils.generateExtensionRegistry(RawData.data);
        MessagingResponse response = MessagesProtos.MessagingResponse.parseFrom(msg, extensionRegistry);

        // The type check runs before any field is read, any job lookup is made or anything is
        // saved.
        verifyMessageType(Type.Raw, response.getType());
        String unitPhoneNumber = response.getDestinationAddress();
        int unitIv = response.getRequestId();
        logger.debug("searching for job with[phone={}, unitIv={}] ==> result={}", unitPhoneNumber, unitIv);

        // The request id doubles as the sub-job's security token and is compared as its decimal
        // string together with the destination phone, e.g. request id 42 matches token "42".
        Job job = jobsRepository.getSubJobBySecurityTokenAndDestId(Integer.toString(unitIv), unitPhoneNumber);
        logger.debug("searching result={}", job);

        // The row is saved even when no sub-job matches, so unmatched requests still appear in the
        // log.
        SpsCommandLogRequest spsCommandLogRequest = buildCommandLogRequest(response, job == null ? 0 : job.getId());
        spsCommandRequestLogRepository.save(spsCommandLogRequest);
    }

    /**
     * Error fields start as null because a request carries no outcome yet. Request id and phone
     * are read again from the response, so they equal the values used for the job lookup.
     */
    private SpsCommandLogRequest buildCommandLogRequest(MessagingResponse response, long jobId) {
        SpsCmdLogBuilder.RequestBuilder builder = SpsCmdLogBuilder.requestBuilder();

        RawData rawDataMsg = response.getExtension(RawData.data);
        ByteString rawDataMsgBytes = rawDataMsg.getMsgBytes();
        // Converts the protobuf ByteString into the boxed byte array that the log entity stores.
        Byte[] rawData = SpsCmdLogBuilder.convert2ByteArray(rawDataMsgBytes);
        SpsCommandLogRequest spsCommandLogRequest = builder.errorCode(null).errorMessage(null).jobId(jobId).rawData(rawData)
                .requestIv(response.getRequestId()).unitPhone(response.getDestinationAddress()).build();
        logger.debug("created spsCommandLogRequest={}", spsCommandLogRequest);
        return spsCommandLogRequest;
    }

}
