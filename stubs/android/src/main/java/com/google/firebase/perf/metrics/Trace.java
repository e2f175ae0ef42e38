// Stands in for com.google.firebase.perf.metrics.Trace of the Firebase Performance Monitoring SDK,
// which no registry here serves. It keeps its timing, metrics and attributes in memory.
package com.google.firebase.perf.metrics;

import com.google.firebase.perf.FirebasePerformance;

import java.util.HashMap;
import java.util.Map;

/**
 * A named trace with long metrics and string attributes.
 */
public class Trace {
    private final String mName;
    private final FirebasePerformance mOwner;
    private final Map<String, Long> mMetrics = new HashMap<>();
    private final Map<String, String> mAttributes = new HashMap<>();
    private long mStartNanos = -1;
    private long mStopNanos = -1;

    public Trace(String name, FirebasePerformance owner) {
        mName = name;
        mOwner = owner;
    }

    public synchronized void start() {
        if (mStartNanos < 0) {
            mStartNanos = System.nanoTime();
        }
    }

    public void stop() {
        synchronized (this) {
            // Only a started trace that was not stopped yet is recorded, as the SDK does.
            if (mStartNanos < 0 || mStopNanos >= 0) {
                return;
            }
            mStopNanos = System.nanoTime();
        }
        mOwner.onTraceStopped(this);
    }

    public synchronized void putMetric(String metricName, long value) {
        mMetrics.put(metricName, value);
    }

    public synchronized void incrementMetric(String metricName, long incrementBy) {
        Long current = mMetrics.get(metricName);
        mMetrics.put(metricName, (current == null ? 0L : current) + incrementBy);
    }

    public synchronized long getLongMetric(String metricName) {
        Long value = mMetrics.get(metricName);
        return value == null ? 0L : value;
    }

    public synchronized void putAttribute(String attribute, String value) {
        mAttributes.put(attribute, value);
    }

    public synchronized String getAttribute(String attribute) {
        return mAttributes.get(attribute);
    }

    public synchronized Map<String, String> getAttributes() {
        return new HashMap<>(mAttributes);
    }

    public String getName() {
        return mName;
    }

    /**
     * Duration between start and stop in nanoseconds, or -1 while the trace is not stopped.
     */
    public synchronized long getDurationNanos() {
        return mStopNanos < 0 ? -1 : mStopNanos - mStartNanos;
    }
}
