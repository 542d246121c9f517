package com.mivaza.blogic.management.state.interfaces;

import java.util.List;

/**
 * Schedules StateTasks to run when due. Pending tasks can be removed by target job id.
 */
public interface StateTaskDispatcher {

	/**
	 * @brief dispatch tasks that must be acted in some timed fashion
	 * @param tasks
	 */
	public void dispatch(List<StateTask> tasks);
	/**
	 * @brief dispatch one task to the time schedule
	 * @param task
	 */
	public void dispatch(StateTask task);
	/**
	 * @brief remove tasks for target job
	 */
	public void removeTasks(long targetJobId);
	
}
