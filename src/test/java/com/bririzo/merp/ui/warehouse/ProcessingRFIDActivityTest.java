/*
 * Exercises the RFID screen against reader classes from com.zebra.rfid.api3 and
 * com.nlscan.uhf.lib. With the default build manufacturer, tests attach an RFIDReader through
 * Readers. Tests that set the build manufacturer attach a UHFModuleInfo through UHFManager
 * instead. The screen is built without an intent after logging in. Assertions read the status
 * text, the tag count, the tag list's rows and the toasts. writeAnEpcAndKillATag is shared by both
 * reader kinds through a Supplier of the reader's current tag ids. tearDown detaches both kinds,
 * so no reader carries over into the next test.
 */
package com.bririzo.merp.ui.warehouse;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;

import com.nlscan.uhf.lib.UHFManager;
import com.nlscan.uhf.lib.UHFModuleInfo;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.ReaderCapabilities;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;

import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * The RFID tile with and without a reader (Zebra SDK and Newland module stand-ins).
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessingRFIDActivityTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        // Each test starts logged in as admin, because the RFID screen is built directly rather
        // than reached through login.
        TestSupport.logIn(mServer, "admin", "admin");
    }

    @After
    public void tearDown() {
        // Detaching both kinds lets the no-reader tests find nothing attached.
        Readers.detachAll();
        UHFManager.detachModule();
        mServer.stop();
        mLicenceServer.stop();
    }

    /**
     * With nothing attached, the status settles on "not connected". The inventory button then only
     * toasts that same text, and the count stays 0. The controller is then taken through pause,
     * stop and destroy.
     */
    private void reportsNoReader() {
        ActivityController<ProcessingRFIDActivity> controller = Robolectric.buildActivity(ProcessingRFIDActivity.class).setup();
        ProcessingRFIDActivity activity = controller.get();
        TextView status = activity.findViewById(R.id.rfid_status);
        waitFor("the reader search", () -> status.getText().toString()
                .equals(activity.getString(R.string.rfid_reader_not_connected)));

        activity.findViewById(R.id.btn_rfid_inventory).performClick();
        assertEquals(activity.getString(R.string.rfid_reader_not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.rfid_tag_count_format, 0),
                ((TextView) activity.findViewById(R.id.rfid_count)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void zebraDeviceWithoutReader() {
        reportsNoReader();
    }

    @Test
    public void newlandDeviceWithoutModule() {
        ShadowBuild.setManufacturer("Newland");
        reportsNoReader();
    }

    /** SGTIN-96 of GTIN 80614141123458, serial 6789 (the EPC Tag Data Standard's example). */
    private static final String SGTIN_EPC = "3074257BF7194E4000001A85";
    /**
     * The trigger test expects no SGTIN for this EPC: the SGTIN view of its row is gone.
     */
    private static final String OTHER_EPC = "E2801160600002084A1B2C3D";

    private RFIDReader attachReader() {
        // Adds two tags. SGTIN_EPC gets third argument 0x12345678, which is the kill password
        // typed as "12345678" in writeAnEpcAndKillATag. OTHER_EPC gets third argument 0. The rows
        // list SGTIN_EPC first.
        RFIDReader reader = new RFIDReader("RFD8500123");
        reader.putTag(SGTIN_EPC, (short) -40, 0x12345678L);
        reader.putTag(OTHER_EPC, (short) -55, 0L);
        Readers.attachReader(new ReaderDevice("RFD8500123", reader));
        return reader;
    }

    /**
     * Waits until the status shows "connected" before the screen is returned.
     */
    private ProcessingRFIDActivity openConnected() {
        ProcessingRFIDActivity activity = Robolectric.buildActivity(ProcessingRFIDActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.rfid_status);
        waitFor("the reader connection",
                () -> status.getText().toString().equals(activity.getString(R.string.rfid_reader_connected)));
        return activity;
    }

    /** The view of a listed tag's row, once the list shows that row. */
    private static <T extends android.view.View> T row(ProcessingRFIDActivity activity, int position, int view) {
        RecyclerView list = activity.findViewById(R.id.rfid_tag_list);
        waitFor("row " + position, () -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(view);
    }

    @Test
    public void triggerReadsTheTagsWithTheirSgtin() {
        RFIDReader reader = attachReader();
        ProcessingRFIDActivity activity = openConnected();
        TextView status = activity.findViewById(R.id.rfid_status);

        // Pressing the trigger starts a read. The status shows "reading" while both tags are
        // counted.
        reader.pressTrigger(true);
        waitFor("the tags", () -> ((TextView) activity.findViewById(R.id.rfid_count)).getText().toString()
                .equals(activity.getString(R.string.rfid_tag_count_format, 2)));
        assertEquals(activity.getString(R.string.rfid_reading), status.getText().toString());
        assertEquals(SGTIN_EPC, ((TextView) row(activity, 0, R.id.tag_text)).getText().toString());
        assertEquals(activity.getString(R.string.rfid_tag_sgtin_format, "80614141123458", "6789"),
                ((TextView) row(activity, 0, R.id.sgtin_text)).getText().toString());
        assertEquals(OTHER_EPC, ((TextView) row(activity, 1, R.id.tag_text)).getText().toString());
        assertEquals(android.view.View.GONE, row(activity, 1, R.id.sgtin_text).getVisibility());

        // Releasing the trigger ends the read, and the status returns to "connected".
        reader.pressTrigger(false);
        waitFor("the read to stop", () -> status.getText().toString()
                .equals(activity.getString(R.string.rfid_reader_connected)));
    }

    private static void check(ProcessingRFIDActivity activity, int position) {
        // Tapping the checkbox toggles the row's selection, which the write and kill buttons act
        // on.
        row(activity, position, R.id.checkbox).performClick();
    }

    /**
     * Types into the first EditText found in the latest dialog and presses its positive button.
     */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static EditText findEditText(android.view.View view) {
        // Searches depth first and returns the first EditText found, or null if the tree holds
        // none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A reader whose transmit power levels (tenths of dBm, 10.0 to 30.0) are not their own list
     * positions: the write sets the highest power by its position and goes through.
     */
    @Test
    public void writingAnEpcOnAReaderWithItsOwnPowerLevels() {
        // Levels run 100, 110 and so on up to 300. Position 20 is the highest: 100 + 10 × 20 =
        // 300, which is 30.0 dBm. No level equals its own position.
        int[] levels = new int[21];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = 100 + 10 * i;
        }
        RFIDReader reader = new RFIDReader("RFD8500123", new ReaderCapabilities(1, levels));
        reader.putTag(OTHER_EPC, (short) -55, 0L);
        Readers.attachReader(new ReaderDevice("RFD8500123", reader));
        ProcessingRFIDActivity activity = openConnected();
        // A single inventory run with one tag gives a count of 1.
        activity.findViewById(R.id.btn_rfid_inventory).performClick();
        waitFor("the tag", () -> ((TextView) activity.findViewById(R.id.rfid_count)).getText().toString()
                .equals(activity.getString(R.string.rfid_tag_count_format, 1)));

        String newEpc = "3074257BF7194E4000001A86";
        // Selects the only row before the write.
        check(activity, 0);
        activity.findViewById(R.id.btn_rfid_write).performClick();
        answer(newEpc);
        // Waits for either toast, so a failed write reaches the assert below instead of timing
        // out.
        waitFor("the write", () -> activity.getString(R.string.rfid_write_epc_done).equals(ShadowToast.getTextOfLatestToast())
                || activity.getString(R.string.rfid_write_epc_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.rfid_write_epc_done), ShadowToast.getTextOfLatestToast());
        // The reader now holds only the new EPC.
        assertEquals(java.util.Collections.singletonList(newEpc), reader.getTagIds());
    }

    /** A Newland device's UHF module with the same two tags. */
    private UHFModuleInfo attachModule() {
        // The module holds the same two tags, with the same third arguments as the reader.
        UHFModuleInfo module = new UHFModuleInfo("/dev/ttyHSL1");
        module.putTag(SGTIN_EPC, -40, 0x12345678L);
        module.putTag(OTHER_EPC, -55, 0L);
        UHFManager.attachModule(module);
        return module;
    }

    @Test
    public void writingAnEpcAndKillingATagChangeTheReadersTags() {
        // The method reference reads the reader's tags at each call, so the assertions see the
        // tags as they are after every step.
        writeAnEpcAndKillATag(attachReader()::getTagIds);
    }

    @Test
    public void newlandModuleListsWritesAndKillsItsTags() {
        ShadowBuild.setManufacturer("Newland");
        writeAnEpcAndKillATag(attachModule()::getTagIds);
    }

    @Test
    public void aScreenClosedAfterTheAppWasInTheBackgroundLeavesTheNextScreensModuleOn() throws Exception {
        ShadowBuild.setManufacturer("Newland");
        attachModule();
        ActivityController<ProcessingRFIDActivity> first = Robolectric.buildActivity(ProcessingRFIDActivity.class).setup();
        // The first screen is paused and stopped, but not destroyed.
        first.pause().stop();
        // The app goes to the background, which disconnects the module, and comes back with a new screen.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // Moving the process lifecycle to RESUMED and then down to CREATED puts the app into the
        // background.
        process.setCurrentState(Lifecycle.State.RESUMED);
        process.setCurrentState(Lifecycle.State.CREATED);
        // A second screen opens and connects to the module.
        ProcessingRFIDActivity second = openConnected();

        // Destroys the first screen only after the second one is connected.
        first.destroy();
        // Runs a minute of main-looper time, waits for work on other threads to post back, and
        // then runs what they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The second screen must still show "connected" after the first one's teardown.
        assertEquals(second.getString(R.string.rfid_reader_connected),
                ((TextView) second.findViewById(R.id.rfid_status)).getText().toString());
    }

    /**
     * Reads the two tags, writes a new EPC on one, then kills both with one password: the tags the
     * reader holds change with the screen's list.
     */
    private void writeAnEpcAndKillATag(Supplier<List<String>> tagIds) {
        ProcessingRFIDActivity activity = openConnected();
        // An inventory run lists both tags, with OTHER_EPC in row 1.
        activity.findViewById(R.id.btn_rfid_inventory).performClick();
        waitFor("the tags", () -> ((TextView) activity.findViewById(R.id.rfid_count)).getText().toString()
                .equals(activity.getString(R.string.rfid_tag_count_format, 2)));

        String newEpc = "3074257BF7194E4000001A86";
        // Selects row 1 and writes the new EPC over OTHER_EPC.
        check(activity, 1);
        activity.findViewById(R.id.btn_rfid_write).performClick();
        answer(newEpc);
        waitFor("the write", () -> activity.getString(R.string.rfid_write_epc_done).equals(ShadowToast.getTextOfLatestToast()));
        // The reader's tags now hold the new EPC in place of the old one.
        assertTrue(tagIds.get().contains(newEpc));
        assertFalse(tagIds.get().contains(OTHER_EPC));

        // The tag with kill password 0 can't be killed; the other one can with its password.
        check(activity, 0);
        // Both rows are selected and both are sent the kill with password 12345678.
        check(activity, 1);
        activity.findViewById(R.id.btn_rfid_kill).performClick();
        answer("12345678");
        // The toast reports 1 tag killed of 2. Only the tag whose kill password matches is
        // removed.
        waitFor("the kill", () -> activity.getString(R.string.rfid_kill_result, 1, 2).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(java.util.Collections.singletonList(newEpc), tagIds.get());
        // The count follows the list and drops to 1.
        assertEquals(activity.getString(R.string.rfid_tag_count_format, 1),
                ((TextView) activity.findViewById(R.id.rfid_count)).getText().toString());
    }
}
