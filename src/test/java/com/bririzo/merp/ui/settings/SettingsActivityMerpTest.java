/*
 * Logs in, opens the home screen, picks its settings menu item and checks that the intent it
 * starts targets SettingsActivityMerp. The test then builds that activity from the same intent,
 * counts the headers in its list and opens the licence header. setUp gives each test a new ERP
 * server reporting "16.0" and a licence server, and tearDown stops both, so the login and licence
 * state always start fresh.
 */
package com.bririzo.merp.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * The full client's settings, opened from its home's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityMerpTest {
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

    @Test
    public void homeMenuOpensSettingsWhoseScreensOpen() {
        NewSettingsActivityTest.logIn(mServer);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs the work queued on the main looper while the home started, so the menu click meets
        // a fully set-up screen.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).clickMenuItem(R.id.action_settings);

        // This build's home is the warehouse one, so the full client opens the mERP settings.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivityMerp.class.getName(), intent.getComponent().getClassName());
        SettingsActivityMerp settings = Robolectric.buildActivity(SettingsActivityMerp.class, intent).setup().get();
        ListView headers = settings.findViewById(android.R.id.list);
        // The settings list has six headers.
        assertEquals(6, headers.getAdapter().getCount());

        // openHeader counts from zero, so 3 is the fourth header, the licence screen. Right after
        // a plain login it must offer ACTIVATE_BUTTON and not DEACTIVATE_BUTTON.
        PreferenceFragment licence = NewSettingsActivityTest.openHeader(settings, 3);
        assertNull(licence.findPreference("DEACTIVATE_BUTTON"));
        assertNotNull(licence.findPreference("ACTIVATE_BUTTON"));
    }
}
