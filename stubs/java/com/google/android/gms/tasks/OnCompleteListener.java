/*
 * Stand-in for the Play services task completion callback (com.google.android.gms.d.a), needed only
 * so that d/f.java and d/g.java compile. Its one method is what the stand-in d calls when a task
 * completes. Talks to no server.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void a(Task<TResult> task);
}
