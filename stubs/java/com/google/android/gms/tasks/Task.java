/*
 * Stand-in for the Play services task base class (com.google.android.gms.d.b), needed only so that
 * d/g.java compiles: exactly the three members g overrides (add a completion callback run on an
 * Executor, "successful?", the failure exception). Talks to no server.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {

    public abstract Task<TResult> a(Executor executor, OnCompleteListener<TResult> callback);

    public abstract boolean a();

    public abstract Exception b();
}
