/*
 * Runs an internal state event for one handler and picks a path from the event's message status.
 * ABORT calls the handler's `handleAbort(StateEvent)` through reflection, FAILURE marks the job
 * FAILED with the event's messages, and any other status falls back to the inherited `run`. Each
 * path reads the event and handler from the execution context held by the base class. Results that
 * still need processing are passed to `handleResult` as a `StateHandlingResponse` carrying the
 * target job.
 */
package com.mivaza.blogic.management.state.executors;

import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.StateHandlingResponse;
import com.mivaza.blogic.management.state.impls.events.InternalStateEvent;
import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobStatus;
import com.mivaza.foundations.messaging.MessageStatus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes each `getBean("internal-executor", ctx)` call build a new executor bound
 * to that one context.
 */
@Component("internal-executor")
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class InternalStateExecutor extends DefaultEventExecutor {


    public InternalStateExecutor(EventExecContext ctx) {
        super(ctx);
    }

    @Override
    public void run(){

        MessageStatus messageStatus = ctx.event().getMessageStatus();
        if (messageStatus == MessageStatus.ABORT){

            this.handleAbort();

        } else if (messageStatus == MessageStatus.FAILURE){

            this.handleFailure();

        } else {
            super.run();
        }

    }

    private void handleFailure() {

        // The cast holds because the wrapper routes only `InternalStateEvent` instances to this
        // bean; another event type here would throw `ClassCastException`.
        InternalStateEvent event = (InternalStateEvent)ctx.event();
        Job job = event.getTargetJob();
        ctx.handler().updateJobStatus(job, JobStatus.FAILED, event.getMessage() ,event.getLiteralMessage(),true);
        // A response with no tasks, carrying only the target job, still goes through
        // `handleResult` so the base result handling runs for the failed job.
        StateHandlingResponse result = StateHandlingResponse.create();
        result.setTargetJob(job);
        handleResult(result);

    }

    private void handleAbort() {

        Job job = ctx.event().getTargetJob();
        String methodName = "handleAbort";
        // A null method means the handler declares no `handleAbort(StateEvent)`, so the job goes
        // straight to ABORTED with nothing passed to `handleResult`.
        Method m = getMethod(ctx.handler(), methodName, StateEvent.class);
        if (m == null) {

            JobStateLogger.warn(this, "Handler '" + ctx.handler().getName() + " does not implement state method:" + methodName + " (this might be desirable)");
            ctx.handler().updateJobStatus(job, JobStatus.ABORTED, null, null, true);

        } else {

            try {

                StateHandlingResponse result = (StateHandlingResponse) m.invoke(ctx.handler(), ctx.event());
                // A response with tasks means abort work is still pending, so the job becomes
                // ABORTING and the tasks are handed on; a null or task-free response ends the job
                // as ABORTED.
                if (result != null && result.hasTasks()) {

                    ctx.handler().updateJobStatus(job, JobStatus.ABORTING, null, null, true);
                    result.setTargetJob(job);
                    handleResult(result);

                } else {

                    ctx.handler().updateJobStatus(job, JobStatus.ABORTED, null, null, true);
                }

            } catch (InvocationTargetException | IllegalAccessException e) {

                // An exception thrown inside the handler method arrives wrapped in
                // `InvocationTargetException`. In either case the job is marked FAILED with
                // GENERAL_ERROR, and a job-only result is still processed.
                String message = "Handler:" + ctx.handler().getName() + " state method:" + methodName + " could not be invoked";
                JobStateLogger.error(this, message, e);
                ctx.handler().updateJobStatus(job, JobStatus.FAILED, LMSStatus.GENERAL_ERROR,message, true);
                handleResult(StateHandlingResponse.create().setTargetJob(job));
            }
        }

    }



}
