/*
 * Abort request for a job id, carrying `MessageStatus.ABORT` with no request id or message.
 */
package com.mivaza.blogic.management.state.impls.events;

import com.mivaza.blogic.management.state.impls.StateEventBase;
import com.mivaza.foundations.messaging.MessageStatus;

public class AbortStateEvent extends StateEventBase {

    public AbortStateEvent(long jobId) {
        super(jobId, MessageStatus.ABORT);
    }

}
