/*
 * Checks that the EMDK operations screen hides its camera scan menu item. It runs against a test
 * ERP server at version 16.0 and a licence server, logged in as admin.
 */
package com.bririzo.merp.ui.warehouse;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * The operations screen of EMDK devices leaves scanning to the hardware scanner.
 */
@RunWith(RobolectricTestRunner.class)
public class WarehouseOperationsEMDKActivityTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    @Before
    public void setUp() throws Exception {
        // Both servers start, and the login follows, before any activity is built, so the screen
        // finds a session when it opens.
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        TestSupport.logIn(mServer, "admin", "admin");
    }

    @After
    public void tearDown() {
        // Each test starts its own servers, so both are stopped here to leave none running into
        // the next test.
        mServer.stop();
        mLicenceServer.stop();
    }

    @Test
    public void hidesTheCameraScan() {
        // setup() takes the activity through create, start, resume and visible, so its options
        // menu is built before the shadow reads it.
        WarehouseOperationsEMDKActivity activity = Robolectric.buildActivity(WarehouseOperationsEMDKActivity.class).setup().get();

        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.id_menu_scan).isVisible());
    }
}
