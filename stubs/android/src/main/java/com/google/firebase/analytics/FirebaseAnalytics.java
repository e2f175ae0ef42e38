// Stands in for the Firebase Analytics SDK (com.google.firebase:firebase-analytics), which no registry
// here serves. It keeps what the app gives it (events, user properties, user id, collection flag) in
// memory and sends nothing anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory Firebase Analytics: one instance per process, as the SDK's getInstance gives.
 */
public final class FirebaseAnalytics {

    /**
     * One event handed to {@link #logEvent(String, Bundle)}.
     */
    public static final class LoggedEvent {
        private final String mName;
        private final Bundle mParams;

        LoggedEvent(String name, Bundle params) {
            mName = name;
            mParams = params == null ? new Bundle() : new Bundle(params);
        }

        public String getName() {
            return mName;
        }

        public Bundle getParams() {
            return mParams;
        }
    }

    private static FirebaseAnalytics sInstance;

    private final List<LoggedEvent> mEvents = new ArrayList<>();
    private final Map<String, String> mUserProperties = new HashMap<>();
    private String mUserId;
    private boolean mCollectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /**
     * Events given while collection is disabled are dropped, as the SDK drops them.
     */
    public synchronized void logEvent(String name, Bundle params) {
        if (mCollectionEnabled) {
            mEvents.add(new LoggedEvent(name, params));
        }
    }

    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            mUserProperties.remove(name);
        } else {
            mUserProperties.put(name, value);
        }
    }

    public synchronized void setUserId(String id) {
        mUserId = id;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public synchronized boolean isAnalyticsCollectionEnabled() {
        return mCollectionEnabled;
    }

    public synchronized List<LoggedEvent> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(mEvents));
    }

    public synchronized Map<String, String> getUserProperties() {
        return Collections.unmodifiableMap(new HashMap<>(mUserProperties));
    }

    public synchronized String getUserId() {
        return mUserId;
    }
}
