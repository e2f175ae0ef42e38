/*
 * Starts a test ERP server and licence server, logs in as admin, then builds the dashboard and
 * checks that its grid holds one tile ending in "Warehouse" whose click starts
 * ClientActionActivity. setUp gives each test fresh servers and tearDown stops both.
 */
package com.bririzo.merp.ui.dashboard;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.action.ClientActionActivity;
import com.bririzo.merp.ui.action.FormTestSupport;
import com.bririzo.merp.ui.login.SwitchUserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * The dashboard lists the menus under "Dashboards"; a tile runs its menu's action.
 */
@RunWith(RobolectricTestRunner.class)
public class DashBoardActivityTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        SwitchUserActivity launcher = TestSupport.logIn(mServer, "admin", "admin");
        // Takes the activity the login started off the queue of started activities, so it is not
        // read later as one the dashboard started.
        shadowOf(launcher).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    @Test
    public void tileOpensItsAction() {
        DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
        GridView grid = dashboard.findViewById(R.id.list_items);
        // The grid can have no adapter or no items right after setup, so the test polls for at
        // least one tile and only then asserts the exact count of one.
        waitFor("the dashboards", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertEquals(1, grid.getAdapter().getCount());
        TextView tile = (TextView) grid.getAdapter().getView(0, null, grid);
        // Uses endsWith rather than equals, so text before the menu name still passes; the tile's
        // text doubles as the failure message.
        assertTrue(tile.getText().toString(), tile.getText().toString().endsWith("Warehouse"));

        // Simulates a tap on position 0, passing the adapter's own id for that row as the clicked
        // id.
        grid.performItemClick(tile, 0, grid.getAdapter().getItemId(0));

        Intent action = FormTestSupport.nextStarted(dashboard);
        assertEquals(ClientActionActivity.class.getName(), action.getComponent().getClassName());
    }
}
