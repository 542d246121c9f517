package com.mivaza.blogic.management.state.interfaces;

import com.mivaza.blogic.management.state.ExecutorsRepository;
import com.mivaza.blogic.management.state.executors.StateEventHandlerWrapper;
import com.mivaza.dal.dao.model.management.Job;

/**
 * @brief resolves the executor for an inbound event or a job
 */
public interface StateEventResolver {

	/**
	 * @brief set executors
	 * @param executorsRepo
	 */
	public void setExecutorsRepo(ExecutorsRepository executorsRepo);

	/**
	 * @brief get executor for state event
	 * @param event
	 */
	public StateEventHandlerWrapper getExecutor(StateEvent event);

	/**
	 * @brief get job executor based on the job
	 * @param targetJob
	 */
	public StateEventHandlerWrapper getExecutor(Job targetJob);

}
