// Stands in for com.amplitude.android.Amplitude of the Amplitude Android SDK
// (com.amplitude:analytics-android), which no registry here serves. It keeps the events, user id
// and user properties it is given in memory and sends nothing anywhere.
package com.amplitude.android;

import com.amplitude.core.events.Identify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory Amplitude client.
 */
public class Amplitude {

    /**
     * One event handed to {@link #track(String, Map)}.
     */
    public static final class TrackedEvent {
        private final String mEventType;
        private final Map<String, Object> mProperties;

        TrackedEvent(String eventType, Map<String, Object> properties) {
            mEventType = eventType;
            mProperties = properties == null
                    ? Collections.<String, Object>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<>(properties));
        }

        public String getEventType() {
            return mEventType;
        }

        public Map<String, Object> getProperties() {
            return mProperties;
        }
    }

    private final Configuration mConfiguration;
    private final List<TrackedEvent> mEvents = new ArrayList<>();
    private final Map<String, Object> mUserProperties = new HashMap<>();
    private String mUserId;

    public Amplitude(Configuration configuration) {
        mConfiguration = configuration;
    }

    public Configuration getConfiguration() {
        return mConfiguration;
    }

    /**
     * Events given while the configuration is opted out are dropped, as the SDK drops them.
     */
    public synchronized Amplitude track(String eventType, Map<String, Object> eventProperties) {
        if (!mConfiguration.getOptOut()) {
            mEvents.add(new TrackedEvent(eventType, eventProperties));
        }
        return this;
    }

    public synchronized Amplitude setUserId(String userId) {
        mUserId = userId;
        return this;
    }

    public synchronized Amplitude identify(Map<String, Object> userProperties) {
        if (userProperties != null && !mConfiguration.getOptOut()) {
            mUserProperties.putAll(userProperties);
        }
        return this;
    }

    public synchronized Amplitude identify(Identify identify) {
        if (!mConfiguration.getOptOut()) {
            mUserProperties.keySet().removeAll(identify.getUnsetProperties());
        }
        return this;
    }

    public synchronized String getUserId() {
        return mUserId;
    }

    public synchronized List<TrackedEvent> getTrackedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(mEvents));
    }

    public synchronized Map<String, Object> getUserProperties() {
        return Collections.unmodifiableMap(new HashMap<>(mUserProperties));
    }
}
