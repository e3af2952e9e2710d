/*
 * Stand-in for the Play services task base class (com.google.android.gms.tasks.Task), needed only
 * so that tasks/TaskImpl.java compiles: exactly the three members TaskImpl overrides (add a
 * completion callback run on an Executor, "successful?", the failure exception). Talks to no
 * server.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {

    public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> callback);

    public abstract boolean isSuccessful();

    public abstract Exception getException();
}
