/*
 * Runs tasks on a pool whose threads carry the submitting thread's MDC logging context. execute
 * captures the caller's MDC and hands the task to wrap, which installs that context on the worker
 * for the task's run and then restores the worker's own. Both factories build the pool, then ask
 * the Spring context for a LmsThreadPoolExecutorStats bean built from the executor and its name.
 * Every thread is created with the idle name and gets it back after each task.
 */
package com.mivaza.blogic.management.common;

import com.google.common.base.Stopwatch;
import com.mivaza.blogic.common.ApplicationContextProvider;
import com.mivaza.blogic.management.LmsThreadPoolExecutorStats;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class LmsThreadPoolExecutor extends ThreadPoolExecutor {
    private static final Logger logger = LoggerFactory.getLogger(LmsThreadPoolExecutor.class);

    private final String idleThreadName;

    private LmsThreadPoolExecutor(String executorName, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, String idleThreadName) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, new ThreadFactory() {
            @Override
            public Thread newThread(@NotNull Runnable r) {
                return new Thread(r, idleThreadName);
            }
        });

        this.idleThreadName = idleThreadName;
    }

    /**
     * A task that throws still gets the worker's MDC restored in the finally block, but the
     * exception propagates and the timing trace line is skipped.
     */
    public static Runnable wrap(final Runnable runnable, @Nullable final Map<String, String> context) {
        return new Runnable() {
            @Override
            public void run() {
                Stopwatch stopwatch = Stopwatch.createStarted();

                // Run with the submitter's MDC, then restore the worker's own context
                Map<String, String> oldContext = MDC.getCopyOfContextMap();
                // A null context clears the MDC rather than leaving entries from the worker's
                // earlier task in place.
                if (context == null) {
                    MDC.clear();
                } else {
                    MDC.setContextMap(context);
                }

                try {
                    runnable.run();
                } finally {
                    if (oldContext == null) {
                        MDC.clear();
                    } else {
                        MDC.setContextMap(oldContext);
                    }
                }

                logger.trace("Thread finished in {}", stopwatch.stop());
            }
        };
    }

    public static LmsThreadPoolExecutor newCachedThreadPool(String executorName, int corePoolSizeProperty, int maxPoolSizeProperty, String idleThreadName) {
        // A SynchronousQueue holds no tasks: with core 2 and max 4, a fifth task that arrives
        // while four threads are busy is rejected by the default handler.
        LmsThreadPoolExecutor lmsThreadPoolExecutor = new LmsThreadPoolExecutor(executorName, corePoolSizeProperty, maxPoolSizeProperty, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), idleThreadName);

        ApplicationContextProvider.getApplicationContext().getBean(LmsThreadPoolExecutorStats.class, new Object[]{lmsThreadPoolExecutor, executorName});

        return lmsThreadPoolExecutor;
    }

    public static LmsThreadPoolExecutor newCachedThreadPool(String executorName, int corePoolSizeProperty, int maxPoolSizeProperty, int workQueueSize, String idleThreadName) {
        // Threads above core start only once the queue is full: with core 2, max 4 and queue 10,
        // tasks 1–2 start threads, 3–12 wait, 13–14 add threads and a 15th is rejected while all
        // are busy.
        LmsThreadPoolExecutor lmsThreadPoolExecutor = new LmsThreadPoolExecutor(executorName, corePoolSizeProperty, maxPoolSizeProperty, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(workQueueSize), idleThreadName);

        ApplicationContextProvider.getApplicationContext().getBean(LmsThreadPoolExecutorStats.class, new Object[]{lmsThreadPoolExecutor, executorName});

        return lmsThreadPoolExecutor;

    }

    @Override
    public void execute(Runnable command) {
        // The MDC is read here, on the submitting thread, not when the task runs; submit calls
        // also pass through this method.
        super.execute(wrap(command, MDC.getCopyOfContextMap()));
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // A name set by one task does not stay on the thread for later ones.
        Thread.currentThread().setName(idleThreadName);
    }
}
