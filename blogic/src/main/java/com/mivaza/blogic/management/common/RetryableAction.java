package com.mivaza.blogic.management.common;

import com.google.common.base.MoreObjects;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable that repeats executeAction until shouldRetry returns false or maxRetryAttempts is
 * reached, then waits for isFinal before onActionComplete.
 */
public abstract class RetryableAction implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(RetryableAction.class);

    private String name;
    private int delayBetweenAttemptsSec;
    private int maxRetryAttempts;
    private int maxChecksForFinalState;
    private int delayBetweenFinalStateChecksSec;

    private int retryCount = 0;
    private Stopwatch stopwatch = Stopwatch.createUnstarted();

    public RetryableAction(String name, int maxRetryAttempts, int delayBetweenAttemptsSec,
                           int maxChecksForFinalState, int delayBetweenFinalStateChecksSec) {
        this.name = name;
        this.delayBetweenAttemptsSec = delayBetweenAttemptsSec;
        this.maxRetryAttempts = maxRetryAttempts;
        this.maxChecksForFinalState = maxChecksForFinalState;
        this.delayBetweenFinalStateChecksSec = delayBetweenFinalStateChecksSec;

        // All four limits must be positive. The fields are set first, but a throw here stops the
        // object from being used.
        if (delayBetweenAttemptsSec <= 0) {
            throw new IllegalArgumentException("Delay between attempts " + delayBetweenAttemptsSec
                    + " must be positive");
        }

        if (maxRetryAttempts <= 0) {
            throw new IllegalArgumentException("Max retry attempts " + maxRetryAttempts + " must be positive");
        }

        if (maxChecksForFinalState <= 0) {
            throw new IllegalArgumentException("Max checks for final state " + maxChecksForFinalState
                    + " must be positive");
        }

        if (delayBetweenFinalStateChecksSec <= 0) {
            throw new IllegalArgumentException("Delay between final state checks " + delayBetweenFinalStateChecksSec
                    + " must be positive");
        }
    }

    @Override
    public final void run() {
        logger.info("Executing action {} with maxRetryAttempts = {} and delayBetweenAttemptsSec = {}",
                name, maxRetryAttempts, delayBetweenAttemptsSec );
        try {
            stopwatch.start();
            try {
                // A failure inside executeAction is logged and counts as one attempt. Only an
                // exception from actionCompleted, beforeTry or afterTry, or an interrupt, leaves
                // the loop.
                do {
                    retryCount++;
                    logger.trace("Executing action {} with retryCount = {}", name, retryCount);

                    this.beforeTry();
                    try {
                        this.executeAction();
                    }
                    catch (Exception e) {
                        logger.error("Unhandled exception for action {} with retryCount = {}", name, retryCount);
                    }
                    this.afterTry();

                    try {
                        // The delay follows every attempt, including the last one. It is converted
                        // to int milliseconds, for example 3 s to 3000.
                        Thread.sleep(delayBetweenAttemptsSec * 1000);
                    }
                    catch (InterruptedException e) {
                        logger.error("Failed to apply delayBetweenAttemptsSec for action {} in retryCount {}", name, retryCount);
                        // Interrupted: no further attempt; the action ends as failed.
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                } while (!actionCompleted());
            }
            catch (Exception e) {
                // A failed action ends here: no final-state wait and no onActionComplete.
                onActionError(e);
                return;
            }

            // Stopping a stopwatch that is not running would throw IllegalStateException.
            Stopwatch timeToComplete = stopwatch.isRunning() ? stopwatch.stop() : stopwatch;
            logger.info("Action {} is completed in {} milliseconds.", this, timeToComplete);

            waitForFinalState();
            onActionComplete();
        }
        catch (Exception e) {
            onActionError(e);
        }
    }

    private boolean actionCompleted()  throws TimeoutException {
        boolean actionCompleted = false;
        logger.trace("Checking whether action {} should be retried..", name);

        try {
            if (shouldRetry()) {
                actionCompleted = false;
                logger.trace("Action {} should be retried..", name);
            }
            else {
                actionCompleted = true;
                logger.trace("Action {} should NOT be retried..", name);
            }
        }
        catch (Exception e) {
            // If shouldRetry throws, actionCompleted stays false, so another attempt follows.
            logger.error("Failed to check whether action {} should be retried. Error: {}", name, e);
        }
        // The check runs after each attempt. With maxRetryAttempts 3 there are at most three
        // executeAction calls, and a third that should still be retried ends in TimeoutException.
        if (!actionCompleted && retryCount == maxRetryAttempts) {
            throw new TimeoutException("Action " + name + ": Reached " + retryCount + " retries out of " + maxRetryAttempts
                    + " (in " + (stopwatch.isRunning() ? stopwatch.stop() : stopwatch) + ").");
        }
        return actionCompleted;
    }

    /**
     * Execute the action. Action should throw exception in case of failure.
     */
    protected abstract void executeAction() throws Exception;

    /**
     * Returns whether the action should be retried.
     */
    protected abstract boolean shouldRetry() throws Exception;

    /**
     * Invoked before each action is tried.
     */
    protected void beforeTry() {
    }

    /**
     * Invoked after each action is tried.
     */
    protected void afterTry() {

    }

    /**
     * Invoked when the action is failed, that is, when the maximum number of retries are exceeded.
     */
    protected abstract void onActionError(Exception e);

    /**
     * Polls isFinal at most maxChecksForFinalState times and returns quietly if it never becomes
     * final. For example, 5 checks of 2 s wait at most about 10 s.
     */
    protected void waitForFinalState() {
        logger.debug("Waiting for action {} to reach a final state.", name);

        int checks = 0;
        // isFinal is tested first, so nothing sleeps when the resource is already final.
        while (!isFinal() && checks < maxChecksForFinalState) {
            try {
                Thread.sleep(delayBetweenFinalStateChecksSec * 1000);
            } catch (InterruptedException e) {
                logger.error("Action {} failed to wait for final state ", name);
                Thread.currentThread().interrupt();
                break;
            }

            checks++;
        }

        logger.debug("Stop waiting for action {} to reach a final state after {} checks.", name, checks);
    }

    /**
     * Invoked when the action is completed successfully.
     */
    protected abstract void onActionComplete();

    /**
     * Returns whether the resource is in final state.
     */
    protected abstract boolean isFinal();

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("delayBetweenAttemptsSec", delayBetweenAttemptsSec)
                .add("maxRetryAttempts", maxRetryAttempts)
                .add("retryCount", retryCount)
                .add("stopwatch", stopwatch)
                .toString();
    }
}
