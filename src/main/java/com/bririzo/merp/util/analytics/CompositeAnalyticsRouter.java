package com.bririzo.merp.util.analytics;

import android.content.Context;

import com.bririzo.merp.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Sends each analytics event and user property to every tracker it was built with (Firebase, and
 * Amplitude when that client exists). A tracker that fails is logged and skipped; the others still
 * get the event.
 */
public class CompositeAnalyticsRouter {
    private static final String TAG = "AnalyticsRouter";

    /**
     * One analytics back end.
     */
    public interface Tracker {
        void logEvent(String name, Map<String, Object> params);

        void setUserId(String userId);

        /**
         * A null value clears the property.
         */
        void setUserProperty(String name, String value);
    }

    private final List<Tracker> mTrackers;
    private final AnalyticsContextProvider mContextProvider;

    public CompositeAnalyticsRouter(List<? extends Tracker> trackers, AnalyticsContextProvider contextProvider) {
        mTrackers = Collections.unmodifiableList(new ArrayList<>(trackers));
        mContextProvider = contextProvider;
    }

    /**
     * Sends the event to every tracker.
     *
     * @param params may be null
     */
    public void logEvent(String name, Map<String, Object> params) {
        for (Tracker tracker : mTrackers) {
            try {
                tracker.logEvent(name, params);
            } catch (RuntimeException e) {
                Logger.e(TAG, "Tracker " + tracker.getClass().getSimpleName() + " failed on " + name, e);
            }
        }
    }

    /**
     * Sends one user property to every tracker.
     */
    public void setUserProperty(String name, String value) {
        for (Tracker tracker : mTrackers) {
            try {
                tracker.setUserProperty(name, value);
            } catch (RuntimeException e) {
                Logger.e(TAG, "Tracker " + tracker.getClass().getSimpleName() + " failed on property " + name, e);
            }
        }
    }

    /**
     * Reads the current user context (user, customer, version, server, database) and hands it to
     * every tracker: the user id and each user property. Called at start and after a login or a
     * logout.
     */
    public void refreshUserProperties(Context context) {
        Map<String, String> properties = mContextProvider.getUserProperties();
        String userId = mContextProvider.getUserId();
        for (Tracker tracker : mTrackers) {
            try {
                tracker.setUserId(userId);
                for (Map.Entry<String, String> property : properties.entrySet()) {
                    tracker.setUserProperty(property.getKey(), property.getValue());
                }
            } catch (RuntimeException e) {
                Logger.e(TAG, "Tracker " + tracker.getClass().getSimpleName() + " failed on user properties", e);
            }
        }
    }
}
