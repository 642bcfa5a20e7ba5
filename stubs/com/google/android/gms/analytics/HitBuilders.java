// Stand-in for Google Play services analytics (HitBuilders; served, not used: see GoogleAnalytics):
// the builders collect their values into the hit's parameter map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    static class HitBuilder {
        /**
         * This stub stores plain keys such as "category" and sets no hit type, unlike the library,
         * whose builders use their own parameter keys and set the hit type.
         */
        final Map<String, String> params = new HashMap<String, String>();

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder setCategory(String category) {
            params.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("action", action);
            return this;
        }

        public EventBuilder setValue(long value) {
            params.put("value", String.valueOf(value));
            return this;
        }
    }

    public static class TimingBuilder extends HitBuilder {
        public TimingBuilder setCategory(String category) {
            params.put("category", category);
            return this;
        }

        public TimingBuilder setValue(long value) {
            params.put("value", String.valueOf(value));
            return this;
        }

        public TimingBuilder setVariable(String variable) {
            params.put("variable", variable);
            return this;
        }

        public TimingBuilder setLabel(String label) {
            params.put("label", label);
            return this;
        }
    }
}
