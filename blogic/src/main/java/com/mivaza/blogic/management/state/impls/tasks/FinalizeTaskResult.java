package com.mivaza.blogic.management.state.impls.tasks;

/**
 * Outcome of one finalization task; a failed one carries the message recorded in the
 * finalization step.
 */
public class FinalizeTaskResult {

    private final boolean succeeded;
    private final String message;

    private FinalizeTaskResult(boolean succeeded, String message) {
        this.succeeded = succeeded;
        this.message = message;
    }

    public static FinalizeTaskResult success() {
        return new FinalizeTaskResult(true, null);
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public String getMessage() {
        return message;
    }
}
