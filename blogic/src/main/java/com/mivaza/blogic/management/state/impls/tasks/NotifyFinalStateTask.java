/*
 * Immediate task carrying a spawned job that has reached its final state, so
 * NotifyFinalStateTaskExecutor can pass the job's status back to the job and step it came from.
 */
package com.mivaza.blogic.management.state.impls.tasks;

import com.google.common.base.MoreObjects;
import com.mivaza.dal.dao.model.management.Job;

public class NotifyFinalStateTask extends StateTaskBase {

	private final Job spawnedJob;

	public NotifyFinalStateTask(final Job spawnedJob) {
		super(0L);
		this.spawnedJob = spawnedJob;
	}

	public Job getSpawnedJob() {
		return spawnedJob;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("spawnewd job", spawnedJob.toShortString()).toString();
	}
}
