/*
 * Drives the whole attachment flow against a stubbed ERP server and licence server, which are
 * started before each test and stopped after it. The test logs in, opens a record form, opens the
 * chatter menu and picks its first item to start the post screen. It then feeds that screen a file
 * through a faked chooser result, types a body and sends. The server's message count is taken
 * before sending, so the new message is found by index, and its attachment is fetched back and
 * decoded to check its name, content and owning model.
 */
package com.bririzo.merp.ui.action;

import static com.bririzo.merp.TestSupport.waitFor;
import static com.bririzo.merp.ui.action.FormTestSupport.nextStarted;
import static com.bririzo.merp.ui.action.FormTestSupport.openMenuRecord;
import static com.bririzo.merp.ui.action.FormTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.login.SwitchUserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/** A message with a picked file posted from a form's chatter; the server holds both. */
@RunWith(RobolectricTestRunner.class)
public class PostMessageActivityTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    @Test
    public void postMessageWithAttachment() throws Exception {
        SwitchUserActivity launcher = TestSupport.logIn(mServer, "admin", "admin");
        // getNextStartedActivity removes the activity that login started, so the launcher's queue
        // holds only what openMenuRecord triggers next.
        shadowOf(launcher).getNextStartedActivity();
        Activity form = openMenuRecord(launcher, 23, 10, "Azure Interior");
        // The chatter loads asynchronously, so the test waits until a known message's text is on
        // screen before it uses the thread's menu button.
        waitFor("the chatter", () -> withText(form.getWindow().getDecorView(), "Called about the next delivery window.") != null);
        form.findViewById(R.id.btn_mail_thread_menu).performClick();
        // The thread menu shows as a PopupWindow, which Robolectric records on the application's
        // shadow; the latest one is the menu just opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's list is either its content view itself or a child with android.R.id.list,
        // and both cases are handled.
        ListView items = popup.getContentView() instanceof ListView ? (ListView) popup.getContentView()
                : (ListView) popup.getContentView().findViewById(android.R.id.list);
        // Item 0 is expected to start PostMessageActivity, which nextStarted(form) then hands to
        // Robolectric to build.
        items.performItemClick(null, 0, 0);
        PostMessageActivity screen = Robolectric.buildActivity(PostMessageActivity.class, nextStarted(form)).setup().get();

        screen.findViewById(R.id.post_message_add_attachment).performClick();
        // The attachment button starts an activity for a result; its intent is kept so the faked
        // reply can be matched to it.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The file is written into the activity's cache dir, so the file Uri points at real bytes
        // that the screen can read.
        File picked = new File(screen.getCacheDir(), "route.txt");
        Files.write(picked.toPath(), "Gate B, dock 4".getBytes(StandardCharsets.UTF_8));
        // receiveResult delivers RESULT_OK with the file's Uri, as a picker would return it.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor("the picked file", () -> withText(screen.getWindow().getDecorView(), "route.txt") != null);

        // The count is taken before sending, so the new message sits at index before and the wait
        // can require exactly one more.
        int before = mServer.records("mail.message").size();
        ((EditText) screen.findViewById(R.id.post_message_body)).setText("Directions attached.");
        shadowOf(screen).clickMenuItem(R.id.action_post_message_send);
        waitFor("the message", () -> mServer.records("mail.message").size() == before + 1);

        Map<String, Object> message = mServer.records("mail.message").get(before);
        // res_id 10 is the record id passed to openMenuRecord, so the message belongs to the
        // opened record.
        assertEquals(10L, ((Number) message.get("res_id")).longValue());
        List<?> attachments = (List<?>) message.get("attachment_ids");
        assertEquals(1, attachments.size());
        Map<String, Object> attachment = FormTestSupport.record(mServer, "ir.attachment", ((Number) attachments.get(0)).longValue());
        assertEquals("route.txt", attachment.get("name"));
        // The server keeps attachment content Base64-encoded in datas, and decoding must give back
        // the exact text written to the file.
        assertEquals("Gate B, dock 4", new String(Base64.getDecoder().decode((String) attachment.get("datas")), StandardCharsets.UTF_8));
        assertEquals("res.partner", attachment.get("res_model"));
    }
}
