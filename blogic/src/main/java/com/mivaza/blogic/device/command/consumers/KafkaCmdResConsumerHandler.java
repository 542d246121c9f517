/*
 * Consumes protocol responses from a Kafka topic and turns them into job state events and saved
 * device data. handleInternal parses the raw bytes with the status and data extensions registered.
 * handleResponse then drops any response whose destination address matches no unit, builds a
 * MessageContext (request id as unit IV, a security token derived from it, destination address)
 * and branches on the response type. Status responses find a sub-job, may downgrade the status,
 * and emit a SpsCommandStateEvent. Data responses find a job when one applies, emit an event,
 * reconcile the unit's encryption mode and save WhoAmI or daily telemetry records.
 */
package com.mivaza.blogic.device.command.consumers;

import com.google.protobuf.ExtensionRegistry;
import com.mivaza.blogic.common.ApplicationContextProvider;
import com.mivaza.blogic.management.state.LmsStateException;
import com.mivaza.blogic.management.state.impls.events.SpsCommandStateEvent;
import com.mivaza.blogic.management.state.interfaces.JobStateManager;
import com.mivaza.blogic.utils.JobUtils;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.localization.LMSStatusDef;
import com.mivaza.dal.dao.model.device.EncryptionMode;
import com.mivaza.dal.dao.model.device.Unit;
import com.mivaza.dal.dao.model.device.UnitsRepository;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobStepsRepository;
import com.mivaza.dal.dao.model.management.JobsRepository;
import com.mivaza.dal.dao.model.telemetry.WhoAmI;
import com.mivaza.dal.dao.model.telemetry.WhoAmIImpl;
import com.mivaza.dal.dao.model.telemetry.WhoAmIRepository;
import com.mivaza.dal.dao.model.telemetry.daily.DailyTelemetryDataPacket;
import com.mivaza.dal.dao.model.telemetry.daily.DailyTelemetryDataPacketImpl;
import com.mivaza.dal.dao.model.telemetry.daily.DailyTelemetryImpl;
import com.mivaza.dal.dao.model.telemetry.daily.DailyTelemetryRepository;
import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.LmsResponseMessage;
import com.mivaza.foundations.messaging.MessagingManager;
import com.mivaza.foundations.messaging.kafka.MessageConsumeHandlerBase;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.CommandTypes;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.DailyTelemetryPayload;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.FotaTriggerPayload;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.GeneralField;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.WhoAmIPayload;
import com.mivaza.messaging.sps.protocol.commands.telemetry.daily.DailyTelemetryBodySegment;
import com.mivaza.messaging.sps.protocol.commands.telemetry.daily.DailyTelemetryBodySegment.TelemetryHourDataPacket;
import com.mivaza.messaging.sps.protocol.utils.ProtocolHelper;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.DataResponse;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.DataResponse.PayloadTuple;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingResponse;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingResponse.MessageStatus;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.StatusResponse;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class KafkaCmdResConsumerHandler extends MessageConsumeHandlerBase {
    private static final Logger logger = LoggerFactory.getLogger(KafkaCmdResConsumerHandler.class);

    /**
     * The context comes from a static provider when the handler is constructed, so the provider
     * must already hold a context by then. The JobStateManager bean below is resolved from it at
     * that same moment.
     */
    private ApplicationContext applicationContext = ApplicationContextProvider.getApplicationContext();

    private JobStateManager jobStateManager = applicationContext.getBean(JobStateManager.class);

    /**
     * Repository beans cached after first use. They stay null until their lazy getters below are
     * called.
     */
    private JobsRepository jobsRepository;
    private UnitsRepository unitsRepository;
    private JobStepsRepository jobStepsRepository;

    public KafkaCmdResConsumerHandler(MessagingManager manager, LmsConfiguration configuration, LmsConfiguration handlerCfg, String topicName) {
        super(manager, configuration , handlerCfg, topicName);
    }

    /**
     * Convert protocol response tuples into String mapped tuples.
     *
     * @param tuples List of protocol response tuples
     * @return Mapped tuples
     */
    private static Map<String, String> tuplesToMap(List<PayloadTuple> tuples) {
        // A later tuple with the same key overwrites an earlier one. An empty list gives an empty
        // map.
        Map<String, String> mappedTuples = new HashMap<>();
        for (PayloadTuple tuple : tuples) {
            mappedTuples.put(tuple.getKey(), tuple.getValue());
        }

        return mappedTuples;
    }

    private static CommandTypes resolveCommandType(Map<String, String> tuples) {
        // When the command-type tuple is missing, null is handed to fromKey unchanged. A null
        // command type is later skipped by the type dispatch.
        String commandTypeKey = tuples.get(GeneralField.CMD_TYPE.getKey());

        return CommandTypes.fromKey(commandTypeKey);
    }

    private JobsRepository getJobsRepository() {
        // Looks the bean up on the first call only and reuses the cached instance afterwards; the
        // other two getters work the same way.
        if (jobsRepository == null)
            jobsRepository = applicationContext.getBean(JobsRepository.class);
        return jobsRepository;
    }

    private UnitsRepository getUnitsRepository() {
        if (unitsRepository == null)
            unitsRepository = applicationContext.getBean(UnitsRepository.class);
        return unitsRepository;
    }

    private JobStepsRepository getJobStepsRepository() {
        if (jobStepsRepository == null)
            jobStepsRepository = applicationContext.getBean(JobStepsRepository.class);
        return jobStepsRepository;
    }

    @Override
    protected void handleInternal(Object msg) throws Exception {
        // Register protocol extensions.
        ExtensionRegistry registry = ExtensionRegistry.newInstance();
        // Both extensions must be registered before parsing. Without them protobuf keeps the
        // extension bytes as unknown fields, and getExtension in the handlers would not see the
        // status or data body.
        registry.add(StatusResponse.response);
        registry.add(DataResponse.response);

        // The message must be a byte array; any other payload fails at the cast.
        MessagingResponse response = MessagingResponse.parseFrom((byte[])msg, registry);
        logger.info("\n******************************************\n" +
                "Received response in topic '" + getTopicName() + "':" + response.toString() +
                "******************************************");

        handleResponse(response);
    }

    private void handleResponse(MessagingResponse response)
            throws Exception {
        if (!validate(response))
            return;

        // The request id doubles as the unit IV. The security token is the decimal string of the
        // IV as resolved by ProtocolHelper, and the job lookups match on that string together with
        // the destination address.
        int unitIv = response.getRequestId();
        String destinationAddress = response.getDestinationAddress();
        String securityToken = Integer.toString(ProtocolHelper.resolveRequestIv(response, unitIv));

        MessageContext context = new MessageContextBuilder()
                .setDestinationId(destinationAddress)
                .setResponse(response)
                .setSecurityToken(securityToken)
                .setUnitIv(unitIv)
                .createMessageContext();

        // Every type other than Data is treated as a status response.
        if (response.getType() == MessagingResponse.Type.Data) {
            handleDataResponse(context);

        } else { // Status
            handleStatusResponse(context);
        }
    }

    /**
     * Validate response:
     * the target unit must be found by the destination phone number.
     *
     * @param response Protocol response
     * @return true if the target unit exists
     */
    private boolean validate(MessagingResponse response) {

        String destinationAddress = response.getDestinationAddress();
        // Only existence is checked here. handleDataResponse looks the unit up again by the same
        // phone number and relies on this check having passed.
        Unit targetUnit = getUnitsRepository().getUnitByPhoneNumber(destinationAddress);
        if (targetUnit == null) {
            logger.error("Target unit with phone number = {} is not found.", destinationAddress);
            return false;
        }
        return true;
    }

    private void handleStatusResponse(MessageContext context) throws Exception {
        // Maps the protocol status to the internal one and finds the sub-job. A missing job throws
        // LmsStateException and no event is sent. Otherwise the status may be downgraded, the
        // medium message id is recorded on ACK_RECEIVED, and a state event is emitted.
        StatusResponse statusResponse = context.getResponse().getExtension(StatusResponse.response);
        MessageStatus status = context.getResponse().getStatus();

        com.mivaza.foundations.messaging.MessageStatus msgStatus =
                JobUtils.messageStatusFromProtocolMessageStatus(status);

        Job job;
        // Delivery reports (DRP) are matched by the medium message id. Every other status is
        // matched by security token and destination address.
        if (status == MessageStatus.DRP) {
            String messageID = statusResponse.getMediumMessageID();
            logger.debug("Getting target job by message ID:" + messageID);
            job = getJobsRepository().getSubJobByMediumMessageId(messageID);
        } else {
            String secToken = context.getSecurityToken();
            String destId = context.getDestinationId();
            logger.debug("Getting target job by security token (" + secToken + ") and destination id ("+ destId + ")");
            job = getJobsRepository().getSubJobBySecurityTokenAndDestId(secToken, destId);
        }

        if (job == null) {
            throw new LmsStateException(new LMSStatusDef(LMSStatus.JOB_NOT_FOUND, "unknown"));
        }


        // An unrecoverable medium status code turns the message status into a failure.
        try {
            String statusCode = statusResponse.getMediumStatusCode();
            if (statusCode != null && !statusCode.equals("")) {
                // A non-numeric code counts as 0 and leaves the status unchanged.
                int statusCodeInt = NumberUtils.toInt(statusCode);
                // Example: code "12" with recoverable false becomes FAILURE. Code "12" with
                // recoverable true, or code "0", leaves the mapped status unchanged.
                if (statusCodeInt > 0 && !statusResponse.getRecoverable()) {
                    logger.error("Job (request id =" + job.getRequestId() + ") status result indicated error with " +
                            "unrecoverable state:" + statusResponse.getMediumStatusMessage()
                );
                    msgStatus = com.mivaza.foundations.messaging.MessageStatus.FAILURE;
                }
            }
            if (status == MessageStatus.ACK_RECEIVED) {
                updateMessageIdOnJob(job, statusResponse.getMediumMessageID());
            }
        } catch (Exception e) {
            // Errors in this block are only logged, so the state event below is still sent with
            // whatever status was reached.
            logger.error("error handling status for job. status:"+status, e);
        }

        // The event carries the token, destination, the possibly downgraded status and the
        // response message text. Only DRP events also get the medium message id attached.
        SpsCommandStateEvent event = SpsCommandStateEvent.build(
                new LmsResponseMessage(context.getSecurityToken(), context.getDestinationId(), msgStatus,
                        statusResponse.getResponseMessage()));

        if (status == MessageStatus.DRP) {
            event.setMediumMessageId(statusResponse.getMediumMessageID());
        }
        jobStateManager.handleEvent(event);

    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    private void updateMessageIdOnJob(Job job, String msgId) {
        logger.debug("updating message id:" + msgId + " on job:" + job);
        job.getCommandArguments().setMessageId(msgId);
        jobsRepository.update(job);

        Job parentJob = jobsRepository.get(job.getParentId());
        parentJob.getCommandArguments().setMessageId(msgId);
        jobsRepository.update(parentJob);
    }

    private void handleDataResponse(MessageContext context) throws Exception {
        // Unlike status handling, a missing job is allowed here. The event is then skipped, but
        // the unit and payload handling still run.
        DataResponse dataResponse = context.getResponse().getExtension(DataResponse.response);
        MessageStatus status = context.getResponse().getStatus();

        Job job = null;

        // Resolve command type
        Map<String, String> payloadTuples = tuplesToMap(dataResponse.getPayloadList());
        CommandTypes commandType = resolveCommandType(payloadTuples);

        // Responses to server-issued requests are matched by token and destination. A self-invoked
        // IV gets a job only when the command is a FOTA status notification; any other
        // self-invoked response keeps job null.
        if (!ProtocolHelper.isSelfInvokeIv(context.getUnitIv())) {
            job = getJobsRepository().getSubJobBySecurityTokenAndDestId(
                    context.getSecurityToken(),
                    context.getDestinationId());


        } else if (commandType == CommandTypes.FOTA_STATUS) {
            job = resolveFotaJob(context, payloadTuples);
        }

        // can be null in self initiated command responses
        if (job != null) {
            // The event carries the job id and all payload tuples, with an empty response message.
            jobStateManager.handleEvent(SpsCommandStateEvent.build(job.getId(),
                    new LmsResponseMessage(context.getSecurityToken(), context.getDestinationId(),
                        JobUtils.messageStatusFromProtocolMessageStatus(status), "", payloadTuples)));
        }


        // Targeted unit
        Unit targetUnit = getUnitsRepository().getUnitByPhoneNumber(context.getDestinationId());

        // The encryption mode is reconciled before the payload is saved, so the unit passed on
        // below already holds any elevated mode.
        handleEncryptionModeMismatch(targetUnit, dataResponse.getEncrypted(), context.getUnitIv());
        handleDataResponse(commandType, payloadTuples, context.getUnitIv(), targetUnit, job);
    }

    /**
     * Resolves the fota job of a self initiated fota status notification: by the process token if one is given,
     * otherwise the fota job in progress for the destination unit.
     *
     * @param context       Message context
     * @param payloadTuples Payload tuples
     * @return The resolved job, or null if none was found
     */
    private Job resolveFotaJob(MessageContext context, Map<String, String> payloadTuples) {
        // Given a process token "42", job 42 is loaded. A token of "0" or below yields null with
        // no fallback search. Only an absent token triggers the in-progress FOTA lookup for the
        // destination unit.
        Job job = null;
        logger.info("Resolving job for fota status notification");
        String processToken = payloadTuples.get(FotaTriggerPayload.PROCESS_TOKEN.getKey());
        if (processToken != null) {
            Integer tokenId = Integer.parseInt(processToken);
            if (tokenId > 0) {
                logger.info("Resolving job for fota status notification by process token:" + processToken);
                job = getJobsRepository().get(Long.parseLong(processToken));
            }
        } else {
            logger.info("process token is null. trying to find running fota job");
            job = getJobsRepository().getInProgressFotaJob(context.getDestinationId());
        }

        if (job == null) {
            logger.error("Fota job could not be resolved!");
        }
        return job;
    }

    /**
     * The main handling of the responses by type.
     *
     * @param commandType     Resolved command type
     * @param payloadTuples   Payload tuples
     * @param unitIv          Unit IV of the response
     * @param targetUnit      Targeted unit
     * @param job             target job, can be null when handling a self invoke
     */
    private void handleDataResponse(CommandTypes commandType, Map<String, String> payloadTuples, int unitIv,
                                    Unit targetUnit, Job job) {
        logger.debug("Handling incoming message: command = {}, id = {}.",
                commandType, unitIv);

        // Null command types end handling here. Types other than WHO_AM_I and DAILY_TELEMETRY fall
        // through the switch and are not saved.
        if (commandType == null)
            return;

        switch (commandType) {
            case WHO_AM_I:
                saveWhoAmI(unitIv, targetUnit, job, payloadTuples);
                break;
            case DAILY_TELEMETRY:
                saveDailyTelemetry(unitIv, targetUnit, job, payloadTuples);
                break;
        }
    }

    /**
     * If the retrieved unit mode does not match the received messages encryption status,
     * then elevate the unit encryption mode to field if the message was encrypted.
     *
     * @param unit         Targeted unit
     * @param isResponseEncrypted Is response message was encrypted
     */

    private void handleEncryptionModeMismatch(Unit unit, boolean isResponseEncrypted, int unitIv) {
        // Nothing happens when the unit's known encryption state already matches the response.
        if (unit.getEncryptionMode().isEncrypted() == isResponseEncrypted)
            return;

        // Only a DEBUG unit answering encrypted is changed, raised to FIELD and saved. A FIELD
        // unit answering unencrypted is only logged. A mismatch with any other mode is neither
        // changed nor logged.
        if (isResponseEncrypted && unit.getEncryptionMode() == EncryptionMode.DEBUG) {
            logger.info("Encryption mode mismatch: Unit:{}, known mode:{}, received resp. message:{} encrypted. " +
                            "Elevating Known mode to {}",
                    unit.getSerialNumber(),
                    unit.getEncryptionMode().toString(),
                    unitIv,
                    EncryptionMode.FIELD.toString());

            unit.setEncryptionMode(EncryptionMode.FIELD);
            getUnitsRepository().saveOrUpdate(unit);

        } else if (!isResponseEncrypted && unit.getEncryptionMode() == EncryptionMode.FIELD) {
            logger.info("Encryption mode mismatch: Unit:{}, known mode:{}, received resp. message:{} decrypted.",
                    unit.getSerialNumber(),
                    unit.getEncryptionMode().toString(),
                    unitIv
                    );
        }
    }

    /**
     * Numeric fields go through Byte.parseByte and Short.parseShort. A missing or out-of-range
     * value, such as a SOC of "200" against the byte limit of 127, throws before anything is
     * saved. String fields are stored as found, including null when a tuple is absent.
     */
    private void saveWhoAmI(int unitIv, Unit targetUnit, Job job, Map<String, String> payloadTuples) {
        WhoAmI whoAmI = new WhoAmIImpl();

        whoAmI.setIccid(payloadTuples.get(WhoAmIPayload.ICC_ID.getKey()));
        whoAmI.setMsisdn(payloadTuples.get(WhoAmIPayload.MSISDN.getKey()));
        whoAmI.setGatewayId(payloadTuples.get(WhoAmIPayload.GW_ID.getKey()));
        whoAmI.setPanelId(payloadTuples.get(WhoAmIPayload.PANEL_ID.getKey()));
        whoAmI.setBatteryId(payloadTuples.get(WhoAmIPayload.BATTERY_ID.getKey()));
        whoAmI.setIduHwVersion(Byte.parseByte(payloadTuples.get(WhoAmIPayload.IDU_HW_VERSION.getKey())));
        whoAmI.setIduSwVersion(payloadTuples.get(WhoAmIPayload.IDU_SW_VERSION.getKey()));
        whoAmI.setPanelVersion(payloadTuples.get(WhoAmIPayload.PANEL_VER.getKey()));
        whoAmI.setBatteryVersion(payloadTuples.get(WhoAmIPayload.BATTERY_VER.getKey()));
        whoAmI.setSoc(Byte.parseByte(payloadTuples.get(WhoAmIPayload.SOC.getKey())));
        whoAmI.setLac(Short.parseShort(payloadTuples.get(WhoAmIPayload.LAC.getKey())));
        whoAmI.setCellId(Short.parseShort(payloadTuples.get(WhoAmIPayload.CELL_ID.getKey())));
        whoAmI.setRssi(Byte.parseByte(payloadTuples.get(WhoAmIPayload.RSSI.getKey())));
        whoAmI.setNumberOfSmsReceivedSinceReset(Short.parseShort(payloadTuples.get(WhoAmIPayload.RECEIVED_SMS.getKey())));
        whoAmI.setOperationMode(Byte.parseByte(payloadTuples.get(WhoAmIPayload.OPERATION_MODE.getKey())));

        // The response iv is stored as the message iv.
        whoAmI.setMessageIv(unitIv);
        whoAmI.setCreationDate(new Date());

        whoAmI.setUnit(targetUnit);
        whoAmI.setJob(job);

        // This bean is fetched from the context on every call rather than cached.
        WhoAmIRepository whoAmIRepository = applicationContext.getBean(WhoAmIRepository.class);
        whoAmIRepository.save(whoAmI);

        // Self-invoked IVs are logged as "burst" and all others as "response".
        logger.debug("Saved {} WhoAmI message with Id = {}",
                ProtocolHelper.isSelfInvokeIv(unitIv) ? "burst" : "response",
                unitIv);
    }

    private void saveDailyTelemetry(int unitIv, Unit targetUnit, Job job, Map<String, String> payloadTuples) {
        DailyTelemetryImpl daily = new DailyTelemetryImpl();

        // The segment travels as a string. ISO-8859-1 maps each character 0–255 to exactly one
        // byte, so the binary body is recovered unchanged before deserialization.
        byte[] bytes = payloadTuples.get(DailyTelemetryPayload.BODY_SEGMENT.getKey()).getBytes(
                StandardCharsets.ISO_8859_1);
        DailyTelemetryBodySegment telemetryBodySegment = DailyTelemetryBodySegment.deserializeSegmentFromBytes(bytes);

        daily.setTelemetryTimeStamp(telemetryBodySegment.getTimeStamp());
        daily.setCreditMinutes(telemetryBodySegment.getCreditMinutes());
        daily.setOnTime(telemetryBodySegment.getOnTime());
        daily.setStandbyTime(telemetryBodySegment.getStandbyTime());
        daily.setNoReceptionTime(telemetryBodySegment.getNoReceptionTime());
        daily.setCriticalEventsCounter(telemetryBodySegment.getCriticalEventsCounter());
        daily.setKeyPressCounter(telemetryBodySegment.getKeyPressCounter());
        daily.setAverageCellularReception(telemetryBodySegment.getAverageCellularReception());
        daily.setCellularReceptionChangesSum(telemetryBodySegment.getCellularReceptionChangesSum());
        daily.setMaxTemperature(telemetryBodySegment.getMaxTemperature());
        // Masking keeps the low 8 bits as an unsigned value, so a raw -1 is stored as 255.
        daily.setChargingStatus((short)(telemetryBodySegment.getChargingStatus() & 0xFF));
        daily.setMaxCurrentPanel(telemetryBodySegment.getMaxCurrentPanel());
        daily.setMaxCurrentLoad(telemetryBodySegment.getMaxCurrentLoad());
        daily.setMaxCurrentBattery(telemetryBodySegment.getMaxCurrentBattery());
        // Each of the three voltages is halved as a double, so a raw 25 is stored as 12.5.
        daily.setMaxVoltPanel(telemetryBodySegment.getMaxVoltPanel() / 2.0);
        daily.setMaxVoltLoad(telemetryBodySegment.getMaxVoltLoad() / 2.0);
        daily.setMaxVoltBattery(telemetryBodySegment.getMaxVoltBattery() / 2.0);
        daily.setBatteryCycles(telemetryBodySegment.getBatteryCycles());
        daily.setStateOfHealth(telemetryBodySegment.getStateOfHealth());
        daily.setNumberOfSmsReceived(telemetryBodySegment.getNumberOfSmsReceived());


        // Data packets
        Set<DailyTelemetryDataPacket> dataPackets = new HashSet<>();
        TelemetryHourDataPacket[] telemetryHourDataPackets = telemetryBodySegment.getTelemetryHourDataPackets();

        // The array position is the hour slot used for the start and end times. Invalid packets
        // are skipped, but the index still advances so later packets keep their own hour.
        for (int hourIndex = 0; hourIndex < telemetryHourDataPackets.length; hourIndex++) {
            TelemetryHourDataPacket hourDataPacket = telemetryHourDataPackets[hourIndex];
            if (hourDataPacket.isValidPacket()) {
                DailyTelemetryDataPacketImpl dataPacket = new DailyTelemetryDataPacketImpl();

                dataPacket.setStartTime(DailyTelemetryDataPacketImpl.resolvePacketTimeStampStart(
                        daily.getTelemetryTimeStamp(), hourIndex));
                dataPacket.setEndTime(DailyTelemetryDataPacketImpl.resolvePacketTimeStampEnd(
                        daily.getTelemetryTimeStamp(), hourIndex));

                dataPacket.setPartialData(hourDataPacket.isPartialPacket());
                dataPacket.setPanelGeneratedPower(hourDataPacket.panelGeneratedPower);
                dataPacket.setUserLoadPower(hourDataPacket.userLoadPower);
                dataPacket.setStateOfCharge(hourDataPacket.nsoc);
                // The back-reference links each packet to the parent record saved below.
                dataPacket.setDailyTelemetry(daily);

                dataPackets.add(dataPacket);
            }
        }

        daily.setDataPackets(dataPackets);

        // The response iv is stored as the security token.
        daily.setSecurityToken(unitIv);
        daily.setCreationDate(new Date());

        daily.setUnit(targetUnit);
        daily.setJob(job);

        DailyTelemetryRepository dailyRepository = applicationContext.getBean(DailyTelemetryRepository.class);
        // The data packets set is attached to the parent before this single save.
        dailyRepository.save(daily);
    }

    /**
     * Per-response values shared by the status and data handlers, built once in handleResponse.
     */
    class MessageContext {
        MessagingResponse response;
        int unitIv;
        String securityToken;
        String destinationId;

        public MessageContext(MessagingResponse response, int unitIv, String securityToken, String destinationId) {
            this.response = response;
            this.unitIv = unitIv;
            this.securityToken = securityToken;
            this.destinationId = destinationId;
        }

        public MessagingResponse getResponse() {
            return response;
        }

        public int getUnitIv() {
            return unitIv;
        }

        public String getSecurityToken() {
            return securityToken;
        }

        public String getDestinationId() {
            return destinationId;
        }
    }

    /**
     * Fluent builder for MessageContext. Any setter left uncalled leaves its field at 0 or null in
     * the created context.
     */
    private class MessageContextBuilder {
        private MessagingResponse response;
        private int unitIv;
        private String securityToken;
        private String destinationId;

        public MessageContextBuilder setResponse(MessagingResponse response) {
            this.response = response;
            return this;
        }

        public MessageContextBuilder setUnitIv(int unitIv) {
            this.unitIv = unitIv;
            return this;
        }

        public MessageContextBuilder setSecurityToken(String securityToken) {
            this.securityToken = securityToken;
            return this;
        }

        public MessageContextBuilder setDestinationId(String destinationId) {
            this.destinationId = destinationId;
            return this;
        }

        public MessageContext createMessageContext() {
            return new MessageContext(response, unitIv, securityToken, destinationId);
        }
    }

}
