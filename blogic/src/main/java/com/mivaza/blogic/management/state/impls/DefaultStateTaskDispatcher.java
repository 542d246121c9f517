/*
 * Queues state tasks in a `DelayQueue` and runs them on ten consumer threads, each task going to
 * the executor registered for its exact runtime class name. On startup `init` turns a configured
 * map of task class names to executor class names into executor beans from the application
 * context, so `setApplicationContext` and `setTaskCallablesDefMap` must both run before it.
 * `dispatch` adds tasks to the shared queue and, for job ids of zero or above, also records them
 * per job so `removeTasks` can pull a job's still-queued tasks. Consumers drop each task from that
 * record as they take it, and every touch of the record is synchronized on `jobTasksMap`.
 */
package com.mivaza.blogic.management.state.impls;

import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.LmsStateException;
import com.mivaza.blogic.management.state.impls.tasks.TaskExecutorBase;
import com.mivaza.blogic.management.state.interfaces.StateTask;
import com.mivaza.blogic.management.state.interfaces.StateTaskDispatcher;
import com.mivaza.common.localization.LMSStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class DefaultStateTaskDispatcher implements StateTaskDispatcher, ApplicationContextAware {

    private ApplicationContext applicationContext;
    /**
     * Keys are compared with `getClass().getName()` of dequeued tasks; values are fully qualified
     * executor class names loaded with `Class.forName`.
     */
    private Map<String, String> taskCallablesDefMap;
    /**
     * Created lazily by `addToTaskExecutorsMap` and filled completely before the consumers start,
     * because consumer threads read it without locking.
     */
    private Map<String, TaskExecutorBase> taskExecutorsMap;
    /**
     * `take` hands out a task only once its delay has expired, so dispatching schedules a task
     * rather than running it at once.
     */
    private DelayQueue<StateTask> tasksQueue;
    /**
     * Maps a job id to its tasks still waiting in the queue; it is also the lock shared by
     * `dispatch`, `removeTasks` and the consumers.
     */
    private final Map<Long, List<StateTask>> jobTasksMap = new HashMap<>();
    private TasksQueueConsumer tasksQueueConsumer;

    @PostConstruct
    private void init() {
        JobStateLogger.info(this, "Building task -> producer map");
        // A missing or empty definition map fails startup with `GENERAL_ERROR` before any consumer
        // thread exists.
        if (taskCallablesDefMap == null || taskCallablesDefMap.isEmpty()) {
            throw new LmsStateException(LMSStatus.GENERAL_ERROR);
        }
        buildTaskExecutorsMap();
        JobStateLogger.info(this, "task -> producer map created");
        // `dispatch` relies on this queue, so it must not be called before `init` has run.
        tasksQueue = new DelayQueue<>();
        tasksQueueConsumer = new TasksQueueConsumer(tasksQueue);
    }

    @PreDestroy
    private void stop() {
        tasksQueueConsumer.stop();
    }

    private void buildTaskExecutorsMap() {
        // A missing class, a missing bean or a bean that is not a `TaskExecutorBase` is logged and
        // rethrown, which aborts `init` before the consumers are created.
        taskCallablesDefMap.forEach((taskClsName, executorClsName) -> {
            try {
                TaskExecutorBase taskExecutorBase = (TaskExecutorBase) this.applicationContext.
                                                                        getBean(Class.forName(executorClsName));
                addToTaskExecutorsMap(taskClsName, taskExecutorBase);
            } catch (Exception e) {
                JobStateLogger.error(this, "Exception adding task executor to map", e);
                throw new LmsStateException(LMSStatus.GENERAL_ERROR);
            }
        });
    }

    private void addToTaskExecutorsMap(String taskClsName, TaskExecutorBase taskExecutor) {
        if (taskExecutorsMap == null) {
            taskExecutorsMap = new HashMap<>();
        }
        JobStateLogger.info(this, "mapping task executor '" + taskExecutor.getClass().getSimpleName() + "' to task '" + taskClsName);
        taskExecutorsMap.put(taskClsName, taskExecutor);
    }

    @Override
    public void dispatch(List<StateTask> tasks) {
        // A null or empty list only logs a warning and dispatches nothing.
        if (tasks == null || tasks.isEmpty()) {
            JobStateLogger.warn(this, "tasks list is empty!");
            return;
        }
        for (StateTask task : tasks) {
            dispatch(task);
        }
    }

    @Override
    public void dispatch(StateTask task) {
        JobStateLogger.info(this, "adding task to tasks queue:" + task);
        if (task == null) {
            JobStateLogger.warn(this, "task is null!");
            return;
        }
        final long targetJobId = task.getTargetJobId();
        // Negative ids skip per-job tracking, so `removeTasks` can never cancel these tasks.
        if (targetJobId < 0) { // tasks that has no targetJobId
            tasksQueue.add(task);
            return;
        }
        // The queue add and the record update share the lock with the consumers. A consumer that
        // takes the task early therefore waits until the task is recorded before removing it.
        synchronized (jobTasksMap) {
            tasksQueue.add(task);
            List<StateTask> jobTasks = jobTasksMap.get(targetJobId);
            if (jobTasks == null) {
                jobTasks = new ArrayList<>();
                jobTasksMap.put(targetJobId, jobTasks);
            }
            jobTasks.add(task);
            jobTasksMap.put(task.getTargetJobId(), jobTasks);
        }
    }

    @Override
    public void removeTasks(long targetJobId) {
        JobStateLogger.info(this, "removing scheduled tasks for job:" + targetJobId);
        synchronized (jobTasksMap) {
            // Detaches the job's list and deletes those tasks from the queue. Tasks a consumer has
            // already taken were removed from the list on take, so running tasks are unaffected.
            // An unknown job id does nothing.
            List<StateTask> jobTasks = jobTasksMap.remove(targetJobId);
            if (jobTasks != null) {
               tasksQueue.removeAll(jobTasks);
                JobStateLogger.debug(this, "Job Tasks map size:" + jobTasksMap.size());
            }
        }
    }

    public void setTaskCallablesDefMap(Map<String, String> taskCallablesDefMap) {
        this.taskCallablesDefMap = taskCallablesDefMap;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }


    /**
     * Thread pool of queue readers; consumption starts as soon as the constructor runs.
     */
    public class TasksQueueConsumer {

        private static final int POOL_SIZE = 10;
        private final BlockingQueue<StateTask> queue;
        private final ExecutorService taskConsumersPool;

        public TasksQueueConsumer(BlockingQueue<StateTask> queue) {
            this.queue = queue;
            JobStateLogger.info(this, "creating " + POOL_SIZE + " task-queue consumers");
            taskConsumersPool = Executors.newFixedThreadPool(POOL_SIZE);
            for (int i = 0; i < POOL_SIZE; i++) {
                taskConsumersPool.execute(new ConsumerRunnable());
            }
        }

        /**
         * `shutdownNow` interrupts the threads, and a blocked `take` then throws
         * `InterruptedException`, which ends the loop.
         */
        public void stop() {
            JobStateLogger.info(this, "stopping task consumers");
            taskConsumersPool.shutdownNow();
        }

        private class ConsumerRunnable implements Runnable {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Waits until some task's delay has expired.
                        StateTask stateTask = queue.take();// blocking call
                        // Removal happens before execution, so a `removeTasks` call from here on
                        // no longer affects this task.
                        removeFromJobTasks(stateTask);
                        // The lookup uses the exact class name, so a subclass of a mapped task
                        // class finds no executor unless it is mapped itself. Unmapped tasks are
                        // logged and dropped.
                        TaskExecutorBase executor = taskExecutorsMap.get(stateTask.getClass().getName());
                        if (executor == null) {
                            JobStateLogger.error(this, "No task runnable was found for task:" + stateTask);
                            continue;
                        }
                        try {
                            executor.execute(stateTask);
                        } catch (Exception e) { // Do not stop on exception
                            JobStateLogger.error(this, "Error executing state task:" + stateTask, e);
                        }
                    }
                } catch (InterruptedException e) {
                    // Interruption ends this consumer for good; nothing resubmits it to the pool.
                    JobStateLogger.error(this, "Ouch... /-: Task executor has been interrupted!!!");
                }
            }

            private void removeFromJobTasks(StateTask stateTask) {
                long targetJobId = stateTask.getTargetJobId();
                // Job ids of zero and above are looked up, as dispatch tracks them. A missing list
                // is logged and ignored.
                if (targetJobId >= 0) {
                    // remove task from job tasks (tasks map)
                    synchronized (jobTasksMap) {
                        List<StateTask> stateTasks = jobTasksMap.get(targetJobId);
                        if(stateTasks == null) {
                            JobStateLogger.warn(this, "expected to find entries in job-tasks map but didn't....");
                            return;
                        }
                        // `List.remove` uses `equals` and removes the first match. An emptied list
                        // stays in the map until `removeTasks` is called for that job.
                        stateTasks.remove(stateTask);
                    }
                }
            }
        }
    }
}
