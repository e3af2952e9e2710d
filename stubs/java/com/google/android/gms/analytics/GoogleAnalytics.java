/*
 * Stand-in for the Google Analytics entry point (com.google.android.gms.analytics.GoogleAnalytics).
 * It hands out Tracker objects and keeps every hit they are given in the public list sentHits, so a
 * test can check what would have been sent. It sends nothing and talks to no server.
 * While the app has opted out (setAppOptOut(true)), hits are dropped and not recorded.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    /** Every hit accepted by a Tracker of this instance, in order; each entry is a copy. */
    public final List<Map<String, String>> sentHits =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private volatile boolean appOptOut;

    private GoogleAnalytics() {
    }

    /** One instance per process; the context is not needed by the stand-in. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** While true, Tracker.send drops hits instead of recording them. */
    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    /** The resource id names the tracker configuration; the stand-in only keeps it for toString. */
    public Tracker newTracker(int configResId) {
        return new Tracker(this, configResId);
    }

    void record(Map<String, String> hit) {
        if (appOptOut) {
            return;
        }
        sentHits.add(hit);
    }
}
