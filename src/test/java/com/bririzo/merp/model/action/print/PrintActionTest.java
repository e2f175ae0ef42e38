/*
 * Prints a stock transfer from its form and checks the report file that lands on the device. Setup
 * starts the ERP server at 16.0 and the licence server, logs in as admin and consumes the home
 * intent the login started. The test opens record WH/IN/00001 and taps the print toolbar item,
 * then picks the Delivery Slip report. It waits for the PDF under the download root's Reports
 * folder and checks that it starts with the PDF signature and contains the transfer's reference.
 */
package com.bririzo.merp.model.action.print;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;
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

/** A transfer printed from its form's toolbar: the report file arrives. */
@RunWith(RobolectricTestRunner.class)
public class PrintActionTest {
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

    @Test
    public void printDownloadsTheReport() throws Exception {
        Activity screen = FormTestSupport.openMenuRecord(mLauncher, 12, 1, "WH/IN/00001");
        // Only the print toolbar item differs from the attachment test; the record is opened the
        // same way.
        shadowOf(screen).clickMenuItem(R.id.toolbar_id_print);
        FormTestSupport.pickFromList("Delivery Slip");

        File report = new File(new File(DownloadTask.getDownloadRoot(screen), "Reports"), "Delivery Slip_1.pdf");
        waitFor("the report file", report::exists);
        // ISO-8859-1 maps every byte to exactly one char, so binary PDF bytes decode without loss
        // or replacement and the text checks still work.
        String content = new String(Files.readAllBytes(report.toPath()), StandardCharsets.ISO_8859_1);
        // The whole content is passed as the assertion message so a failure shows what arrived.
        assertTrue(content, content.startsWith("%PDF") && content.contains("WH/IN/00001"));
    }
}
