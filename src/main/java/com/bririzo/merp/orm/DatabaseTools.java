package com.bririzo.merp.orm;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Holds the app-wide DatabaseHelper. init runs once at application start, before getHelper.
 */
public final class DatabaseTools {
    private static DatabaseHelper sHelper;

    private DatabaseTools() {
    }

    /**
     * Opens (or reuses) the shared helper of OpenHelperManager for the application context.
     */
    public static synchronized void init(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sHelper = OpenHelperManager.getHelper(appContext, DatabaseHelper.class);
    }

    /**
     * Throws IllegalStateException until init(context) has run.
     */
    public static synchronized DatabaseHelper getHelper() {
        if (sHelper == null) {
            throw new IllegalStateException("DatabaseTools not initialized. Did you forget call init(context)?");
        }
        return sHelper;
    }
}
