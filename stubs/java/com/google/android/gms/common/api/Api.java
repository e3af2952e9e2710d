/*
 * Stand-in for a Play services API token (the type of LocationServices.API), passed to
 * GoogleApiClient.Builder.addApi. It only carries a name. Talks to no server.
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Api(" + name + ")";
    }
}
