/*
 * Drives a stock transfer's attachment action end to end against a 16.0 server. Setup starts the
 * ERP and licence servers, logs in through the launcher and consumes the home-screen intent the
 * login started. The test opens record WH/IN/00001 through FormTestSupport.openMenuRecord and taps
 * the attachment toolbar item. It then picks the view-attachments entry, then the file, and
 * confirms the dialog. Finally it waits until the file shows up under the download root's
 * Attachments folder and compares its text.
 */
package com.bririzo.merp.model.action.generic;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.action.FormTestSupport;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.bririzo.merp.ui.util.components.m2m.DownloadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/** A transfer's attachments listed from its form's toolbar and one downloaded, with no storage permission (SDK 35). */
@RunWith(RobolectricTestRunner.class)
public class GetAttachmentsActionTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;
    private SwitchUserActivity mLauncher;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        mLauncher = TestSupport.logIn(mServer, "admin", "admin");
        // Takes the home-screen intent off the queue so it is not left as the next started
        // activity.
        shadowOf(mLauncher).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    @Test
    public void listAndDownloadAttachment() throws Exception {
        Activity screen = FormTestSupport.openMenuRecord(mLauncher, 12, 1, "WH/IN/00001");
        shadowOf(screen).clickMenuItem(R.id.toolbar_id_attachment);
        FormTestSupport.pickFromList(screen.getString(R.string.title_view_attachments));
        FormTestSupport.pickFromList("notes.txt");
        // Confirms the dialog that follows picking the file; the download is only waited for after
        // this.
        FormTestSupport.confirmLatestDialog();

        File file = new File(new File(DownloadTask.getDownloadRoot(screen), "Attachments"), "notes.txt");
        // The download completes asynchronously, so waitFor keeps the main looper running until
        // the file exists, failing after 20 seconds.
        waitFor("the attachment file", file::exists);
        assertEquals("Pallet 3 of 4 arrived with a torn wrap.\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
