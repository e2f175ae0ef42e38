// Stands in for com.amplitude.android.Configuration of the Amplitude Android SDK
// (com.amplitude:analytics-android), which no registry here serves. Holds the API key and the
// opt-out flag.
package com.amplitude.android;

import android.content.Context;

/**
 * Settings of an {@link Amplitude} client.
 */
public class Configuration {
    private final String mApiKey;
    private final Context mContext;
    private volatile boolean mOptOut;

    public Configuration(String apiKey, Context context) {
        mApiKey = apiKey;
        mContext = context;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean getOptOut() {
        return mOptOut;
    }

    public void setOptOut(boolean optOut) {
        mOptOut = optOut;
    }
}
