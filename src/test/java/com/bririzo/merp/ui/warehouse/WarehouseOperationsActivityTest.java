/*
 * Runs delivery and receipt transfers through the transfer details screen, using a stub ERP server
 * on 16.0 and a licence server started before each test. openTransfer logs in, picks the operation
 * type by its shown name and opens the first transfer. openLine taps a to-do row and builds the
 * transfer screen it starts. returnResult hands that screen's result back to the details screen.
 * layOut, tapRow and fragment are static and package-visible, and PickingWavesDetailActivityTest
 * also uses them. Results are checked on the stub's records by model and id.
 */
package com.bririzo.merp.ui.warehouse;

import static com.bririzo.merp.ui.action.FormTestSupport.record;
import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.action.FormTestSupport;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.bririzo.merp.ui.warehouse.framents.PackOperationsFragment;
import com.bririzo.merp.ui.warehouse.framents.StockPickingDetailsFragment;
import com.bririzo.merp.ui.warehouse.framents.ViewAttachDialogFragment;
import com.bririzo.merp.ui.warehouse.remote.WarehouseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * Warehouse operations, from an operation type to a validated transfer.
 */
@RunWith(RobolectricTestRunner.class)
public class WarehouseOperationsActivityTest {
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

    /** Lays a list out on a phone-sized screen. */
    static void layOut(RecyclerView list) {
        // Exact measure specs give the list a fixed phone size. Without a layout pass,
        // findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** Lays a list out on a phone-sized screen and taps its row. */
    static void tapRow(RecyclerView list, int position) {
        layOut(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static <T extends Fragment> T fragment(Activity activity, Class<T> type, int index) {
        int i = 0;
        // Counts only fragments of the given type, in the order the support fragment manager lists
        // them. Index 0 of PackOperationsFragment is the to-do list, and index 1 is the done list.
        for (Fragment f : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && i++ == index) {
                return type.cast(f);
            }
        }
        // Fails the test when fewer than index + 1 fragments of that type exist.
        throw new AssertionError("no " + type.getSimpleName() + " #" + index);
    }

    private StockPickingDetailsActivity openTransfer(String typeName) {
        SwitchUserActivity launcher = TestSupport.logIn(mServer, "admin", "admin");
        // The operations screen is opened with the intent built from the logged-in launcher.
        Intent intent = WarehouseService.createWarehouseOperationsActivity(launcher);
        WarehouseOperationsActivity operations = Robolectric.buildActivity(WarehouseOperationsActivity.class, intent).setup().get();
        ListView types = operations.findViewById(R.id.operations_list);
        // Waits for more than one operation type, so the lookup by name runs over a loaded list.
        waitFor("the operation types", () -> types.getAdapter() != null && types.getAdapter().getCount() > 1);
        ListAdapter adapter = types.getAdapter();
        int receipts = -1;
        // Stops at the first row whose shown name equals typeName. Passing a null convertView
        // inflates each row anew just to read it.
        for (int i = 0; i < adapter.getCount() && receipts < 0; i++) {
            TextView name = adapter.getView(i, null, types).findViewById(R.id.operation_type_name);
            if (name != null && typeName.contentEquals(name.getText())) {
                receipts = i;
            }
        }
        assertTrue(receipts >= 0);
        // The position doubles as the item id in the click.
        types.performItemClick(adapter.getView(receipts, null, types), receipts, receipts);
        RecyclerView pickings = operations.findViewById(R.id.pickings_list);
        // Waits until the transfers list is visible and non-empty, then opens the first transfer.
        waitFor("the transfers", () -> pickings.getVisibility() == View.VISIBLE && pickings.getAdapter() != null
                && pickings.getAdapter().getItemCount() > 0);
        tapRow(pickings, 0);

        Intent details = shadowOf(operations).getNextStartedActivity();
        StockPickingDetailsActivity activity = Robolectric.buildActivity(StockPickingDetailsActivity.class, details).setup().get();
        // Returns only once the lines have loaded, since every test reads them.
        waitFor("the lines", () -> activity.getOperationsToPick() != null);
        return activity;
    }

    /** Taps a line to do and opens the transfer screen it starts. */
    private WarehouseTransferActivity openLine(StockPickingDetailsActivity details, int row) {
        // Rows are taken from the to-do list, which is the first PackOperationsFragment.
        PackOperationsFragment todo = fragment(details, PackOperationsFragment.class, 0);
        RecyclerView lines = todo.getView().findViewById(R.id.picking_list);
        waitFor("the to-do list", () -> lines.getAdapter() != null && lines.getAdapter().getItemCount() > 0);
        tapRow(lines, row);
        Intent started = shadowOf(details).getNextStartedActivity();
        assertNotNull(started);
        WarehouseTransferActivity transfer = Robolectric.buildActivity(WarehouseTransferActivity.class, started).setup().get();
        TextView product = transfer.findViewById(R.id.tv_transfer_product);
        // The product text is filled asynchronously, and callers read it straight away.
        waitFor("the line's product", () -> product.getText().length() > 0);
        return transfer;
    }

    private void returnResult(StockPickingDetailsActivity details, WarehouseTransferActivity transfer, Intent request) {
        // The transfer screen finishes once its line is saved. Only then are its result code and
        // intent final.
        waitFor("the line to be saved", transfer::isFinishing);
        shadowOf(details).receiveResult(request, shadowOf(transfer).getResultCode(), shadowOf(transfer).getResultIntent());
    }

    @Test
    public void processLinesByScanningAndValidate() {
        StockPickingDetailsActivity details = openTransfer("Delivery Orders");
        assertEquals("WH/OUT/00001", details.getDocumentsString());
        assertEquals(2, details.getOperationsToPick().size());

        // Office Chair: 3 units; Drawer Black: its two reserved serial numbers. Both to Customers.
        for (int left = 1; left >= 0; left--) {
            WarehouseTransferActivity transfer = openLine(details, 0);
            Intent request = transfer.getIntent();
            boolean chair = ((TextView) transfer.findViewById(R.id.tv_transfer_product)).getText().toString().contains("Chair");
            // The chair gets its own product code with a typed quantity of 3. The other line gets
            // another code with a quantity of 2.
            transfer.onScan(chair ? "2100000000029" : "2100000000043");
            ((EditText) transfer.findViewById(R.id.et_transfer_qty)).setText(chair ? "3" : "2");
            transfer.onScan("Customers");
            returnResult(details, transfer, request);
            // Copies left into an effectively final local so the lambda can read it.
            int expected = left;
            waitFor("the reload", () -> details.getOperationsToPick() != null && details.getOperationsToPick().size() == expected);
        }

        StockPickingDetailsFragment page = fragment(details, StockPickingDetailsFragment.class, 0);
        page.getView().findViewById(R.id.btn_picking_validate).performClick();
        waitFor("the validation", () -> "done".equals(record(mServer, "stock.picking", 2).get("state")));
        assertEquals(3.0, ((Number) record(mServer, "stock.move.line", 3).get("qty_done")).doubleValue(), 0.001);
        assertEquals(3L, ((Number) record(mServer, "stock.move.line", 4).get("lot_id")).longValue());
        assertEquals(4L, ((Number) record(mServer, "stock.move.line", 5).get("lot_id")).longValue());
    }

    @Test
    public void scanAfterRotationOpensTheLine() {
        // Reuses the intent of an opened transfer to build a fresh details screen, then recreates
        // it as a rotation would.
        Intent intent = openTransfer("Delivery Orders").getIntent();
        ActivityController<StockPickingDetailsActivity> controller =
                Robolectric.buildActivity(StockPickingDetailsActivity.class, intent).setup();
        waitFor("the lines", () -> controller.get().getOperationsToPick() != null);
        controller.recreate();
        StockPickingDetailsActivity details = controller.get();
        waitFor("the lines again", () -> details.getOperationsToPick() != null);
        // Drains the screens started before, so the peek after the scan sees only what the scan
        // itself started.
        while (shadowOf(details).getNextStartedActivity() != null) {
            // the screens started before
        }

        // Scanning the chair's code on the details screen opens that line's transfer screen.
        details.onScan("2100000000029");

        waitFor("the chair's line", () -> shadowOf(details).peekNextStartedActivity() != null);
        assertEquals(WarehouseTransferActivity.class.getName(),
                shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongBarcodeIsRefused() {
        StockPickingDetailsActivity details = openTransfer("Delivery Orders");
        WarehouseTransferActivity transfer = openLine(details, 0);

        // An unknown code toasts the code back, leaves the quantity at "0" and keeps the screen
        // open.
        transfer.onScan("NO-SUCH-CODE");

        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("NO-SUCH-CODE"));
        assertEquals("0", ((EditText) transfer.findViewById(R.id.et_transfer_qty)).getText().toString());
        assertTrue(!transfer.isFinishing());
    }

    @Test
    public void pickingPhotoIsDeleted() {
        // The photos dialog opens as a child fragment of the details page.
        StockPickingDetailsActivity details = openTransfer("Receipts");
        StockPickingDetailsFragment page = fragment(details, StockPickingDetailsFragment.class, 0);
        page.getView().findViewById(R.id.btn_picking_photos).performClick();
        waitFor("the dialog", () -> !page.getChildFragmentManager().getFragments().isEmpty());
        ViewAttachDialogFragment photos = (ViewAttachDialogFragment) page.getChildFragmentManager().getFragments().get(0);
        RecyclerView grid = photos.getView().findViewById(R.id.recycler_view);
        // Of the receipt's three attachments only pallet.png is an image.
        waitFor("the photos", () -> grid.getAdapter().getItemCount() == 1);
        tapRow(grid, 0);
        // Tapping the photo shows its delete button. Deleting asks for confirmation, and the
        // positive button confirms it.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("the delete", () -> grid.getAdapter().getItemCount() == 0);
        // The attachment is removed on the server as well as from the grid.
        assertTrue(mServer.records("ir.attachment").stream().noneMatch(a -> "pallet.png".equals(a.get("name"))));
    }

    @Test
    public void doneQuantityIsReset() {
        record(mServer, "stock.move.line", 1).put("qty_done", 4.0);
        StockPickingDetailsActivity details = openTransfer("Receipts");
        RecyclerView done = fragment(details, PackOperationsFragment.class, 1).getView().findViewById(R.id.picking_list);
        waitFor("the done list", () -> done.getAdapter() != null && done.getAdapter().getItemCount() == 1);
        tapRow(done, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        waitFor("the reset", () -> ((Number) record(mServer, "stock.move.line", 1).get("qty_done")).doubleValue() == 0);
        // After the reset the screen reloads, and its done list becomes empty.
        waitFor("the reload", () -> details.getDoneOperations().isEmpty());
    }

    @Test
    public void addLotCreatesTheLotTheLineCarries() {
        StockPickingDetailsActivity details = openTransfer("Receipts");
        WarehouseTransferActivity transfer = openLine(details, 1);
        // Row 1 of the receipt's to-do list is the cabinet line.
        assertTrue(((TextView) transfer.findViewById(R.id.tv_transfer_product)).getText().toString().contains("Cabinet"));
        transfer.onScan("2100000000036");
        transfer.findViewById(R.id.btn_transfer_add_lot).performClick();
        // The new-lot dialog is a fragment tagged "add_lot". The wait covers the time until it is
        // added.
        waitFor("the lot dialog", () -> transfer.getSupportFragmentManager().findFragmentByTag("add_lot") != null);
        View lotView = transfer.getSupportFragmentManager().findFragmentByTag("add_lot").getView();
        ((EditText) lotView.findViewById(R.id.name_edit_text)).setText("LOT-NEW");
        lotView.findViewById(R.id.createButton).performClick();
        TextView lotText = transfer.findViewById(R.id.tv_transfer_lot);
        // The created lot is shown on the line before the confirm.
        waitFor("the new lot", () -> lotText.getText().toString().contains("LOT-NEW"));

        transfer.findViewById(R.id.btn_transfer_confirm).performClick();
        waitFor("the line to be saved", transfer::isFinishing);
        Map<String, Object> lot = mServer.records("stock.lot").stream()
                .filter(r -> "LOT-NEW".equals(r.get("name"))).findFirst().get();
        assertEquals(3L, lot.get("product_id"));
        assertEquals(lot.get("id"), record(mServer, "stock.move.line", 2).get("lot_id"));
    }

    @Test
    public void reservationInfoListsForecastOfTheLinesProduct() {
        StockPickingDetailsActivity details = openTransfer("Delivery Orders");
        RecyclerView lines = fragment(details, PackOperationsFragment.class, 0).getView().findViewById(R.id.picking_list);
        waitFor("the to-do list", () -> lines.getAdapter() != null && lines.getAdapter().getItemCount() > 0);
        layOut(lines);
        // The reservation info button on row 0 starts the info screen for that line's product.
        lines.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_reservation_info).performClick();

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        RecyclerView forecast = info.findViewById(R.id.info_list);
        // Waits until the adapter is the record adapter and has rows, since the forecast loads
        // after the screen opens.
        waitFor("the forecast", () -> forecast.getAdapter() instanceof WarehouseRecordAdapter && forecast.getAdapter().getItemCount() > 0);
        // Office Chair: 15 on hand, 3 to deliver on this transfer.
        assertEquals("[FURN_7777] Office Chair", info.getSupportActionBar().getTitle().toString());
        // The 12 matches the 15 on hand less the 3 going out.
        assertTrue(FormTestSupport.texts(forecast).containsAll(List.of("12", "forecast", "3", "out")));
    }
}
