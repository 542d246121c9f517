package com.mivaza.blogic.management.state.interfaces;

import com.mivaza.blogic.management.state.impls.tasks.ProduceTask;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.foundations.LmsConfiguration;

/**
 * @brief decides whether a job should be retried
 */
public interface JobRetryPolicy {

	/**
	 * @brief set the configuration on this, need for context info
	 * @param configuration
	 */
	void setConfiguration(LmsConfiguration configuration);
	
	/**
	 * @brief check if job should be retried
	 * @param job
	 * @return a produce task for the retry, null if policy thinks there is no need to reprocess job
	 */
	ProduceTask check(Job job);
	
	
}
