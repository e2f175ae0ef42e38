/*
 * Walks a receipt through its quality checks on a test ERP server of a chosen version. openReceipt
 * goes from the home screen through the operation types to the first receipt's details. The tests
 * then press validate and answer the check dialogs. At 16.0, validating after the checks ends in a
 * message asking for a lot. At 14.0, with the lot set on the line, the receipt ends done. Check
 * results are read straight from the server's records. Both servers are started inside
 * openReceipt, and tearDown stops them.
 */
package com.bririzo.merp.ui.warehouse.framents;

import static com.bririzo.merp.ui.action.FormTestSupport.record;
import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.WarehouseHomeActivity;
import com.bririzo.merp.ui.WarehouseHomeActivityTest;
import com.bririzo.merp.ui.warehouse.StockPickingDetailsActivity;
import com.bririzo.merp.ui.warehouse.WarehouseOperationsActivity;
import com.bririzo.merp.ui.warehouse.remote.WarehouseService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * The quality checks a receipt must pass before it is validated.
 */
@RunWith(RobolectricTestRunner.class)
public class QualityCheckDialogFragmentTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    /**
     * The version string picks which server behaviour the receipt is validated against.
     */
    private StockPickingDetailsActivity openReceipt(String version) throws Exception {
        mServer = TestSupport.startErpServer(version);
        mLicenceServer = TestSupport.startLicenceServer();
        // The home screen stores which modules the server has, the quality ones among them.
        WarehouseHomeActivity home = WarehouseHomeActivityTest.openHome(mServer, "admin");
        // The grid must load first, so the module information is stored before the operations
        // screen reads it.
        WarehouseHomeActivityTest.waitForGrid(home);
        Intent intent = WarehouseService.createWarehouseOperationsActivity(home);
        WarehouseOperationsActivity operations = Robolectric.buildActivity(WarehouseOperationsActivity.class, intent).setup().get();
        ListView types = operations.findViewById(R.id.operations_list);
        // The count must exceed one before the list is searched, so a partly filled adapter is not
        // searched.
        waitFor("the operation types", () -> types.getAdapter() != null && types.getAdapter().getCount() > 1);
        ListAdapter adapter = types.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView name = adapter.getView(i, null, types).findViewById(R.id.operation_type_name);
            // getText gives a CharSequence, so contentEquals compares its characters. If no row
            // reads Receipts, nothing is clicked and the wait below fails.
            if (name != null && "Receipts".contentEquals(name.getText())) {
                types.performItemClick(adapter.getView(i, null, types), i, i);
                break;
            }
        }
        RecyclerView pickings = operations.findViewById(R.id.pickings_list);
        waitFor("the receipts", () -> pickings.getVisibility() == View.VISIBLE && pickings.getAdapter() != null
                && pickings.getAdapter().getItemCount() > 0);
        // findViewHolderForAdapterPosition returns null for a list that was never laid out, so the
        // list is measured exactly and laid out at 1080x1920 first.
        pickings.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pickings.layout(0, 0, 1080, 1920);
        pickings.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric records a started activity instead of launching it, so the details screen is
        // built from the recorded intent.
        Intent details = shadowOf(operations).getNextStartedActivity();
        StockPickingDetailsActivity activity = Robolectric.buildActivity(StockPickingDetailsActivity.class, details).setup().get();
        waitFor("the lines", () -> activity.getOperationsToPick() != null);
        // This confirms that the first row opened was the expected receipt before any check runs.
        assertEquals("WH/IN/00001", activity.getDocumentsString());
        return activity;
    }

    private static QualityCheckDialogFragment dialog(FragmentActivity activity) {
        // The dialog is looked up under its simple class name as its tag. It counts only once its
        // view exists, so callers can poll until it is drawn.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(QualityCheckDialogFragment.class.getSimpleName());
        return f instanceof QualityCheckDialogFragment && f.getView() != null ? (QualityCheckDialogFragment) f : null;
    }

    private static String title(FragmentActivity activity) {
        QualityCheckDialogFragment f = dialog(activity);
        // With no dialog showing this gives "", so the title comparisons in waitFor are simply
        // false until the dialog opens.
        return f == null ? "" : ((TextView) f.getView().findViewById(R.id.title)).getText().toString();
    }

    /** Validates the receipt, fails its first check and passes the second, a measure. */
    private void validateThroughChecks(StockPickingDetailsActivity details) {
        // The details activity can hold other fragments, so the page is picked out by its type.
        StockPickingDetailsFragment page = (StockPickingDetailsFragment) details.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof StockPickingDetailsFragment).findFirst().get();
        page.getView().findViewById(R.id.btn_picking_validate).performClick();

        // The order of the checks comes from the server's data: the pass/fail check first, then
        // the measure.
        waitFor("the first check", () -> "Check the finish".equals(title(details)));
        dialog(details).getView().findViewById(R.id.btn_fail).performClick();
        // The check's failure message, acknowledged; validating again opens the check left.
        waitFor("the failure message", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The second check is answered in the same dialog, so its title changing to the measure
        // shows that the dialog moved on.
        waitFor("the second check", () -> "Measure the height".equals(title(details)));

        View checkView = dialog(details).getView();
        ((EditText) checkView.findViewById(R.id.measureEditText)).setText("10");
        // Validating the measure of 10 is the last answer; what follows depends on the server
        // version.
        checkView.findViewById(R.id.btn_validate).performClick();
    }

    @Test
    public void validatingOpensTheChecksThenValidatesAgain() throws Exception {
        StockPickingDetailsActivity details = openReceipt("16.0");
        validateThroughChecks(details);
        // With the checks done the receipt is validated again: the server now asks only for the
        // cabinet's lot, which the checks no longer block.
        waitFor("the validation's answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString().contains("Lot/Serial number"));
        // Check 1 was failed and check 2 passed, so each check keeps its own answer.
        assertEquals("fail", record(mServer, "quality.check", 1).get("quality_state"));
        assertEquals("pass", record(mServer, "quality.check", 2).get("quality_state"));
        // Once the checks are done, no check dialog is left.
        assertTrue(dialog(details) == null);
    }

    @Test
    public void aPassFailCheckAfterAMeasureShowsItsButtons() throws Exception {
        StockPickingDetailsActivity details = openReceipt("14.0");
        // The measure comes first and the pass/fail check after it, in the same dialog.
        record(mServer, "quality.check", 1).putAll(Map.of("test_type", "measure", "title", "Measure the height",
                "norm", 10.0, "norm_unit", "mm", "tolerance_min", 9.5, "tolerance_max", 10.5));
        record(mServer, "quality.check", 2).putAll(Map.of("test_type", "passfail", "title", "Check the finish"));
        StockPickingDetailsFragment page = (StockPickingDetailsFragment) details.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof StockPickingDetailsFragment).findFirst().get();
        page.getView().findViewById(R.id.btn_picking_validate).performClick();

        waitFor("the measure", () -> "Measure the height".equals(title(details)));
        ((EditText) dialog(details).getView().findViewById(R.id.measureEditText)).setText("10");
        dialog(details).getView().findViewById(R.id.btn_validate).performClick();
        waitFor("the pass/fail check", () -> "Check the finish".equals(title(details)));
        View checkView = dialog(details).getView();
        // Moving from a measure to a pass/fail check must bring back the pass and fail buttons,
        // not leave the measure's layout.
        assertEquals(View.VISIBLE, checkView.findViewById(R.id.btn_pass).getVisibility());
        assertEquals(View.VISIBLE, checkView.findViewById(R.id.btn_fail).getVisibility());
    }

    @Test
    public void before15TheChecksComeFirstThenTheReceiptIsDone() throws Exception {
        StockPickingDetailsActivity details = openReceipt("14.0");
        // The cabinet's line carries its lot, as a scanned lot would give it.
        record(mServer, "stock.move.line", 2).put("lot_id", 1L);
        validateThroughChecks(details);

        // Version 14.0 has no lot question left, because the lot was set above. The picking itself
        // must reach the done state.
        waitFor("the validation", () -> "done".equals(record(mServer, "stock.picking", 1).get("state")));
        assertEquals("fail", record(mServer, "quality.check", 1).get("quality_state"));
        assertEquals("pass", record(mServer, "quality.check", 2).get("quality_state"));
    }
}
