package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

final class TaskImpl<TResult> extends Task<TResult> {

    private final Object a = new Object();
    private final TaskCompletionListenerQueue<TResult> b = new TaskCompletionListenerQueue<>();

    private boolean c_3;
    private TResult d;
    private Exception e;

    /**
     * Completion may be set only once; a second completion attempt fails this check.
     */
    private void c() {
        com.google.android.gms.common.internal.Preconditions.a(!c_3, "Task is already complete");
    }

    /**
     * A listener added after completion is drained at once; before completion it waits in the
     * queue for the result call.
     */
    private void d() {
        synchronized (a) {
            if (!c_3) {
                return;
            }
        }
        b.a(this);
    }

    @Override
    public Task<TResult> a(Executor executor,
                        OnCompleteListener<TResult> callback) {
        b.a(new ExecutorCompletionListener(executor, callback));
        d();
        return this;
    }


    public void a(Exception exception) {
        com.google.android.gms.common.internal.Preconditions.a(exception, "Exception must not be null");
        synchronized (a) {
            // Checked under the same lock that sets the flag, so two racing completions cannot
            // both pass.
            c();
            c_3 = true;
            this.e = exception;
        }
        // Listeners are notified outside the lock, so callbacks may read this task's state without
        // blocking.
        b.a(this);
    }

    public void a(TResult result) {
        synchronized (a) {
            c();
            c_3 = true;
            this.d = result;
        }
        b.a(this);
    }


    @Override
    public boolean a() {
        synchronized (a) {
            // True only when complete without an exception; a null result still counts as success.
            return c_3 && e == null;
        }
    }

    @Override
    public Exception b() {
        synchronized (a) {
            return e;
        }
    }

    /**
     * Unlike the throwing variant, losing the race to complete is reported as false.
     */
    public boolean b(Exception exception) {
        com.google.android.gms.common.internal.Preconditions.a(exception, "Exception must not be null");
        synchronized (a) {
            if (c_3) {
                return false;
            }
            c_3 = true;
            this.e = exception;
        }
        b.a(this);
        return true;
    }
}
