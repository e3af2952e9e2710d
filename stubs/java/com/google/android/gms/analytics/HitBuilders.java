/*
 * Stand-in for the Google Analytics hit builders (com.google.android.gms.analytics.HitBuilders).
 * build() returns a plain map with readable keys: "hitType" ("screenview" or "event"), and for
 * events "category", "action", "label", "value" (only those that were set). Nothing is sent.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    static final String KEY_HIT_TYPE = "hitType";
    static final String KEY_SCREEN_NAME = "screenName";

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put(KEY_HIT_TYPE, "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<String, String>();

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            fields.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>(fields);
            hit.put(KEY_HIT_TYPE, "event");
            return hit;
        }
    }
}
