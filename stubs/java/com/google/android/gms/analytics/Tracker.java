/*
 * Stand-in for the Google Analytics tracker (com.google.android.gms.analytics.Tracker).
 * send() copies the hit, adds the current screen name under "screenName" when one is set and the
 * hit has none, and appends it to GoogleAnalytics.sentHits. It sends nothing and talks to no server.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics owner;
    private final int configResId;
    private volatile String screenName;

    Tracker(GoogleAnalytics owner, int configResId) {
        this.owner = owner;
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<String, String>();
        if (hit != null) {
            copy.putAll(hit);
        }
        String name = screenName;
        if (name != null && !copy.containsKey(HitBuilders.KEY_SCREEN_NAME)) {
            copy.put(HitBuilders.KEY_SCREEN_NAME, name);
        }
        owner.record(copy);
    }

    @Override
    public String toString() {
        return "Tracker(config=" + configResId + ", screenName=" + screenName + ")";
    }
}
