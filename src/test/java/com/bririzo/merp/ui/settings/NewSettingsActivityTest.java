package com.bririzo.merp.ui.settings;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * S7: the warehouse home's settings, each screen opened from its header as a user opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class NewSettingsActivityTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    /**
     * Logs in as admin; the home screen the login opened is left unstarted.
     */
    static void logIn(ErpServer server) {
        SwitchUserActivity launcher = TestSupport.logIn(server, "admin", "admin");
        assertNotNull(shadowOf(launcher).getNextStartedActivity());
    }

    /**
     * Clicks the header at the position and returns the settings fragment it shows.
     */
    static PreferenceFragment openHeader(Activity settings, int position) {
        ListView headers = settings.findViewById(android.R.id.list);
        headers.performItemClick(headers.getAdapter().getView(position, null, headers), position, position);
        Activity screen = settings;
        Intent next = shadowOf(settings).getNextStartedActivity();
        if (next != null) {
            screen = Robolectric.buildActivity(settings.getClass(), next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        screen.getFragmentManager().executePendingTransactions();
        for (android.app.Fragment fragment : screen.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) {
                return (PreferenceFragment) fragment;
            }
        }
        throw new AssertionError("Header " + position + " shows no settings");
    }

    /**
     * Clicks the shown preference with the key, as a tap on its row does.
     */
    static void clickPreference(PreferenceFragment screen, String key) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No preference " + key + " on screen");
    }

    @Test
    public void analyticsConsentIsStoredAndSwitchesCrashReports() {
        logIn(mServer);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        PreferenceActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();

        PreferenceFragment analytics = openHeader(settings, 0);
        clickPreference(analytics, "com.bririzo.merp.util.AnalyticsUtil#USE_FIREBASE_KEY");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertTrue(prefs.getBoolean("com.bririzo.merp.util.AnalyticsUtil#USE_FIREBASE_KEY", false));
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
    }
}
