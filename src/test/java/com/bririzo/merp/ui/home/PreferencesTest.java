/*
 * Logs in as admin, builds HomeActivity and reaches the preferences two ways. The first opens the
 * drawer, taps settings, picks preferences in the dialog, builds the EditModelActivity the home
 * started, types a new Email and saves, then polls res.partner record 3 on the server until its
 * email matches. The second stops the server before choosing preferences from the options menu and
 * waits for the progress dialog to close.
 */
package com.bririzo.merp.ui.home;

import static com.bririzo.merp.TestSupport.waitFor;
import static com.bririzo.merp.ui.action.FormTestSupport.input;
import static org.robolectric.Shadows.shadowOf;


import android.app.Dialog;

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
 * My preferences (the current user's own form) opened from the home screen's drawer, edited
 * and saved with its Save button (from the home's menu: FormActionButtonTest).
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
    public void preferencesFromDrawerAreSaved() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((DrawerLayout) home.findViewById(R.id.home_menu_drawer).getParent()).openDrawer(GravityCompat.START);
        home.findViewById(R.id.drawer_settings).performClick();
        // The settings dialog is the latest one shown; its preferences button is clicked inside
        // that dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.action_preferences).performClick();

        EditModelActivity editor = Robolectric.buildActivity(EditModelActivity.class, FormTestSupport.nextStarted(home)).setup().get();
        // The form's fields come from the server, so the test polls until an Email input exists.
        waitFor("my preferences", () -> input(editor.getWindow().getDecorView(), "Email") != null);
        FormTestSupport.type(editor, "Email", "drawer@company.example");
        FormTestSupport.press(editor, "Save");
        // Read from the server's own record, so the save is confirmed by the server's state rather
        // than by the form.
        waitFor("the save", () -> "drawer@company.example".equals(FormTestSupport.record(mServer, "res.partner", 3).get("email")));
    }

    @Test
    public void preferencesThatFailToLoadCloseTheProgress() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The server can no longer be reached when the user asks for the preferences.
        mServer.stop();
        // Clicked through the shadow, so no menu has to be built first.
        shadowOf(home).clickMenuItem(R.id.action_preferences);
        // Taken right after the click, so the dialog is expected to show at once; the test only
        // needs it dismissed after the load fails.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the progress to close", () -> !progress.isShowing());
    }
}
