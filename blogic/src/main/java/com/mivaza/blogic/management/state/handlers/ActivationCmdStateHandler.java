/*
 * Extends the generic SPS command handler for activation jobs with a wait path for timeouts that
 * come after the device acknowledged the command. Instead of failing the job, such a timeout
 * schedules an `ActivationWaitTask` and raises a counter kept in the job's "wait.number" argument.
 * Once that counter reaches the configured "wait.number", the job is failed with
 * JOB_TIMEOUT_ERROR. Every other in-progress event goes to the inherited handling.
 */
package com.mivaza.blogic.management.state.handlers;

import com.mivaza.api.client.model.management.JobStepType;
import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.StateHandlingResponse;
import com.mivaza.blogic.management.state.config.HandlerConfiguration;
import com.mivaza.blogic.management.state.impls.tasks.ActivationWaitTask;
import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.blogic.utils.JobUtils;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobStatus;
import com.mivaza.foundations.messaging.MessageStatus;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("Activation")
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ActivationCmdStateHandler extends GenericSpsCmdStateHandler
{	
	/**
	 * The same key names both the interval setting in the custom configuration and, for
	 * "wait.number", the job argument holding the counter.
	 */
	private static final String CFG_WAIT_INTERVAL_PROP = "wait.interval";
	private static final String CFG_WAIT_NUMBER_PROP = "wait.number";

	@Override
	public void setConfiguration(HandlerConfiguration configuration) {
		super.setConfiguration(configuration);
	}

	
	@Override
	public StateHandlingResponse handleInprogress(StateEvent e)
	{	
		Job job = e.getTargetJob();
		MessageStatus messageStatus = e.getMessageStatus();
		
		// The wait path needs all three conditions: ERROR status, the JOB_TIMEOUT_ERROR message,
		// and an SPS_CMD_RESPONSE_ACK step already on the job.
		if (messageStatus != MessageStatus.ERROR || e.getMessage() != LMSStatus.JOB_TIMEOUT_ERROR ||
				!JobUtils.hasJobStep(job, JobStepType.SPS_CMD_RESPONSE_ACK))
		{
			//delegate to the super implementation. 
			return super.handleInprogress(e);
		}
		
		//Until here, we've asserted that the error event is due to job timeout, 
		//and the ACK was already received. 

		JobStateLogger.debug(this, "handling timed-out activation job: " + job + " for which DRP message was received");

		// A missing argument means the job has not waited yet; a non-numeric value makes
		// `parseInt` throw `NumberFormatException`.
		int waitTimeNumber = 0;
	    String waitNumberVal = job.getArgument(CFG_WAIT_NUMBER_PROP);
		if (waitNumberVal != null)
		{
			waitTimeNumber = Integer.parseInt(waitNumberVal); 
		}
		
		//take from configuration the wait time number. 
		int configuredWaitNumber = Integer.parseInt(this.configuration.getCustomConfiguration().getValue(CFG_WAIT_NUMBER_PROP, "0"));
		
		// With a configured number of 3, counters 0, 1 and 2 each schedule a wait and raise the
		// counter, and at 3 the job fails. The default "0" fails the first such timeout at once.
		if (waitTimeNumber < configuredWaitNumber)
		{
			JobStateLogger.info(this, "Job has waited less then configured times (waited:" + waitTimeNumber + 
					", configured:" + configuredWaitNumber + ") and will be put in wait state for final status"); 

			// The interval is required only when a wait is actually scheduled; it is given in
			// seconds, so 30 becomes a 30000 ms task.
			long configuredInterval = Long.parseLong(this.configuration.getCustomConfiguration().getRequiredValue(CFG_WAIT_INTERVAL_PROP));
			
			ActivationWaitTask waitTask = new ActivationWaitTask(job.getId(),
							// the configured value is in seconds - need  to configure the task in
							// milli seconds.
							1000 * configuredInterval);
							
			// The counter is raised before it is saved, so the stored value counts the wait just
			// scheduled.
			waitTimeNumber++;
			//update the job with the increased waiting time number. 
			setWaitTimeCmdArg(job, waitTimeNumber);
				
			return StateHandlingResponse.create().addResultTask(waitTask);

		} else
		{
			String message = "Job has waited the configured times (" + configuredWaitNumber + ")";
			JobStateLogger.error(this, message + " and will be put in final failure state");
			updateJobStatus(job, JobStatus.FAILED, LMSStatus.JOB_TIMEOUT_ERROR, message, true);
			// After the job is failed, no further tasks are returned.
			return StateHandlingResponse.create(); 
		}
	}
	
	/**
	 * Writes the new counter into the job's arguments and saves the job through `jobsRepository`,
	 * so the next timeout event for this job reads the raised value.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	private void setWaitTimeCmdArg(Job job, int newVal)
	{		 
		 job.addArgument(CFG_WAIT_NUMBER_PROP, Integer.toString(newVal));
		 jobsRepository.update(job); 
	}
	
	
}
