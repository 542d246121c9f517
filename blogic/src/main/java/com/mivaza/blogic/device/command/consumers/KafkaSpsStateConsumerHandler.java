/*
 * Consumes SPS responses from a Kafka topic and updates the stored state of the unit they concern.
 * handleInternal parses the protobuf with the status and data extensions registered.
 * handleResponse drops messages whose destination phone matches no unit, builds a MessageContext
 * from the unit's serial number and the resolved request IV, and forwards only Data responses.
 * handleDataResponse flattens the payload tuples into a map, adds the header timestamp, reads the
 * command type and dispatches to the MessageHandler registered for that type in init. Each handler
 * loads the unit's SpsState by serial number, sets its own fields, then calls the shared handle
 * that records clock drift and update time and writes the row.
 */
package com.mivaza.blogic.device.command.consumers;

import com.google.protobuf.ExtensionRegistry;
import com.mivaza.blogic.common.ApplicationContextProvider;
import com.mivaza.dal.dao.model.device.EncryptionMode;
import com.mivaza.dal.dao.model.device.SpsState;
import com.mivaza.dal.dao.model.device.SpsStateRepository;
import com.mivaza.dal.dao.model.device.Unit;
import com.mivaza.dal.dao.model.device.UnitsRepository;
import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.FotaStatus;
import com.mivaza.foundations.messaging.FotaStatusMessage;
import com.mivaza.foundations.messaging.MessagingManager;
import com.mivaza.foundations.messaging.kafka.MessageConsumeHandlerBase;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.CommandTypes;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.FotaStatusPayload;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.GeneralField;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.SetOperationalModePayload;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.WhoAmIPayload;
import com.mivaza.messaging.sps.protocol.utils.ProtocolHelper;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.DataResponse;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingResponse;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.StatusResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * KafkaSpsStateConsumerHandler responsible to process responses from SPS and to update it's state in the DB
 * correspondingly
 */
public class KafkaSpsStateConsumerHandler extends MessageConsumeHandlerBase {
    private static final Logger logger = LoggerFactory.getLogger(KafkaSpsStateConsumerHandler.class);
    /**
     * Filled once at construction with one handler per supported command type; any other type is
     * logged and ignored.
     */
    private Map<CommandTypes, MessageHandler> handlerMap;
    private ApplicationContext applicationContext;
    /**
     * Both repositories are fetched lazily by their getters; read them through the getters,
     * because the fields stay null until first use.
     */
    private UnitsRepository unitsRepository;
    private SpsStateRepository spsStateRepository;

    public KafkaSpsStateConsumerHandler(MessagingManager manager, LmsConfiguration configuration,
                                        LmsConfiguration handlerCfg, String topicName) {
        super(manager, configuration, handlerCfg, topicName);
        // The context must be set before init, because init's getSpsStateRepository calls depend
        // on it.
        this.applicationContext = ApplicationContextProvider.getApplicationContext();
        init();
    }

    /**
     * All four handlers receive the same repository instance: the first getSpsStateRepository call
     * fetches the bean, and the other calls reuse the cached field.
     */
    private void init() {
        this.handlerMap = new HashMap<>();
        handlerMap.put(CommandTypes.WHO_AM_I, new WhoamiMessageHandler(CommandTypes.WHO_AM_I, getSpsStateRepository()));
        handlerMap.put(CommandTypes.FOTA_STATUS, new FotaStatusMessageHandler(CommandTypes.FOTA_STATUS, getSpsStateRepository()));
        handlerMap.put(CommandTypes.FOTA_ABORT, new FotaAbortMessageHandler(CommandTypes.FOTA_ABORT, getSpsStateRepository()));
        handlerMap.put(CommandTypes.SET_OPERATIONAL_MODE, new SetOperationMessageHandler(CommandTypes.SET_OPERATIONAL_MODE, getSpsStateRepository()));

    }


    /**
     * A key repeated in the payload keeps its last value, e.g. tuples (a,1),(a,2) yield a=2.
     */
    private static Map<String, String> tuplesToMap(List<DataResponse.PayloadTuple> tuples) {
        Map<String, String> mappedTuples = new HashMap<>();
        for (DataResponse.PayloadTuple tuple : tuples) {
            mappedTuples.put(tuple.getKey(), tuple.getValue());
        }

        return mappedTuples;
    }


    /**
     * The command type travels as an ordinary payload tuple under the general command-type key,
     * not in the envelope.
     */
    private static CommandTypes resolveCommandType(Map<String, String> tuples) {
        String commandTypeKey = tuples.get(GeneralField.CMD_TYPE.getKey());
        return CommandTypes.fromKey(commandTypeKey);
    }

    public SpsStateRepository getSpsStateRepository() {
        // Fetches the bean on the first call and caches it in the field for later calls.
        if (null == spsStateRepository) {
            spsStateRepository = applicationContext.getBean(SpsStateRepository.class);
        }
        return spsStateRepository;
    }

    private UnitsRepository getUnitsRepository() {
        if (null == unitsRepository) {
            unitsRepository = applicationContext.getBean(UnitsRepository.class);
        }
        return unitsRepository;
    }

    @Override
    protected void handleInternal(Object msg) throws Exception {
        // Both extensions are registered so that either a status or a data payload parses, though
        // only Data responses are processed further.
        ExtensionRegistry registry = ExtensionRegistry.newInstance();
        registry.add(StatusResponse.response);
        registry.add(DataResponse.response);
        MessagingResponse response = MessagesProtos.MessagingResponse.parseFrom((byte[]) msg, registry);
        logger.info("\n******************************************\nReceived response in topic '" + this.getTopicName() + "':" + response.toString() + "******************************************");
        handleResponse(response);
    }

    private void handleResponse(MessagingResponse response) throws Exception {

        // Messages for an unknown phone end here without an exception, after validate has logged
        // the error.
        if (!validate(response)) {
            return;
        }

        // The envelope's request id is the unit IV. resolveRequestIv maps it to the request IV,
        // whose decimal string becomes the security token, e.g. a resolved 42 gives "42".
        int unitIv = response.getRequestId();
        String destinationAddress = response.getDestinationAddress();
        String securityToken = Integer.toString(ProtocolHelper.resolveRequestIv(response, unitIv));
        // Looked up again after validate has just found a unit for this phone, so getSerialNumber
        // has a unit to read.
        Unit unit = getUnitsRepository().getUnitByPhoneNumber(destinationAddress);
        String serialNumber = unit.getSerialNumber();
        MessageContext context = new MessageContextBuilder()
                .setDestinationId(destinationAddress)
                .setResponse(response)
                .setSecurityToken(securityToken)
                .setUnitIv(unitIv)
                .setUnitSerialNumber(serialNumber)
                .createMessageContext();
        // Status and other response types are only logged at debug level and change no state.
        if (response.getType() == MessagingResponse.Type.Data) {
            handleDataResponse(context);
        } else {
            logger.debug("response type {} is not supported for this consumer", response.getType());
        }


    }

    private boolean validate(MessagingResponse response) {
        String destinationAddress = response.getDestinationAddress();
        Unit targetUnit = getUnitsRepository().getUnitByPhoneNumber(destinationAddress);
        if (targetUnit == null) {
            logger.error("Target unit with phone number = {} is not found.", destinationAddress);
            return false;
        }
        return true;
    }

    private void handleDataResponse(MessageContext context) throws Exception {
        DataResponse dataResponse = context.getResponse().getExtension(DataResponse.response);
        String timestamp = dataResponse.getHeader().getTimestamp();
        Map<String, String> payloadTuples = tuplesToMap(dataResponse.getPayloadList());
        // Added after the payload tuples, so the header timestamp replaces any payload tuple with
        // the same key; setTimeDiff later reads it from this map.
        payloadTuples.put(GeneralField.TIMESTAMP.getKey(), timestamp);
        CommandTypes commandType = resolveCommandType(payloadTuples);
        // A null or unregistered command type finds no handler. The else branch logs the value
        // itself rather than name(), so a null type reaches it without failing.
        MessageHandler messageHandler = handlerMap.get(commandType);
        if (messageHandler != null) {
            logger.debug("found message handler for command:{}", commandType.name());
            messageHandler.handle(payloadTuples, context);
        } else {
            logger.debug("no message handler for command:{}", commandType);
        }
    }


    /**
     * Holds per-message data computed once in handleResponse and handed to a handler; the handlers
     * here read only the serial number from it.
     */
    class MessageContext {
        MessagingResponse response;
        int unitIv;
        String securityToken;
        String destinationId;
        String unitSerialNumber;

        public MessageContext(MessagingResponse response, int unitIv, String securityToken, String destinationId, String unitSerialNumber) {
            this.response = response;
            this.unitIv = unitIv;
            this.securityToken = securityToken;
            this.destinationId = destinationId;
            this.unitSerialNumber = unitSerialNumber;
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

        public String getUnitSerialNumber() {
            return unitSerialNumber;
        }
    }

    /**
     * Collects the context fields one at a time; any field left unset is null or 0 in the created
     * context.
     */
    private class MessageContextBuilder {
        private MessagingResponse response;
        private int unitIv;
        private String securityToken;
        private String destinationId;
        private String unitSerialNumber;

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

        public MessageContextBuilder setUnitSerialNumber(String unitSerialNumber) {
            this.unitSerialNumber = unitSerialNumber;
            return this;
        }

        public MessageContext createMessageContext() {
            return new MessageContext(response, unitIv, securityToken, destinationId, unitSerialNumber);
        }
    }

    /**
     * Subclasses implement the context-taking handle to set type-specific fields, then call the
     * SpsState-taking handle, which must come last because it writes the row.
     */
    private abstract class MessageHandler {
        protected CommandTypes commandType;
        protected SpsStateRepository spsStateRepository;

        public MessageHandler(CommandTypes commandType, SpsStateRepository spsStateRepository) {
            this.commandType = commandType;
            this.spsStateRepository = spsStateRepository;
        }

        /**
         * @param payloadTuples extracted tuples
         */
        public abstract void handle(Map<String, String> payloadTuples, MessageContext messageContext);

        /**
         * This is the shared final step for every handler: it records drift, then the update time,
         * then makes a single repository update of the loaded state.
         */
        public void handle(Map<String, String> payloadTuples, SpsState spsState) {
            setTimeDiff(spsState, payloadTuples);
            spsState.setUpdateDate(new Date());
            spsStateRepository.update(spsState);
        }

        protected SpsState getSpsState(String serialNumber) {
            return spsStateRepository.getSpsStateBySerialNumber(serialNumber);
        }

        /**
         * Drift is unit time minus server time in the same epoch units, e.g. unit 1000 and server
         * 1003 give -3, a unit clock behind the server. A missing or non-numeric timestamp makes
         * parseInt throw NumberFormatException, so no update is written.
         */
        protected void setTimeDiff(SpsState spsState, Map<String, String> payload) {
            int epochTimeUtcNow = ProtocolHelper.getEpochTimeUtcNow();
            int unitEpochTimeUtc = Integer.parseInt(payload.get(GeneralField.TIMESTAMP.getKey()));
            spsState.setTimeDiff(unitEpochTimeUtc - epochTimeUtcNow);
        }
    }

    /**
     * Who-am-I replies report the unit's operation mode, which is stored as its encryption mode.
     */
    private class WhoamiMessageHandler extends MessageHandler {
        public WhoamiMessageHandler(CommandTypes commandType, SpsStateRepository spsStateRepository) {
            super(commandType, spsStateRepository);
        }

        @Override
        public void handle(Map<String, String> payloadTuples, MessageContext messageContext) {
            SpsState spsState = getSpsState(messageContext.getUnitSerialNumber());
            String operationMode = payloadTuples.get(WhoAmIPayload.OPERATION_MODE.getKey());
            // Byte.parseByte accepts -128 to 127; a missing or out-of-range value throws
            // NumberFormatException before the mode is set.
            spsState.setEncryptionMode(EncryptionMode.resolveFromByte(Byte.parseByte(operationMode)));
            super.handle(payloadTuples, spsState);
        }
    }

    private class FotaStatusMessageHandler extends MessageHandler {

        public FotaStatusMessageHandler(CommandTypes commandType, SpsStateRepository spsStateRepository) {
            super(commandType, spsStateRepository);
        }

        @Override
        public void handle(Map<String, String> payloadTuples, MessageContext messageContext) {
            SpsState spsState = getSpsState(messageContext.getUnitSerialNumber());
            String fotaStatus = payloadTuples.get(FotaStatusPayload.STATUS.getKey());
            String fotaStatusMsg = payloadTuples.get(FotaStatusPayload.ERROR.getKey());
            // Status parses as an int and the error code as a short. If the error code fails to
            // parse, the status already set stays only in memory and no update is written.
            spsState.setFotaStatus(FotaStatus.fromCode(Integer.parseInt(fotaStatus)));
            spsState.setFotaErrorMessage(FotaStatusMessage.fromCode(Short.parseShort(fotaStatusMsg)));
            super.handle(payloadTuples, spsState);
        }


    }

    private class FotaAbortMessageHandler extends MessageHandler {

        public FotaAbortMessageHandler(CommandTypes commandType, SpsStateRepository spsStateRepository) {
            super(commandType, spsStateRepository);
        }

        @Override
        public void handle(Map<String, String> payloadTuples, MessageContext messageContext) {
            SpsState spsState = getSpsState(messageContext.getUnitSerialNumber());
            // Abort replies carry no fields to read, so the error message is set to the abort
            // value and the FOTA status keeps its stored value.
            spsState.setFotaErrorMessage(FotaStatusMessage.ABORT_COMMAND);
            super.handle(payloadTuples, spsState);
        }
    }

    /**
     * Set-operational-mode replies store the reported mode as the encryption mode, in the same way
     * as who-am-I replies.
     */
    private class SetOperationMessageHandler extends MessageHandler {

        public SetOperationMessageHandler(CommandTypes commandType, SpsStateRepository spsStateRepository) {
            super(commandType, spsStateRepository);
        }

        @Override
        public void handle(Map<String, String> payloadTuples, MessageContext messageContext) {
            SpsState spsState = getSpsState(messageContext.getUnitSerialNumber());
            String mode = payloadTuples.get(SetOperationalModePayload.MODE.getKey());
            spsState.setEncryptionMode(EncryptionMode.resolveFromByte(Byte.parseByte(mode)));
            super.handle(payloadTuples, spsState);
        }
    }


}
