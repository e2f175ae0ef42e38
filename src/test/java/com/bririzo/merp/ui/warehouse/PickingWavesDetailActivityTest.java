package com.bririzo.merp.ui.warehouse;

import static com.bririzo.merp.TestSupport.waitFor;
import static com.bririzo.merp.ui.warehouse.WarehouseOperationsActivityTest.fragment;
import static com.bririzo.merp.ui.warehouse.WarehouseOperationsActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.bririzo.merp.ui.warehouse.adapters.MainMenuAdapter;
import com.bririzo.merp.ui.warehouse.framents.PickingWaveDetailsMainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * W6: a batch from its list, its details page, and its processing operation by operation.
 */
@RunWith(RobolectricTestRunner.class)
public class PickingWavesDetailActivityTest {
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

    private Map<String, Object> serverRecord(String model, long id) {
        for (Map<String, Object> record : mServer.records(model)) {
            if (((Number) record.get("id")).longValue() == id) {
                return record;
            }
        }
        throw new AssertionError(model + " " + id);
    }

    private PickingWavesDetailActivity openBatch() {
        // The home grid stores the permissions the batch screens read; its batch tile opens the list.
        WarehouseHomeActivity home = WarehouseHomeActivityTest.openHome(mServer, "admin");
        MainMenuAdapter tiles = (MainMenuAdapter) WarehouseHomeActivityTest.waitForGrid(home).getAdapter();
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the notification permission request
        }
        for (int i = 0; i < tiles.getItemCount(); i++) {
            if ("picking_wave".equals(tiles.getItem(i).getKey())) {
                tiles.getItem(i).getListener().run();
            }
        }
        ListActivity list = Robolectric.buildActivity(ListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView batches = list.findViewById(R.id.list);
        waitFor("the batches", () -> batches.getAdapter() != null && batches.getAdapter().getItemCount() > 0);
        assertEquals(1, batches.getAdapter().getItemCount());
        tapRow(batches, 0);
        Intent started = shadowOf(list).getNextStartedActivity();
        PickingWavesDetailActivity details = Robolectric.buildActivity(PickingWavesDetailActivity.class, started).setup().get();
        waitFor("the batch's lines", () -> details.getOperationsToPick() != null);
        return details;
    }

    @Test
    public void checkAvailabilityThenProcessBatchToDone() {
        PickingWavesDetailActivity details = openBatch();
        PickingWaveDetailsMainFragment page = fragment(details, PickingWaveDetailsMainFragment.class, 0);
        View checkAvailability = page.getView().findViewById(R.id.btn_check_availability);
        assertEquals(View.VISIBLE, checkAvailability.getVisibility());
        Object before = details.getOperationsToPick();
        checkAvailability.performClick();
        waitFor("the reload", () -> details.getOperationsToPick() != before);
        assertEquals(2, details.getOperationsToPick().size());

        page.getView().findViewById(R.id.startPickingWaveButton).performClick();
        waitFor("the processing screen", () -> shadowOf(details).peekNextStartedActivity() != null);
        Intent started = shadowOf(details).getNextStartedActivity();
        PickingWaveProcessingActivity processing = Robolectric.buildActivity(PickingWaveProcessingActivity.class, started).setup().get();

        for (int i = 0; i < 2; i++) {
            waitFor("the next operation", () -> shadowOf(processing).peekNextStartedActivity() != null);
            Intent request = shadowOf(processing).getNextStartedActivity();
            assertEquals(WarehouseTransferActivity.class.getName(), request.getComponent().getClassName());
            WarehouseTransferActivity transfer = Robolectric.buildActivity(WarehouseTransferActivity.class, request).setup().get();
            TextView product = transfer.findViewById(R.id.tv_transfer_product);
            waitFor("the operation's product", () -> product.getText().length() > 0);
            boolean chair = product.getText().toString().contains("Chair");
            transfer.onScan(chair ? "2100000000029" : "2100000000012");
            ((EditText) transfer.findViewById(R.id.et_transfer_qty)).setText(chair ? "2" : "3");
            transfer.onScan("WH-OUTPUT");
            waitFor("the operation to be saved", transfer::isFinishing);
            shadowOf(processing).receiveResult(request, shadowOf(transfer).getResultCode(), shadowOf(transfer).getResultIntent());
        }

        // Without validating in the batch, processing ends with the lines done and the batch still open.
        waitFor("the end of processing", processing::isFinishing);
        assertEquals(processing.getString(R.string.wave_processing_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(2.0, ((Number) serverRecord("stock.move.line", 7).get("qty_done")).doubleValue(), 0.001);
        assertEquals(3.0, ((Number) serverRecord("stock.move.line", 8).get("qty_done")).doubleValue(), 0.001);

        // Closing the batch from its details validates its transfers.
        shadowOf(details).receiveResult(started, shadowOf(processing).getResultCode(), null);
        closeBatch(details);
        assertEquals("done", serverRecord("stock.picking", 6).get("state"));
        assertEquals("done", serverRecord("stock.picking", 7).get("state"));
    }

    private void closeBatch(PickingWavesDetailActivity details) {
        waitFor("the close button", () -> {
            PickingWaveDetailsMainFragment page = fragment(details, PickingWaveDetailsMainFragment.class, 0);
            return page.getView() != null && page.getView().findViewById(R.id.btn_finish_batch_picking).getVisibility() == View.VISIBLE;
        });
        fragment(details, PickingWaveDetailsMainFragment.class, 0).getView().findViewById(R.id.btn_finish_batch_picking).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the batch to be closed", () -> "done".equals(serverRecord("stock.picking.batch", 1).get("state")));
    }

    @Test
    public void closingBatchWithNothingDoneIsRefused() {
        PickingWavesDetailActivity details = openBatch();
        fragment(details, PickingWaveDetailsMainFragment.class, 0).getView().findViewById(R.id.btn_finish_batch_picking).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the server's refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals("in_progress", serverRecord("stock.picking.batch", 1).get("state"));
        assertEquals("assigned", serverRecord("stock.picking", 6).get("state"));
    }
}
