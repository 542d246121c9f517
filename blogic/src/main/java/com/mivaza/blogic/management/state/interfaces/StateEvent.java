package com.mivaza.blogic.management.state.interfaces;

import com.mivaza.common.localization.LMSStatus;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.foundations.messaging.MessageStatus;

/**
 * @brief single event that will cause a state change in some job
 */
public interface StateEvent {

	/**
	 * @brief target job id
	 */
	public Long getJobId();
	/**
	 * @brief grab the job request id
	 */
	public String getJobRequestId();

	/**
	 * @brief medium assoc. message id
	 */
	public String getMediumMessageId();

	/**
	 * @brief get security token
	 */
	public String getSecurityToken();

	/**
	 * @brief grab destination id
	 */
	public String getDestinationId();

	/**
	 * @brief get the target job for the event
	 */
	public Job getTargetJob();

	/**
	 * @brief set the target job reference
	 */
	public void setTargetJob(Job job);

	/**
	 * @brief get message status from this event
	 */
	public MessageStatus getMessageStatus();

	/**
	 * @brief get message of this event
	 */
	public LMSStatus getMessage();
}
