/*
 * Persists the running inventory adjustment session in SharedPreferences, one key for each
 * Snapshot field. Whether a session id is stored decides whether load finds a session at all. Both
 * writes use commit, so they are on disk when the call returns.
 */
package com.bririzo.merp.ui.warehouse.analytics.ia;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the running inventory adjustment session in a private preferences file of its own.
 */
public class SharedPrefsIaAbandonedSessionStore implements IaSessionTracker.SessionStore {
    /**
     * clear() wipes this whole file, so it must not hold any other keys.
     */
    static final String PREFS_NAME = "ia_abandoned_session";
    static final String KEY_SESSION_ID = "session_id";
    static final String KEY_ENTRY_POINT = "entry_point";
    static final String KEY_STARTED_AT = "started_at";
    static final String KEY_LAST_ACTIVITY_AT = "last_activity_at";
    static final String KEY_LINES_COUNTED = "lines_counted";

    private final SharedPreferences mPrefs;

    public SharedPrefsIaAbandonedSessionStore(Context context) {
        // The application context is preferred so the store keeps no reference to an Activity; the
        // given context is used when it has none.
        mPrefs = context.getApplicationContext() != null
                ? context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public IaSessionTracker.Snapshot load() {
        String sessionId = mPrefs.getString(KEY_SESSION_ID, null);
        // Without a session id nothing counts as stored; the other keys are read with defaults of
        // null or 0.
        if (sessionId == null) {
            return null;
        }
        return new IaSessionTracker.Snapshot(
                sessionId,
                mPrefs.getString(KEY_ENTRY_POINT, null),
                mPrefs.getLong(KEY_STARTED_AT, 0L),
                mPrefs.getLong(KEY_LAST_ACTIVITY_AT, 0L),
                mPrefs.getInt(KEY_LINES_COUNTED, 0));
    }

    /**
     * Written at once (commit), since the process may end right after.
     */
    @Override
    public void save(IaSessionTracker.Snapshot snapshot) {
        mPrefs.edit()
                .putString(KEY_SESSION_ID, snapshot.getSessionId())
                .putString(KEY_ENTRY_POINT, snapshot.getEntryPoint())
                .putLong(KEY_STARTED_AT, snapshot.getStartedAt())
                .putLong(KEY_LAST_ACTIVITY_AT, snapshot.getLastActivityAt())
                .putInt(KEY_LINES_COUNTED, snapshot.getLinesCounted())
                .commit();
    }

    @Override
    public void clear() {
        // Removes every key of the file and commits synchronously, as save does.
        mPrefs.edit().clear().commit();
    }
}
