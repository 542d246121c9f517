/*
 * Validates device commands addressed to SPS units and turns each into a saved job, a job-request
 * message and an audit entry, then returns an async response holding the job and request ids. Each
 * public entry point checks its arguments, looks up the Unit by serial number, and hands the
 * command to executeJob with a JobExecutionContext. The context supplies tenant, user, request id
 * and unit details, read from the user session or given by the caller. Activation commands also
 * store a new activation end on the unit before the job is created. FOTA commands add a
 * running-job check, an ownership check and a time-window check.
 */
package com.mivaza.blogic.device.command;

import com.mivaza.api.client.common.AsyncRequestResponse;
import com.mivaza.api.client.model.device.command.ActivationCommand;
import com.mivaza.api.client.model.device.command.DailyTelemetryCommand;
import com.mivaza.api.client.model.device.command.FotaCommand;
import com.mivaza.api.client.model.device.command.GetFotaStatusCommand;
import com.mivaza.api.client.model.device.command.SetOperationalModeCommand;
import com.mivaza.api.client.model.device.command.SetPhoneCommand;
import com.mivaza.api.client.model.device.command.SpsBaseCommand;
import com.mivaza.api.client.model.device.command.WhoAmICommand;
import com.mivaza.blogic.common.ApplicationService;
import com.mivaza.blogic.utils.JobUtils;
import com.mivaza.blogic.utils.common.CommonUtils;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.localization.LMSStatusDef;
import com.mivaza.common.localization.LocalizedMessageDef;
import com.mivaza.common.localization.LocalizedMessageKey;
import com.mivaza.common.localization.MessageFormatter;
import com.mivaza.common.logging.Auditor;
import com.mivaza.common.validation.LmsException;
import com.mivaza.common.validation.LmsPreconditions;
import com.mivaza.dal.dao.model.device.EncryptionMode;
import com.mivaza.dal.dao.model.device.Unit;
import com.mivaza.dal.dao.model.device.UnitsRepository;
import com.mivaza.dal.dao.model.management.CommandArgumentsImpl;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobImpl;
import com.mivaza.dal.dao.model.management.JobStatus;
import com.mivaza.dal.dao.model.management.JobsRepository;
import com.mivaza.foundations.messaging.JobRequestMessage;
import com.mivaza.foundations.messaging.MessagingManager;
import com.mivaza.foundations.messaging.MessagingTopic;
import com.mivaza.foundations.util.DateUtils;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.spi.resource.Singleton;

import java.util.Date;
import java.util.UUID;

import javax.annotation.Resource;
import javax.ws.rs.core.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Singleton
@Service("lms-blogic-sps-command-service")
public class SpsCommandService extends ApplicationService {

    private static final Logger logger = LoggerFactory.getLogger(SpsCommandService.class);

    @Resource(name = "messagingManager")
    private MessagingManager messagingManager;

    @Autowired
    private Auditor auditor;

    @Autowired
    private JobsRepository jobsRepository;

    @Autowired
    private UnitsRepository unitsRepository;

    @Context
    private HttpContext httpContext;

    /**
     * Default FOTA timing values, applied by setFotaTimeDefault only when the incoming value is
     * negative, which is how an unset field is treated.
     */
    private static final Integer DEFAULT_DOWNLOAD_DIFF = 0;
    private static final Integer DEFAULT_DOWNLOAD_WINDOW = 30;
    private static final Integer DEFAULT_UPGRADE_DIFF = 0;
    private static final Integer DEFAULT_UPGRADE_WINDOW = 35;

    /**
     * Each of the simple command methods below follows the same sequence: null-check the serial,
     * load the unit, fail with OBJECT_NOT_FOUND through validate, then run the job under a
     * session-based context.
     */
    public AsyncRequestResponse whoAmI(String spsId, WhoAmICommand whoAmICommand) {
        logger.info("Executing command: {} on SPS with ID: {}", whoAmICommand, spsId);
        LmsPreconditions.checkNotNull(spsId, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "SPS Serial Number");
        Unit unit = unitsRepository.getEntityBySerialNumber(spsId);
        validate(spsId, unit);
        return executeJob(unit, whoAmICommand);

    }

    public AsyncRequestResponse setPhoneCommand(String spsId, SetPhoneCommand setPhoneCommand) {
        logger.info("Executing command: {} on SPS with ID: {}", setPhoneCommand, spsId);
        LmsPreconditions.checkNotNull(spsId, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "SPS Serial Number");
        // Both phone fields are required; a missing one fails with MISSING_PARAMETER before any
        // unit lookup.
        LmsPreconditions.checkNotNull(setPhoneCommand.getDirection(), new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "set phone direction is missing");
        LmsPreconditions.checkNotNull(setPhoneCommand.getPhoneNumber(), new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "set phone number is missing");
        Unit unit = unitsRepository.getEntityBySerialNumber(spsId);
        validate(spsId, unit);
        return executeJob(unit, setPhoneCommand);
    }

    public AsyncRequestResponse getFotaStatus(String spsId, GetFotaStatusCommand getFotaStatus) {
        logger.info("Executing command: {} on SPS with ID: {}", getFotaStatus, spsId);
        LmsPreconditions.checkNotNull(spsId, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "SPS Serial Number");
        Unit unit = unitsRepository.getEntityBySerialNumber(spsId);
        validate(spsId, unit);
        return executeJob(unit, getFotaStatus);
    }

    public AsyncRequestResponse dailyTelemetry(String spsId, DailyTelemetryCommand dailyTelemetryCommand) {
        logger.info("Executing command: {} on SPS with ID: {}", dailyTelemetryCommand, spsId);
        LmsPreconditions.checkNotNull(spsId, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "SPS Serial Number");
        int dataIndex = dailyTelemetryCommand.getDataIndex();
        // The data index must lie in 0..7 inclusive; for example 7 passes and 8 fails with
        // INVALID_PARAMETER before the unit is loaded.
        LmsPreconditions.checkArgument(dataIndex >= 0 && dataIndex <= 7, LMSStatus.INVALID_PARAMETER);
        Unit unit = unitsRepository.getEntityBySerialNumber(spsId);
        validate(spsId, unit);
        return executeJob(unit, dailyTelemetryCommand);
    }

    /**
     * Start fota job for specific sps id.
     * @param spsSerial sps to upgrade the software to.
     * @param fotaCommand the request to update the sps fota params.
     * @return an Async response contains job id
     */
    public AsyncRequestResponse handleFotaCommand(String spsSerial, FotaCommand fotaCommand) {
        logger.info("Executing fota command: {} on SPS with ID: {}", fotaCommand, spsSerial);

        LmsPreconditions.checkNotNull(spsSerial, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "SPS Serial Number");
        // fail if another fota job is already running for this sps
        if (isFOTARunning(spsSerial)) {
            throw new LmsException(new LocalizedMessageDef(LocalizedMessageKey.FOTA_ALREADY_RUNNING),
                    new LMSStatusDef(LMSStatus.JOB_EXECUTION_ERROR));
        }

        Unit fotaUnit = unitsRepository.getEntityBySerialNumber(spsSerial);
        validate(spsSerial, fotaUnit);
        // The FOTA context below carries no Unit, so executeJob skips its ownership check;
        // ownership is checked here against the session tenant instead.
        checkUnitOwnership(fotaUnit.getTenantName(), getSessionInfo().getTenantName());

        LmsPreconditions.checkNotNull(fotaCommand.getImageName(), new LMSStatusDef(LMSStatus.MISSING_PARAMETER),
                "image_name");

        LmsPreconditions.checkNotNull(fotaCommand.getImageLocation(), new LMSStatusDef(LMSStatus.MISSING_PARAMETER),
                "image_location");

        // Defaults must be filled in before the window check, otherwise negative "unset" values
        // would take part in the comparison.
        setFotaTimeDefault(fotaCommand);

        // the download window must end before the upgrade window ends
        int downloadWindow = fotaCommand.getDownloadTimeWindow();
        int upgradeDiff = fotaCommand.getUpgradeTimeDiff();
        int upgradeWindow = fotaCommand.getUpgradeTimeWindow();
        int downloadTimeDiff = fotaCommand.getDownloadTimeDiff();
        // The download end (window plus diff) must be strictly less than the upgrade end. With the
        // defaults, 0 + 30 = 30 is below 0 + 35 = 35 and passes; a download window of 40 gives 40
        // >= 35 and fails with VALIDATION_ERROR.
        if((downloadWindow + downloadTimeDiff) >= (upgradeWindow + upgradeDiff)) {
            throw new LmsException(
                    new LocalizedMessageDef(LocalizedMessageKey.VALIDATION_ERROR_LOW,"Upgrade window time", (upgradeWindow + upgradeDiff), (downloadWindow + downloadTimeDiff)),
                    new LMSStatusDef(LMSStatus.VALIDATION_ERROR));
        }

        // FotaJobContext reports the serial but no unit, so executeJob does not resolve the
        // encryption mode from the unit and the job's destination id is null.
        return executeJob(fotaCommand, new FotaJobContext(spsSerial));
    }

    /**
     * Set default values for fota time parameters.
     */
    private void setFotaTimeDefault(FotaCommand fotaCommand) {
        // Each of the four fields is checked on its own, so a caller can set some values and leave
        // others to their defaults; zero counts as a set value and is kept.
        if (fotaCommand.getDownloadTimeDiff() < 0) {
            logger.info("Setting default download diff time for FOTA: " + DEFAULT_DOWNLOAD_DIFF);
            fotaCommand.setDownloadTimeDiff(DEFAULT_DOWNLOAD_DIFF);
        }
        if (fotaCommand.getDownloadTimeWindow() < 0) {
            logger.info("Setting default download window time for FOTA: " + DEFAULT_DOWNLOAD_WINDOW);
            fotaCommand.setDownloadTimeWindow(DEFAULT_DOWNLOAD_WINDOW);
        }
        if (fotaCommand.getUpgradeTimeDiff() < 0) {
            logger.info("Setting default upgrade diff time for FOTA: " + DEFAULT_UPGRADE_DIFF);
            fotaCommand.setUpgradeTimeDiff(DEFAULT_UPGRADE_DIFF);

        }
        if (fotaCommand.getUpgradeTimeWindow() < 0) {
            logger.info("Setting default upgrade window time for FOTA: " + DEFAULT_UPGRADE_WINDOW);
            fotaCommand.setUpgradeTimeWindow(DEFAULT_UPGRADE_WINDOW);
        }
    }

    /**
     *
     * @param spsSerial serial number of the sps
     * @return true if a fota job is already running for the sps
     */
    private boolean isFOTARunning(String spsSerial) {
        // The unit is loaded here only to get its phone number, because running FOTA jobs are
        // looked up by phone number rather than by serial.
        Unit unit = unitsRepository.getEntityBySerialNumber(spsSerial);
        if (unit == null) {
            String localizedType = MessageFormatter.formatMessage(LocalizedMessageKey.TYPE_UNIT);
            throw new LmsException(new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_NOT_FOUND, localizedType,
                    "SPS Serial", spsSerial), new LMSStatusDef(LMSStatus.OBJECT_NOT_FOUND, localizedType));
        } else {
        	// Any job returned means a FOTA job is still running; null means the unit is free for
        	// a new one.
        	return jobsRepository.getRunningFotaJob(unit.getPhoneNumber()) != null;
        }
    }

    /**
     * Session-based entry for adding activation time; the private overload performs the time
     * validation and the unit update.
     */
    public AsyncRequestResponse accumulatedActivation(String spsId, ActivationCommand activationCmd) {

        logger.info("Executing accumulative activation command: {} on SPS with ID: {}", activationCmd, spsId);
        LmsPreconditions.checkNotNull(spsId, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "SPS Serial Number");
        Unit unit = unitsRepository.getEntityBySerialNumber(spsId);

        validate(spsId, unit);
        // The session context carries the unit, so executeJob checks tenant ownership and
        // encryption mode for this path.
        return accumulatedActivation(unit, activationCmd, new SessionBasedJobContext(unit));
    }

    // Adds 60 minutes of activation to the unit of the given owner, without a user session
    public void accumulatedActivation(String ownerPhone, String destinationPhone, String tenantName) {
        Unit unit;
        // The unit is found by owner phone number instead of serial, and the caller names the
        // tenant, because no user session is involved.
        unit = unitsRepository.getUnitByOwnerPhoneNumber(ownerPhone);
        if (unit == null) {
            String localizedType = MessageFormatter.formatMessage(LocalizedMessageKey.TYPE_SPS);
            throw new LmsException(
                    new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_NOT_FOUND, localizedType, "ownerPhone", ownerPhone),
                    new LMSStatusDef(LMSStatus.OBJECT_NOT_FOUND, localizedType));
        }
        int accumulationTime = 60;
        ActivationCommand activationCommand = new ActivationCommand();
        // Encryption is set explicitly, so resolveEncryptionMode leaves it as is and the unit's
        // encryption mode is not consulted for this path.
        activationCommand.setEncrypted(false);
        activationCommand.setAccumulate(true);
        activationCommand.setTime(accumulationTime);
        // The response is discarded; callers of this overload only get an exception on failure.
        accumulatedActivation(unit, activationCommand, new SessionLessBasedJobContext(tenantName, unit));
    }

    /**
     * Shared by both accumulation entry points: it extends activation from the later of now and
     * the current end, saves the unit, then creates the job.
     */
    private AsyncRequestResponse accumulatedActivation(Unit unit, ActivationCommand activationCmd, JobExecutionContext context) {
        logger.info("Executing accumulative activation command: {} on SPS with ID: {}", activationCmd, context.getUnitSerial());
        int time = activationCmd.getTime();
        LmsPreconditions.checkNotNull(time, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "time");
        LmsPreconditions.checkArgument(time >= 0, new LMSStatusDef(LMSStatus.MISSING_PARAMETER),
                new LocalizedMessageDef(LocalizedMessageKey.INVALID_PARAMETER, "time", "null"));
        LmsPreconditions.checkNotNull(activationCmd.getAccumulate(), new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "is_accumulate");
        // Only accumulate=true is accepted here; setActivation accepts only false, so each flag
        // value has one entry point.
        LmsPreconditions.checkArgument(activationCmd.getAccumulate(),
                new LMSStatusDef(LMSStatus.INVALID_PARAMETER, "is_accumulate", "false"),
                new LocalizedMessageDef(LocalizedMessageKey.INVALID_PARAMETER, "is_accumulate", "false"));
        int epochTimeSeconds;
        Date currentActivationEnd = unit.getActivationEnd();
        // An end time that is missing or already past is treated as expired, so accumulation
        // restarts from now instead of adding to an old date.
        if (currentActivationEnd == null || currentActivationEnd.before(new Date())) {
            logger.debug("SPS activation end time is null or before now");
            epochTimeSeconds = DateUtils.getEpochTimeUtcSeconds();
        } else {
            logger.debug("current SPS activation end time is {}", currentActivationEnd);
            epochTimeSeconds = DateUtils.fromDateToEpochTimeUtcSeconds(currentActivationEnd);
        }
        // Time is in minutes. For example, if the current end is 10 minutes ahead and time is 60,
        // the new end is that end plus 3600 seconds, about 70 minutes from now.
        int activationEndTimeSeconds = epochTimeSeconds + (time * 60);
        updateUnitAndActivationCommand(unit, activationCmd, activationEndTimeSeconds);
        // The unit's new activation end is persisted before the job is created, so it is already
        // stored even if job creation then fails.
        unitsRepository.update(unit);
        logger.debug("set activation end time on SPS (id:" + unit.getSerialNumber() + ") ->" + unit.getActivationEnd());
        return executeJob(activationCmd, context);

    }

    /**
     * Sets an absolute activation period counted from now, replacing any existing end time rather
     * than adding to it.
     */
    public AsyncRequestResponse setActivation(String spsId, ActivationCommand activationCmd) {

        logger.info("Executing activation set command: {} on SPS with ID: {}", activationCmd, spsId);
        LmsPreconditions.checkNotNull(spsId, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "SPS Serial Number");
        int time = activationCmd.getTime();
        LmsPreconditions.checkNotNull(time, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "time");
        LmsPreconditions.checkArgument(time >= 0, new LMSStatusDef(LMSStatus.MISSING_PARAMETER),
                new LocalizedMessageDef(LocalizedMessageKey.INVALID_PARAMETER, "time", "null"));

        LmsPreconditions.checkNotNull(activationCmd.getAccumulate(), new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "is_accumulate");
        // Only accumulate=false is accepted here; accumulating requests must go through
        // accumulatedActivation.
        LmsPreconditions.checkArgument(!activationCmd.getAccumulate(),
                new LMSStatusDef(LMSStatus.INVALID_PARAMETER, "is_accumulate", "true"),
                new LocalizedMessageDef(LocalizedMessageKey.INVALID_PARAMETER, "is_accumulate", "true"));

        Unit unit = unitsRepository.getEntityBySerialNumber(spsId);
        validate(spsId, unit);

        // A positive time gives an end of now plus time * 60 seconds; for example time 30 ends
        // 1800 seconds from now.
        if (time > 0) {
            int currentTimeSeconds = DateUtils.getEpochTimeUtcSeconds();
            int activationEndTimeSeconds = currentTimeSeconds + (time * 60);
            updateUnitAndActivationCommand(unit, activationCmd, activationEndTimeSeconds);
        } else {
            // clean activation end time
            activationCmd.setEndTime(0);
            unit.setActivationEnd(new Date());
        }
        unitsRepository.update(unit);
        logger.debug("set activation end time on SPS (id:" + spsId + ") ->" + unit.getActivationEnd());

        // The session context makes executeJob check tenant ownership before the job is created,
        // which happens after the unit has already been updated.
        return executeJob(unit, activationCmd);
    }

    public AsyncRequestResponse setOperationalModeCommand(String spsId,
            SetOperationalModeCommand cmd) {

        logger.info("Executing set command: {} on SPS with ID: {}", cmd, spsId);

        LmsPreconditions.checkNotNull(spsId, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "SPS Serial Number");
        int mode = cmd.getMode();
        LmsPreconditions.checkNotNull(mode, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "mode");
        // Mode must be within 0..3 inclusive; for example 4 is rejected with an INVALID_PARAMETER
        // message.
        LmsPreconditions.checkArgument(mode >= 0 && mode <=3, new LMSStatusDef(LMSStatus.MISSING_PARAMETER),
                new LocalizedMessageDef(LocalizedMessageKey.INVALID_PARAMETER, "mode", "range"));

        cmd.getSaveToCache();
        LmsPreconditions.checkNotNull(mode, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "cache");
        LmsPreconditions.checkArgument(mode >= 0 && mode <=3, new LMSStatusDef(LMSStatus.MISSING_PARAMETER),
                new LocalizedMessageDef(LocalizedMessageKey.INVALID_PARAMETER, "cache", "range"));


        Unit unit = unitsRepository.getEntityBySerialNumber(spsId);
        validate(spsId, unit);
        return executeJob(unit, cmd);
    }



    private void updateUnitAndActivationCommand(Unit unit, ActivationCommand activationCmd, int activationEndTimeSeconds) {
        // The command's time is rewritten as whole minutes from now until the end, truncated by
        // integer division; an end 3599 seconds away gives 59, and the accumulated example above
        // gives about 70 rather than the requested 60.
        int ticks = (activationEndTimeSeconds - DateUtils.getEpochTimeUtcSeconds()) / 60;
        Date endDate = DateUtils.fromEpochTimeUtcSecondsToDate(activationEndTimeSeconds);
        unit.setActivationEnd(endDate);
        // The command carries the absolute end in epoch seconds, while the unit stores the same
        // instant as a Date.
        activationCmd.setEndTime(activationEndTimeSeconds);
        activationCmd.setTime(ticks);
    }

    /**
     * Shared not-found check: a null unit means the serial lookup found nothing, and the error
     * reports the id that was searched for.
     */
    private void validate(String spsId, Unit unit) {
        if (unit == null) {
            String localizedType = MessageFormatter.formatMessage(LocalizedMessageKey.TYPE_SPS);
            throw new LmsException(new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_NOT_FOUND, localizedType,
                    "id", spsId), new LMSStatusDef(LMSStatus.OBJECT_NOT_FOUND, localizedType));
        }
    }

    /**
     * Convenience overload for commands run under the current user session with a known unit.
     */
    private AsyncRequestResponse executeJob(Unit unit, SpsBaseCommand command) {
        return executeJob(command, new SessionBasedJobContext(unit));
    }

    /**
     * Central job pipeline: optional unit checks, command request build, job save, job-request
     * message, audit, and then the response.
     */
    private AsyncRequestResponse executeJob(SpsBaseCommand command, JobExecutionContext context) {

        logger.debug("Start executing command:{} strategy:{}", command, context);
        // Contexts without a unit, such as the FOTA one, skip both the ownership check and
        // encryption resolution.
        if (context.hasUnit()) {
            // These checks sit outside the try block, so their LmsException reaches the caller
            // unwrapped instead of as GENERAL_ERROR.
            checkUnitOwnership(context.getUnitTenant(), context.getTenant());
            resolveEncryptionMode(command, context);
        }
        try {
            final CommandRequest cmdReq = CommandRequestBuilder.build(context.getUnitSerial(), command);
            // The job is saved before the message is sent because the message carries only the
            // saved job's request id.
            final Job rootJob = createJob(cmdReq, command, context);
            this.messagingManager.submit(MessagingTopic.JOB_REQ,
                    new JobRequestMessage(rootJob.getRequestId()));
            this.auditor.audit("CommandService",
                    "Job Management",
                    "job request created for command:" + command.toString(),
                    getSessionInfo() == null ? null : getSessionInfo().getUserName(),
                    Long.toString(rootJob.getId()),
                    null);
            return buildResponse(rootJob);
        }
        catch (Exception e) {
            logger.error("Failed to execute job for command: {}", command, e);
            // Any failure while building, saving, sending or auditing is logged with the command
            // and rethrown as GENERAL_ERROR with the original exception attached.
            throw new LmsException(e, LMSStatus.GENERAL_ERROR);
        }
    }

    private void resolveEncryptionMode(SpsBaseCommand command, JobExecutionContext context){
        // An explicit encrypted flag from the caller is kept; only a null flag is filled from the
        // unit's encryption mode.
        if (command.getEncrypted() == null){
            command.setEncrypted(context.getUnitEncryptionMode().isEncrypted());
        }
    }

    private void checkUnitOwnership(String unitTenant, String tenantName) {
        // Tenant names must match exactly; a unit with a null tenant never matches and is rejected
        // with NOT_SAME_TENANT.
        if (!tenantName.equals(unitTenant)) {
            throw new LmsException(LMSStatus.NOT_SAME_TENANT,
                    new LocalizedMessageDef(LocalizedMessageKey.NOT_SAME_TENANT));
        }
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    private Job createJob(CommandRequest cmdReq, SpsBaseCommand command, JobExecutionContext context) {
        // New jobs start in PREPARING, and their status, creation and update dates all use one
        // timestamp.
        Job job = new JobImpl();
        job.setType(JobUtils.jobTypeFromClass(command));
        job.setDescription(command.getDescription());
        // The request id comes from the context; the sessionless context returns a fresh UUID on
        // each call and it is read only once here.
        job.setRequestId(context.getRequestId());
        job.setStatus(JobStatus.PREPARING);
        job.setUserId(context.getUserId());
        job.setTenantName(context.getTenant());
        Date now = new Date();
        job.setStatusUpdateDate(now);
        job.setCreationDate(now);
        job.setUpdateDate(now);
        CommandArgumentsImpl arguments = JobUtils.commandArgumentsFromRequest(cmdReq.getCmdArgs());
        // The encryption flag from the built request is stored as a string argument beside the
        // command's own arguments.
        arguments.addArgument(CommandArgsOptions.GeneralField.IS_ENCRYPTED.getKey(),
                Boolean.toString(cmdReq.isEncrypted()));
        arguments.setExecType(context.getExecType());
        // The destination is the unit's phone number, which is null when the context has no unit.
        arguments.setDestinationId(context.getUnitPhoneNumber());
        arguments.setUnitSerial(context.getUnitSerial());
        // The arguments point back to the job, and the job holds the arguments, so both sides of
        // the link are set before saving.
        arguments.setJob(job);
        job.setCommandArguments(arguments);
        return this.jobsRepository.save(job);
    }

    private AsyncRequestResponse buildResponse(Job job) {
        return createBuilder(job).build();
    }

    /**
     * The job id is rendered as a string and the response code is always SUCCESS; failures are
     * reported by exceptions instead.
     */
    public AsyncRequestResponse.Builder<?> createBuilder(Job job) {
        return AsyncRequestResponse.builder().jobId(String.valueOf(job.getId())).requestId(job.getRequestId())
                .code(AsyncRequestResponse.ResponseCode.SUCCESS.toString());
    }

    /**
     * Gives executeJob and createJob one view of who is acting and on which unit, whether the data
     * comes from a session or from the caller.
     */
    private interface JobExecutionContext {
        String getExecType();
        String getTenant();
        String getRequestId();
        Long getUserId();
        String getUnitSerial();
        String getUnitTenant();
        String getUnitPhoneNumber();
        /**
         * When this is false, the unit getters return null and the unit checks in executeJob are
         * skipped.
         */
        boolean hasUnit();
        EncryptionMode getUnitEncryptionMode();
    }

    /**
     * Reads the tenant and user id from the current session and the request id from the logging
     * MDC, so it needs an active session on the calling thread.
     */
    private class SessionBasedJobContext implements JobExecutionContext {

        private Unit unit;

        public SessionBasedJobContext(Unit unit) {
            this.unit = unit;
        }

        @Override
        public String getExecType() {
            return "session_based";
        }

        @Override
        public String getTenant() {
            return getSessionInfo().getTenantName();
        }

        @Override
        public String getRequestId() {
            return MDC.get(CommonUtils.REQUEST_ID);
        }

        @Override
        public Long getUserId() {
            // The session user id is converted to Long here, so a value that is not numeric fails
            // inside executeJob and is reported as GENERAL_ERROR.
            return Long.valueOf(getSessionInfo().getUserId());
        }

        @Override
        public String getUnitSerial() {
            return hasUnit() ? unit.getSerialNumber() : null;
        }

        @Override
        public String getUnitTenant() {
            return hasUnit() ? unit.getTenantName() : null;
        }

        @Override
        public String getUnitPhoneNumber() {
            return hasUnit() ? unit.getPhoneNumber() : null;
        }

        @Override
        public boolean hasUnit() {
            return unit != null;
        }

        @Override
        public EncryptionMode getUnitEncryptionMode() {
            return hasUnit() ? unit.getEncryptionMode() : null;
        }
    }

    /**
     * Used where there is no session: the tenant is supplied by the caller, the user id is 0, and
     * each request id is a new random UUID.
     */
    private class SessionLessBasedJobContext implements JobExecutionContext {

        private String tenantName;

        private Unit unit;

        public SessionLessBasedJobContext(String tenantName, Unit unit) {
            this.tenantName = tenantName;
            this.unit = unit;
        }

        @Override
        public String getExecType() {
            return "sessionless";
        }

        @Override
        public String getTenant() {
            return tenantName;
        }

        @Override
        public String getRequestId() {
            return UUID.randomUUID().toString();
        }

        @Override
        public Long getUserId() {
            return 0L;
        }

        @Override
        public String getUnitSerial() {
            return hasUnit() ? unit.getSerialNumber() : null;
        }

        @Override
        public String getUnitTenant() {
            return hasUnit() ? unit.getTenantName() : null;
        }

        @Override
        public String getUnitPhoneNumber() {
            return hasUnit() ? unit.getPhoneNumber() : null;
        }

        @Override
        public boolean hasUnit() {
            return unit != null;
        }

        @Override
        public EncryptionMode getUnitEncryptionMode() {
            return hasUnit() ? unit.getEncryptionMode() : null;
        }

    }

    /**
     * Reports only the serial given to it; with a null unit, hasUnit is false and the tenant,
     * phone and encryption getters return null.
     */
    private class FotaJobContext extends SessionBasedJobContext {

        String spsSerial;

        public FotaJobContext(String spsSerial) {
            // Passing null makes the inherited unit getters return null while the tenant and user
            // id still come from the session.
            super(null);
            this.spsSerial = spsSerial;
        }

        @Override
        public String getUnitSerial() {
            return spsSerial;
        }
    }

}
