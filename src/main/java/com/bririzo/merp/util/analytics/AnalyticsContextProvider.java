package com.bririzo.merp.util.analytics;

import android.content.Context;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Gives the analytics router the context of the current user: who is logged in, for which customer,
 * on which server and database, with which app version. Each value is read when asked for, so a
 * login or logout between two reads is seen.
 */
public class AnalyticsContextProvider {
    public static final String PROPERTY_USER_ID = "user_id";
    public static final String PROPERTY_CUSTOMER_ID = "customer_id";
    public static final String PROPERTY_APP_VERSION = "app_version";
    public static final String PROPERTY_SERVER_URL = "server_url";
    public static final String PROPERTY_DATABASE = "database";
    public static final String PROPERTY_DEVICE_MODEL = "device_model";

    private final Context mContext;
    private final Supplier<String> mUserId;
    private final Supplier<String> mCustomerId;
    private final Supplier<String> mAppVersion;
    private final Supplier<String> mServerUrl;
    private final Supplier<String> mDatabase;

    /**
     * Each supplier returns null when its value is unknown (no user logged in, no customer id,
     * ...).
     */
    public AnalyticsContextProvider(Context context,
                                    Supplier<String> userId,
                                    Supplier<String> customerId,
                                    Supplier<String> appVersion,
                                    Supplier<String> serverUrl,
                                    Supplier<String> database) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mUserId = userId;
        mCustomerId = customerId;
        mAppVersion = appVersion;
        mServerUrl = serverUrl;
        mDatabase = database;
    }

    public Context getContext() {
        return mContext;
    }

    public String getUserId() {
        return read(mUserId);
    }

    public String getCustomerId() {
        return read(mCustomerId);
    }

    public String getAppVersion() {
        return read(mAppVersion);
    }

    public String getServerUrl() {
        return read(mServerUrl);
    }

    public String getDatabase() {
        return read(mDatabase);
    }

    /**
     * The user properties as of now, in a fixed order. Unknown values are present with a null
     * value, so that trackers clear what an earlier user left.
     */
    public Map<String, String> getUserProperties() {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put(PROPERTY_USER_ID, getUserId());
        properties.put(PROPERTY_CUSTOMER_ID, getCustomerId());
        properties.put(PROPERTY_APP_VERSION, getAppVersion());
        properties.put(PROPERTY_SERVER_URL, getServerUrl());
        properties.put(PROPERTY_DATABASE, getDatabase());
        properties.put(PROPERTY_DEVICE_MODEL, Build.MANUFACTURER + " " + Build.MODEL);
        return properties;
    }

    /**
     * A supplier that fails (for instance because the session is not there yet) counts as
     * unknown.
     */
    private static String read(Supplier<String> supplier) {
        if (supplier == null) {
            return null;
        }
        try {
            String value = supplier.get();
            return value == null || value.isEmpty() ? null : value;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
