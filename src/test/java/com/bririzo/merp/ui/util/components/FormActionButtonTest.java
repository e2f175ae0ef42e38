/*
 * Presses buttons on record forms opened through FormTestSupport.openMenuRecord and checks two
 * things: the record's fields on the server, and what the form shows or starts next. setUp starts
 * only the licence server; each test calls start with the server version it needs first, which
 * lets one test use a "7.0" server for a workflow button. tearDown stops both servers. Robolectric
 * does not start activities itself, so each next screen is built by hand from the intent the
 * previous one queued; for the email wizard this goes form, then host, then composer.
 */
package com.bririzo.merp.ui.util.components;

import static com.bririzo.merp.TestSupport.waitFor;
import static com.bririzo.merp.ui.action.FormTestSupport.openMenuRecord;
import static com.bririzo.merp.ui.action.FormTestSupport.press;
import static com.bririzo.merp.ui.action.FormTestSupport.record;
import static com.bririzo.merp.ui.action.FormTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.action.ClientActionActivity;
import com.bririzo.merp.ui.action.EditModelActivity;
import com.bririzo.merp.ui.action.FormTestSupport;
import com.bririzo.merp.ui.home.HomeActivity;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.bririzo.merp.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * The buttons of a record's form: an object button that changes the record, one that asks
 * first, one whose reply is a window action (a wizard) that opens, a workflow button (servers
 * before 11) and an action button; and the actions replies bring: server, URL, close, client.
 */
@RunWith(RobolectricTestRunner.class)
public class FormActionButtonTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;
    /**
     * The activity returned by the login; forms are opened from it.
     */
    private SwitchUserActivity mLauncher;

    @Before
    public void setUp() throws Exception {
        mLicenceServer = TestSupport.startLicenceServer();
    }

    /** Starts the server stand-in reporting version and logs in to it. */
    private void start(String version) throws IOException {
        mServer = TestSupport.startErpServer(version);
        mLauncher = TestSupport.logIn(mServer, "admin", "admin");
        shadowOf(mLauncher).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    @Test
    public void objectButtonChangesRecordAndFormFollows() throws IOException {
        start("16.0");
        Activity form = openMenuRecord(mLauncher, 22, 1, "S00001");
        press(form, "Confirm");

        // First the server state changes; then the form must reload, and the Confirm button
        // disappears once the order is confirmed.
        waitFor("the confirmation", () -> "sale".equals(record(mServer, "sale.order", 1).get("state")));
        waitFor("the refreshed form", () -> withText(form.getWindow().getDecorView(), "Confirm") == null);
    }

    @Test
    public void buttonWithConfirmRunsOnlyAfterYes() throws IOException {
        start("16.0");
        Activity form = openMenuRecord(mLauncher, 12, 3, "WH/OUT/00002");
        press(form, "Cancel");
        // The state is unchanged right after the press, which shows the call waits for the answer
        // to the confirmation dialog.
        assertEquals("confirmed", record(mServer, "stock.picking", 3).get("state"));

        // Answers yes to that dialog, and only then is the transfer cancelled.
        FormTestSupport.confirmLatestDialog();
        waitFor("the cancellation", () -> "cancel".equals(record(mServer, "stock.picking", 3).get("state")));
    }

    @Test
    public void returnedWindowActionOpensWizard() throws IOException {
        start("16.0");
        Activity form = openMenuRecord(mLauncher, 12, 1, "WH/IN/00001");
        press(form, "Validate");

        // The button's reply is a window action, which opens in a ClientActionActivity.
        Intent wizard = FormTestSupport.nextStarted(form);
        assertEquals(ClientActionActivity.class.getName(), wizard.getComponent().getClassName());
        // The transfer stays "assigned", because this button only opens the wizard.
        assertEquals("assigned", record(mServer, "stock.picking", 1).get("state"));
    }

    @Test
    public void workflowButtonSignalsRecordOnOlderServer() throws IOException {
        // A "7.0" server, so the button is sent as a workflow signal instead of an object method
        // call.
        start("7.0");
        Activity form = openMenuRecord(mLauncher, 22, 1, "S00001");
        press(form, "Cancel Quotation");

        waitFor("the signal", () -> "cancel".equals(record(mServer, "sale.order", 1).get("state")));
        waitFor("the refreshed form", () -> withText(form.getWindow().getDecorView(), "Cancel Quotation") == null);
    }

    @Test
    public void actionButtonRunsServerActionAndReturnedActionsAreFollowed() throws IOException {
        start("16.0");
        Activity form = openMenuRecord(mLauncher, 22, 1, "S00001");
        press(form, "Documentation");
        // The URL action starts an intent whose data is the server URL joined with the path from
        // the reply.
        assertEquals(mServer.getUrl() + "/web#action=101", FormTestSupport.nextStarted(form).getDataString());

        press(form, "Send by Email");
        // The reply to "Send by Email" opens a ClientActionActivity, which in turn starts an
        // EditModelActivity for the composer.
        Activity host = Robolectric.buildActivity(ClientActionActivity.class, FormTestSupport.nextStarted(form)).setup().get();
        Activity composer = Robolectric.buildActivity(EditModelActivity.class, FormTestSupport.nextStarted(host)).setup().get();
        waitFor("the composer", () -> withText(composer.getWindow().getDecorView(), "Send") != null);
        press(composer, "Send");

        // The close action finishes both the composer and its host, after which the form reloads
        // and shows the new message.
        waitFor("the closed wizard", () -> composer.isFinishing() && host.isFinishing());
        waitFor("the refreshed form", () -> withText(form.getWindow().getDecorView(), "Your quotation is ready.") != null);
    }

    /** A button in the editor saves the record first; a save the server refuses (the order was deleted meanwhile) takes the progress away. */
    @Test
    public void refusedSaveBeforeButtonHidesProgress() throws IOException {
        start("16.0");
        Activity form = openMenuRecord(mLauncher, 22, 1, "S00001");
        shadowOf(form).clickMenuItem(R.id.id_action_edit);
        EditModelActivity editor = Robolectric.buildActivity(EditModelActivity.class, FormTestSupport.nextStarted(form)).setup().get();
        waitFor("the editor", () -> withText(editor.getWindow().getDecorView(), "Confirm") != null);
        FormTestSupport.type(editor, "Order Reference", "S00001-B");
        // Deletes order 1 through the app's own data service, with a success handler that does
        // nothing, and waits until the server no longer has the record. That way the save that
        // comes before the button runs against a record that is gone.
        ErpService.getInstance().getDataService().unlinkModel(ErpId.erpIdWithData(1L), "sale.order",
                new JsonResponseHandler<ErpBooleanResponse>() {
                    @Override
                    public void onSuccess(ErpBooleanResponse response) {
                    }
                });
        waitFor("the deletion", () -> record(mServer, "sale.order", 1) == null);

        press(editor, "Confirm");
        // The press shows a ProgressDialog at once. Once another dialog has replaced it as the
        // latest, the progress dialog must be hidden.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != progress);
        assertFalse(progress.isShowing());
    }

    @Test
    public void returnedClientActionReloadsHome() throws IOException {
        start("16.0");
        // The preferences menu item opens an editor for the logged-in user's own preferences.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_preferences);
        EditModelActivity editor = Robolectric.buildActivity(EditModelActivity.class, FormTestSupport.nextStarted(home)).setup().get();
        waitFor("my preferences", () -> withText(editor.getWindow().getDecorView(), "Save") != null);
        FormTestSupport.type(editor, "Email", "boss@company.example");
        press(editor, "Save");

        // Saving returns a client action that restarts Config.HOME_ACTIVITY. The typed email is
        // stored on partner 3.
        Intent reloaded = FormTestSupport.nextStarted(editor);
        assertEquals(Config.HOME_ACTIVITY.getName(), reloaded.getComponent().getClassName());
        assertEquals("boss@company.example", record(mServer, "res.partner", 3).get("email"));
    }
}
