/*
 * Stand-in for the Play services task listener, needed only so that
 * tasks/TaskCompletionListenerQueue.java compiles: the queue keeps these and calls onComplete(task)
 * once when the task completes. Talks to no server.
 */
package com.google.android.gms.tasks;

interface TaskCompletionListener<TResult> {

    void onComplete(Task<TResult> task);
}
