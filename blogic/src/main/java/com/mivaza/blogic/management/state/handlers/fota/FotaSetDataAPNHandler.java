/*
 * Sets the APN on a FOTA data-APN job and otherwise leaves the work to GenericSpsCmdStateHandler.
 * At construction it reads the APN from the sps.gprs.apn property. In the preparing state it adds
 * that APN to the job under the FOTA_APN argument key and then runs the generic preparation.
 * In-progress events also go through the generic handler. Because the bean has prototype scope,
 * each instance reads the property in its own init.
 */
package com.mivaza.blogic.management.state.handlers.fota;

import com.mivaza.blogic.common.LMSPropertiesService;
import com.mivaza.blogic.management.state.StateHandlingResponse;
import com.mivaza.blogic.management.state.handlers.GenericSpsCmdStateHandler;
import com.mivaza.blogic.management.state.impls.events.SpsCommandStateEvent;
import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.foundations.messaging.LmsResponseMessage;
import com.mivaza.foundations.messaging.MessageStatus;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("FotaSetDataAPN")
@Scope("prototype")
public class FotaSetDataAPNHandler extends GenericSpsCmdStateHandler {

    private static final Logger logger = LoggerFactory.getLogger(FotaSetDataAPNHandler.class);
    private static final String SPS_GPRS_APN = "sps.gprs.apn";
    private String apn;

    @Autowired
    private LMSPropertiesService lmsPropertiesService;

    @PostConstruct
    private void init() {
        // Read once per instance after injection; a later change to the property reaches only
        // handler instances created after it.
        apn = lmsPropertiesService.getProperty(SPS_GPRS_APN).getValue();
    }

    @Override
    public StateHandlingResponse handlePreparing(StateEvent e) {
        Job job = e.getTargetJob();
        logger.debug("set APN {}", apn);
        job.addArgument(CommandArgsOptions.FotaSetDataAPN.FOTA_APN.getKey(), apn);
        // The argument is added before delegating, so it is already on the job when the generic
        // command preparation runs.
        return super.handlePreparing(e);
    }

    @Override
    public StateHandlingResponse handleInprogress(StateEvent e) {
        MessageStatus messageStatus = e.getMessageStatus();
        if (e instanceof SpsCommandStateEvent && messageStatus.equals(MessageStatus.SUCCESS)) {
            Job job = e.getTargetJob();
            String defaultAPN = job.getArgument(CommandArgsOptions.FotaSetDataAPN.FOTA_APN.getKey());
            SpsCommandStateEvent spsCommandStateEvent = (SpsCommandStateEvent) e;
            LmsResponseMessage lmsMessage = (LmsResponseMessage) spsCommandStateEvent.getResponseMessage();
            Map<String, String> payloadTuples = lmsMessage.getPayloadTuples();
            String fotaApn = payloadTuples.get(CommandArgsOptions.FotaSetDataAPN.FOTA_APN.getKey());
        }
        // Every event, successful or not, ends in the generic in-progress handling, and its
        // response is returned.
        return super.handleInprogress(e);
    }

}
