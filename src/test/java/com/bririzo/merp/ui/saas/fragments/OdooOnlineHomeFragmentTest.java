/*
 * Follows an account's online instances from the full client into the launcher. After an admin
 * login, the home's options menu shows the online home item, which starts a ClientActionActivity
 * listing one instance. Opening that instance after a confirmation switches the session to its
 * database. After a logout, the launcher lists the instance as a child of the stored account, and
 * selecting it signs in again. lastStarted drains each activity's started intents into a map, so a
 * wait can check the most recent target.
 */
package com.bririzo.merp.ui.saas.fragments;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.ui.WarehouseHomeActivity;
import com.bririzo.merp.ui.action.ClientActionActivity;
import com.bririzo.merp.ui.home.HomeActivity;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.LoadHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * The online instances of the account, opened from the full client's menu, then re-entered
 * from the launcher's stored accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class OdooOnlineHomeFragmentTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        TestSupport.logIn(mServer, "admin", "admin");
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    /**
     * Keeps the last class name for each activity, because draining the queue would otherwise lose
     * a target that an earlier poll saw.
     */
    private final java.util.Map<android.app.Activity, String> mLastStarted = new java.util.HashMap<>();

    /** The class of the last activity the screen started, once the task has finished. */
    private String lastStarted(android.app.Activity activity) {
        Intent next;
        // Every queued intent is consumed, so only the newest class name remains for the activity.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            mLastStarted.put(activity, next.getComponent().getClassName());
        }
        // While a dialog is showing the result is null, so a wait cannot pass while the flow is
        // still asking the user something.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? null : mLastStarted.get(activity);
    }

    @Test
    public void listsInstancesOpensOneThenReentersItFromTheLauncher() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The options menu as Android asks the activity for it when it is opened.
        waitFor("the online home item", () -> {
            // A fresh menu is created and prepared on every poll, so each check sees the item's
            // current visibility rather than a state read once.
            RoboMenu menu = new RoboMenu(home);
            home.onCreateOptionsMenu(menu);
            home.onPrepareOptionsMenu(menu);
            return menu.findItem(R.id.action_odoo_home).isVisible();
        });
        shadowOf(home).clickMenuItem(R.id.action_odoo_home);
        Intent online = shadowOf(home).getNextStartedActivity();
        assertEquals(ClientActionActivity.class.getName(), online.getComponent().getClassName());
        // Robolectric only records the started intent, so the activity is built from it here.
        ClientActionActivity activity = Robolectric.buildActivity(ClientActionActivity.class, online).setup().get();

        waitFor("the instances", () -> {
            ListView list = activity.findViewById(R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 1;
        });
        ListView list = activity.findViewById(R.id.list);
        // Clicking the only instance opens a confirmation; its positive button starts the switch.
        shadowOf(list).performItemClick(0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the instance's home", () -> WarehouseHomeActivity.class.getName().equals(lastStarted(activity)));
        // After the switch, the session's database is the instance's database, the server URL is
        // still the test server's, and an active hash is stored for the instance.
        assertEquals("merp_test", ErpService.getInstance().getSession().getDb());
        assertEquals(mServer.getUrl(), ErpPreference.getServerUrl(activity));
        assertNotNull(ErpPreference.getActiveSaasHash(activity));

        // Logged out, the launcher lists the account with its instance; Open signs in again.
        LoadHelper.cleanSessionAndLogout(activity);
        // The launcher is built only once the session has no id, so it shows the account list
        // instead of forwarding home.
        waitFor("the logout", () -> ErpService.getInstance().getSession().getSessionId() == null);
        SwitchUserActivity launcher = Robolectric.buildActivity(SwitchUserActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ExpandableListView accounts = launcher.findViewById(R.id.accounts_list);
        accounts.expandGroup(0);
        // Idling lets the group expansion take effect before a child view is requested.
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter builds the child row directly, so the list needs no layout for this lookup.
        View child = accounts.getExpandableListAdapter().getChildView(0, 0, true, null, accounts);
        assertEquals("merp_test", ((android.widget.TextView) child.findViewById(R.id.title)).getText().toString());
        child.findViewById(R.id.btn_select).performClick();
        waitFor("the instance's home again", () -> WarehouseHomeActivity.class.getName().equals(lastStarted(launcher)));
        assertEquals("merp_test", ErpService.getInstance().getSession().getDb());
        assertTrue(ErpService.getInstance().getSession().getUserId() > 0);
    }
}
