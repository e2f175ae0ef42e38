/*
 * Starts process-wide services in one fixed order when the app process starts. Logging, Sentry and
 * report uploads come first, then the DI graph and the singletons that later steps read:
 * ErpService must be initialised before its session is queried. Cached data, locking, preferences
 * and image loading follow. The last block builds the analytics router, whose context suppliers
 * read the live session and preferences each time they are called; any throw there is logged
 * instead of escaping onCreate. The Sentry initializer is kept in a field so other code can reach
 * it through the getter.
 */
package com.bririzo.merp;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.FirebasePerformance;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.bririzo.merp.di.KoinBootstrap;
import com.bririzo.merp.emdk.MerpEMDKProvider;
import com.bririzo.merp.enterprise.DeviceUtil;
import com.bririzo.merp.enterprise.edd.VentorAppService;
import com.bririzo.merp.orm.DatabaseTools;
import com.bririzo.merp.orm.UserService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.ui.util.LockManager;
import com.bririzo.merp.ui.warehouse.analytics.ia.IaSessionTracker;
import com.bririzo.merp.ui.warehouse.analytics.ia.SharedPrefsIaAbandonedSessionStore;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.util.AmplitudeAnalytics;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.ForegroundActivityTracker;
import com.bririzo.merp.util.LoadHelper;
import com.bririzo.merp.util.Logger;
import com.bririzo.merp.util.ReportRecordingService;
import com.bririzo.merp.util.SentryClientImpl;
import com.bririzo.merp.util.SentryInitializer;
import com.bririzo.merp.util.TimberDelegate;
import com.bririzo.merp.util.ValueHelper;
import com.bririzo.merp.util.VolleyHelper;
import com.bririzo.merp.util.analytics.AmplitudeEventTracker;
import com.bririzo.merp.util.analytics.AnalyticsContextProvider;
import com.bririzo.merp.util.analytics.AnalyticsProvider;
import com.bririzo.merp.util.analytics.CompositeAnalyticsRouter;
import com.bririzo.merp.util.analytics.FirebaseEventTracker;
import com.bririzo.merp.util.cache.CacheCleanupManagerImpl;
import com.bririzo.merp.util.exitinfo.ProcessExitReporter;
import com.bririzo.merp.util.report.PendingReportUploader;
import com.bririzo.merp.util.report.ReportSubmitService;

import java.util.ArrayList;
import java.util.List;

public class VentorApplication extends Application {
    private SentryInitializer sentryInitializer;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before every other step so that log calls made during the rest of startup already go
        // through the Timber delegate.
        Logger.setDelegate(new TimberDelegate());

        // Register lifecycle callbacks to track the foreground Activity.
        ForegroundActivityTracker.INSTANCE.register(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The analytics opt-in defaults to false, so a fresh install starts with Sentry analytics
        // off. The same flag is passed to ProcessExitReporter further down, so both follow one
        // user choice.
        boolean sentryAnalyticsEnabled = prefs.getBoolean(AnalyticsUtil.getUseAnalyticsKey(), false);
        initSentry(sentryAnalyticsEnabled);
        PendingReportUploader.runAsync(this);
        // Boot cleanup runs asynchronously.
        initCacheCleanupManager(prefs);
        ReportRecordingService.createNotificationChannel(this);
        ReportSubmitService.createNotificationChannel(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Initialize the DI graph.
        KoinBootstrap.bootstrap(this);
        KoinBootstrap.observeTeamModeResume();

        AnalyticsUtil.shared().init(this);

        ProcessExitReporter.runAsync(this, prefs, sentryAnalyticsEnabled);

        VentorAppService.init(this);

        CacheDataHelper.init(this);

        ErpService.init(this);

        DatabaseTools.init(this);

        FieldsProvider.init(this);

        // Apply Sentry user and tags if session is already valid (cold restart)
        if (!ValueHelper.isEmpty(ErpService.getInstance().getSession().getSessionId())) {
            LoadHelper.applyPostLoginSentryTags(this);
        }

        // Subscribe or unsubscribe to the news topic
        if (ErpPreference.isNotificationsEnabled(this)) {
            FirebaseMessaging.getInstance().subscribeToTopic("news");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("news");
        }

        // Cached data loading
        UserService.getUserAccount(this);

        new LockManager(this).init();

        // Contrast mode is turned on only on EMDK-capable devices whose preferences have never
        // held the key, so a user's later choice of false survives every restart.
        if (MerpEMDKProvider.isEMDKSupported() && !prefs.contains("activate_contrast_mode")) {
            prefs.edit().putBoolean("activate_contrast_mode", true).apply();
        }

        // Reset sync settings
        ErpPreference.setSyncInProgress(this, "SYNC_CALENDAR_IN_PROGRESS", false);
        ErpPreference.setSyncInProgress(this, "SYNC_CONTACTS_IN_PROGRESS", false);

        initImageLoader();

        VolleyHelper.init(getApplicationContext());

        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);

        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // Only use Amplitude for stable builds
            if (versionName != null && versionName.matches("^\\d+\\.\\d+\\.\\d+$")) {
                // A name such as 3.1.6 matches the pattern, while 3.1.6-rc1 or 3.1 does not, so
                // Amplitude stays uninitialised for those builds.
                AmplitudeAnalytics.INSTANCE.init(this);
            }

            // Each supplier is evaluated on demand, so user id, customer id, server URL and
            // database reflect the session when an event is sent, not at startup. A user id of 0
            // or less and an empty customer id are both reported as null.
            AnalyticsContextProvider contextProvider = new AnalyticsContextProvider(
                    this,
                    () -> {
                        int uid = ErpService.getInstance().getSession().getUserId();
                        return uid > 0 ? String.valueOf(uid) : null;
                    },
                    () -> {
                        String cid = ErpPreference.getCustomerId(VentorApplication.this);
                        return cid.isEmpty() ? null : cid;
                    },
                    () -> BuildConfig.VERSION_NAME,
                    () -> ErpPreference.getServerUrl(VentorApplication.this),
                    () -> ErpService.getInstance().getSession().getDb()
            );

            List trackers = new ArrayList<>();
            trackers.add(new FirebaseEventTracker(FirebaseAnalytics.getInstance(this)));
            // Amplitude gets a tracker only when getAmplitude returns non-null, which the version
            // check above may have prevented; Firebase is always added.
            if (AmplitudeAnalytics.INSTANCE.getAmplitude() != null) {
                trackers.add(new AmplitudeEventTracker(AmplitudeAnalytics.INSTANCE.getAmplitude()));
            }
            CompositeAnalyticsRouter router = new CompositeAnalyticsRouter(trackers, contextProvider);
            AnalyticsProvider.INSTANCE.setRouter(router);
            router.refreshUserProperties(VentorApplication.this);
            // Recover an IA session left abandoned by a previous process.
            IaSessionTracker.recoverAbandonedSession(
                    new SharedPrefsIaAbandonedSessionStore(this), router);
        } catch (Throwable e) {
            // Catching Throwable keeps any analytics setup failure from ending onCreate
            // abnormally. Steps after the failing one in this block are skipped, and the error
            // goes to AnalyticsUtil, which was initialised earlier.
            AnalyticsUtil.shared().logError("Init Amplitude exception", e);
        }
    }

    /**
     * Returns null until onCreate has reached initSentry.
     */
    public SentryInitializer getSentryInitializer() {
        return sentryInitializer;
    }

    /**
     * Builds the Sentry client from BuildConfig values and a generated device id; analyticsEnabled
     * is forwarded unchanged to SentryInitializer.init.
     */
    private void initSentry(boolean analyticsEnabled) {
        SentryClientImpl client = new SentryClientImpl(this);
        sentryInitializer = new SentryInitializer(client);
        SentryInitializer.BuildInfo buildInfo = new SentryInitializer.BuildInfo(
                BuildConfig.SENTRY_DSN,
                BuildConfig.FLAVOR,
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE,
                BuildConfig.DEBUG
        );
        String deviceId = DeviceUtil.generateDeviceId(this);
        sentryInitializer.init(analyticsEnabled, buildInfo, deviceId);
    }

    /**
     * Sets up the global ImageLoader singleton with memory-only caching: cacheOnDisc(false) means
     * loaded images are not written to disk.
     */
    private void initImageLoader() {
        // Initialise ImageLoader with configuration.
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Create default options which will be used for every
        //  DisplayImageLoader#displayImage(...) call if no options will be passed to this method
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(false)
                .build();
        final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        imageLoader.init(config);
    }

    /**
     * The SDK level and a clock are passed in rather than read inside the manager, and onCreate
     * does not wait for the cleanup to finish.
     */
    private void initCacheCleanupManager(final SharedPreferences prefs) {
        new CacheCleanupManagerImpl(
                this,
                prefs,
                Build.VERSION.SDK_INT,
                System::currentTimeMillis
        ).runBootCleanupAsync();
    }
}
