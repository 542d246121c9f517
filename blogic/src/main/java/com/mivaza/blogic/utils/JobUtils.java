/*
 * Static helpers for the job model. They map protocol response statuses to job status, internal
 * message status and progress step type, and copy command arguments between the stored and request
 * forms. They also build sub-jobs and job steps, find steps by name and pick a job type from a
 * command's class. Nothing is held between calls; each method works only on its arguments, and
 * several return null rather than throw when nothing matches.
 */
package com.mivaza.blogic.utils;

import com.mivaza.api.client.model.device.command.ActivationCommand;
import com.mivaza.api.client.model.device.command.DailyTelemetryCommand;
import com.mivaza.api.client.model.device.command.FotaCommand;
import com.mivaza.api.client.model.device.command.GetFotaStatusCommand;
import com.mivaza.api.client.model.device.command.SetOperationalModeCommand;
import com.mivaza.api.client.model.device.command.SetPhoneCommand;
import com.mivaza.api.client.model.device.command.SpsBaseCommand;
import com.mivaza.api.client.model.device.command.WhoAmICommand;
import com.mivaza.api.client.model.management.JobStepType;
import com.mivaza.dal.dao.model.management.CommandArguments;
import com.mivaza.dal.dao.model.management.CommandArgumentsImpl;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobImpl;
import com.mivaza.dal.dao.model.management.JobStatus;
import com.mivaza.dal.dao.model.management.JobStep;
import com.mivaza.dal.dao.model.management.JobStepImpl;
import com.mivaza.dal.dao.model.management.JobType;
import com.mivaza.foundations.messaging.MessageStatus;
import com.mivaza.messaging.sps.protocol.commands.RequestCommandArguments;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos;

import java.util.Date;
import java.util.Map;

public class JobUtils {

	/**
	 * DEQUEUE, ACK_RECEIVED and DRP are intermediate, so all three map to IN_PROGRESS; only ERROR
	 * and SUCCESS end a job, and any other constant throws.
	 */
	public static JobStatus jobStatusfromMessageStatus(MessagesProtos.MessagingResponse.MessageStatus messageStatus) throws Exception {
		switch (messageStatus) {
		case DEQUEUE:
			return JobStatus.IN_PROGRESS;
		case ACK_RECEIVED:
			return JobStatus.IN_PROGRESS;
		case DRP:
			return JobStatus.IN_PROGRESS;
		case ERROR:
			return JobStatus.ERROR;
		case SUCCESS:
			return JobStatus.SUCCESS;
		default:
			throw new Exception("Unknown response message status");
		}
	}
	
	// the sync messages returned
	public static MessageStatus messageStatusFromProtocolMessageStatus(
			com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingResponse.MessageStatus messageStatus)
			throws Exception {
		// Maps each protocol constant one to one onto the internal constant of the same name;
		// other values throw.
		switch (messageStatus) {
		case DEQUEUE:
			return com.mivaza.foundations.messaging.MessageStatus.DEQUEUE;
		case ACK_RECEIVED:
			return com.mivaza.foundations.messaging.MessageStatus.ACK_RECEIVED;
		case DRP:
			return com.mivaza.foundations.messaging.MessageStatus.DRP;
		case ERROR:
			return com.mivaza.foundations.messaging.MessageStatus.ERROR;
		case SUCCESS:
			return com.mivaza.foundations.messaging.MessageStatus.SUCCESS;
		default:
			throw new Exception("Unknown response message status");
		}
	}

	// for in progress messages
	public static JobStepType stepFromMessageStatus(MessagesProtos.MessagingResponse.MessageStatus messageStatus) throws Exception {
		// ERROR and any unlisted status return null, so callers get no step for a failure and must
		// check for null.
		switch (messageStatus) {
		case DEQUEUE:
			return JobStepType.MESSAGE_IN_PROCESSING;
		case ACK_RECEIVED:
			return JobStepType.SPS_CMD_QUEUED_AT_MNO;
		case DRP:
			return JobStepType.SPS_CMD_RESPONSE_ACK;
		case SUCCESS:
			return JobStepType.SPS_CMD_DATA_RESPONSE_RECEIVED_SUCCESFULLY;
		default:
			return null;
		}
	}

	// create a sub job from parent job
	public static Job createSubJobFromParent(Job parent) {
		// The sub-job copies type, status, description, user and tenant from the parent and points
		// to it through the parent's id. Its three timestamps all take the same fresh instant.
		Job subJob = new JobImpl();
		subJob.setType(parent.getType());
		subJob.setStatus(parent.getStatus());
		Date now = new Date();
		subJob.setStatusUpdateDate(now);
		subJob.setCreationDate(now);
		subJob.setUpdateDate(now);
		subJob.setDescription(parent.getDescription());
		subJob.setUserId(parent.getUserId());
		subJob.setTenantName(parent.getTenantName());
		subJob.setParentId(parent.getId());
		// The arguments are cloned and the clone is re-pointed at the sub-job, so the parent's own
		// arguments keep their link to the parent. A parent without arguments makes this call
		// throw.
		CommandArguments subCmdArgs = parent.getCommandArguments().clone();
		subCmdArgs.setJob(subJob);
		subJob.setCommandArguments(subCmdArgs);
		return subJob;
	}

	// create command arguments from msg
	public static CommandArgumentsImpl commandArgumentsFromRequest(RequestCommandArguments reqArgs) {
		CommandArgumentsImpl commandArguments = new CommandArgumentsImpl();
		for (String key : reqArgs.keySet()) {
			commandArguments.addArgument(key, reqArgs.getValue(key));
		}
		return commandArguments;
	}
	
	public static RequestCommandArguments requestCmdArgumentsFromCmdArgs(CommandArguments cmdArgs) {
		// Reverse of commandArgumentsFromRequest: reads the stored argument map and adds each pair
		// to a new request object.
		RequestCommandArguments reqCmdArgs = new RequestCommandArguments();
		Map<String, String> argsMap = cmdArgs.getArguments().getArgMap();
		for (String key : argsMap.keySet()) {
			reqCmdArgs.addArgument(key, argsMap.get(key));
		}
		return reqCmdArgs;
	}

	// util function that return true if this job is spawned from another job
	public static boolean isSpawnedJob(Job job) {
		// A job counts as spawned when it carries the origin_job_id argument, the same key that
		// getOriginJob reads.
		return job.getArgument("origin_job_id") != null;
	}

	// spawned job has additional arguments added to it (origin job id and
	// origin job step id)
	public static String getOriginJob(Job job) {
		return job.getArgument("origin_job_id");
	}

	// spawned job has additional arguments added to it (origin job id and
	// origin job step id)
	public static String getOriginJobStep(Job job) {
		return job.getArgument("origin_job_step_id");
	}

	// create job step
	public static JobStep createJobStep(Job job, JobStepType stepType, JobStatus status, String description) {
		return createJobStep(job, stepType.getName(), status, description);
	}

	// create job step
	public static JobStep createJobStep(Job job, String name, JobStatus status, String description) {
		JobStep step = new JobStepImpl();
		step.setName(name);
		step.setDescription(description);
		step.setStatus(status);
		// Creation and update dates come from two separate Date objects, so they may differ by a
		// millisecond.
		step.setCreationDate(new Date());
		step.setUpdateDate(new Date());
		step.setJob(job);
		return step;
	}

	// does job has job step with the type that was specified
	public static boolean hasJobStep(Job job, JobStepType stepType) {
		return getJobStep(job, stepType) != null;
	}

	// get job step from job by type
	public static JobStep getJobStep(Job job, JobStepType stepType) {
		// Returns null when the job, the type or the step collection is null, and also when no
		// step's name equals the type's name. The first match in iteration order wins.
		if (job != null && stepType != null && job.getSteps() != null) {
			for (JobStep step : job.getSteps()) {
				if (step.getName().equals(stepType.getName())) {
					return step;
				}
			}
		} else
			return null;

		return null;
	}

	/**
	 * Checks run in this order and the first instanceof match wins, so a command that matches two
	 * listed types gets the earlier one. Unlisted commands yield null.
	 */
	public static JobType jobTypeFromClass(SpsBaseCommand command) {
		if (command instanceof WhoAmICommand)
			return JobType.WHO_AM_I;

		if (command instanceof ActivationCommand)
			return JobType.ACTIVATION;

		if (command instanceof DailyTelemetryCommand)
			return JobType.DAILY_TELEMETRY;

		if (command instanceof FotaCommand)
			return JobType.FOTA;

		if (command instanceof SetPhoneCommand)
			return JobType.SET_PHONE_NUMBER;

		if (command instanceof SetOperationalModeCommand)
			return JobType.SET_OPERATIONAL_MODE;

		if (command instanceof GetFotaStatusCommand)
			return JobType.FOTA_STATUS;

		return null;
	}
}
