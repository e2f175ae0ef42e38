/*
 * Ends the login session on screen-off, leaving the app, inactivity or a stored session, either at
 * once through lock or by setting mLockPending for later. The manager counts started activities to
 * know whether the app is in the foreground. It records the time of the last touch or key through
 * a wrapper put on each new activity window, and it listens for the screen turning off. A pending
 * lock is carried out on the next return to the foreground (onActivityStarted) or when the login
 * screen is created. A main-looper Handler reposts checkInactivity until the idle time reaches the
 * timer setting. init must run once before anything is tracked.
 */
package com.bririzo.merp.ui.util;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.ErpSession;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.LoadHelper;
import com.bririzo.merp.util.Logger;
import com.bririzo.merp.util.ValueHelper;

import java.util.List;

/**
 * Ends the user's session when the settings ask for it, so that the password must be entered
 * again:
 * <ul>
 * <li>{@link ErpPreference#AUTO_LOGOUT_AFTER_LOCK_DEVICE}: the screen was turned off;</li>
 * <li>{@link ErpPreference#AUTO_LOGOUT_AFTER_LEAVING_APP}: the app left the foreground;</li>
 * <li>{@link ErpPreference#INACTIVITY_TIMER} (milliseconds, 0 = off): no touch or key for that
 * long;</li>
 * <li>{@code MANDATORY_ENTERING_PASSWORD}: a session is never taken up again without the password,
 * neither after leaving the app nor by a new process that finds a stored session.</li>
 * </ul>
 * A trigger while the app is in the background logs out when the app comes back; an inactivity
 * timeout in the foreground logs out at once. Logging out goes through
 * {@link LoadHelper#cleanSessionAndLogout(Context)}, which opens the login screen; when the
 * screen coming up is the login screen itself, only the session is cleared.
 */
public class LockManager implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "LockManager";
    /**
     * Compared with the runtime class name, so the login screen is matched without a compile-time
     * reference; subclasses of it do not match.
     */
    static final String LOGIN_ACTIVITY = "com.bririzo.merp.ui.login.SwitchUserActivity";
    static final String MANDATORY_PASSWORD_KEY = "MANDATORY_ENTERING_PASSWORD";

    private final Context mContext;
    /**
     * Bound to the main looper, so the inactivity checks run on the same thread as the lifecycle
     * callbacks and the receiver and share their fields without locking.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept so that removeCallbacks can find and cancel the pending check
     * before each repost.
     */
    private final Runnable mInactivityCheck = this::checkInactivity;

    /**
     * Activities started and not yet stopped; when it falls to 0 the app has left the foreground.
     */
    private int mStartedCount;
    private boolean mInForeground;
    /**
     * Set by any trigger that cannot end the session right away; only lock clears it.
     */
    private boolean mLockPending;
    /**
     * elapsedRealtime keeps counting during deep sleep, so time with the screen off counts as
     * idle; the first timeout is measured from construction.
     */
    private long mLastInteraction = SystemClock.elapsedRealtime();
    /**
     * The screen most recently started or resumed, used by a foreground timeout as the activity to
     * log out from; null once it is stopped or destroyed.
     */
    private Activity mStartedActivity;
    private boolean mInitialized;

    private final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only arms the flag; the logout happens when the app next comes to the foreground.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                    && ErpPreference.getAutoLogoutWhenLockDevice(mContext) && isLoggedIn()) {
                Logger.d(TAG, "Screen off: logout on return");
                mLockPending = true;
            }
        }
    };

    public LockManager(Context context) {
        // If the context has no application context, the context itself is kept; init casts it to
        // Application, so it must then be the Application.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Starts watching: activity lifecycle, user interaction and the screen. A second call does
     * nothing.
     */
    public void init() {
        if (mInitialized) {
            return;
        }
        // Set before registering, so a reentrant call cannot register the callbacks or the
        // receiver twice.
        mInitialized = true;
        ((Application) mContext).registerActivityLifecycleCallbacks(this);
        IntentFilter screenOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // The export flag argument exists from API 33 on; older releases take the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // System broadcasts still reach a receiver closed to other apps.
            mContext.registerReceiver(mScreenOffReceiver, screenOff, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mScreenOffReceiver, screenOff);
        }
        // A session stored by an earlier process is not taken up without the password.
        if (isMandatoryPassword() && isLoggedIn()) {
            mLockPending = true;
        }
    }

    private boolean isMandatoryPassword() {
        return ErpPreference.isMandatoryPassword(mContext);
    }

    private long inactivityTimeout() {
        Long timer = ErpPreference.getInactivityTimer(mContext);
        // A missing setting counts as 0, which turns the inactivity timer off everywhere.
        return timer == null ? 0L : timer;
    }

    /**
     * Any RuntimeException while reading the session counts as logged out, so a failing service
     * only leaves triggers unarmed instead of throwing from a lifecycle callback.
     */
    private static boolean isLoggedIn() {
        try {
            ErpSession session = ErpService.getInstance().getSession();
            return session != null && !ValueHelper.isEmpty(session.getSessionId());
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean isLoginScreen(Activity activity) {
        return LOGIN_ACTIVITY.equals(activity.getClass().getName());
    }

    /**
     * Called by InteractionCallback for each key, touch, trackball or generic motion event.
     */
    void onUserInteraction() {
        mLastInteraction = SystemClock.elapsedRealtime();
    }

    private void scheduleInactivityCheck(long delay) {
        mHandler.removeCallbacks(mInactivityCheck);
        if (inactivityTimeout() > 0) {
            // The delay has a floor of 1 s: with a 30000 ms timeout and 29600 ms idle, 400 ms is
            // raised to 1000 ms, so the check runs slightly late instead of firing repeatedly.
            // With the timer off, the pending check is removed and nothing is posted.
            mHandler.postDelayed(mInactivityCheck, Math.max(1000L, delay));
        }
    }

    private void checkInactivity() {
        long timeout = inactivityTimeout();
        if (timeout <= 0) {
            return;
        }
        long idle = SystemClock.elapsedRealtime() - mLastInteraction;
        // Example: timeout 60000 ms with the last touch 45000 ms ago reposts in 15000 ms; a touch
        // in between moves mLastInteraction, so that run reposts again.
        if (idle < timeout) {
            scheduleInactivityCheck(timeout - idle);
            return;
        }
        if (!isLoggedIn()) {
            // While logged out the check keeps polling at the full period, so the timer is still
            // running after the next login.
            scheduleInactivityCheck(timeout);
            return;
        }
        Logger.d(TAG, "No interaction for " + idle + " ms: logout");
        // In the foreground with a known screen the session ends now; otherwise the flag waits for
        // the return.
        if (mInForeground && mStartedActivity != null) {
            lock(mStartedActivity);
        } else {
            mLockPending = true;
        }
    }

    /**
     * Ends the session now, from the given screen.
     */
    private void lock(Activity activity) {
        mLockPending = false;
        // Resetting the interaction time lets the timer count from the logout, so the next check
        // does not fire again at once.
        mLastInteraction = SystemClock.elapsedRealtime();
        if (!isLoggedIn()) {
            return;
        }
        if (isLoginScreen(activity)) {
            LoadHelper.cleanSession(activity);
        } else {
            LoadHelper.cleanSessionAndLogout(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Window window = activity.getWindow();
        // The instanceof test keeps a window from being wrapped twice; a window with no callback
        // is left alone, as there is nothing to delegate to.
        if (window != null && !(window.getCallback() instanceof InteractionCallback) && window.getCallback() != null) {
            window.setCallback(new InteractionCallback(window.getCallback(), this));
        }
        // The login screen coming up clears a session due to end before it looks at it. Other
        // screens end it once they are started (onActivityStarted).
        if (mLockPending && !mInForeground && isLoginScreen(activity)) {
            // lock clears mLockPending, so the onActivityStarted that follows for this screen does
            // not lock again.
            lock(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedCount++;
        mStartedActivity = activity;
        // Checked only on the move from background to foreground; going between screens inside the
        // app does not re-check.
        if (!mInForeground) {
            mInForeground = true;
            long timeout = inactivityTimeout();
            // The idle time is checked directly, so a timeout that passed while the app was away
            // logs out even if no scheduled check caught it.
            if (timeout > 0 && SystemClock.elapsedRealtime() - mLastInteraction >= timeout && isLoggedIn()) {
                mLockPending = true;
            }
            if (mLockPending) {
                lock(activity);
            }
        }
        // Each start cancels any earlier check and counts a full period from now.
        scheduleInactivityCheck(inactivityTimeout());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The screen the user sees replaces any other started one as the target of a foreground
        // timeout.
        mStartedActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The floor at 0 covers a stop with no counted start, such as an activity started before
        // init registered the callbacks.
        mStartedCount = Math.max(0, mStartedCount - 1);
        if (mStartedActivity == activity) {
            mStartedActivity = null;
        }
        // A configuration change stops and recreates the activity without leaving the app;
        // mInForeground stays true, so the recreated screen does not trigger a lock.
        if (mStartedCount == 0 && !activity.isChangingConfigurations()) {
            mInForeground = false;
            // A mandatory password arms the lock on leaving even when the leaving setting is off.
            if ((ErpPreference.getAutoLogoutAfterLeavingApp(mContext) || isMandatoryPassword()) && isLoggedIn()) {
                Logger.d(TAG, "App left: logout on return");
                mLockPending = true;
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Drops the reference so lock never uses a destroyed screen as its context.
        if (mStartedActivity == activity) {
            mStartedActivity = null;
        }
    }

    /**
     * Passes every window event on unchanged and tells the manager of touches and keys.
     */
    static class InteractionCallback implements Window.Callback {
        private final Window.Callback mWrapped;
        private final LockManager mManager;

        InteractionCallback(Window.Callback wrapped, LockManager manager) {
            mWrapped = wrapped;
            mManager = manager;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // The interaction is recorded before delegating, so events the window consumes still
            // reset the timer.
            mManager.onUserInteraction();
            return mWrapped.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            mManager.onUserInteraction();
            return mWrapped.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            mManager.onUserInteraction();
            return mWrapped.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            mManager.onUserInteraction();
            return mWrapped.dispatchTrackballEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            mManager.onUserInteraction();
            return mWrapped.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            // Accessibility events are passed on without counting as user interaction.
            return mWrapped.dispatchPopulateAccessibilityEvent(event);
        }

        @Override
        public View onCreatePanelView(int featureId) {
            // This and each method below only delegate, so menus, panels, focus and action modes
            // work as they would without the wrapper.
            return mWrapped.onCreatePanelView(featureId);
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return mWrapped.onCreatePanelMenu(featureId, menu);
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return mWrapped.onPreparePanel(featureId, view, menu);
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return mWrapped.onMenuOpened(featureId, menu);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return mWrapped.onMenuItemSelected(featureId, item);
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            mWrapped.onWindowAttributesChanged(attrs);
        }

        @Override
        public void onContentChanged() {
            mWrapped.onContentChanged();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            mWrapped.onWindowFocusChanged(hasFocus);
        }

        @Override
        public void onAttachedToWindow() {
            mWrapped.onAttachedToWindow();
        }

        @Override
        public void onDetachedFromWindow() {
            mWrapped.onDetachedFromWindow();
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
            mWrapped.onPanelClosed(featureId, menu);
        }

        @Override
        public boolean onSearchRequested() {
            return mWrapped.onSearchRequested();
        }

        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return mWrapped.onSearchRequested(searchEvent);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return mWrapped.onWindowStartingActionMode(callback);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return mWrapped.onWindowStartingActionMode(callback, type);
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            mWrapped.onActionModeStarted(mode);
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
            mWrapped.onActionModeFinished(mode);
        }

        @Override
        public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
            mWrapped.onProvideKeyboardShortcuts(data, menu, deviceId);
        }

        @Override
        public void onPointerCaptureChanged(boolean hasCapture) {
            mWrapped.onPointerCaptureChanged(hasCapture);
        }
    }
}
