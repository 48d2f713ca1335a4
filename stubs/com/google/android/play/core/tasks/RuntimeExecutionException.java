/*
 * Stand-in for Play Core's RuntimeExecutionException: what getResult throws for a failed task,
 * with the asset pack error code.
 */
package com.google.android.play.core.tasks;

public class RuntimeExecutionException extends RuntimeException {
    private final int errorCode;

    public RuntimeExecutionException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
