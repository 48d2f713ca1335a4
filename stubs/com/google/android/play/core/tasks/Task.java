/*
 * Stand-in for Play Core's Task (Play asset delivery is a store service that can't be had here):
 * a task that is already done, whose listeners run on the main thread, as Play Core's do.
 */
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<ResultT> {
    private final ResultT result;
    private final RuntimeExecutionException exception;

    private Task(ResultT result, RuntimeExecutionException exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forError(String message, int errorCode) {
        return new Task<>(null, new RuntimeExecutionException(message, errorCode));
    }

    public ResultT getResult() {
        if (exception != null) {
            throw exception;
        }
        return result;
    }

    public Task<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public Task<ResultT> addOnSuccessListener(final OnSuccessListener<? super ResultT> listener) {
        if (exception == null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        }
        return this;
    }
}
