/*
 * Drives the batch, wave and manufacturing screens end to end under Robolectric, against a stub
 * ERP server on 16.0 and a licence server, both started before each test. openList goes from the
 * home grid to a list screen, and open taps that list's single row. pickNext builds each
 * WarehouseTransferActivity that the processing screen starts and hands its result back, so the
 * processing screen advances to the next operation. closeBatch confirms the close dialog. Each
 * test then checks the outcome on the stub server's records by model and id.
 */
package com.bririzo.merp.ui.warehouse;

import static com.bririzo.merp.ui.action.FormTestSupport.record;
import static com.bririzo.merp.TestSupport.waitFor;
import static com.bririzo.merp.ui.warehouse.WarehouseOperationsActivityTest.fragment;
import static com.bririzo.merp.ui.warehouse.WarehouseOperationsActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.WarehouseHomeActivity;
import com.bririzo.merp.ui.WarehouseHomeActivityTest;
import com.bririzo.merp.ui.action.FormTestSupport;
import com.bririzo.merp.ui.action.ViewModelActivity;
import com.bririzo.merp.ui.warehouse.adapters.MainMenuAdapter;
import com.bririzo.merp.ui.warehouse.framents.PickingWaveDetailsMainFragment;
import com.bririzo.merp.ui.warehouse.util.ListType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * A batch or wave from its list, its details page, and its processing operation by operation;
 * the manufacturing list.
 */
@RunWith(RobolectricTestRunner.class)
public class PickingWavesDetailActivityTest {
    /**
     * A new server pair is started in setUp and stopped in tearDown, so every test begins from the
     * stub's initial records that the ids below refer to.
     */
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

    /**
     * The "picking_wave" tile key opens the batch list, which open expects to hold exactly one
     * row.
     */
    private PickingWavesDetailActivity openBatch() {
        return open("picking_wave");
    }

    /** Logs in, and the home grid's tile opens its list. */
    static ListActivity openList(ErpServer server, String login, String tile) {
        // The home grid stores the permissions the batch screens read; its tile opens the list.
        WarehouseHomeActivity home = WarehouseHomeActivityTest.openHome(server, login);
        MainMenuAdapter tiles = (MainMenuAdapter) WarehouseHomeActivityTest.waitForGrid(home).getAdapter();
        // Drains every queued start, so the only started intent left after the tile's listener
        // runs is the list's own.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the notification permission request
        }
        // Every tile whose key matches runs its listener. If none matches, nothing is started and
        // the list is built from a null intent.
        for (int i = 0; i < tiles.getItemCount(); i++) {
            if (tile.equals(tiles.getItem(i).getKey())) {
                tiles.getItem(i).getListener().run();
            }
        }
        // Builds the list screen from the intent the tile started, so it receives that tile's
        // extras.
        return Robolectric.buildActivity(ListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Opens the only open batch (or wave) of the tile's list. */
    private PickingWavesDetailActivity open(String tile) {
        ListActivity list = openList(mServer, "admin", tile);
        RecyclerView batches = list.findViewById(R.id.list);
        // Waits for a non-empty adapter before asserting the count, because the rows arrive
        // asynchronously from the server.
        waitFor("the batches", () -> batches.getAdapter() != null && batches.getAdapter().getItemCount() > 0);
        assertEquals(1, batches.getAdapter().getItemCount());
        // tapRow lays the list out first, since without a layout pass the row's view holder would
        // not exist.
        tapRow(batches, 0);
        Intent started = shadowOf(list).getNextStartedActivity();
        PickingWavesDetailActivity details = Robolectric.buildActivity(PickingWavesDetailActivity.class, started).setup().get();
        // The tests read getOperationsToPick right away, so the screen is returned only once its
        // lines have loaded.
        waitFor("the batch's lines", () -> details.getOperationsToPick() != null);
        return details;
    }

    @Test
    public void checkAvailabilityThenProcessBatchToDone() {
        PickingWavesDetailActivity details = openBatch();
        PickingWaveDetailsMainFragment page = fragment(details, PickingWaveDetailsMainFragment.class, 0);
        View checkAvailability = page.getView().findViewById(R.id.btn_check_availability);
        assertEquals(View.VISIBLE, checkAvailability.getVisibility());
        // Keeps the list reference so the wait detects the reload by identity. A reloaded list of
        // equal content would still count as new.
        Object before = details.getOperationsToPick();
        checkAvailability.performClick();
        waitFor("the reload", () -> details.getOperationsToPick() != before);
        // After the availability check, the batch's two operations are the ones to pick, and each
        // one is walked once below.
        assertEquals(2, details.getOperationsToPick().size());

        page.getView().findViewById(R.id.startPickingWaveButton).performClick();
        waitFor("the processing screen", () -> shadowOf(details).peekNextStartedActivity() != null);
        Intent started = shadowOf(details).getNextStartedActivity();
        PickingWaveProcessingActivity processing = Robolectric.buildActivity(PickingWaveProcessingActivity.class, started).setup().get();

        // One pickNext for each of the two operations, each with a typed quantity of 2 or 3.
        pickNext(processing);
        pickNext(processing);

        // Without validating in the batch, processing ends with the lines done and the batch still open.
        waitFor("the end of processing", processing::isFinishing);
        assertEquals(processing.getString(R.string.wave_processing_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(2.0, ((Number) record(mServer, "stock.move.line", 7).get("qty_done")).doubleValue(), 0.001);
        assertEquals(3.0, ((Number) record(mServer, "stock.move.line", 8).get("qty_done")).doubleValue(), 0.001);

        // Closing the batch from its details validates its transfers.
        shadowOf(details).receiveResult(started, shadowOf(processing).getResultCode(), null);
        // Batch 1 is the one open batch listed by the "picking_wave" tile.
        closeBatch(details, 1);
        assertEquals("done", record(mServer, "stock.picking", 6).get("state"));
        assertEquals("done", record(mServer, "stock.picking", 7).get("state"));
    }

    /** Does the operation the processing screen opens: its product, quantity and the output location. */
    private void pickNext(PickingWaveProcessingActivity processing) {
        pickNext(processing, true);
    }

    /** As above; untyped, the product's one scan is the quantity. */
    private void pickNext(PickingWaveProcessingActivity processing, boolean typed) {
        // The processing screen starts one transfer screen per operation. The assert checks that
        // the started screen is the transfer screen and not some other one.
        waitFor("the next operation", () -> shadowOf(processing).peekNextStartedActivity() != null);
        Intent request = shadowOf(processing).getNextStartedActivity();
        assertEquals(WarehouseTransferActivity.class.getName(), request.getComponent().getClassName());
        WarehouseTransferActivity transfer = Robolectric.buildActivity(WarehouseTransferActivity.class, request).setup().get();
        TextView product = transfer.findViewById(R.id.tv_transfer_product);
        waitFor("the operation's product", () -> product.getText().length() > 0);
        String name = product.getText().toString();
        // The product barcode is chosen from the shown name: one code for a chair, one for a bolt,
        // and a third for anything else.
        transfer.onScan(name.contains("Chair") ? "2100000000029" : name.contains("Bolt") ? "2100000000067" : "2100000000012");
        // When typed, the quantity is set to 3 for a desk and 2 otherwise. When untyped, the
        // quantity stays at what the single scan set.
        if (typed) {
            ((EditText) transfer.findViewById(R.id.et_transfer_qty)).setText(name.contains("Desk") ? "3" : "2");
        }
        // Scanning the output location completes the operation. The screen then saves it and
        // finishes.
        transfer.onScan("WH-OUTPUT");
        waitFor("the operation to be saved", transfer::isFinishing);
        // Returning both the result code and the result intent lets the processing screen move to
        // its next operation or finish.
        shadowOf(processing).receiveResult(request, shadowOf(transfer).getResultCode(), shadowOf(transfer).getResultIntent());
    }

    private void closeBatch(PickingWavesDetailActivity details, long batchId) {
        // Re-fetches the fragment on each poll, since its view can be null until the page is
        // created, and the button may still be hidden.
        waitFor("the close button", () -> {
            PickingWaveDetailsMainFragment page = fragment(details, PickingWaveDetailsMainFragment.class, 0);
            return page.getView() != null && page.getView().findViewById(R.id.btn_finish_batch_picking).getVisibility() == View.VISIBLE;
        });
        fragment(details, PickingWaveDetailsMainFragment.class, 0).getView().findViewById(R.id.btn_finish_batch_picking).performClick();
        // The close button asks for confirmation first. The positive button sends the close to the
        // server.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the server until the stock.picking.batch record with this id reports done.
        waitFor("the batch to be closed", () -> "done".equals(record(mServer, "stock.picking.batch", batchId).get("state")));
    }

    @Test
    public void closingBatchWithNothingDoneIsRefused() {
        PickingWavesDetailActivity details = openBatch();
        // Closes right after opening, before any line is processed, and confirms the dialog.
        fragment(details, PickingWaveDetailsMainFragment.class, 0).getView().findViewById(R.id.btn_finish_batch_picking).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A ProgressDialog also counts as the latest dialog while the request runs, so the wait
        // skips it and stops only at another showing dialog.
        waitFor("the server's refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        // After the refusal, the batch stays in progress, and picking 6 stays assigned and still
        // belongs to batch 1.
        assertEquals("in_progress", record(mServer, "stock.picking.batch", 1).get("state"));
        assertEquals("assigned", record(mServer, "stock.picking", 6).get("state"));
        assertEquals(1L, record(mServer, "stock.picking", 6).get("batch_id"));
    }

    @Test
    public void waveFromItsListIsProcessedAndClosed() {
        // The wave list shows the server's wave alone (the batch list, the batch alone).
        PickingWavesDetailActivity details = open("wave_picking");
        // The "wave_picking" tile lists only WAVE/00001, which open then opens.
        assertEquals("WAVE/00001", details.getWave().getName());
        fragment(details, PickingWaveDetailsMainFragment.class, 0).getView().findViewById(R.id.startPickingWaveButton).performClick();
        waitFor("the processing screen", () -> shadowOf(details).peekNextStartedActivity() != null);
        Intent started = shadowOf(details).getNextStartedActivity();
        PickingWaveProcessingActivity processing = Robolectric.buildActivity(PickingWaveProcessingActivity.class, started).setup().get();
        // One bolt of two: the line is split and the walk comes back for the other one.
        pickNext(processing, false);
        pickNext(processing, false);
        waitFor("the end of processing", processing::isFinishing);
        // Move 10 ends with two lines, each with 1 done, one for each untyped pick.
        List<Map<String, Object>> lines = mServer.search("stock.move.line", List.of(List.of("move_id", "=", 10)));
        assertEquals(2, lines.size());
        for (Map<String, Object> line : lines) {
            assertEquals(1.0, ((Number) line.get("qty_done")).doubleValue(), 0.001);
        }

        shadowOf(details).receiveResult(started, shadowOf(processing).getResultCode(), null);
        // The wave is closed as batch record 2.
        closeBatch(details, 2);
        // After the close, the details screen opens the list with list type PICKING_WAVE and shows
        // a toast naming the wave.
        waitFor("the wave list", () -> shadowOf(details).peekNextStartedActivity() != null);
        assertEquals(ListType.PICKING_WAVE, shadowOf(details).getNextStartedActivity().getSerializableExtra(ListActivity.EXTRA_LIST_TYPE));
        assertEquals(details.getString(R.string.wave_picking_processing_done, "WAVE/00001"), ShadowToast.getTextOfLatestToast());
        // Nothing left over: no backorder, and the bolts' reservation is spent.
        assertEquals("done", record(mServer, "stock.picking", 8).get("state"));
        // No picking is created with picking 8 as its backorder.
        assertTrue(mServer.search("stock.picking", List.of(List.of("backorder_id", "=", 8))).isEmpty());
        // Quant 9 ends with 498 on hand and nothing reserved.
        assertEquals(498.0, ((Number) record(mServer, "stock.quant", 9).get("quantity")).doubleValue(), 0.001);
        assertEquals(0.0, ((Number) record(mServer, "stock.quant", 9).get("reserved_quantity")).doubleValue(), 0.001);
    }

    @Test
    public void manufacturingListOpensAnOpenOrder() {
        // The "manufacturing" tile opens a list of one order. Tapping it opens the generic form
        // screen, which should show WH/MO/00001.
        ListActivity list = openList(mServer, "admin", "manufacturing");
        RecyclerView orders = list.findViewById(R.id.list);
        waitFor("the orders", () -> orders.getAdapter() != null && orders.getAdapter().getItemCount() > 0);
        assertEquals(1, orders.getAdapter().getItemCount()); // WH/MO/00002 is done
        tapRow(orders, 0);
        Activity form = Robolectric.buildActivity(ViewModelActivity.class, FormTestSupport.nextStarted(list)).setup().get();
        waitFor("the order", () -> FormTestSupport.texts(form.getWindow().getDecorView()).contains("WH/MO/00001"));
    }
}
