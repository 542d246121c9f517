package com.mivaza.blogic.management.state.interfaces;

import com.mivaza.blogic.management.state.config.HandlerConfiguration;
import com.mivaza.blogic.management.state.impls.tasks.FinalizeTaskResult;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobStatus;

import java.util.concurrent.Callable;

/**
 * @brief single handler for an event
 */
public interface StateEventHandler {

	/**
	 * @brief handler name
	 */
	public String getName();
	/**
	 * @brief set name
	 */
	public void setName(String name);
	/**
	 * @brief get configuration
	 */
	public HandlerConfiguration getConfiguration();
	/**
	 * @brief set configuration
	 */
	public void setConfiguration(HandlerConfiguration config);

	/**
	 * @brief update job status
	 */
	public void updateJobStatus(Job job,JobStatus jobStatus,LMSStatus lmsStatus,String message,boolean updateParent);

	/**
	 * @brief update jobs status
	 */
	public void updateJobsStatus(Job[] jobs,JobStatus jobStatus,LMSStatus lmsStatus,String message,boolean updateParent);

	/**
	 * @brief get finalize command for job in the chain
	 * @param createdJob
	 */
	public Callable<FinalizeTaskResult> getFinalizeTask(Job createdJob);
}
