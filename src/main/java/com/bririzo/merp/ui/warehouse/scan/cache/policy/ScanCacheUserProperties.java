package com.bririzo.merp.ui.warehouse.scan.cache.policy;

import com.bririzo.merp.util.AnalyticsUtil;

/**
 * Reports the scan cache policy of the device as analytics user properties.
 */
public final class ScanCacheUserProperties {

    public static final String PROPERTY_POLICY = "scan_cache_policy";
    public static final String PROPERTY_MAX_ENTRIES = "scan_cache_max_entries";

    private ScanCacheUserProperties() {
    }

    /**
     * Sets the user properties for the given policy; a null policy reports nothing.
     */
    public static void report(ScanCachePolicyProvider.ScanCachePolicy policy) {
        if (policy == null) {
            return;
        }
        AnalyticsUtil.shared().getFirebaseAnalytics().setUserProperty(PROPERTY_POLICY, policy.getName());
        AnalyticsUtil.shared().getFirebaseAnalytics().setUserProperty(PROPERTY_MAX_ENTRIES,
                String.valueOf(policy.getMaxEntries()));
    }
}
