/*
 * Stand-in for the Play services task completion callback
 * (com.google.android.gms.tasks.OnCompleteListener), needed only so that
 * tasks/TaskCompletionListenerQueue.java and tasks/TaskImpl.java compile. Its one method is what
 * the stand-in ExecutorCompletionListener calls when a task completes. Talks to no server.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
