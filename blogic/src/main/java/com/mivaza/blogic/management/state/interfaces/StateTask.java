package com.mivaza.blogic.management.state.interfaces;

import java.util.concurrent.Delayed;

/**
 * @brief delayed task that initiates some change in job state
 */
public interface StateTask extends Delayed {

	/**
	 * @return the jobId
	 */
	public long getTargetJobId();
	
	/**
	 * @return the dueTime
	 */
	public long getDueTime();

}
