/*
 * Stand-in for the Play services precondition helper
 * (com.google.android.gms.common.internal.Preconditions), with only the two checks that
 * com.google.android.gms.tasks.TaskImpl calls: checkState(boolean, Object) throws
 * IllegalStateException when the condition is false, checkNotNull(Object, Object) throws
 * NullPointerException when the reference is null. Talks to no server.
 */
package com.google.android.gms.common.internal;

public final class Preconditions {

    private Preconditions() {
    }

    public static void checkState(boolean condition, Object message) {
        if (!condition) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }

    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }
}
