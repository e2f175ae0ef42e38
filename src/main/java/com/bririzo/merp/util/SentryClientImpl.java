package com.bririzo.merp.util;

import android.app.Application;

import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;
import io.sentry.protocol.User;

/**
 * The app's handle on the Sentry Android SDK: starts it and sets the user and tags of every later
 * event. All members but {@link #start} do nothing while Sentry is not running.
 */
public class SentryClientImpl {
    /** Largest attachment Sentry takes with an event (a report's recording). */
    static final long MAX_ATTACHMENT_BYTES = 20L * 1024 * 1024;

    private final Application mApplication;

    public SentryClientImpl(Application application) {
        mApplication = application;
    }

    /**
     * Starts the SDK with the given DSN.
     */
    public void start(String dsn, String environment, String release, String dist, boolean debug) {
        SentryAndroid.init(mApplication, options -> {
            options.setDsn(dsn);
            options.setEnvironment(environment);
            options.setRelease(release);
            options.setDist(dist);
            options.setDebug(debug);
            options.setSendDefaultPii(false);
            options.setMaxAttachmentSize(MAX_ATTACHMENT_BYTES);
        });
    }

    public boolean isEnabled() {
        return Sentry.isEnabled();
    }

    /**
     * Sets the user id of later events; null clears the user.
     */
    public void setUser(String userId) {
        if (!isEnabled()) {
            return;
        }
        if (userId == null) {
            Sentry.setUser(null);
        } else {
            User user = new User();
            user.setId(userId);
            Sentry.setUser(user);
        }
    }

    /**
     * Sets a tag of later events; a null value removes it.
     */
    public void setTag(String key, String value) {
        if (!isEnabled()) {
            return;
        }
        if (value == null) {
            Sentry.removeTag(key);
        } else {
            Sentry.setTag(key, value);
        }
    }
}
