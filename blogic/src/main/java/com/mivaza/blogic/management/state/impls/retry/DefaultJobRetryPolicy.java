package com.mivaza.blogic.management.state.impls.retry;

import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.impls.tasks.ProduceTask;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.foundations.LmsConfiguration;

/**
 * Retry policy with a fixed pause: every retry waits the same interval.
 */
public class DefaultJobRetryPolicy extends JobRetryPolicyBase {
	
	private int maxTries;
	private long interval;
	
	@Override
	public void setConfiguration(LmsConfiguration configuration) {
		super.setConfiguration(configuration);
		maxTries = Integer.valueOf(configuration.getRequiredValue("number"));
		// configured in seconds, kept in millis
		interval = Long.parseLong(configuration.getRequiredValue("interval"))*1000L;
	}

	
	@Override
	public ProduceTask check(final Job job) {
		ProduceTask produceTask = null;
		JobStateLogger.debug(this, "Checking if job:"+job.getParentId()+" should be retried");
		int numberOfSubJobs = super.getNumberOfSubJobs(job);
		// Stops once the sub-job count equals maxTries and returns null, so no retry is produced;
		// any other count gets a new request after interval millis.
		if (numberOfSubJobs == maxTries) {
			JobStateLogger.info(this, "Job id "+job.getParentId()+ " was already tried "+numberOfSubJobs+" times and is failed");
		} else {
			produceTask = createProduceTask(job, interval);
		}
		return produceTask;
	}
}
