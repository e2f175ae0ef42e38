package com.bririzo.merp.ui.warehouse.scan.cache.policy;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Chooses how many barcode lookups may be kept in memory on this device. Devices Android calls
 * low-RAM get no scan cache; otherwise the size follows the memory class the app is given.
 */
public final class ScanCachePolicyProvider {

    /** Memory class (MB) from which the large cache is used. */
    private static final int LARGE_MEMORY_CLASS = 256;
    /** Memory class (MB) from which the normal cache is used. */
    private static final int NORMAL_MEMORY_CLASS = 128;

    private ScanCachePolicyProvider() {
    }

    /**
     * @return the scan cache policy for the device the app runs on
     */
    public static ScanCachePolicy create(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return ScanCachePolicy.SMALL;
        }
        if (manager.isLowRamDevice()) {
            return ScanCachePolicy.DISABLED;
        }
        int memoryClass = manager.getMemoryClass();
        if (memoryClass >= LARGE_MEMORY_CLASS) {
            return ScanCachePolicy.LARGE;
        }
        if (memoryClass >= NORMAL_MEMORY_CLASS) {
            return ScanCachePolicy.NORMAL;
        }
        return ScanCachePolicy.SMALL;
    }

    /**
     * A scan cache policy: its name and the most lookups it keeps.
     */
    public enum ScanCachePolicy {
        DISABLED("disabled", 0),
        SMALL("small", 50),
        NORMAL("normal", 200),
        LARGE("large", 500);

        private final String mName;
        private final int mMaxEntries;

        ScanCachePolicy(String name, int maxEntries) {
            mName = name;
            mMaxEntries = maxEntries;
        }

        /**
         * @return the name reported to analytics
         */
        public String getName() {
            return mName;
        }

        /**
         * @return how many lookups may be kept, 0 when caching is off
         */
        public int getMaxEntries() {
            return mMaxEntries;
        }

        public boolean isEnabled() {
            return mMaxEntries > 0;
        }
    }
}
