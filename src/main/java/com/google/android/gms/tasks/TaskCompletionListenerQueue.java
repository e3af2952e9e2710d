/*
 * Collects completion listeners from any thread and passes the finished task to each of them once.
 * One caller drains the queue while a flag makes other flush calls return at once, and listeners
 * added during the drain are picked up by that same drain.
 */
package com.google.android.gms.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

class TaskCompletionListenerQueue<TResult> {

    private final Object lock = new Object();

    private Queue<TaskCompletionListener<TResult>> queue;
    private boolean flushing;

    public void add(TaskCompletionListener<TResult> listener) {
        synchronized (lock) {
            if (queue == null) {
                queue = new ArrayDeque<>();
            }
            queue.add(listener);
        }
    }

    public void flush(Task<TResult> task) {
        TaskCompletionListener<TResult> listener;

        synchronized (lock) {
            if (queue == null || flushing) {
                return;
            }
            flushing = true;
        }

        while (true) {
            synchronized (lock) {
                listener = queue.poll();
                if (listener == null) {
                    flushing = false;
                    return;
                }
            }
            // Called outside the lock, so other threads can still add listeners while this one
            // runs.
            listener.onComplete(task);
        }
    }
}
