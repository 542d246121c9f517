/*
 * Task asking for a message to be published on a messaging topic, optionally after a delay and
 * optionally for a named tenant. The two public constructors cover an immediate send with a tenant
 * and a delayed send without one. Both go through the private constructor.
 */
package com.mivaza.blogic.management.state.impls.tasks;

import com.google.common.base.MoreObjects;
import com.mivaza.foundations.messaging.LmsMessage;
import com.mivaza.foundations.messaging.MessagingTopic;

import java.util.Date;

public class ProduceTask extends StateTaskBase {

	private final MessagingTopic topic;
	private final LmsMessage message;
	/**
	 * Null when the task is built through the delayed constructor, as the retry policies do.
	 */
	private final String tenantName;


	public ProduceTask(final MessagingTopic topic, final String tenantName,
					   final LmsMessage message) {
		this(0L, topic, tenantName ,message);
	}


	public ProduceTask(final long delay, final MessagingTopic topic, final LmsMessage message) {
		this(delay, topic, null, message);
	}

	private ProduceTask(final long delay, final MessagingTopic topic, final String tenantName,
						final LmsMessage message){
		super(delay);
		this.topic = topic;
		this.message = message;
		this.tenantName = tenantName;
	}

	public MessagingTopic getTopic() {
		return topic;
	}

	public LmsMessage getMessage() {
		return message;
	}

	public String getTenantName() {
		return tenantName;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("requestedDelay", requestedDelay).add("dueTime", new Date(dueTime)).add("topic", topic).add("tenant name", tenantName).add("message", message).toString();
	}

}
