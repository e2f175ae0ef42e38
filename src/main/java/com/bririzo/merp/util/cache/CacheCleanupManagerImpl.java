package com.bririzo.merp.util.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.bririzo.merp.util.Logger;

import java.io.File;
import java.util.function.LongSupplier;

/**
 * Clears what the app left in its caches, once per start at most every
 * {@link #MIN_INTERVAL_MILLIS}, on a background thread:
 * <ul>
 * <li>update packages downloaded for a self-update (folder {@value #UPDATE_DIR}: in the files
 * folder from Android 7 on, in the external cache before, as the update download writes them)
 * older than {@link #UPDATE_MAX_AGE_MILLIS}: the installer has taken them or the user let them be;</li>
 * <li>files of the cache folder not touched for {@link #CACHE_MAX_AGE_MILLIS}.</li>
 * </ul>
 * The SDK level and the clock come from the caller.
 */
public class CacheCleanupManagerImpl {
    private static final String TAG = "CacheCleanupManager";

    static final String KEY_LAST_CLEANUP = "CacheCleanupManager.LAST_BOOT_CLEANUP";
    static final String UPDATE_DIR = "merp_updates";
    static final long MIN_INTERVAL_MILLIS = 24L * 60 * 60 * 1000;
    static final long UPDATE_MAX_AGE_MILLIS = 24L * 60 * 60 * 1000;
    static final long CACHE_MAX_AGE_MILLIS = 7L * 24 * 60 * 60 * 1000;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final int mSdkInt;
    private final LongSupplier mClock;

    public CacheCleanupManagerImpl(Context context, SharedPreferences prefs, int sdkInt, LongSupplier clock) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = prefs;
        mSdkInt = sdkInt;
        mClock = clock;
    }

    /**
     * Runs {@link #runBootCleanup()} on a background thread.
     */
    public void runBootCleanupAsync() {
        Thread thread = new Thread(() -> {
            try {
                runBootCleanup();
            } catch (RuntimeException e) {
                Logger.e(TAG, "Cache cleanup failed", e);
            }
        }, "cache-cleanup");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Cleans now, unless the last cleanup is less than {@link #MIN_INTERVAL_MILLIS} ago.
     *
     * @return the number of files deleted, or -1 when skipped
     */
    public int runBootCleanup() {
        long now = mClock.getAsLong();
        long last = mPrefs.getLong(KEY_LAST_CLEANUP, 0L);
        if (last > 0 && now >= last && now - last < MIN_INTERVAL_MILLIS) {
            return -1;
        }
        int deleted = 0;
        File updateDir = getUpdateDir();
        if (updateDir != null) {
            deleted += deleteOlderThan(updateDir, now - UPDATE_MAX_AGE_MILLIS, false);
        }
        File cacheDir = mContext.getCacheDir();
        if (cacheDir != null) {
            deleted += deleteOlderThan(cacheDir, now - CACHE_MAX_AGE_MILLIS, false);
        }
        mPrefs.edit().putLong(KEY_LAST_CLEANUP, now).apply();
        Logger.d(TAG, "Boot cleanup removed " + deleted + " files");
        return deleted;
    }

    private File getUpdateDir() {
        File base = mSdkInt >= Build.VERSION_CODES.N ? mContext.getFilesDir() : mContext.getExternalCacheDir();
        return base == null ? null : new File(base, UPDATE_DIR);
    }

    /**
     * Deletes the files under dir last changed before the limit, and the folders they leave
     * empty (never dir itself).
     */
    private static int deleteOlderThan(File dir, long limit, boolean deleteDirWhenEmpty) {
        File[] children = dir.listFiles();
        if (children == null) {
            return 0;
        }
        int deleted = 0;
        for (File child : children) {
            if (child.isDirectory()) {
                deleted += deleteOlderThan(child, limit, true);
            } else if (child.lastModified() < limit && child.delete()) {
                deleted++;
            }
        }
        if (deleteDirWhenEmpty) {
            String[] left = dir.list();
            if (left != null && left.length == 0) {
                dir.delete();
            }
        }
        return deleted;
    }
}
