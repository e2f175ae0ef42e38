package com.bririzo.merp.ui.warehouse.analytics.ia;

import com.bririzo.merp.ui.warehouse.analytics.Events;
import com.bririzo.merp.util.analytics.CompositeAnalyticsRouter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Follows one inventory adjustment (IA) session, from opening the adjustment to validating or
 * leaving it, and reports its start and end ({@link Events#IA_SESSION_START},
 * {@link Events#IA_SESSION_END} with outcome, duration and counted lines). The running session is
 * kept in a {@link SessionStore} after every change, so that when the process ends in the middle,
 * the next start reports it as abandoned ({@link #recoverAbandonedSession}).
 */
public class IaSessionTracker {
    public static final String PARAM_SESSION_ID = "session_id";
    public static final String PARAM_ENTRY_POINT = "entry_point";
    public static final String PARAM_OUTCOME = "outcome";
    public static final String PARAM_DURATION_SEC = "duration_sec";
    public static final String PARAM_LINES_COUNTED = "lines_counted";

    public static final String OUTCOME_VALIDATED = "validated";
    public static final String OUTCOME_CANCELLED = "cancelled";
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

    private final SessionStore mStore;
    private final CompositeAnalyticsRouter mRouter;
    private final String mSessionId;
    private final EntryPoint mEntryPoint;
    private final long mStartedAt;
    private long mLastActivityAt;
    private int mLinesCounted;
    private boolean mFinished;

    private IaSessionTracker(SessionStore store, CompositeAnalyticsRouter router, EntryPoint entryPoint, long now) {
        mStore = store;
        mRouter = router;
        mSessionId = UUID.randomUUID().toString();
        mEntryPoint = entryPoint;
        mStartedAt = now;
        mLastActivityAt = now;
    }

    /**
     * Starts a session: reports its start and stores it. A session still in the store (left by an
     * ended process) is reported as abandoned first.
     *
     * @param router may be null (nothing is reported then)
     */
    public static IaSessionTracker start(SessionStore store, CompositeAnalyticsRouter router, EntryPoint entryPoint) {
        recoverAbandonedSession(store, router);
        IaSessionTracker tracker = new IaSessionTracker(store, router, entryPoint, System.currentTimeMillis());
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_SESSION_ID, tracker.mSessionId);
        params.put(PARAM_ENTRY_POINT, entryPoint.getValue());
        send(router, Events.IA_SESSION_START, params);
        tracker.persist();
        return tracker;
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

    /**
     * A line was counted in the session.
     */
    public void onLineCounted() {
        if (mFinished) {
            return;
        }
        mLinesCounted++;
        mLastActivityAt = System.currentTimeMillis();
        persist();
    }

    /**
     * Ends the session with an outcome ({@link #OUTCOME_VALIDATED}, {@link #OUTCOME_CANCELLED})
     * and reports it. A second call does nothing.
     */
    public void finish(String outcome) {
        if (mFinished) {
            return;
        }
        mFinished = true;
        mStore.clear();
        send(mRouter, Events.IA_SESSION_END, endParams(mSessionId, mEntryPoint.getValue(), outcome,
                System.currentTimeMillis() - mStartedAt, mLinesCounted));
    }

    public String getSessionId() {
        return mSessionId;
    }

    public int getLinesCounted() {
        return mLinesCounted;
    }

    public boolean isFinished() {
        return mFinished;
    }

    private void persist() {
        mStore.save(new Snapshot(mSessionId, mEntryPoint.getValue(), mStartedAt, mLastActivityAt, mLinesCounted));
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
