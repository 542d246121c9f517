package com.mivaza.blogic.management.state.impls.tasks;

import com.google.common.base.MoreObjects;
import com.mivaza.blogic.management.state.interfaces.StateTask;

import java.util.Date;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public abstract class StateTaskBase implements StateTask {


	StateTaskBase(long delay) {
		this.requestedDelay = delay;
		// The delay counts from construction, not from dispatch. For example, delay 5000 created
		// at time 1000 gives a due time of 6000.
		this.dueTime = System.currentTimeMillis() + delay;	
	}
	
	final long requestedDelay;
	final long dueTime;
	
	
	/**
	 * @return the requestedDelay
	 */
	public long getRequestedDelay() {
		return requestedDelay;
	}

	/** (non-Javadoc)
	 * @see java.util.concurrent.Delayed#getDelay(java.util.concurrent.TimeUnit)
	 */
	@Override
	public long getDelay(TimeUnit unit) {
		
		// This is negative once overdue, which delay queues treat as ready.
		long diff = dueTime - System.currentTimeMillis();
		return unit.convert(diff,TimeUnit.MILLISECONDS);		
	}



	/**
	 * @return the dueTime
	 */
	@Override
	public long getDueTime() {
		return dueTime;
	}

	/**
	 * @brief ordering is based on due time (in millis); tasks due at the same instant compare as equal
	 */
	@Override
	public int compareTo(Delayed o) {
		
		// The cast assumes the other object is a StateTask. A plain Delayed throws
		// ClassCastException.
		if(this.dueTime < ( (StateTask)o).getDueTime()) {
			return -1;
		}
		else if(this.dueTime > ( (StateTask)o).getDueTime()) {
			return 1;
		}
		else {
			return 0;
		}
	}

	
	/** (non-Javadoc)
	 * @see com.mivaza.blogic.management.state.interfaces.StateTask#getTargetJobId()
	 */
	@Override
	public long getTargetJobId() {
		// -1 means no target job. Tasks bound to a job override this.
		return -1L;
	}

	/** (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("dueTime", new Date(dueTime)).toString();
	}
	
	
}
