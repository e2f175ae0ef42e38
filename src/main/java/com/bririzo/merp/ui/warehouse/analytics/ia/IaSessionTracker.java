package com.bririzo.merp.ui.warehouse.analytics.ia;

import com.bririzo.merp.ui.warehouse.analytics.Events;
import com.bririzo.merp.util.analytics.CompositeAnalyticsRouter;

import java.util.HashMap;
import java.util.Map;

/**
 * Inventory adjustment (IA) sessions kept in a {@link SessionStore}: one that an ended process left
 * there is reported at the next start as abandoned ({@link Events#IA_SESSION_END} with outcome,
 * duration and counted lines; {@link #recoverAbandonedSession}).
 */
public class IaSessionTracker {
    public static final String PARAM_SESSION_ID = "session_id";
    public static final String PARAM_ENTRY_POINT = "entry_point";
    public static final String PARAM_OUTCOME = "outcome";
    public static final String PARAM_DURATION_SEC = "duration_sec";
    public static final String PARAM_LINES_COUNTED = "lines_counted";

    public static final String OUTCOME_ABANDONED = "abandoned";

    /**
     * The state of a running session.
     */
    public static class Snapshot {
        private final String mSessionId;
        private final String mEntryPoint;
        private final long mStartedAt;
        private final long mLastActivityAt;
        private final int mLinesCounted;

        public Snapshot(String sessionId, String entryPoint, long startedAt, long lastActivityAt, int linesCounted) {
            mSessionId = sessionId;
            mEntryPoint = entryPoint;
            mStartedAt = startedAt;
            mLastActivityAt = lastActivityAt;
            mLinesCounted = linesCounted;
        }

        public String getSessionId() {
            return mSessionId;
        }

        public String getEntryPoint() {
            return mEntryPoint;
        }

        public long getStartedAt() {
            return mStartedAt;
        }

        public long getLastActivityAt() {
            return mLastActivityAt;
        }

        public int getLinesCounted() {
            return mLinesCounted;
        }
    }

    /**
     * Keeps the running session across process ends.
     */
    public interface SessionStore {
        /**
         * The stored session, or null.
         */
        Snapshot load();

        void save(Snapshot snapshot);

        void clear();
    }

    /**
     * Reports a session the store still holds (its process ended before the session did) as
     * abandoned, with the time until its last activity, and empties the store.
     *
     * @param router may be null: the stored session is then only dropped
     * @return true when a session was found
     */
    public static boolean recoverAbandonedSession(SessionStore store, CompositeAnalyticsRouter router) {
        Snapshot snapshot = store.load();
        if (snapshot == null) {
            return false;
        }
        store.clear();
        send(router, Events.IA_SESSION_END, endParams(snapshot.getSessionId(), snapshot.getEntryPoint(),
                OUTCOME_ABANDONED, snapshot.getLastActivityAt() - snapshot.getStartedAt(),
                snapshot.getLinesCounted()));
        return true;
    }

    private static Map<String, Object> endParams(String sessionId, String entryPoint, String outcome,
                                                 long durationMillis, int lines) {
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_SESSION_ID, sessionId);
        params.put(PARAM_ENTRY_POINT, entryPoint);
        params.put(PARAM_OUTCOME, outcome);
        params.put(PARAM_DURATION_SEC, Math.max(0L, durationMillis / 1000));
        params.put(PARAM_LINES_COUNTED, lines);
        return params;
    }

    private static void send(CompositeAnalyticsRouter router, String name, Map<String, Object> params) {
        if (router != null) {
            router.logEvent(name, params);
        }
    }
}
