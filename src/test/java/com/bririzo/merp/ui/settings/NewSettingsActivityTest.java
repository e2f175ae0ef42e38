/*
 * Drives NewSettingsActivity, a PreferenceActivity whose headers each open a PreferenceFragment.
 * Each test starts both servers, logs in either through TestSupport or through the launcher form
 * in logInAndClose, and builds the settings screen. It then opens a header by position and clicks
 * preferences by key through the list adapter, as a tap would. The tests check stored preferences,
 * the crash-report switch, the session ending on return or after inactivity, and how the licence
 * and update screens react when the licence server refuses.
 */
package com.bririzo.merp.ui.settings;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.enterprise.VentorLicensePreference;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.ValueHelper;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * The warehouse home's settings, each screen opened from its header as a user opens it.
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
        // Consuming the home intent keeps it from being read later as a start made by the screens
        // under test.
        assertNotNull(shadowOf(launcher).getNextStartedActivity());
    }

    /**
     * Clicks the header at the position and returns the settings fragment it shows.
     */
    static PreferenceFragment openHeader(Activity settings, int position) {
        ListView headers = settings.findViewById(android.R.id.list);
        // The adapter builds a fresh view for the header, so the click works without the list
        // being laid out.
        headers.performItemClick(headers.getAdapter().getView(position, null, headers), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // The click commits a fragment transaction; idling the looper and then executing pending
        // transactions makes the fragment present before the search.
        settings.getFragmentManager().executePendingTransactions();
        // The first PreferenceFragment the manager lists is returned.
        for (android.app.Fragment fragment : settings.getFragmentManager().getFragments()) {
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
        // Only items the adapter currently lists can be clicked; a preference that is not listed
        // ends in the AssertionError.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                // Idling after the click runs anything posted to the main thread, so a change the
                // click makes is in place before the caller checks.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No preference " + key + " on screen");
    }

    @Test
    public void analyticsConsentIsStoredAndSwitchesCrashReports() {
        logIn(mServer);
        // Collection is switched off first, so a later true can come only from turning on the
        // consent preference.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        PreferenceActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();

        PreferenceFragment analytics = openHeader(settings, 0);
        clickPreference(analytics, "com.bririzo.merp.util.AnalyticsUtil#USE_FIREBASE_KEY");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The key string is read literally from the default shared preferences.
        assertTrue(prefs.getBoolean("com.bririzo.merp.util.AnalyticsUtil#USE_FIREBASE_KEY", false));
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
    }

    @Test
    public void notificationsSwitchIsStored() {
        logIn(mServer);
        PreferenceActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();

        PreferenceFragment notifications = openHeader(settings, 1);
        // A single click is expected to turn notifications off, as the assert on ErpPreference
        // shows.
        clickPreference(notifications, "ENABLE_NOTIFIC");

        assertFalse(ErpPreference.isNotificationsEnabled(settings));
    }

    @Test
    public void mandatoryPasswordEndsSessionWhenAppComesBack() {
        // The launcher is logged in and destroyed first, so the settings screen is the only
        // activity that goes to the background and comes back.
        ActivityController<SwitchUserActivity> launcher = logInAndClose(mServer);
        ActivityController<NewSettingsActivity> controller = Robolectric.buildActivity(NewSettingsActivity.class).setup();
        PreferenceFragment secure = openHeader(controller.get(), 2);
        clickPreference(secure, "MANDATORY_ENTERING_PASSWORD");
        assertTrue(ErpPreference.isMandatoryPassword(controller.get()));

        // The user leaves the app and comes back to it.
        controller.pause().stop();
        // Stopping alone keeps the session: its id is still set while the app is in the
        // background.
        assertFalse(ValueHelper.isEmpty(ErpService.getInstance().getSession().getSessionId()));
        // Coming back with the mandatory password on is what ends the session and starts the login
        // screen.
        controller.restart().start().resume();

        waitFor("the login screen", () -> {
            // peek leaves the intent queued, so it can be taken and checked after the wait.
            Intent next = shadowOf(controller.get()).peekNextStartedActivity();
            return next != null;
        });
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SwitchUserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ValueHelper.isEmpty(ErpService.getInstance().getSession().getSessionId()));
    }

    @Test
    public void inactivityTimerEndsSessionWhileTheAppIsLeftUntouched() {
        logInAndClose(mServer);
        ActivityController<NewSettingsActivity> controller = Robolectric.buildActivity(NewSettingsActivity.class).setup();
        PreferenceFragment secure = openHeader(controller.get(), 2);
        clickPreference(secure, ErpPreference.INACTIVITY_TIMER);
        android.app.AlertDialog choice = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView entries = choice.getListView();
        // Entry 1 of the choice list is picked; the assert that follows shows it stores a 60000 ms
        // timer.
        entries.performItemClick(entries.getAdapter().getView(1, null, entries), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Long.valueOf(60000L), ErpPreference.getInactivityTimer(controller.get()));

        // Back on another screen, the user leaves the device untouched for a minute.
        controller.pause().stop().destroy();
        // The inactivity check runs on AboutActivity, a screen other than settings.
        Activity about = Robolectric.buildActivity(com.bririzo.merp.ui.about.AboutActivity.class).setup().get();
        // After 30 of the 60000 ms nothing has started yet; a further 31 seconds brings the total
        // to 61 s, just past the limit.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        assertNull(shadowOf(about).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));

        waitFor("the login screen", () -> shadowOf(about).peekNextStartedActivity() != null);
        assertEquals(SwitchUserActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ValueHelper.isEmpty(ErpService.getInstance().getSession().getSessionId()));
    }

    @Test
    public void licenceManagerOffersPurchaseOnlyAndTheServerRefusesTheKey() {
        logIn(mServer);
        PreferenceActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();

        PreferenceFragment licence = openHeader(settings, 3);
        // Without an active licence the deactivate preference is absent, leaving only the activate
        // one.
        assertNull(licence.findPreference("DEACTIVATE_BUTTON"));
        clickPreference(licence, "ACTIVATE_BUTTON");

        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        ((EditText) shadowOf(dialog).getView()).setText("KEY-1234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String refusal = settings.getString(R.string.toast_not_valid_product);
        // The licence server refuses the key, and the screen shows the not-valid-product toast.
        waitFor("the refusal", () -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", VentorLicensePreference.getLicense(settings));
        // The licence server's call log shows that the app asked for products.
        assertTrue(mLicenceServer.getCalls().stream().anyMatch(call -> call.contains("/products")));
    }

    @Test
    public void updateCheckIsOffWhileAutoUpdateAndEndsInRefusal() {
        logIn(mServer);
        PreferenceActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();

        PreferenceFragment update = openHeader(settings, 4);
        // While auto update is on the manual check is disabled; clicking UPDATE_APP turns auto
        // update off and enables the check.
        assertFalse(update.findPreference("CHECK_UPDATE_BUTTON").isEnabled());
        clickPreference(update, "UPDATE_APP");
        assertFalse(ErpPreference.isUpdateApp(settings));
        assertTrue(update.findPreference("CHECK_UPDATE_BUTTON").isEnabled());
        // Holding the latest dialog before the click lets the test prove that no new dialog
        // appears after it.
        android.app.Dialog before = ShadowAlertDialog.getLatestDialog();
        clickPreference(update, "CHECK_UPDATE_BUTTON");

        String refusal = settings.getString(R.string.toast_not_valid_product);
        waitFor("the refusal", () -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        // No update dialog: the refusal leaves nothing to download.
        assertSame(before, ShadowAlertDialog.getLatestDialog());
        assertFalse(settings.isFinishing());
    }

    /**
     * Logs in through the launcher's form and closes the launcher as Android does once it has
     * finished.
     */
    static ActivityController<SwitchUserActivity> logInAndClose(ErpServer server) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<SwitchUserActivity> controller = Robolectric.buildActivity(SwitchUserActivity.class, intent).setup();
        SwitchUserActivity launcher = controller.get();
        ((EditText) launcher.findViewById(R.id.server_url)).setText(server.getUrl());
        launcher.findViewById(R.id.btn_load_databases).performClick();
        Spinner databases = launcher.findViewById(R.id.database);
        waitFor("the database list", () -> databases.getCount() > 0);
        ((EditText) launcher.findViewById(R.id.login)).setText("admin");
        ((EditText) launcher.findViewById(R.id.password)).setText("admin");
        launcher.findViewById(R.id.btn_login).performClick();
        // The launcher finishing marks the login as done.
        waitFor("the login", launcher::isFinishing);
        assertNotNull(shadowOf(launcher).getNextStartedActivity());
        // pause, stop and destroy run the lifecycle Android applies to a finished activity; the
        // controller is returned already destroyed.
        return controller.pause().stop().destroy();
    }
}
