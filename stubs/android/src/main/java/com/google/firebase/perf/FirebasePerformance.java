// Stands in for the Firebase Performance Monitoring SDK (com.google.firebase:firebase-perf), which no
// registry here serves. Traces are kept in memory once stopped; nothing is sent anywhere.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-memory performance monitoring: one instance per process.
 */
public final class FirebasePerformance {
    private static FirebasePerformance sInstance;

    private final List<Trace> mStoppedTraces = new ArrayList<>();
    private boolean mCollectionEnabled = true;

    private FirebasePerformance() {
    }

    public static synchronized FirebasePerformance getInstance() {
        if (sInstance == null) {
            sInstance = new FirebasePerformance();
        }
        return sInstance;
    }

    public synchronized void setPerformanceCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public synchronized boolean isPerformanceCollectionEnabled() {
        return mCollectionEnabled;
    }

    public Trace newTrace(String name) {
        return new Trace(name, this);
    }

    /**
     * Called by {@link Trace#stop()}.
     */
    public synchronized void onTraceStopped(Trace trace) {
        if (mCollectionEnabled) {
            mStoppedTraces.add(trace);
        }
    }

    public synchronized List<Trace> getStoppedTraces() {
        return Collections.unmodifiableList(new ArrayList<>(mStoppedTraces));
    }
}
