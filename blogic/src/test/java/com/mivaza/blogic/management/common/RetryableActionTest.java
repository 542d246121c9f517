/*
 * Drives RetryableAction with a scripted subclass and checks how many attempts and final checks it
 * makes, and which of the error and completion callbacks fire, for a retried success, a single
 * allowed attempt and exhausted retries.
 */
package com.mivaza.blogic.management.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class RetryableActionTest {

    /** Fails its first {@code failures} attempts; becomes final at the second check. */
    static class Action extends RetryableAction {
        final int failures;
        int attempts;
        int finalChecks;
        boolean completed;
        Exception error;

        /**
         * Only maxRetryAttempts varies between cases; the other arguments are fixed.
         */
        Action(int failures, int maxRetryAttempts) {
            super("retried-action", maxRetryAttempts, 1, 3, 1);
            this.failures = failures;
        }

        protected void executeAction() throws Exception {
            // attempts counts every call; with failures 1, call one throws and call two passes.
            if (++attempts <= failures) {
                throw new Exception("attempt " + attempts + " failed");
            }
        }

        protected boolean shouldRetry() {
            return attempts <= failures;
        }

        protected boolean isFinal() {
            // The first call returns false and every later call true.
            return ++finalChecks > 1;
        }

        protected void onActionError(Exception e) {
            error = e;
        }

        protected void onActionComplete() {
            completed = true;
        }
    }

    @Test
    void retriesUntilSuccessAndGivesUpAtItsLimit() {
        Action succeeds = new Action(1, 3);
        succeeds.run();
        // One failure then a success, and isFinal is polled until it returns true on its second
        // call.
        assertEquals(2, succeeds.attempts);
        assertEquals(2, succeeds.finalChecks);
        assertNull(succeeds.error);
        assertTrue(succeeds.completed);

        // the last allowed attempt succeeds
        Action last = new Action(0, 1);
        last.run();
        assertEquals(1, last.attempts);
        assertNull(last.error);
        assertTrue(last.completed);

        // Five failures against a limit of 2: the run stops after two attempts, reports a
        // TimeoutException and never polls isFinal.
        Action fails = new Action(5, 2);
        fails.run();
        assertEquals(2, fails.attempts);
        assertTrue(fails.error instanceof TimeoutException);
        // a failed action is not completed as well
        assertFalse(fails.completed);
        assertEquals(0, fails.finalChecks);
    }
}
