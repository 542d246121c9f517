package com.mivaza.blogic.management.state.interfaces;

/**
 * @brief executor for instance of a task
 */
public interface TaskExecutor<T extends StateTask> {

	/**
	 * @brief behavior for task
	 * @param task 
	 */
	public void execute(T task);
}
