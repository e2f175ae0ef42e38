/*
 * Passes the router's calls on to an Amplitude client; a null property value unsets that property
 * through an Identify instead of setting it.
 */
package com.bririzo.merp.util.analytics;

import com.amplitude.android.Amplitude;
import com.amplitude.core.events.Identify;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracker on an Amplitude client.
 */
public class AmplitudeEventTracker implements CompositeAnalyticsRouter.Tracker {
    private final Amplitude mAmplitude;

    public AmplitudeEventTracker(Amplitude amplitude) {
        mAmplitude = amplitude;
    }

    @Override
    public void logEvent(String name, Map<String, Object> params) {
        // Null params become an empty map; any other map is copied into a new HashMap, so the
        // caller's map is not the one handed to the client.
        mAmplitude.track(name, params == null ? Collections.<String, Object>emptyMap() : new HashMap<>(params));
    }

    @Override
    public void setUserId(String userId) {
        mAmplitude.setUserId(userId);
    }

    @Override
    public void setUserProperty(String name, String value) {
        if (value == null) {
            mAmplitude.identify(new Identify().unset(name));
            return;
        }
        Map<String, Object> properties = new HashMap<>();
        properties.put(name, value);
        mAmplitude.identify(properties);
    }
}
