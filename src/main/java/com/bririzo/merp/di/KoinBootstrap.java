package com.bririzo.merp.di;

import android.app.Activity;
import android.app.Application;

import com.bririzo.merp.util.ForegroundActivityTracker;
import com.bririzo.merp.util.Logger;

import org.koin.core.Koin;
import org.koin.core.KoinApplication;
import org.koin.core.context.GlobalContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the process-wide Koin container. The graph holds the Application as property
 * {@link #PROPERTY_APPLICATION}; {@link #observeTeamModeResume()} keeps the time the app last came
 * back to the foreground in {@link #PROPERTY_LAST_RESUME}.
 */
public final class KoinBootstrap {
    private static final String TAG = "KoinBootstrap";
    public static final String PROPERTY_APPLICATION = "application";
    public static final String PROPERTY_LAST_RESUME = "team_mode_last_resume";

    private static ForegroundActivityTracker.Listener sResumeListener;

    private KoinBootstrap() {
    }

    /**
     * Starts Koin once per process; later calls keep the running container.
     */
    public static synchronized void bootstrap(Application application) {
        if (GlobalContext.INSTANCE.getOrNull() != null) {
            return;
        }
        Map<String, Object> properties = new HashMap<>();
        properties.put(PROPERTY_APPLICATION, application);
        KoinApplication koinApplication = KoinApplication.Companion.init();
        koinApplication.properties(properties);
        GlobalContext.INSTANCE.startKoin(koinApplication);
    }

    /**
     * Records each return of the app to the foreground in the container. Must follow
     * {@link #bootstrap(Application)}; a second call does nothing.
     *
     * @throws IllegalStateException when Koin is not started
     */
    public static synchronized void observeTeamModeResume() {
        final Koin koin = GlobalContext.INSTANCE.getOrNull();
        if (koin == null) {
            throw new IllegalStateException("KoinBootstrap.bootstrap must run first");
        }
        if (sResumeListener != null) {
            return;
        }
        sResumeListener = new ForegroundActivityTracker.Listener() {
            @Override
            public void onAppForeground(Activity activity) {
                Koin current = GlobalContext.INSTANCE.getOrNull();
                if (current != null) {
                    current.setProperty(PROPERTY_LAST_RESUME, System.currentTimeMillis());
                }
                Logger.d(TAG, "App resumed in " + activity.getClass().getSimpleName());
            }

            @Override
            public void onAppBackground() {
            }
        };
        ForegroundActivityTracker.INSTANCE.addListener(sResumeListener);
    }
}
