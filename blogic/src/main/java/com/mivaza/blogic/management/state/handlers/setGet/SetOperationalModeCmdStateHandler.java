/*
 * When an operational-mode set command reports success while its job is in progress, this handler
 * copies the mode from the response payload onto the stored unit's encryption mode and saves the
 * unit. It then passes the event to the generic SPS command handler. The class is a
 * prototype-scoped Spring bean named SetOperationalMode, so each lookup returns a new instance.
 */
package com.mivaza.blogic.management.state.handlers.setGet;

import com.mivaza.blogic.management.state.StateHandlingResponse;
import com.mivaza.blogic.management.state.handlers.GenericSpsCmdStateHandler;
import com.mivaza.blogic.management.state.impls.events.SpsCommandStateEvent;
import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.dal.dao.model.device.EncryptionMode;
import com.mivaza.dal.dao.model.device.Unit;
import com.mivaza.foundations.messaging.LmsResponseMessage;
import com.mivaza.foundations.messaging.MessageStatus;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SetOperationalMode")
@Scope("prototype")
public class SetOperationalModeCmdStateHandler extends GenericSpsCmdStateHandler {

    private static final Logger logger = LoggerFactory.getLogger(SetOperationalModeCmdStateHandler.class);

    @Override
    public StateHandlingResponse handleInprogress(StateEvent e) {
        e.getTargetJob();
        MessageStatus messageStatus = e.getMessageStatus();
        // Only a successful response touches the unit; any other status goes straight to the
        // superclass call.
        if (messageStatus == MessageStatus.SUCCESS) {
            SpsCommandStateEvent spsCommandStateEvent = (SpsCommandStateEvent)e;
            LmsResponseMessage lmsMessage = (LmsResponseMessage) spsCommandStateEvent.getResponseMessage();
            Map<String,String> payloadTuples = lmsMessage.getPayloadTuples();
            // The MODE value arrives as a decimal string, and a missing, non-numeric or
            // out-of-range (-128..127) value makes Byte.valueOf throw NumberFormatException before
            // the unit is read.
            byte mode = Byte.valueOf(payloadTuples.get(CommandArgsOptions.SetOperationalModePayload.MODE.getKey()));
            // The unit is found by using the event's destination id as its phone number.
            Unit unit = unitsRepository.getUnitByPhoneNumber(spsCommandStateEvent.getDestinationId());

            unit.setEncryptionMode(EncryptionMode.resolveFromByte(mode));
            unitsRepository.update(unit);

            logger.info("Unit {}, encryption mode {} was synchronized to match the set command",unit.getSerialNumber(),unit.getEncryptionMode());
        }

        // This runs for every status, and after any mode update has been written.
        return super.handleInprogress(e);



    }
}
