package com.bririzo.merp.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide tracker of the app's foreground state. {@link #register(Application)} hooks it into
 * the activity lifecycle once; afterwards listeners hear when the app as a whole goes to the
 * foreground or the background.
 */
public final class ForegroundActivityTracker implements Application.ActivityLifecycleCallbacks {

    public static final ForegroundActivityTracker INSTANCE = new ForegroundActivityTracker();

    /**
     * Hears the app enter or leave the foreground (first Activity started, last one stopped).
     */
    public interface Listener {
        void onAppForeground(Activity activity);

        void onAppBackground();
    }

    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private Application mApplication;
    private int mStartedCount;
    private boolean mInForeground;

    private ForegroundActivityTracker() {
    }

    /**
     * Registers the lifecycle callbacks. A second call with the same Application does nothing.
     */
    public synchronized void register(Application application) {
        if (mApplication == application) {
            return;
        }
        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(this);
        }
        mApplication = application;
        mStartedCount = 0;
        mInForeground = false;
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * The Application passed to {@link #register(Application)}, or null before it.
     */
    public synchronized Application getApplication() {
        return mApplication;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean enteredForeground;
        synchronized (this) {
            mStartedCount++;
            enteredForeground = !mInForeground;
            mInForeground = true;
        }
        if (enteredForeground) {
            for (Listener listener : mListeners) {
                listener.onAppForeground(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean enteredBackground;
        synchronized (this) {
            mStartedCount = Math.max(0, mStartedCount - 1);
            // A configuration change stops and restarts the Activity: the app has not left.
            enteredBackground = mStartedCount == 0 && !activity.isChangingConfigurations();
            if (enteredBackground) {
                mInForeground = false;
            }
        }
        if (enteredBackground) {
            for (Listener listener : mListeners) {
                listener.onAppBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
