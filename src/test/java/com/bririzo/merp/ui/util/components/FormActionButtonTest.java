package com.bririzo.merp.ui.util.components;

import static com.bririzo.merp.TestSupport.waitFor;
import static com.bririzo.merp.ui.action.FormTestSupport.openMenuRecord;
import static com.bririzo.merp.ui.action.FormTestSupport.record;
import static com.bririzo.merp.ui.action.FormTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.action.ClientActionActivity;
import com.bririzo.merp.ui.action.FormTestSupport;
import com.bririzo.merp.ui.login.SwitchUserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * E7: the buttons of a record's form: an object button that changes the record, one that asks
 * first, and one whose reply is a window action (a wizard) that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class FormActionButtonTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;
    private SwitchUserActivity mLauncher;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        mLauncher = TestSupport.logIn(mServer, "admin", "admin");
        shadowOf(mLauncher).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    private static void press(Activity screen, String label) {
        View button = withText(screen.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        while (!button.hasOnClickListeners()) {
            button = (View) button.getParent();
        }
        button.performClick();
    }

    @Test
    public void objectButtonChangesRecordAndFormFollows() {
        Activity form = openMenuRecord(mLauncher, 22, 1, "S00001");
        press(form, "Confirm");

        waitFor("the confirmation", () -> "sale".equals(record(mServer, "sale.order", 1).get("state")));
        waitFor("the refreshed form", () -> withText(form.getWindow().getDecorView(), "Confirm") == null);
    }

    @Test
    public void buttonWithConfirmRunsOnlyAfterYes() {
        Activity form = openMenuRecord(mLauncher, 12, 3, "WH/OUT/00002");
        press(form, "Cancel");
        assertEquals("confirmed", record(mServer, "stock.picking", 3).get("state"));

        FormTestSupport.confirmLatestDialog();
        waitFor("the cancellation", () -> "cancel".equals(record(mServer, "stock.picking", 3).get("state")));
    }

    @Test
    public void returnedWindowActionOpensWizard() {
        Activity form = openMenuRecord(mLauncher, 12, 1, "WH/IN/00001");
        press(form, "Validate");

        Intent wizard = FormTestSupport.nextStarted(form);
        assertEquals(ClientActionActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals("assigned", record(mServer, "stock.picking", 1).get("state"));
    }
}
