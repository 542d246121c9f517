/*
 * Common base binding each executor to one StateTask subtype; it adds no behavior.
 */
package com.mivaza.blogic.management.state.impls.tasks;

import com.mivaza.blogic.management.state.interfaces.StateTask;
import com.mivaza.blogic.management.state.interfaces.TaskExecutor;

public abstract class TaskExecutorBase<T extends StateTask> implements TaskExecutor<T> {

	protected TaskExecutorBase() {
	}
}
