/*
 * Logs in as admin, builds HomeActivity and drives its options menu's logout item by hand. The
 * test then waits until ErpService's session id is empty and checks three outcomes: the server no
 * longer knows the old session, UserService holds no account, and SwitchUserActivity is among the
 * started activities.
 */
package com.bririzo.merp.ui.home;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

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

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * On the full client's home, its options menu's logout ends the session on the server and
 * here and shows the launcher. (In this build the drawer's dialog hides its logout, as it does
 * when the warehouse home is the home screen.)
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityLogoutTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        // Takes the activity the login started off the queue of started activities.
        shadowOf(TestSupport.logIn(mServer, "admin", "admin")).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    @Test
    public void optionsMenuLogoutEndsTheSession() throws Exception {
        // Saved before the logout, which clears it, so the server can be asked about this session
        // afterwards.
        String sessionId = ErpService.getInstance().getSession().getSessionId();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        // The menu the action bar would show.
        Menu menu = new MenuBuilder(home);
        // Create then prepare, the order the framework uses, so any visibility set while preparing
        // is in effect before the check.
        home.onCreateOptionsMenu(menu);
        home.onPrepareOptionsMenu(menu);
        MenuItem logout = menu.findItem(R.id.action_logout);
        assertTrue(logout.isVisible());

        home.onOptionsItemSelected(logout);
        // The session id is not cleared at once, so the test polls before checking the server and
        // the stored account.
        waitFor("the logout", () -> ValueHelper.isEmpty(ErpService.getInstance().getSession().getSessionId()));

        assertFalse(TestSupport.serverKnowsSession(mServer, sessionId));
        assertNull(UserService.getUserAccount(home));
        Intent next;
        // Other activities may be started before the launcher; the loop drains the queue until it
        // reaches SwitchUserActivity or finds it empty.
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !SwitchUserActivity.class.getName().equals(next.getComponent().getClassName()));
        assertEquals(SwitchUserActivity.class.getName(), next.getComponent().getClassName());
    }
}
