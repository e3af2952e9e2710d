/*
 * Stand-in for a Play services pending result (com.google.android.gms.common.api.PendingResult).
 * The stand-in delivers the result to the callback on the main looper. Talks to no server.
 */
package com.google.android.gms.common.api;

public interface PendingResult<R> {

    void setResultCallback(ResultCallback<? super R> callback);
}
