/*
 * Each test logs in during setUp and drops the activity that login started, then opens record 11
 * of menu 23 through FormTestSupport. One test checks a shown value, steps to the next record and
 * reads the position label. The other test picks the second share option and reads the link back
 * from the clipboard.
 */
package com.bririzo.merp.ui.action;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.bririzo.merp.util.LoadHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * A record opened in its form (the Customers menu with a record, as a link opens it), then the
 * next record; its link shared to the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewModelActivityTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;
    /**
     * Kept so that each test can open its record from the launcher that logIn returned.
     */
    private SwitchUserActivity mLauncher;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        mLauncher = TestSupport.logIn(mServer, "admin", "admin");
        // Removes the activity started by login from the launcher's queue, leaving the queue for
        // what openMenuRecord starts.
        shadowOf(mLauncher).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    @Test
    public void recordFormShowsValuesAndStepsToNext() {
        Activity screen = FormTestSupport.openMenuRecord(mLauncher, 23, 11, "Deco Addict");
        assertTrue(FormTestSupport.texts(screen.getWindow().getDecorView()).contains("Pleasant Hill"));

        // The next button loads the other record asynchronously, so the test waits for that
        // record's name rather than asserting at once.
        screen.findViewById(R.id.btn_next_item).performClick();
        waitFor("the next record", () -> FormTestSupport.texts(screen.getWindow().getDecorView()).contains("Gemini Furniture"));
        TextView label = screen.findViewById(R.id.label_records_count);
        // After one step forward the label must start with 3; its whole text is passed as the
        // failure message.
        assertTrue(label.getText().toString(), label.getText().toString().startsWith("3"));
    }

    @Test
    public void shareCopiesRecordLink() {
        Activity screen = FormTestSupport.openMenuRecord(mLauncher, 23, 11, "Deco Addict");
        shadowOf(screen).clickMenuItem(R.id.id_action_share);
        // The wait also requires isShowing, so an older dialog that is already dismissed is not
        // taken for the share choice.
        waitFor("the share choice", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The dialog may be a framework AlertDialog or an AndroidX one, and the list is read from
        // whichever it is.
        android.widget.ListView items = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getListView() : ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        // Item 1 is expected to put the record's link on the clipboard.
        items.performItemClick(null, 1, 1);

        android.content.ClipboardManager clipboard = screen.getSystemService(android.content.ClipboardManager.class);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The text is the record's name, a space, then the server's URL with the db query.
        assertTrue(link, link.startsWith("Deco Addict " + mServer.getUrl() + "/?db=merp"));
        // The order of the parameters is not checked, only that id, model and action are all
        // present.
        assertTrue(link, link.contains("id=11") && link.contains("model=res.partner") && link.contains("action=109"));
    }
}
