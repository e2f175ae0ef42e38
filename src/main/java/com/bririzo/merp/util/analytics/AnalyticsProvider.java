package com.bririzo.merp.util.analytics;

/**
 * Holds the process-wide analytics router. The router is set once the application has built it;
 * before that {@link #getRouter()} is null and events are dropped by the callers.
 */
public final class AnalyticsProvider {

    public static final AnalyticsProvider INSTANCE = new AnalyticsProvider();

    private volatile CompositeAnalyticsRouter mRouter;

    private AnalyticsProvider() {
    }

    public void setRouter(CompositeAnalyticsRouter router) {
        mRouter = router;
    }

    /**
     * The router, or null while none is set.
     */
    public CompositeAnalyticsRouter getRouter() {
        return mRouter;
    }
}
