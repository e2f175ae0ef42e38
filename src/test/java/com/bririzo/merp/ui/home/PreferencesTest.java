package com.bririzo.merp.ui.home;

import static com.bririzo.merp.TestSupport.waitFor;
import static com.bririzo.merp.ui.action.FormTestSupport.input;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.action.EditModelActivity;
import com.bririzo.merp.ui.action.FormTestSupport;
import com.bririzo.merp.ui.login.SwitchUserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * E13: my preferences (the current user's own form) opened from the home screen's menu or its
 * drawer, edited and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        SwitchUserActivity launcher = TestSupport.logIn(mServer, "admin", "admin");
        shadowOf(launcher).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    @Test
    public void preferencesFromHomeAreSaved() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_preferences);

        Intent intent = FormTestSupport.nextStarted(home);
        EditModelActivity editor = Robolectric.buildActivity(EditModelActivity.class, intent).setup().get();
        waitFor("my preferences", () -> input(editor.getWindow().getDecorView(), "Email") != null);
        assertEquals("admin@company.example", input(editor.getWindow().getDecorView(), "Email").getText().toString());
        FormTestSupport.type(editor, "Email", "boss@company.example");

        shadowOf(editor).clickMenuItem(R.id.id_action_done);
        waitFor("the save", editor::isFinishing);

        assertEquals("boss@company.example", FormTestSupport.record(mServer, "res.partner", 3).get("email"));
    }

    @Test
    public void preferencesFromDrawerAreSaved() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((DrawerLayout) home.findViewById(R.id.home_menu_drawer).getParent()).openDrawer(GravityCompat.START);
        home.findViewById(R.id.drawer_settings).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.action_preferences).performClick();

        EditModelActivity editor = Robolectric.buildActivity(EditModelActivity.class, FormTestSupport.nextStarted(home)).setup().get();
        waitFor("my preferences", () -> input(editor.getWindow().getDecorView(), "Email") != null);
        FormTestSupport.type(editor, "Email", "drawer@company.example");
        shadowOf(editor).clickMenuItem(R.id.id_action_done);
        waitFor("the save", editor::isFinishing);

        assertEquals("drawer@company.example", FormTestSupport.record(mServer, "res.partner", 3).get("email"));
    }
}
