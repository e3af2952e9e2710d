/*
 * Completes once, with either a result or an exception. Completion is recorded under a lock, and
 * the queued listeners are flushed after the lock is released. A listener added after completion
 * is queued and flushed at once, so a late listener still runs.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

final class TaskImpl<TResult> extends Task<TResult> {

    private final Object lock = new Object();
    private final TaskCompletionListenerQueue<TResult> listeners = new TaskCompletionListenerQueue<>();

    /**
     * Set by setResult, setException or trySetException and never cleared; it guards both fields
     * below.
     */
    private boolean complete;
    private TResult result;
    private Exception exception;

    private void checkNotComplete() {
        com.google.android.gms.common.internal.Preconditions.checkState(!complete, "Task is already complete");
    }

    /**
     * Flushes only after completion; a listener added earlier waits for the flush done by the
     * completing call.
     */
    private void flushIfComplete() {
        synchronized (lock) {
            if (!complete) {
                return;
            }
        }
        listeners.flush(this);
    }

    @Override
    public Task<TResult> addOnCompleteListener(Executor executor,
                                              OnCompleteListener<TResult> callback) {
        listeners.add(new ExecutorCompletionListener(executor, callback));
        flushIfComplete();
        return this;
    }


    /**
     * Unlike trySetException, this fails through checkState if the task is already complete.
     */
    public void setException(Exception exception) {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (lock) {
            checkNotComplete();
            complete = true;
            this.exception = exception;
        }
        listeners.flush(this);
    }

    /**
     * A null result is allowed and still counts as success, because isSuccessful only checks that
     * no exception was set.
     */
    public void setResult(TResult result) {
        synchronized (lock) {
            checkNotComplete();
            complete = true;
            this.result = result;
        }
        listeners.flush(this);
    }


    @Override
    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && exception == null;
        }
    }

    @Override
    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    public boolean trySetException(Exception exception) {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (lock) {
            if (complete) {
                return false;
            }
            complete = true;
            this.exception = exception;
        }
        listeners.flush(this);
        return true;
    }
}
