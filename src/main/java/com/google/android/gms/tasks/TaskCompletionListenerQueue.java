package com.google.android.gms.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

class TaskCompletionListenerQueue<TResult> {

    /**
     * Guards the queue and the draining flag; listeners run outside this lock so a listener may
     * add more listeners without deadlock.
     */
    private final Object a = new Object();

    private Queue<TaskCompletionListener<TResult>> b;
    private boolean c;

    /**
     * Each listener is kept until the next drain and then removed, so it is called once.
     */
    public void a(TaskCompletionListener<TResult> listener) {
        synchronized (a) {
            if (b == null) {
                b = new ArrayDeque<>();
            }
            b.add(listener);
        }
    }

    public void a(Task<TResult> task) {
        TaskCompletionListener<TResult> listener;

        synchronized (a) {
            // Only one thread drains at a time; a second caller returns at once and the running
            // drain also picks up anything it adds.
            if (b == null || c) {
                return;
            }
            c = true;
        }

        while (true) {
            synchronized (a) {
                listener = b.poll();
                if (listener == null) {
                    // Cleared under the lock in the same step that finds the queue empty, so a
                    // listener added after this point starts a fresh drain.
                    c = false;
                    return;
                }
            }
            listener.a(task);
        }
    }
}
