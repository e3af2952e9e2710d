/*
 * Stand-in for the Play services task listener (com.google.android.gms.d.e), needed only so that
 * d/f.java compiles: f queues these and calls a(task) once when the task completes.
 * Talks to no server.
 */
package com.google.android.gms.tasks;

interface TaskCompletionListener<TResult> {

    void a(Task<TResult> task);
}
