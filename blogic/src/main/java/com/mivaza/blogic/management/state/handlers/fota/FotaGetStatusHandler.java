/*
 * Handles a FOTA status query sent to a unit. Preparing is left entirely to the generic SPS
 * command handler. On a successful reply, the unit's process status, error code and three
 * component versions are decoded from the payload and recorded on the job. After that, the reply
 * still goes through the base in-progress handling, like any other reply.
 */
package com.mivaza.blogic.management.state.handlers.fota;

import com.mivaza.blogic.management.state.StateHandlingResponse;
import com.mivaza.blogic.management.state.handlers.GenericSpsCmdStateHandler;
import com.mivaza.blogic.management.state.impls.events.SpsCommandStateEvent;
import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.foundations.messaging.FotaStatus;
import com.mivaza.foundations.messaging.FotaStatusMessage;
import com.mivaza.foundations.messaging.LmsResponseMessage;
import com.mivaza.foundations.messaging.MessageStatus;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions;

import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Registered under the bean name FotaGetStatus with prototype scope, so the container builds a new
 * handler instance for each lookup.
 */
@Component("FotaGetStatus")
@Scope("prototype")
public class FotaGetStatusHandler extends GenericSpsCmdStateHandler
{
    @Override
    public StateHandlingResponse handlePreparing(StateEvent e)
    {
        // No FOTA-specific preparation happens here; the generic command setup is used unchanged.
        return super.handlePreparing(e);
    }

    @Override
    public StateHandlingResponse handleInprogress(StateEvent e)
    {
        // The status is compared by calling equals on it, so an event with no message status
        // throws here.
        MessageStatus messageStatus = e.getMessageStatus();
        // The reply is parsed only on SUCCESS, and such an event must be an SpsCommandStateEvent.
        // Other statuses go straight to the base handler.
        if(messageStatus.equals(MessageStatus.SUCCESS)){
            SpsCommandStateEvent commandStateEvent = (SpsCommandStateEvent) e;

            LmsResponseMessage responseMessage = (LmsResponseMessage) commandStateEvent.getResponseMessage();
            // STATUS and ERROR must be present and numeric, or parsing throws before any argument
            // is written to the job.
            int statusNumber = Integer.parseInt(responseMessage.getPayloadTuples().get(CommandArgsOptions.FotaStatusPayload.STATUS.getKey()));
            FotaStatus processStatus = FotaStatus.fromCode(statusNumber);

            short messageCode = Short.parseShort(responseMessage.getPayloadTuples().get(CommandArgsOptions.FotaStatusPayload.ERROR.getKey()));
            FotaStatusMessage statusMessage = FotaStatusMessage.fromCode(messageCode);

            // All three versions are decoded before the job is touched, so a malformed version
            // value leaves the job's arguments unchanged.
            String iduSwVer = getSWVersion(responseMessage, CommandArgsOptions.FotaStatusPayload.IDU_VER.getKey());
            String batterySwVer = getSWVersion(responseMessage, CommandArgsOptions.FotaStatusPayload.BATTERY_VER.getKey());
            String panelSWVer = getSWVersion(responseMessage, CommandArgsOptions.FotaStatusPayload.PANEL_VER.getKey());

            Job job = e.getTargetJob();
            // The decoded status, error description and component versions are stored as job
            // arguments under fixed keys and saved before the base handling runs.
            job.getCommandArguments().addArgument("unit_status", processStatus.getDisplayMessage());
            job.getCommandArguments().addArgument("unit_error", statusMessage.getDescription());
            job.getCommandArguments().addArgument("idu_ver", iduSwVer);
            job.getCommandArguments().addArgument("battery_ver", batterySwVer);
            job.getCommandArguments().addArgument("panel_ver", panelSWVer);

            jobsRepository.update(job);
        }


        // Every status, SUCCESS included, ends in the base handler; this override only adds the
        // recorded arguments first.
        return super.handleInprogress(e);
    }

    private String getSWVersion(LmsResponseMessage responseMessage, String argKey)
    {
        // Each part is a character's numeric value, so codes 2 and 7 give "2.7". Fewer than two
        // characters throws.
        byte[] version = responseMessage.getPayloadTuples().get(argKey).getBytes(StandardCharsets.US_ASCII);
        return version[0] +"."+version[1];
    }

}
