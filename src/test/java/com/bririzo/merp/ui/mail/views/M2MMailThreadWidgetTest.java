/*
 * Tests the chatter in a record's form on a server started as version 16.0, after an admin login.
 * setUp opens a record through openMenuRecord and waits for a known message text. post() opens the
 * chatter menu popup, picks an item by its title, fills the started PostMessageActivity and
 * returns the one record the server gained. The image test rewrites a message body on the server
 * to hold an img tag, reopens the form and waits until the image span has a height and the text
 * layout is at least that tall.
 */
package com.bririzo.merp.ui.mail.views;

import static com.bririzo.merp.TestSupport.waitFor;
import static com.bririzo.merp.ui.action.FormTestSupport.nextStarted;
import static com.bririzo.merp.ui.action.FormTestSupport.openMenuRecord;
import static com.bririzo.merp.ui.action.FormTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.action.PostMessageActivity;
import com.bririzo.merp.ui.login.SwitchUserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * The chatter of a record's form: its messages shown, with an image of the server laid out once
 * loaded, and a message sent and a note logged from its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class M2MMailThreadWidgetTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;
    private Activity mForm;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        SwitchUserActivity launcher = TestSupport.logIn(mServer, "admin", "admin");
        shadowOf(launcher).getNextStartedActivity();
        // The numbers and title are passed to openMenuRecord as they stand; the form shown is the
        // record titled Azure Interior.
        mForm = openMenuRecord(launcher, 23, 10, "Azure Interior");
        // The chatter loads after the form itself, so the tests start only once a known message
        // text is shown.
        waitFor("the chatter", () -> withText(mForm.getWindow().getDecorView(), "Called about the next delivery window.") != null);
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    private Map<String, Object> post(String menuTitle, String body) {
        int before = mServer.records("mail.message").size();
        View menu = mForm.findViewById(R.id.btn_mail_thread_menu);
        menu.performClick();
        // The chatter menu opens as a PopupWindow, which Robolectric records on the application's
        // shadow rather than in the form's view tree.
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        // The popup's content is either the ListView itself or a view holding one under
        // android.R.id.list; both shapes are handled.
        ListView items = popup.getContentView() instanceof ListView ? (ListView) popup.getContentView()
                : (ListView) popup.getContentView().findViewById(android.R.id.list);
        int position = -1;
        // The loop does not stop at a match, so the last item whose text equals the title is the
        // one picked.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(menuTitle)) {
                position = i;
            }
        }
        // A null view is passed, so only the position and id reach the list's item click handling.
        items.performItemClick(null, position, position);

        Intent intent = nextStarted(mForm);
        // The started intent is only recorded, so PostMessageActivity is built from it here.
        PostMessageActivity screen = Robolectric.buildActivity(PostMessageActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.post_message_body)).setText(body);
        shadowOf(screen).clickMenuItem(R.id.action_post_message_send);
        // Comparing counts expects posting to add exactly one record at the end, so the new
        // message is at index before.
        waitFor("the message", () -> mServer.records("mail.message").size() == before + 1);
        return mServer.records("mail.message").get(before);
    }

    @Test
    public void sendMessageAndLogNote() {
        Map<String, Object> message = post("Send message", "Delivery moved to Friday.");
        assertEquals("res.partner", message.get("model"));
        assertEquals(10L, ((Number) message.get("res_id")).longValue());
        // subtype_id 1 is the value the sent message must carry; the note below is checked to
        // carry a different one.
        assertEquals(1L, ((Number) message.get("subtype_id")).longValue());

        Map<String, Object> note = post("Log note", "Prefers morning deliveries.");
        assertEquals(10L, ((Number) note.get("res_id")).longValue());
        // A note is no discussion: it notifies no follower.
        assertNotEquals(1L, note.get("subtype_id"));
        assertTrue(String.valueOf(note.get("body")).contains("Prefers morning deliveries."));
    }

    @Test
    public void messageImageLaidOutOnceLoaded() {
        // The call's message shows the partner's floor plan, an image the app loads from the server.
        for (Map<String, Object> message : mServer.records("mail.message")) {
            // The record with id 4 gets an img tag pointing at a server path, so the app has to
            // fetch the image before it can size it.
            if (((Number) message.get("id")).longValue() == 4) {
                message.put("body", "<p><img src=\"/web/image/3\"></p>");
            }
        }
        // Opened again, the form's chatter shows the body as changed.
        Activity form = openMenuRecord(mForm, 23, 10, "Azure Interior");
        waitFor("the image laid out", () -> {
            // U+FFFC is the object replacement character that Android text places under an
            // ImageSpan; a missing view or layout means the body is not ready yet.
            TextView body = withText(form.getWindow().getDecorView(), "\uFFFC");
            if (body == null || body.getLayout() == null) {
                return false;
            }
            // The drawable of the first ImageSpan on the first character supplies the bounds; the
            // wait treats a zero height as not yet loaded, and it needs the layout to be at least
            // as tall as the image.
            Rect bounds = ((Spanned) body.getText()).getSpans(0, 1, ImageSpan.class)[0].getDrawable().getBounds();
            return bounds.height() > 0 && body.getLayout().getHeight() >= bounds.height();
        });
    }
}
