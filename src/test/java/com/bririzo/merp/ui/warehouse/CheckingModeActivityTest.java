/*
 * Tests CheckingModeActivity against the ERP server. Its list shows the ready deliveries; scanning
 * a known delivery starts the line screen once per move line, and the delivery is validated after
 * the last line's result. The line screen itself is never run: the test marks each line done on
 * the server and hands back RESULT_OK through receiveResult. A second test ticks a filter in the
 * dialog, recreates the activity, and checks that the dialog and the list keep that choice.
 */
package com.bririzo.merp.ui.warehouse;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bririzo.merp.TestSupport;
import com.bririzo.merp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * Checking mode tile: the ready deliveries are listed, a scanned one is checked line by line on
 * the line screen and validated once every line is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckingModeActivityTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        // The intents the login starts are left queued here and drained just before the delivery
        // scan.
        TestSupport.logIn(mServer, "admin", "admin");
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    /**
     * Finds a move line on the server by id. Long.valueOf means a stored id only matches if it is
     * a Long; if no line matches, get throws NoSuchElementException.
     */
    private Map<String, Object> line(long id) {
        return mServer.records("stock.move.line").stream().filter(p -> Long.valueOf(id).equals(p.get("id"))).findFirst().get();
    }

    @Test
    public void checksScannedDeliveryAndValidates() {
        CheckingModeActivity activity = Robolectric.buildActivity(CheckingModeActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.checking_list);
        waitFor("the ready deliveries", () -> list.getAdapter().getCount() == 1);
        // Each row shows the delivery's name followed by its origin in parentheses.
        assertEquals("WH/OUT/00001 (S00002)", list.getAdapter().getItem(0));

        // An unknown delivery name gives the no-items toast formatted with the scanned code.
        InstantMoveTest.scan(activity, "WH/OUT/00099");
        assertEquals(activity.getString(R.string.toast_format_no_items_found_for_barcode, "WH/OUT/00099"),
                ShadowToast.getTextOfLatestToast());

        while (shadowOf(activity).getNextStartedActivity() != null) {
            // what was started before (the home screen after the login)
        }
        InstantMoveTest.scan(activity, "WH/OUT/00001");
        for (long id : new long[]{3, 4, 5}) {
            // Peeking waits for the intent without removing it, so the get on the next line
            // receives it.
            waitFor("line " + id, () -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent lineScreen = shadowOf(activity).getNextStartedActivity();
            assertEquals(WarehouseTransferActivity.class.getName(), lineScreen.getComponent().getClassName());
            // The line screen checks the line: its whole quantity is done.
            line(id).put("qty_done", line(id).get("product_uom_qty"));
            shadowOf(activity).receiveResult(lineScreen, Activity.RESULT_OK, null);
        }
        // Index 1 is the second picking in the server's list, the delivery that was scanned.
        waitFor("the validation", () -> "done".equals(mServer.records("stock.picking").get(1).get("state")));
        waitFor("the message", () -> activity.getString(R.string.transfer_has_been_validated, "WH/OUT/00001")
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void filterTickedBeforeRotationIsAppliedAfterIt() {
        ActivityController<CheckingModeActivity> controller = Robolectric.buildActivity(CheckingModeActivity.class).setup();
        waitFor("the ready deliveries", () -> ((ListView) controller.get().findViewById(R.id.checking_list)).getAdapter().getCount() == 1);
        // Menu item id 1 opens the dialog tagged "filter"; idling the looper lets the dialog
        // fragment show.
        shadowOf(controller.get()).clickMenuItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog before = (AlertDialog) ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("filter")).getDialog();
        // The first item is the receipts type.
        before.getListView().performItemClick(null, 0, 0);

        // Recreate rebuilds the activity as a configuration change does. The dialog fragment comes
        // back under the same tag, and the receipts tick must survive.
        controller.recreate();
        CheckingModeActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.checking_list);
        waitFor("the ready deliveries again", () -> list.getAdapter().getCount() == 1);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("filter")).getDialog();
        assertEquals(activity.getString(R.string.filter_operation_type_format, "Receipts"), dialog.getListView().getAdapter().getItem(0));
        // Pressing the positive button applies the kept filter, so the list grows to two rows: the
        // ready receipts and deliveries together.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("the ready receipts and deliveries", () -> list.getAdapter().getCount() == 2);
    }
}
