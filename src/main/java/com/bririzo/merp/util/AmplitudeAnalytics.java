package com.bririzo.merp.util;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.amplitude.android.Amplitude;
import com.amplitude.android.Configuration;
import com.bririzo.merp.R;

/**
 * Holds the process-wide Amplitude client. The API key is the string resource
 * {@code amplitude_api_key}; a build without a key gets no client, and {@link #getAmplitude()}
 * stays null. The client is opted out while the user has not allowed analytics.
 */
public final class AmplitudeAnalytics {
    private static final String TAG = "AmplitudeAnalytics";

    public static final AmplitudeAnalytics INSTANCE = new AmplitudeAnalytics();

    private volatile Amplitude mAmplitude;

    private AmplitudeAnalytics() {
    }

    /**
     * Creates the client once. Later calls keep the first client.
     */
    public synchronized void init(Application application) {
        if (mAmplitude != null) {
            return;
        }
        String apiKey = application.getString(R.string.amplitude_api_key).trim();
        if (apiKey.isEmpty()) {
            Logger.d(TAG, "No Amplitude API key in this build: Amplitude stays off");
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        Configuration configuration = new Configuration(apiKey, application);
        configuration.setOptOut(!prefs.getBoolean(AnalyticsUtil.getUseAnalyticsKey(), false));
        mAmplitude = new Amplitude(configuration);
    }

    /**
     * The client, or null when {@link #init(Application)} did not make one.
     */
    public Amplitude getAmplitude() {
        return mAmplitude;
    }

    /**
     * Follows the user's analytics choice: events are dropped while opted out.
     */
    public void setOptOut(boolean optOut) {
        Amplitude amplitude = mAmplitude;
        if (amplitude != null) {
            amplitude.getConfiguration().setOptOut(optOut);
        }
    }
}
