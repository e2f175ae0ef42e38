/*
 * Drives the feedback screen under Robolectric against local ERP and licence servers, after
 * logging in as admin. Each test opens the screen through open(), picks a report type through
 * choose(), fills in the message and presses send. It then reads the started intents, the started
 * service and the toasts from the shadows. The main looper is idled after each click so that work
 * the screen posts has run before the asserts read views or intents. The bug test also runs the
 * recording service by hand and checks that a refused capture still ends in a mail.
 */
package com.bririzo.merp.ui.warehouse;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.ReportMode;
import com.bririzo.merp.util.ReportRecordingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * Feedback and problem reports from the warehouse home.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    /**
     * Started fresh for each test in setUp and stopped in tearDown, so no server state carries
     * over between tests.
     */
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        // setUp fails here if logging in started no next screen, instead of failing later in a
        // less telling assert.
        SwitchUserActivity launcher = TestSupport.logIn(mServer, "admin", "admin");
        assertNotNull(shadowOf(launcher).getNextStartedActivity());
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    /**
     * Builds the screen from the intent its companion factory returns and runs it through create,
     * start and resume. Idling the main looper afterwards lets anything posted during creation
     * finish before a test reads the views.
     */
    private FeedbackActivity open() {
        Intent intent = FeedbackActivity.Companion.newInstance(RuntimeEnvironment.getApplication(), true);
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Taps one of the type buttons and idles the looper, so the section changes posted by the tap
     * are visible to the next assert.
     */
    private static void choose(Activity activity, int typeButton) {
        activity.findViewById(typeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedbackIsSentByMailAndReturnsToTheChoice() {
        FeedbackActivity activity = open();
        choose(activity, R.id.btn_feedback_type_feedback);
        // Once a type is chosen, the type choice is hidden. The feedback type shows no recording
        // section and keeps send disabled while the message is empty.
        assertEquals(View.GONE, activity.findViewById(R.id.feedback_type_section).getVisibility());
        Button send = activity.findViewById(R.id.btn_send_feedback);
        assertFalse(send.isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.record_screen_section).getVisibility());

        ((EditText) activity.findViewById(R.id.et_log_note_message)).setText("Labels print twice");
        // Typing any text enables send, so the button's state follows the message field's content.
        assertTrue(send.isEnabled());
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The mail is the next activity the screen started: a send intent whose subject names the
        // type and whose body begins with the typed message.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Warehouse app: FEEDBACK", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Labels print twice"));
        // After sending, the type choice shows again, ready for another report.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.feedback_type_section).getVisibility());
    }

    @Test
    public void bugReportAsksToRecordAndFallsBackToMailWhenRecordingFails() {
        // Turns analytics on and grants the notification permission before the screen opens;
        // commit writes synchronously, so the value is stored before the screen is built. With
        // both in place, the bug type shows the recording section.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AnalyticsUtil.getUseAnalyticsKey(), true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FeedbackActivity activity = open();
        choose(activity, R.id.btn_feedback_type_bug);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.record_screen_section).getVisibility());
        Button send = activity.findViewById(R.id.btn_send_feedback);
        ((SwitchCompat) activity.findViewById(R.id.record_screen_switch)).setChecked(true);
        // Switching recording on enables send before any message is typed and changes its label to
        // the start recording text.
        assertTrue(send.isEnabled());
        assertEquals(activity.getString(R.string.start_recording_and_report), send.getText().toString());
        ((EditText) activity.findViewById(R.id.et_log_note_message)).setText("List freezes");
        send.performClick();

        // Android asks the user for the screen capture; the user allows it.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(prompt);
        // Hands the prompt's result back to the screen with RESULT_OK and a plain intent as its
        // data, as if the user had allowed the capture.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent("capture-grant"));
        shadowOf(Looper.getMainLooper()).idle();

        // Granting the capture starts the recording service, with the typed message in the extra
        // read below.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(ReportRecordingService.class.getName(), service.getComponent().getClassName());
        assertEquals("List freezes", service.getStringExtra("ReportRecordingService.EXTRA_TEXT"));

        // Android runs the service; the system refuses the capture this grant names, so the
        // report goes out as text by mail.
        Robolectric.buildService(ReportRecordingService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // With the capture refused, report mode ends up off, a toast says recording was cancelled
        // and only text is sent, and the screen still starts a mail with the BUG subject and the
        // message at the start of its body.
        assertFalse(ReportMode.isActive.get());
        assertEquals(activity.getString(R.string.recording_cancelled_text_only), ShadowToast.getTextOfLatestToast());
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Warehouse app: BUG", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("List freezes"));
    }
}
