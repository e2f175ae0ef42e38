package com.bririzo.merp.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.bririzo.merp.BuildConfig;
import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpVersionInfo;
import com.bririzo.merp.util.analytics.AnalyticsProvider;
import com.bririzo.merp.util.analytics.CompositeAnalyticsRouter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.sentry.Sentry;

/**
 * Analytics and error reporting front used all over the app. Whether anything leaves the device
 * follows the user's consent, stored under {@link #getUseAnalyticsKey()} (the key of the settings
 * checkbox); it is off until the user allows it.
 */
public final class AnalyticsUtil {
    private static final String TAG = "AnalyticsUtil";
    private static final String USE_FIREBASE_KEY = "com.bririzo.merp.util.AnalyticsUtil#USE_FIREBASE_KEY";
    static final String PARAM_ACTION = "action";
    static final String PARAM_LABEL = "label";

    private static final AnalyticsUtil sInstance = new AnalyticsUtil();

    private volatile Context mContext;

    private AnalyticsUtil() {
    }

    public static AnalyticsUtil shared() {
        return sInstance;
    }

    /**
     * The preference key of the analytics consent (boolean, default false).
     */
    public static String getUseAnalyticsKey() {
        return USE_FIREBASE_KEY;
    }

    /**
     * Binds the application and sets Firebase Analytics and Crashlytics collection from the
     * stored consent.
     */
    public void init(Application application) {
        mContext = application;
        boolean enabled = isAnalyticsEnabled();
        FirebaseAnalytics.getInstance(application).setAnalyticsCollectionEnabled(enabled);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(enabled);
        crashlytics.setCustomKey("flavor", BuildConfig.FLAVOR);
        crashlytics.setCustomKey("version", BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
    }

    /**
     * The stored consent; false before {@link #init(Application)}.
     */
    public boolean isAnalyticsEnabled() {
        Context context = mContext;
        return context != null && PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(USE_FIREBASE_KEY, false);
    }

    /**
     * Stores the consent and switches Firebase Analytics, Crashlytics and Amplitude at once.
     * Sentry and the process-exit report follow it from the next start.
     */
    public void setAnalyticsEnabled(boolean enabled) {
        Context context = requireContext();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(USE_FIREBASE_KEY, enabled).apply();
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(enabled);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
        AmplitudeAnalytics.INSTANCE.setOptOut(!enabled);
    }

    /**
     * Asks the user whether analytics may be collected and stores the answer. onDone runs after
     * the user answered (not when the dialog is dismissed without an answer).
     *
     * @param onlyIfNotAnswered when true and the user answered before, nothing is asked and
     *                          onDone runs at once
     */
    public void askToUseAnalytics(Activity activity, Runnable onDone, boolean onlyIfNotAnswered) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (mContext == null) {
            mContext = activity.getApplicationContext();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (onlyIfNotAnswered && prefs.contains(USE_FIREBASE_KEY)) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.analytics_consent_title)
                .setMessage(R.string.analytics_consent_message)
                .setPositiveButton(R.string.analytics_consent_allow, (dialog, which) -> {
                    setAnalyticsEnabled(true);
                    if (onDone != null) {
                        onDone.run();
                    }
                })
                .setNegativeButton(R.string.analytics_consent_decline, (dialog, which) -> {
                    setAnalyticsEnabled(false);
                    if (onDone != null) {
                        onDone.run();
                    }
                })
                .show();
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return FirebaseAnalytics.getInstance(requireContext());
    }

    /**
     * Logs an event: through the analytics router once it exists, straight to Firebase before.
     */
    public void logEvent(String category, String action, String label) {
        Logger.d(TAG, "Event " + category + " / " + action + " / " + label);
        Context context = mContext;
        if (context == null) {
            return;
        }
        CompositeAnalyticsRouter router = AnalyticsProvider.INSTANCE.getRouter();
        if (router != null) {
            Map<String, Object> params = new HashMap<>();
            params.put(PARAM_ACTION, action);
            params.put(PARAM_LABEL, label);
            router.logEvent(category, params);
        } else {
            Bundle params = new Bundle();
            params.putString(PARAM_ACTION, action);
            params.putString(PARAM_LABEL, label);
            FirebaseAnalytics.getInstance(context).logEvent(category, params);
        }
    }

    /**
     * Logs an error locally; with consent it goes to Crashlytics and, when Sentry runs, to Sentry.
     */
    public void logError(String message, Throwable throwable) {
        Logger.e(TAG, message, throwable);
        if (!isAnalyticsEnabled()) {
            return;
        }
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(String.valueOf(message));
        if (throwable != null) {
            crashlytics.recordException(throwable);
        }
        if (Sentry.isEnabled()) {
            if (throwable != null) {
                Sentry.captureException(throwable, scope -> scope.setExtra("message", String.valueOf(message)));
            } else {
                Sentry.captureMessage(String.valueOf(message), io.sentry.SentryLevel.ERROR);
            }
        }
    }

    /**
     * A breadcrumb: logged locally and, with consent, kept in the Crashlytics log.
     */
    public void log(String message) {
        Logger.d(TAG, message);
        if (isAnalyticsEnabled()) {
            FirebaseCrashlytics.getInstance().log(String.valueOf(message));
        }
    }

    /**
     * Puts the server version of the stored session into the Firebase user properties and the
     * Crashlytics keys.
     */
    public void setOdooVersionKey() {
        Context context = mContext;
        if (context == null) {
            return;
        }
        ErpVersionInfo info = ErpPreference.getVersionInfo(context);
        if (info == null) {
            return;
        }
        String version = String.valueOf(info.getApiVersion());
        FirebaseAnalytics.getInstance(context).setUserProperty("odoo_version", version);
        FirebaseCrashlytics.getInstance().setCustomKey("odoo_version", version + " " + info.getPrettyName());
    }

    /**
     * Checks that the installed package is signed with one of the release certificates listed in
     * the string resource {@code app_signature_sha256} (SHA-256 of the certificate, hex, colons
     * optional, several separated by commas). A package signed otherwise, or whose signature
     * cannot be read, is reported as an error event. The check does not block the screen.
     *
     * @return true when the signature matches
     */
    public static boolean validateSignature(Activity activity) {
        List<String> expected = new ArrayList<>();
        for (String part : activity.getString(R.string.app_signature_sha256).split(",")) {
            String normalized = normalizeFingerprint(part);
            if (!normalized.isEmpty()) {
                expected.add(normalized);
            }
        }
        List<String> actual;
        try {
            actual = readSignerFingerprints(activity);
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            shared().logError("Unable to read the package signature.", e);
            shared().logEvent("SECURITY", "Signature check", "unreadable");
            return false;
        }
        boolean valid = !actual.isEmpty();
        for (String fingerprint : actual) {
            if (!expected.contains(fingerprint)) {
                valid = false;
                break;
            }
        }
        if (!valid) {
            Logger.e(TAG, "Package signature does not match: " + actual, null);
            shared().logEvent("SECURITY", "Invalid signature", String.join(",", actual));
        }
        return valid;
    }

    /**
     * SHA-256 fingerprints (upper-case hex, no separators) of the certificates the installed
     * package is signed with now.
     */
    @SuppressWarnings("deprecation")
    static List<String> readSignerFingerprints(Context context)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        PackageManager pm = context.getPackageManager();
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = info.signingInfo;
            if (signingInfo == null) {
                signatures = new Signature[0];
            } else if (signingInfo.hasMultipleSigners()) {
                signatures = signingInfo.getApkContentsSigners();
            } else {
                // The history runs from the original certificate to the current one: only the
                // current one signs the package now.
                Signature[] history = signingInfo.getSigningCertificateHistory();
                signatures = history == null || history.length == 0
                        ? new Signature[0] : new Signature[]{history[history.length - 1]};
            }
        } else {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            signatures = info.signatures == null ? new Signature[0] : info.signatures;
        }
        List<String> fingerprints = new ArrayList<>();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Signature signature : signatures) {
            byte[] hash = digest.digest(signature.toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02X", b));
            }
            fingerprints.add(hex.toString());
        }
        return fingerprints;
    }

    private static String normalizeFingerprint(String fingerprint) {
        return fingerprint.replace(":", "").replaceAll("\\s", "").toUpperCase(Locale.US);
    }

    private Context requireContext() {
        Context context = mContext;
        if (context == null) {
            throw new IllegalStateException("AnalyticsUtil.init was not called");
        }
        return context;
    }
}
