// Stands in for the Firebase Crashlytics SDK (com.google.firebase:firebase-crashlytics), which no
// registry here serves. It keeps what the app gives it (collection flag, logs, exceptions, keys) in
// memory and sends nothing anywhere.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory Crashlytics: one instance per process.
 */
public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics sInstance;

    private final List<String> mLogs = new ArrayList<>();
    private final List<Throwable> mExceptions = new ArrayList<>();
    private final Map<String, String> mCustomKeys = new HashMap<>();
    private String mUserId;
    private boolean mCollectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public synchronized boolean isCrashlyticsCollectionEnabled() {
        return mCollectionEnabled;
    }

    public synchronized void log(String message) {
        mLogs.add(message);
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable != null) {
            mExceptions.add(throwable);
        }
    }

    public synchronized void setCustomKey(String key, String value) {
        mCustomKeys.put(key, value);
    }

    public synchronized void setUserId(String id) {
        mUserId = id;
    }

    /**
     * The real FirebaseCrashlytics has no getters for logs, recorded exceptions, custom keys or
     * the user id; this stub adds them so that what the app handed over can be read back.
     */
    public synchronized List<String> getLogs() {
        return Collections.unmodifiableList(new ArrayList<>(mLogs));
    }

    public synchronized List<Throwable> getRecordedExceptions() {
        return Collections.unmodifiableList(new ArrayList<>(mExceptions));
    }

    public synchronized Map<String, String> getCustomKeys() {
        return Collections.unmodifiableMap(new HashMap<>(mCustomKeys));
    }

    public synchronized String getUserId() {
        return mUserId;
    }
}
