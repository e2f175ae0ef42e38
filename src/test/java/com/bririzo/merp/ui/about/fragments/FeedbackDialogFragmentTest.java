/*
 * Checks the feedback dialog reached from the home screen's menu after an admin login to stub
 * servers. setUp taps the feedback menu item, finds the shown FeedbackDialogFragment by its TAG
 * and keeps its dialog for the tests. One test fills type, subject and message and inspects the
 * mail intent the send button starts; the other checks that send stays disabled while the message
 * is empty. tearDown stops both servers.
 */
package com.bririzo.merp.ui.about.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.home.HomeActivity;
import com.bririzo.merp.ui.login.SwitchUserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * Feedback by e-mail from the full client's home menu.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogFragmentTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;
    private HomeActivity mHome;
    private Dialog mDialog;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        SwitchUserActivity launcher = TestSupport.logIn(mServer, "admin", "admin");
        assertNotNull(shadowOf(launcher).getNextStartedActivity());
        mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Showing the fragment is posted, so the looper is drained next; without it
        // findFragmentByTag would find nothing.
        shadowOf(mHome).clickMenuItem(R.id.action_feedback);
        shadowOf(Looper.getMainLooper()).idle();
        FeedbackDialogFragment fragment = (FeedbackDialogFragment) mHome.getSupportFragmentManager()
                .findFragmentByTag(FeedbackDialogFragment.TAG);
        assertNotNull(fragment);
        mDialog = fragment.getDialog();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    @Test
    public void sendsTheTypedMessageByMail() {
        Button send = mDialog.findViewById(R.id.btn_send_feedback);
        ((Spinner) mDialog.findViewById(R.id.feedback_spinner)).setSelection(2);
        ((EditText) mDialog.findViewById(R.id.feedback_subject)).setText("Scanner");
        ((EditText) mDialog.findViewById(R.id.et_log_note_message)).setText("The scanner beeps twice");
        assertTrue(send.isEnabled());
        send.performClick();

        Intent mail = shadowOf(mHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail goes to a fixed single recipient, passed as a one-element array.
        assertArrayEquals(new String[]{"feedback@bririzo.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("[Question] Scanner", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("The scanner beeps twice"));
        // The body carries the server version, "16.0" as started in setUp, after the typed
        // message.
        assertTrue(body, body.contains("Odoo version: ") && body.contains("16.0"));
        // Lets the posted dismissal run before the dialog is checked as closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mDialog.isShowing());
    }

    @Test
    public void emptyMessageKeepsSendOff() {
        Button send = mDialog.findViewById(R.id.btn_send_feedback);
        assertFalse(send.isEnabled());
        ((EditText) mDialog.findViewById(R.id.feedback_subject)).setText("Scanner");
        assertFalse(send.isEnabled());
        EditText message = mDialog.findViewById(R.id.et_log_note_message);
        // Typing then clearing checks that send turns off again once the message is emptied, not
        // only in its initial state.
        message.setText("x");
        message.setText("");
        assertFalse(send.isEnabled());
        // No mail screen was started.
        assertNull(shadowOf(mHome).getNextStartedActivity());
    }
}
