/*
 * Reports how earlier runs of the app ended abnormally, using the exit records Android 11 and
 * later keep. runAsync starts report on a low-priority background thread. report reads up to
 * MAX_EXITS records and keeps those newer than the timestamp stored in the preferences. It stores
 * the newest timestamp seen, then, only when enabled, logs each abnormal exit and sends it to
 * Sentry. isAbnormal picks the reasons to report, and reasonName turns a reason code into the
 * label used in messages and tags.
 */
package com.bririzo.merp.util.exitinfo;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.bririzo.merp.util.Logger;

import java.util.ArrayList;
import java.util.List;

import io.sentry.Sentry;
import io.sentry.SentryLevel;

/**
 * Reports how earlier runs of the app ended abnormally (crash, native crash, ANR, killed for low
 * memory or excessive resource use, failed start), as Android 11+ keeps them. Each exit is reported
 * once: the time of the newest exit seen is stored. When reporting is allowed the exits go to the
 * log and, while Sentry runs, to Sentry; when not, they are only marked as seen.
 */
public final class ProcessExitReporter {
    private static final String TAG = "ProcessExitReporter";
    static final String KEY_LAST_EXIT_TIMESTAMP = "ProcessExitReporter.LAST_EXIT_TIMESTAMP";
    /**
     * The limit passed to getHistoricalProcessExitReasons: if more exits happened since the last
     * run than it returns, the ones left out are never looked at.
     */
    static final int MAX_EXITS = 16;

    private ProcessExitReporter() {
    }

    /**
     * Reads and reports the exits on a background thread. Does nothing before Android 11.
     */
    public static void runAsync(Context context, SharedPreferences prefs, boolean enabled) {
        // ApplicationExitInfo and getHistoricalProcessExitReasons only exist from Android 11 (R)
        // on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        // The thread keeps the application context, not a possibly shorter-lived one such as an
        // activity.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread thread = new Thread(() -> {
            try {
                report(appContext, prefs, enabled);
            } catch (RuntimeException e) {
                // Any runtime failure ends up only in the log, so the background thread cannot
                // take the app down.
                Logger.e(TAG, "Unable to read process exit reasons", e);
            }
        }, "process-exit-reporter");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * @return the abnormal exits newer than the last run's
     */
    @RequiresApi(Build.VERSION_CODES.R)
    static synchronized List<ApplicationExitInfo> report(Context context, SharedPreferences prefs, boolean enabled) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ApplicationExitInfo> newAbnormal = new ArrayList<>();
        if (am == null) {
            return newAbnormal;
        }
        // A pid of 0 asks for the exits of every process of this package.
        List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(context.getPackageName(), 0, MAX_EXITS);
        // With no stored value (0), the first run treats every returned exit as new.
        long lastSeen = prefs.getLong(KEY_LAST_EXIT_TIMESTAMP, 0L);
        long newest = lastSeen;
        for (ApplicationExitInfo exit : exits) {
            // Example: stored 1000, exits at 1500 (crash), 1200 (exit_self) and 900; the exit at
            // 900 is skipped, newest becomes 1500, and only the crash is reported.
            if (exit.getTimestamp() <= lastSeen) {
                continue;
            }
            // Normal exits also move newest forward, so they are not looked at again either.
            newest = Math.max(newest, exit.getTimestamp());
            if (isAbnormal(exit.getReason())) {
                newAbnormal.add(exit);
            }
        }
        // The timestamp is saved before the enabled check, so exits seen while reporting is off
        // are marked as seen and never reported later.
        if (newest != lastSeen) {
            prefs.edit().putLong(KEY_LAST_EXIT_TIMESTAMP, newest).apply();
        }
        if (!enabled) {
            return newAbnormal;
        }
        for (ApplicationExitInfo exit : newAbnormal) {
            String message = "Process " + exit.getProcessName() + " (pid " + exit.getPid() + ") ended: "
                    + reasonName(exit.getReason()) + ", status " + exit.getStatus()
                    + ", importance " + exit.getImportance()
                    + (exit.getDescription() == null ? "" : ", " + exit.getDescription());
            Logger.w(TAG, message);
            if (Sentry.isEnabled()) {
                Sentry.captureMessage(message, SentryLevel.WARNING, scope -> {
                    scope.setTag("exit_reason", reasonName(exit.getReason()));
                    scope.setExtra("exit_timestamp", String.valueOf(exit.getTimestamp()));
                    // PSS and RSS as the API reports them, in kilobytes.
                    scope.setExtra("pss_kb", String.valueOf(exit.getPss()));
                    scope.setExtra("rss_kb", String.valueOf(exit.getRss()));
                });
            }
        }
        return newAbnormal;
    }

    /**
     * Signaled, self-initiated and user-requested exits, and any other reason, count as normal.
     */
    static boolean isAbnormal(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_CRASH:
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
            case ApplicationExitInfo.REASON_ANR:
            case ApplicationExitInfo.REASON_LOW_MEMORY:
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return true;
            default:
                return false;
        }
    }

    static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_CRASH:
                return "crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "native_crash";
            case ApplicationExitInfo.REASON_ANR:
                return "anr";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "low_memory";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "excessive_resource_usage";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "initialization_failure";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "signaled";
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "exit_self";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "user_requested";
            // Unknown codes keep their number, as "reason_" followed by the code.
            default:
                return "reason_" + reason;
        }
    }
}
