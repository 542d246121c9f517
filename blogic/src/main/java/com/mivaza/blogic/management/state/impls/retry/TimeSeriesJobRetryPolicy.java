/*
 * Retry policy whose wait follows a configured list of seconds. setConfiguration parses the
 * comma-separated "interval" value and the "number" limit. check turns the current sub-job count
 * into a delay and a ProduceTask. When the count equals the limit, the delay is -1 and check
 * returns null, so no retry follows.
 */
package com.mivaza.blogic.management.state.impls.retry;

import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.impls.tasks.ProduceTask;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.foundations.LmsConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class TimeSeriesJobRetryPolicy extends JobRetryPolicyBase {

	private int maxTries;
	/**
	 * Delays in seconds, in configured order. Index i is used when the job already has i+1
	 * sub-jobs.
	 */
	private Long[] timeSeries;

	@Override
	public void setConfiguration(LmsConfiguration configuration) {
		super.setConfiguration(configuration);
		maxTries = Integer.valueOf(configuration.getRequiredValue("number"));
		String timeSeriesStr = configuration.getRequiredValue("interval");
		StringTokenizer st = new StringTokenizer(timeSeriesStr, ",");
		int size = st.countTokens();
		List<Long> timeSeriesList = new ArrayList<Long>(size);
		while (st.hasMoreTokens()){
			// Each token is trimmed, so "10, 30" parses. A token that is not a number makes
			// Long.valueOf throw NumberFormatException.
			timeSeriesList.add(Long.valueOf(st.nextToken().trim()));
		}
		timeSeries = timeSeriesList.toArray(new Long[]{});
	}

	private long getNextRetryDelay(final Job job) {
		int numberOfSubJobs = super.getNumberOfSubJobs(job);
		long delay;
		if (numberOfSubJobs == maxTries) {
			JobStateLogger.info(this, "Job id "+job.getParentId()+ " was already tried "+numberOfSubJobs+" times and is failed");
			delay = -1L;
		}else {
			// The first sub-job counts as the initial run. For the series 10,30,60, one sub-job
			// gives index 0 and 10000 millis, and four sub-jobs give index 3, which is past the
			// end, so 60000 millis is used.
			int numberOfRetries = numberOfSubJobs -1;
			// once the series is exhausted, its last interval is reused
			if (numberOfRetries >= timeSeries.length) {
				delay = timeSeries[timeSeries.length-1]*1000L;
			}else {
				delay = timeSeries[numberOfRetries]*1000L;
			}
		}
		return delay;
	}

	@Override
	public ProduceTask check(final Job job) {
		ProduceTask produceTask = null;
		JobStateLogger.debug(this, "Checking if job:"+job.getParentId()+" should be retried");
		long delay = getNextRetryDelay(job);
		// A zero entry in the series also gives a delay of 0, which is not above 0, so no retry is
		// produced for that attempt.
		if (delay > 0) {
			JobStateLogger.info(this,"Job will be retried in %s millis. job:%s", Long.toString(delay),job.toString());
			produceTask = createProduceTask(job, delay);
		}
		return produceTask;
	}

}
