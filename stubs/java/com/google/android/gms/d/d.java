/*
 * Stand-in for the Play services completion listener (com.google.android.gms.d.d), needed only so
 * that d/g.java compiles: an e that, when told the task completed, runs the callback a on the given
 * Executor. Talks to no server.
 */
package com.google.android.gms.d;

import java.util.concurrent.Executor;

class d<TResult> implements e<TResult> {

    private final Executor executor;
    private final a<TResult> callback;

    d(Executor executor, a<TResult> callback) {
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public void a(final b<TResult> task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.a(task);
            }
        });
    }
}
