/*
 * Stand-in for the Play services completion listener, needed only so that tasks/TaskImpl.java
 * compiles: a TaskCompletionListener that, when told the task completed, runs the
 * OnCompleteListener on the given Executor. Talks to no server.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

class ExecutorCompletionListener<TResult> implements TaskCompletionListener<TResult> {

    private final Executor executor;
    private final OnCompleteListener<TResult> callback;

    ExecutorCompletionListener(Executor executor, OnCompleteListener<TResult> callback) {
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public void onComplete(final Task<TResult> task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(task);
            }
        });
    }
}
