/*
 * Checks the two ways the warehouse home ends a session, with a local ERP server at version 16.0
 * and a licence server started and admin logged in before each test. setUp also keeps the home
 * intent the login started and marks the active network as having internet access. One test taps
 * the logout tile and confirms the dialog; the other expires server sessions before the home
 * opens. Both wait until the local session id is empty, then check that the account is gone and
 * that the launcher was started.
 */
package com.bririzo.merp.ui;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.orm.UserService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.bririzo.merp.util.ValueHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * On the warehouse home, the logout tile ends the session on the server and here and shows the
 * launcher; a session the server has expired does the same.
 */
@RunWith(RobolectricTestRunner.class)
public class WarehouseHomeLogoutTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;
    /**
     * Intent the login started for the home screen; each test builds its own home activity from
     * it.
     */
    private Intent mHome;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        mHome = shadowOf(TestSupport.logIn(mServer, "admin", "admin")).getNextStartedActivity();
        // The device is online (logout asks for a network with internet access).
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // These capabilities, with only INTERNET added, are attached to whatever network is
        // active.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), internet);
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    /**
     * Pops the next started-activity intent recorded on the application's shadow.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Measures and lays out the grid at an exact 1080 by 10000 pixels so the RecyclerView binds
     * child views for the tiles. It then returns the child whose menu text equals title, or null,
     * which lets it serve as a waitFor condition.
     */
    private static View tile(RecyclerView grid, String title) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 10000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.wh_home_menu_text);
            if (text != null && title.equals(text.getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void logoutTileEndsTheSessionAndShowsTheLauncher() throws Exception {
        // The session id is taken before logout so the server can be asked about it afterwards.
        String sessionId = ErpService.getInstance().getSession().getSessionId();
        assertTrue(TestSupport.serverKnowsSession(mServer, sessionId));
        WarehouseHomeActivity home = Robolectric.buildActivity(WarehouseHomeActivity.class, mHome).setup().get();
        RecyclerView grid = home.findViewById(R.id.list);
        String logout = home.getString(R.string.menu_drawer_logout);
        waitFor("the home grid", () -> tile(grid, logout) != null);

        // The tile opens a confirmation dialog, and its positive button confirms the logout.
        tile(grid, logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the confirmation.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the launcher", () -> ValueHelper.isEmpty(ErpService.getInstance().getSession().getSessionId()));

        // The old session must be gone on the server, the account removed locally, and the
        // launcher started.
        assertFalse(TestSupport.serverKnowsSession(mServer, sessionId));
        assertNull(UserService.getUserAccount(home));
        assertEquals(SwitchUserActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void expiredSessionLogsOut() {
        // Sessions are expired before the home opens, so the home's own server calls meet the
        // expiry.
        mServer.expireSessions();
        WarehouseHomeActivity home = Robolectric.buildActivity(WarehouseHomeActivity.class, mHome).setup().get();
        waitFor("the logout", () -> ValueHelper.isEmpty(ErpService.getInstance().getSession().getSessionId()));

        // The expiry is reported by a toast with the session_has_expired text.
        assertEquals(home.getString(R.string.session_has_expired), ShadowToast.getTextOfLatestToast());
        assertNull(UserService.getUserAccount(home));
        assertEquals(SwitchUserActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
