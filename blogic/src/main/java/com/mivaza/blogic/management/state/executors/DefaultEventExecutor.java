/*
 * Runs one state event against its handler. The job's current status picks a public handler method
 * named "handle" plus the status name, which is called reflectively with the event. Its response,
 * or an empty one if it returns null, passes through four post handlers in a fixed order. They
 * remove tasks of jobs that reached an end status, queue a notification for finished spawned jobs,
 * queue a retry for jobs in ERROR that asked for one, and finally dispatch all queued tasks. If
 * the call fails, the job is set to FAILED and the post handlers run on an empty response.
 */
package com.mivaza.blogic.management.state.executors;

import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.LmsStateException;
import com.mivaza.blogic.management.state.StateHandlingResponse;
import com.mivaza.blogic.management.state.impls.tasks.NotifyFinalStateTask;
import com.mivaza.blogic.management.state.impls.tasks.RetryTask;
import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.blogic.management.state.interfaces.StateTaskDispatcher;
import com.mivaza.blogic.utils.JobUtils;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobStatus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each event its own executor instance holding its own context.
 */
@Component("default-executor")
@Scope(value = "prototype")
public class DefaultEventExecutor extends EventExecutorBase {

    @Autowired
    private StateTaskDispatcher taskDispatcher;

    /**
     * Shared by every instance and filled once when the class loads; the handlers keep no state,
     * so sharing is possible. The order matters: removal runs before dispatch so removeTasks for
     * the job is not called after the new tasks are queued, and dispatch comes last so tasks added
     * by the notify and retry handlers are sent.
     */
    private static final List<PostExecHandler> postExecHandlers = new ArrayList<>();

    static {
        postExecHandlers.add(new TasksRemoverPostHandler());
        postExecHandlers.add(new SpawnedJobFinishPostHandler());
        postExecHandlers.add(new JobRetryPostHandler());
        postExecHandlers.add(new TaskDispatcherPostHandler());
    }

    public DefaultEventExecutor(EventExecContext context) {
        super(context);
    }

    @Override
    public void run() {

        JobStateLogger.debug(this, "handling state event:\n" + ctx.event());

        Job job = ctx.event().getTargetJob();

        // A job that is final or in ERROR is skipped without calling the handler or any post
        // handler.
        if (validateExecution(job)) {

            //audit
            audit();

            //create method name
            String methodName = getStateMethodName(job.getStatus());

            //create state handling method
            try {
                // A handler with no method for this status is only logged as a warning; no post
                // handler runs in that case.
                Method m = getMethod(ctx.handler(), methodName, StateEvent.class);
                if (m == null) {
                    JobStateLogger.warn(this, "Handler '" + ctx.handler().getName() + " does not implement state method:" + methodName
                            + " (this might be desirable)");
                } else {
                    JobStateLogger.info(this, "Executing state method:" + methodName + " on handler:" + ctx.handler().getName());
                    StateHandlingResponse result = (StateHandlingResponse) m.invoke(ctx.handler(), ctx.event());
                    // A null return is replaced by an empty response so the post handlers still
                    // run for the job.
                    if (result == null) {
                        result = StateHandlingResponse.create();
                        JobStateLogger.debug(this, "handler '" + ctx.handler().getName() + "' returned null result. handling as ampty result");
                    }
                    result.setTargetJob(job);
                    handleResult(result);
                }
            } catch (InvocationTargetException | IllegalAccessException e) {
                // Both a failure thrown inside the handler method and a method that cannot be
                // accessed end up here. The job is set to FAILED, and the post handlers then run
                // with an empty response so FAILED-status cleanup such as task removal still
                // happens.
                String message = "Handler:" + ctx.handler().getName() + " state method:" + methodName + " could not be invoked. cause:" + e.getMessage();
                JobStateLogger.error(this, message, e);
                ctx.handler().updateJobStatus(job, JobStatus.FAILED, LMSStatus.GENERAL_ERROR, message, true);
                handleResult(StateHandlingResponse.create().setTargetJob(job));
            }
        }
    }

    private void audit() {
        JobStatus jobStatus = ctx.event().getTargetJob().getStatus();
        if (jobStatus.isFinal()){
        }
    }

    private boolean validateExecution(Job job) {
        boolean execute = false;
        // A missing target job is an error, not a skip: it throws LmsStateException with
        // JOB_EXECUTION_ERROR.
        if (job == null) {
            throw new LmsStateException(LMSStatus.JOB_EXECUTION_ERROR);
        } else {
            // job is not final
            JobStatus status = job.getStatus();
            if (status.isFinal() || status == JobStatus.ERROR) {
                JobStateLogger.debug(this, "Job has reached final state. event execution is canceled");
            } else {
                execute = true;
            }
        }
        return execute;
    }

    /**
     * getMethods returns only public methods, inherited ones included. A method matches on its
     * name and its number of parameters. The JDK does not fix the order of that array, so among
     * overloads with the same count the chosen one is not predictable.
     */
    Method getMethod(Object receiver, String methodName, Object... params) {
        Class<?> cls = receiver.getClass();

        Method[] methods = cls.getMethods();
        Method toInvoke = null;
        for (Method method : methods) {
            //if name matches
            if (methodName.equals(method.getName())) {
                //if param count matches; the last matching method wins
                Class<?>[] clsParamTypes = method.getParameterTypes();
                if (params == null && clsParamTypes == null) {
                    toInvoke = method;
                    break;
                } else if (params != null && clsParamTypes != null && clsParamTypes.length == params.length) {
                    for (int i = 0; i < params.length; i++) {
                        if (!clsParamTypes[i].isAssignableFrom(params[i].getClass())) {
                        }
                    }

                    toInvoke = method;
                }
            }
        }

        return toInvoke;
    }

    /**
     * Lowercases the enum name, removes characters other than letters, digits and spaces, then
     * capitalises the first letter. For example, SUB_OPTIMAL becomes "sub_optimal", then
     * "suboptimal", then "Suboptimal", giving "handleSuboptimal".
     */
    private String getStateMethodName(JobStatus status) {
        String stateName = status.name().toLowerCase();
        stateName = stateName.replaceAll("[^A-Za-z0-9 ]", "");
        String first = stateName.substring(0, 1).toUpperCase();
        stateName = first + stateName.substring(1);
        return "handle" + stateName;
    }

    /**
     * Every post handler runs for every result; a false return only changes the log line.
     */
    void handleResult(StateHandlingResponse result) {
        for (PostExecHandler handler : postExecHandlers){
            JobStateLogger.info(this,"Executing '"+handler.getName() +"' post handler");
            // The static post handlers have no injected fields, so the executor's dispatcher
            // reaches them through the context.
            ctx.setTaskDispatcher(taskDispatcher);
            boolean executed = handler.execute(result, ctx);
            if (executed){
                JobStateLogger.info(this,"'"+handler.getName() +"' post handler action was performed");
            } else {
                JobStateLogger.info(this,"'"+handler.getName() +"' post handler action was not performed");
            }
        }
    }


    /**
     * A step run after the handler method. execute returns true when it acted on the result.
     */
    private interface PostExecHandler{

        String getName();

        boolean execute(StateHandlingResponse result, EventExecContext ctx);
    }

    private static class TasksRemoverPostHandler implements PostExecHandler{

        @Override
        public String getName() {
            return "Task Remover";
        }

        @Override
        public boolean execute(StateHandlingResponse result, EventExecContext ctx) {
            Job job = result.getTargetJob();
            JobStatus jobStatus = job.getStatus();
            // The statuses are listed one by one here, so this check does not depend on isFinal.
            if (jobStatus == JobStatus.FAILED || jobStatus == JobStatus.SUCCESS || jobStatus == JobStatus.SUB_OPTIMAL || jobStatus == JobStatus.ERROR) {
                JobStateLogger.info(this, "Job has reached final state. stopping job related scheduled jobs");
                ctx.taskDispatcher().removeTasks(result.getTargetJob().getId());
                return true;
            }else{
                return false;
            }
        }
    }

    private static class SpawnedJobFinishPostHandler implements PostExecHandler{

        @Override
        public String getName() {
            return "Spawned Job Finish";
        }

        @Override
        public boolean execute(StateHandlingResponse result, EventExecContext ctx) {
            Job job = result.getTargetJob();
            JobStatus jobStatus = job.getStatus();
            // Only spawned jobs in a final status get a NotifyFinalStateTask; it is added to the
            // result and is dispatched later by the last post handler.
            if (jobStatus.isFinal() && JobUtils.isSpawnedJob(job)) {
                result.addResultTask(new NotifyFinalStateTask(job));
                return true;
            }else{
                return false;
            }
        }
    }

    private static class JobRetryPostHandler implements PostExecHandler{

        @Override
        public String getName() {
            return "Job Retry";
        }

        @Override
        public boolean execute(StateHandlingResponse result, EventExecContext ctx) {
            Job job = result.getTargetJob();
            JobStatus jobStatus = job.getStatus();
            // A retry needs both the ERROR status and the response's request to retry; the retry
            // policy comes from the context.
            if ((jobStatus == JobStatus.ERROR) && result.shouldRetryJob()) {
                addRetryTask(result, ctx);
                return true;
            }else{
                return false;
            }
        }

        private void addRetryTask(StateHandlingResponse result, EventExecContext ctx) {
            JobStateLogger.debug(this, "creating job retry task for job:" + result.getTargetJob());
            RetryTask retryTask = new RetryTask(result.getTargetJob(), ctx.retryPolicyImpl());
            result.addResultTask(retryTask);
        }
    }

    private static class TaskDispatcherPostHandler implements PostExecHandler{

        @Override
        public String getName() {
            return "Task Updator";
        }

        @Override
        public boolean execute(StateHandlingResponse result, EventExecContext ctx) {
            // Dispatches the whole task list, including tasks added by the earlier post handlers,
            // in one call.
            if (result.hasTasks()) {
                ctx.taskDispatcher().dispatch(result.getResultTasks());
                return true;
            }else{
                return false;
            }
        }
    }
}
