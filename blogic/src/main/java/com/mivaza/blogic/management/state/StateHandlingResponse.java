/*
 * Collects the target job, the state tasks to apply and a retry flag after an event. The setters
 * and preventRetry each return this same instance so calls can be chained.
 */
package com.mivaza.blogic.management.state;

import com.mivaza.blogic.management.state.interfaces.StateTask;
import com.mivaza.dal.dao.model.management.Job;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the tasks that need to be applied following an event.
 */
public class StateHandlingResponse {
    private Job targetJob;
    private List<StateTask> resultTasks;
    /**
     * Retry is on by default; preventRetry turns it off and nothing here turns it back on.
     */
    private boolean retryJob = true;

    public static StateHandlingResponse create() {
        return new StateHandlingResponse();
    }
    /**
     * A null array yields an empty response; null elements are added as they are.
     */
    public static StateHandlingResponse create(StateTask... stateTasks) {
        StateHandlingResponse res = new StateHandlingResponse();
        if (stateTasks != null) {
            for (StateTask task : stateTasks) {
                res.addResultTask(task);
            }
        }
        return res;
    }

    public boolean shouldRetryJob() {
        return this.retryJob;
    }

    public StateHandlingResponse preventRetry() {
        this.retryJob = false;
        return this;
    }

    public Job getTargetJob() {
        return targetJob;
    }

    public StateHandlingResponse setTargetJob(Job targetJob) {
        this.targetJob = targetJob;
        return this;
    }

    public List<StateTask> getResultTasks() {
        return resultTasks;
    }

    /**
     * The given list is stored, not copied, so later addResultTask calls add to that caller-owned
     * list.
     */
    public StateHandlingResponse setResultTasks(List<StateTask> resultTasks) {
        this.resultTasks = resultTasks;
        return this;
    }

    public StateHandlingResponse addResultTask(StateTask resultTask) {
        if (this.resultTasks == null) {
            resultTasks = new ArrayList<>();
        }
        this.resultTasks.add(resultTask);
        return this;
    }

    /**
     * The task list stays null until a task is added, so callers should test this rather than the
     * list returned by getResultTasks.
     */
    public boolean hasTasks() {
        if (resultTasks == null || resultTasks.isEmpty()) {
            return false;
        }
        return true;
    }

}
