/*
 * Logs in against a 6.1 server and checks how the app behaves on that version. After login it
 * confirms the menu service is the v6 one. It then builds a HomeActivity, waits until its toolbar
 * menu is populated and checks that the preferences item is hidden. Last, it opens the Contacts
 * root menu through TreeViewDatasetFragmentTest's helpers and checks the rows the list shows. Both
 * servers start in setUp; the login runs inside the test itself.
 */
package com.bririzo.merp.remote.v6;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.home.HomeActivity;

import org.robolectric.Robolectric;

import java.time.Duration;

import com.bririzo.merp.TestSupport;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.ui.action.ClientActionActivity;
import com.bririzo.merp.ui.action.fragments.impl.TreeViewDatasetFragmentTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * Against a server that reports 6.1, the v6 services serve the home's menus and a menu
 * action's list.
 */
@RunWith(RobolectricTestRunner.class)
public class ErpV6MenuServiceTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("6.1");
        mLicenceServer = TestSupport.startLicenceServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    @Test
    public void homeAndMenuActionOnVersion6() {
        // The login's home intent is consumed and dropped; the home screen is built directly below
        // instead.
        shadowOf(TestSupport.logIn(mServer, "admin", "admin")).getNextStartedActivity();
        assertTrue(ErpService.getInstance().getMenuService() instanceof ErpV6MenuService);

        // The home's preferences item is hidden on 6.x.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        // The toolbar menu is still empty when setup returns, so each poll also advances the main
        // looper's clock by 100 ms to run delayed work before checking the menu size.
        waitFor("the options menu", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return home.getToolBar().getMenu().size() > 0;
        });
        assertFalse(home.getToolBar().getMenu().findItem(R.id.action_preferences).isVisible());

        ClientActionActivity activity = TreeViewDatasetFragmentTest.openRootMenu("Contacts");
        // waitForList blocks until the action's list view is shown for the opened menu.
        ListView list = TreeViewDatasetFragmentTest.waitForList(activity);

        // Exact rows in order, so an extra, missing or reordered contact fails the check.
        assertEquals(List.of("Azure Interior", "Deco Addict", "Gemini Furniture"), TreeViewDatasetFragmentTest.rows(list));
    }
}
