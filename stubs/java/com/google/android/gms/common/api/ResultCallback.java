/*
 * Stand-in for the Play services result callback (com.google.android.gms.common.api.ResultCallback).
 * Talks to no server.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
