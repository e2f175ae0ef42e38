// Stands in for com.amplitude.core.events.Identify of the Amplitude Android SDK
// (com.amplitude:analytics-android), which no registry here serves. Holds the user properties
// that an identify call unsets.
package com.amplitude.core.events;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Changes to the user's properties, handed to {@link com.amplitude.android.Amplitude#identify(Identify)}.
 */
public class Identify {
    private final Set<String> mUnset = new LinkedHashSet<>();

    public Identify unset(String property) {
        mUnset.add(property);
        return this;
    }

    public Set<String> getUnsetProperties() {
        return mUnset;
    }
}
