package com.mivaza.blogic.management.state.impls.tasks;

import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobStatus;
import com.mivaza.dal.dao.model.management.JobsRepository;
import com.mivaza.foundations.messaging.JobRequestMessage;
import com.mivaza.foundations.messaging.MessagingManager;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @brief produce task executor
 */
@Component
public class ProduceTaskExecutor extends TaskExecutorBase<ProduceTask>  {

	@Resource(name = "messagingManager")
	private MessagingManager messagingManager;
	
	@Autowired
	private JobsRepository jobsRepository;
	
	private ProduceTaskExecutor() {
	}
	
	/* (non-Javadoc)
	 * @see com.mivaza.blogic.management.state.interfaces.TaskExecutor#execute(com.mivaza.blogic.management.state.interfaces.StateTask)
	 */
	@Override
	public void execute(ProduceTask task) {
		JobStateLogger.debug(this,"handling produce task:" + task);
		// Only job request messages carry the request id used to find the job.
		if(task.getMessage() instanceof JobRequestMessage) {
			//set on preparing status
			JobRequestMessage message = (JobRequestMessage)task.getMessage();
			Job targetJob = jobsRepository.getByRequestId(message.getId());
			if(validate(targetJob)) {
				targetJob.setStatus(JobStatus.PREPARING);
				jobsRepository.update(targetJob);
			} else {
				return;
			}
		}
		
		// A job request is submitted only for a job that exists and is not being aborted; any
		// other message is always submitted.
		messagingManager.submit(task.getTopic(),task.getTenantName(),task.getMessage());
	}

	/**
	 * @brief validate that job can be run in state manager
	 * @param targetJob
	 * @return false if the job does not exist or is being aborted
	 */
	private boolean validate(Job targetJob) {
		// A missing job is logged as an error and stops the submit below.
		if(targetJob == null) {
			JobStateLogger.error(this,"target job in produce task does not exist");
			return false;
		}
		JobStateLogger.debug(this,"Validating job:" + targetJob.toShortString());
		
		// Both ABORTING and ABORTED block the change, so an abort is never overwritten with
		// PREPARING.
		if((targetJob.getStatus() == JobStatus.ABORTING) || (targetJob.getStatus() == JobStatus.ABORTED)) {
			JobStateLogger.info(this,"abort request has been recieved for job:" + targetJob.toShortString());
			return false;
		}
		
		return true;
		
	}
}
