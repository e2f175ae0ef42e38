package com.bririzo.merp.util;

import android.net.Uri;

/**
 * Decides whether Sentry runs in this process and starts it: only when the user allowed analytics
 * and the build carries a valid DSN. Built once at start (see VentorApplication#initSentry); the
 * login code later adds the user and server tags through {@link #setUser} and {@link #setTag}.
 */
public class SentryInitializer {
    private static final String TAG = "SentryInitializer";

    /**
     * What the build says about itself.
     */
    public static class BuildInfo {
        private final String mDsn;
        private final String mFlavor;
        private final String mVersionName;
        private final int mVersionCode;
        private final boolean mDebug;

        public BuildInfo(String dsn, String flavor, String versionName, int versionCode, boolean debug) {
            mDsn = dsn;
            mFlavor = flavor;
            mVersionName = versionName;
            mVersionCode = versionCode;
            mDebug = debug;
        }

        public String getDsn() {
            return mDsn;
        }

        public String getFlavor() {
            return mFlavor;
        }

        public String getVersionName() {
            return mVersionName;
        }

        public int getVersionCode() {
            return mVersionCode;
        }

        public boolean isDebug() {
            return mDebug;
        }
    }

    private final SentryClientImpl mClient;
    private boolean mStarted;

    public SentryInitializer(SentryClientImpl client) {
        mClient = client;
    }

    /**
     * Starts Sentry when analyticsEnabled and the DSN is valid; otherwise does nothing.
     *
     * @param deviceId the per-install device id, set as tag "device_id"
     * @return true when Sentry was started
     */
    public boolean init(boolean analyticsEnabled, BuildInfo buildInfo, String deviceId) {
        if (!analyticsEnabled) {
            Logger.d(TAG, "Analytics not allowed: Sentry stays off");
            return false;
        }
        if (!isValidDsn(buildInfo.getDsn())) {
            Logger.d(TAG, "No valid Sentry DSN in this build: Sentry stays off");
            return false;
        }
        mClient.start(buildInfo.getDsn(),
                buildInfo.isDebug() ? "debug" : "release",
                buildInfo.getVersionName() + "+" + buildInfo.getVersionCode(),
                String.valueOf(buildInfo.getVersionCode()),
                buildInfo.isDebug());
        mStarted = mClient.isEnabled();
        if (mStarted) {
            mClient.setTag("flavor", buildInfo.getFlavor());
            mClient.setTag("device_id", deviceId);
        }
        return mStarted;
    }

    /**
     * True when {@link #init} started Sentry.
     */
    public boolean isStarted() {
        return mStarted && mClient.isEnabled();
    }

    public void setUser(String userId) {
        if (isStarted()) {
            mClient.setUser(userId);
        }
    }

    public void setTag(String key, String value) {
        if (isStarted()) {
            mClient.setTag(key, value);
        }
    }

    /**
     * A Sentry DSN is {@code http(s)://<public key>[:<secret>]@<host>[:port]/[path/]<project id>}.
     */
    static boolean isValidDsn(String dsn) {
        if (dsn == null || dsn.trim().isEmpty()) {
            return false;
        }
        Uri uri = Uri.parse(dsn.trim());
        String scheme = uri.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return false;
        }
        String userInfo = uri.getUserInfo();
        String host = uri.getHost();
        String project = uri.getLastPathSegment();
        return userInfo != null && !userInfo.isEmpty()
                && host != null && !host.isEmpty()
                && project != null && !project.isEmpty();
    }
}
