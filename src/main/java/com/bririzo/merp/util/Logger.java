package com.bririzo.merp.util;

import android.util.Log;

/**
 * Process-wide logging front. Every call goes to the delegate set with
 * {@link #setDelegate(Delegate)}; until one is set, messages go straight to {@link Log}.
 */
public final class Logger {

    /**
     * Receives the messages of {@link Logger}.
     */
    public interface Delegate {
        void d(String tag, String message);

        void i(String tag, String message);

        void w(String tag, String message, Throwable throwable);

        void e(String tag, String message, Throwable throwable);
    }

    private static volatile Delegate sDelegate;

    private Logger() {
    }

    /**
     * Replaces the delegate. Passing null goes back to plain {@link Log}.
     */
    public static void setDelegate(Delegate delegate) {
        sDelegate = delegate;
    }

    public static void d(String tag, String message) {
        Delegate delegate = sDelegate;
        if (delegate != null) {
            delegate.d(tag, message);
        } else {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void i(String tag, String message) {
        Delegate delegate = sDelegate;
        if (delegate != null) {
            delegate.i(tag, message);
        } else {
            Log.i(tag, String.valueOf(message));
        }
    }

    public static void w(String tag, String message) {
        w(tag, message, null);
    }

    public static void w(String tag, String message, Throwable throwable) {
        Delegate delegate = sDelegate;
        if (delegate != null) {
            delegate.w(tag, message, throwable);
        } else {
            Log.w(tag, String.valueOf(message), throwable);
        }
    }

    public static void e(String tag, String message) {
        e(tag, message, null);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Delegate delegate = sDelegate;
        if (delegate != null) {
            delegate.e(tag, message, throwable);
        } else {
            Log.e(tag, String.valueOf(message), throwable);
        }
    }
}
