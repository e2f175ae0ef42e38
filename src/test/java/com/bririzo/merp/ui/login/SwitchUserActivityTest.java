/*
 * Exercises SwitchUserActivity once an admin session exists: setUp logs admin in, so every test
 * starts with a live session and one stored account. Opened with the launcher intent, the screen
 * forwards straight to the warehouse home. Opened with a plain intent, it shows the form and an
 * expandable list whose groups are stored accounts and whose children are their stored online
 * instances. Helpers log in a second account, find rows by title, confirm the latest dialog and
 * store instance rows directly, so the tests can switch accounts and delete instances and
 * accounts.
 */
package com.bririzo.merp.ui.login;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.orm.DatabaseTools;
import com.bririzo.merp.orm.UserService;
import com.bririzo.merp.orm.entity.SaasEntity;
import com.bririzo.merp.orm.entity.UserAccountEntity;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.ui.WarehouseHomeActivity;
import com.bririzo.merp.ui.saas.model.SaasInfo;
import com.bririzo.merp.ui.saas.model.SaasInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * A live session skips the form; switching to and deleting stored accounts and their
 * online instance rows.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchUserActivityTest {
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

    /** The screen as a home screen opens it to switch user. */
    private SwitchUserActivity openSwitchUser() {
        // A plain component intent rather than the launcher one, so the screen stays open despite
        // the live session.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SwitchUserActivity.class);
        return Robolectric.buildActivity(SwitchUserActivity.class, intent).setup().get();
    }

    /** Logs in a further account through the switch screen's form. */
    private void logInAnother(String login, String password) {
        SwitchUserActivity screen = openSwitchUser();
        ((EditText) screen.findViewById(R.id.server_url)).setText(mServer.getUrl());
        screen.findViewById(R.id.btn_load_databases).performClick();
        Spinner databases = screen.findViewById(R.id.database);
        waitFor("the database list", () -> databases.getCount() > 0);
        ((EditText) screen.findViewById(R.id.login)).setText(login);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.btn_login).performClick();
        // The screen finishing is taken as the sign that the login succeeded; the home intent it
        // started is left unread.
        waitFor("the login", screen::isFinishing);
    }

    /** The row (group or child) of the accounts list whose title is the given text. */
    private static View row(ExpandableListView list, String title) {
        // Measuring and laying out the list at a fixed 1080 by 1920 size makes it create child
        // views for the rows that fit, which the loop below then searches.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Only attached child views are searched, so a row in a collapsed group or outside the
        // laid-out area yields null, which the deletion asserts rely on.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static void confirm() {
        // Takes the most recent dialog as the confirmation opened by the preceding delete click;
        // the cast requires it to be an androidx AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted, so the list and the database show
        // the deletion before the next assert.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void liveSessionSkipsTheForm() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Built while setUp's session is still live, so the launcher forwards home instead of
        // showing the form.
        SwitchUserActivity launcher = Robolectric.buildActivity(SwitchUserActivity.class, intent).setup().get();

        assertTrue(launcher.isFinishing());
        // A null login button shows that the form's views were never created.
        assertNull(launcher.findViewById(R.id.btn_login));
        assertEquals(WarehouseHomeActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchesToAStoredAccountWithItsPassword() {
        logInAnother("demo", "demo");
        // The session now belongs to the second account; the same check after the switch shows it
        // has moved back to admin.
        assertEquals(6, (int) ErpService.getInstance().getSession().getUserId());

        SwitchUserActivity screen = openSwitchUser();
        ExpandableListView list = screen.findViewById(R.id.accounts_list);
        View active = row(list, "demo");
        // The account of the live session can be neither reselected nor deleted, so both of its
        // buttons are disabled.
        assertFalse(active.findViewById(R.id.btn_select).isEnabled());
        assertFalse(active.findViewById(R.id.btn_delete).isEnabled());
        // Selecting a stored account signs in again without filling the form.
        row(list, "admin").findViewById(R.id.btn_select).performClick();
        waitFor("the switch", screen::isFinishing);

        assertEquals("admin", UserService.getUserAccount(screen).getUserName());
        assertEquals(2, (int) ErpService.getInstance().getSession().getUserId());
        assertEquals(WarehouseHomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletesAnInstanceRowAndAnAccountWithItsInstances() {
        // Instances are written straight into the local database for admin before demo logs in, so
        // they show up as children of admin's group.
        UserAccountEntity admin = UserService.getUserAccount(RuntimeEnvironment.getApplication());
        storeInstance(admin, "first_db");
        storeInstance(admin, "second_db");
        logInAnother("demo", "demo");

        SwitchUserActivity screen = openSwitchUser();
        ExpandableListView list = screen.findViewById(R.id.accounts_list);
        // Group 0 is expanded because the search below expects admin's instances there; children
        // of a collapsed group have no rows to find.
        list.expandGroup(0);
        View instanceRow = row(list, "first_db");
        assertEquals("https://first_db.example", ((TextView) instanceRow.findViewById(R.id.sub_title)).getText().toString());
        instanceRow.findViewById(R.id.btn_delete).performClick();
        confirm();
        // Deleting an instance row removes only that instance, so one of admin's two instances
        // remains stored.
        assertNull(row(list, "first_db"));
        assertEquals(1, DatabaseTools.getHelper().getSaasDao().findSaasInstances(admin).size());

        // Deleting the account also removes its remaining instance, which leaves only the demo
        // account stored.
        row(list, "admin").findViewById(R.id.btn_delete).performClick();
        confirm();

        assertNull(row(list, "admin"));
        assertNull(row(list, "second_db"));
        assertEquals(1, DatabaseTools.getHelper().getUserAccountDao().getAll().size());
        assertTrue(DatabaseTools.getHelper().getSaasDao().findSaasInstances(admin).isEmpty());
    }

    private static void storeInstance(UserAccountEntity account, String database) {
        Map<String, Object> instance = new HashMap<>();
        instance.put("db_name", database);
        instance.put("url", "https://" + database + ".example");
        instance.put("uuid", database + "-client");
        Map<String, Object> token = new HashMap<>();
        token.put("scope", "userinfo");
        UserService.storeSaasInstance(RuntimeEnvironment.getApplication(),
                new SaasEntity(new SaasInstance(instance), new SaasInfo(token), account, database + "-uuid"));
    }
}
