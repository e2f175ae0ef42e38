/*
 * Turns the router's calls into Firebase Analytics calls. Event, parameter and property names go
 * through sanitize and are then cut to the length constants. Each event's parameters are copied
 * into a Bundle: whole numbers and booleans as longs, floats and doubles as doubles, and anything
 * else as clipped text.
 */
package com.bririzo.merp.util.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Tracker on Firebase Analytics. Event and property names are cut to the lengths Firebase takes,
 * and parameter values become Bundle entries of their own type (text for anything else).
 */
public class FirebaseEventTracker implements CompositeAnalyticsRouter.Tracker {
    static final int MAX_EVENT_NAME_LENGTH = 40;
    static final int MAX_PARAM_NAME_LENGTH = 40;
    static final int MAX_PARAM_VALUE_LENGTH = 100;
    static final int MAX_PROPERTY_NAME_LENGTH = 24;
    static final int MAX_PROPERTY_VALUE_LENGTH = 36;

    private final FirebaseAnalytics mAnalytics;

    public FirebaseEventTracker(FirebaseAnalytics analytics) {
        mAnalytics = analytics;
    }

    @Override
    public void logEvent(String name, Map<String, Object> params) {
        Bundle bundle = new Bundle();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // The key is sanitized before it is clipped, so a prefix added by sanitize counts
                // toward the 40 characters. Two keys that come out the same after sanitizing and
                // clipping overwrite each other in the bundle.
                String key = clip(sanitize(param.getKey()), MAX_PARAM_NAME_LENGTH);
                Object value = param.getValue();
                if (value == null) {
                    continue;
                }
                if (value instanceof Long || value instanceof Integer || value instanceof Short) {
                    bundle.putLong(key, ((Number) value).longValue());
                } else if (value instanceof Double || value instanceof Float) {
                    bundle.putDouble(key, ((Number) value).doubleValue());
                } else if (value instanceof Boolean) {
                    // Booleans go out as 1 for true and 0 for false.
                    bundle.putLong(key, (Boolean) value ? 1L : 0L);
                } else {
                    bundle.putString(key, clip(String.valueOf(value), MAX_PARAM_VALUE_LENGTH));
                }
            }
        }
        mAnalytics.logEvent(clip(sanitize(name), MAX_EVENT_NAME_LENGTH), bundle);
    }

    @Override
    public void setUserId(String userId) {
        mAnalytics.setUserId(userId);
    }

    @Override
    public void setUserProperty(String name, String value) {
        // Values are clipped but not sanitized; a null value stays null, which the Tracker
        // contract uses to clear the property.
        mAnalytics.setUserProperty(clip(sanitize(name), MAX_PROPERTY_NAME_LENGTH),
                value == null ? null : clip(value, MAX_PROPERTY_VALUE_LENGTH));
    }

    /**
     * Firebase names take letters, digits and underscores and start with a letter.
     */
    static String sanitize(String name) {
        StringBuilder builder = new StringBuilder();
        String source = name == null ? "" : name.trim();
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            // Non-ASCII letters and digits fail the c < 128 test, so "Größe 2" becomes "Gr__e_2".
            builder.append(Character.isLetterOrDigit(c) && c < 128 ? c : '_');
        }
        // An empty result or one that starts with a non-letter gets an 'e' prefix: "2fa" becomes
        // "e2fa", and a null or blank name becomes "e".
        if (builder.length() == 0 || !Character.isLetter(builder.charAt(0))) {
            builder.insert(0, 'e');
        }
        return builder.toString();
    }

    private static String clip(String value, int max) {
        return value.length() <= max ? value : value.substring(0, max);
    }
}
