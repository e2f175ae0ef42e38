package com.bririzo.merp.util;

import android.util.Log;

import com.bririzo.merp.BuildConfig;

import timber.log.Timber;

/**
 * {@link Logger.Delegate} that writes through Timber. When no tree is planted yet, it plants one:
 * a debug tree in debug builds, and in release builds a tree that keeps info, warnings and errors
 * only.
 */
public class TimberDelegate implements Logger.Delegate {

    public TimberDelegate() {
        if (Timber.treeCount() == 0) {
            Timber.plant(BuildConfig.DEBUG ? new Timber.DebugTree() : new ReleaseTree());
        }
    }

    @Override
    public void d(String tag, String message) {
        Timber.tag(tag).d(message);
    }

    @Override
    public void i(String tag, String message) {
        Timber.tag(tag).i(message);
    }

    @Override
    public void w(String tag, String message, Throwable throwable) {
        Timber.tag(tag).w(throwable, message);
    }

    @Override
    public void e(String tag, String message, Throwable throwable) {
        Timber.tag(tag).e(throwable, message);
    }

    /**
     * Release tree: drops verbose and debug messages, writes the rest to logcat.
     */
    static class ReleaseTree extends Timber.Tree {
        @Override
        protected boolean isLoggable(String tag, int priority) {
            return priority >= Log.INFO;
        }

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            Log.println(priority, tag == null ? "mERP" : tag, message);
        }
    }
}
