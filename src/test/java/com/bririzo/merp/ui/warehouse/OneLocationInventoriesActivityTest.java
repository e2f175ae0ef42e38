/*
 * Covers inventory adjustments on two server generations. Before 15, a list of stock.inventory
 * records opens a details screen where the inventory is started, one line is counted through a
 * dialog and the inventory is validated, after which the screen finishes with RESULT_OK. From 15
 * on, ListActivity shows quants directly: each count typed into a dialog is stored on the quant as
 * a set count. An apply menu action then turns the counts into on-hand quantities, and the list is
 * read again. Both paths check their results through the server's records, with quantities summed
 * per product and location.
 */
package com.bririzo.merp.ui.warehouse;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.FormTestSupport;
import com.bririzo.merp.ui.warehouse.util.ListType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * Inventory adjustments, on a server before 15 (stock.inventory) and from 15 on (quants).
 */
@RunWith(RobolectricTestRunner.class)
public class OneLocationInventoriesActivityTest {
    /**
     * Started by start or inside the test because the two tests need different server versions;
     * tearDown stops them.
     */
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    private void start(String version) throws Exception {
        mServer = TestSupport.startErpServer(version);
        mLicenceServer = TestSupport.startLicenceServer();
        TestSupport.logIn(mServer, "admin", "admin");
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    /**
     * The first stock.inventory on the server, the one the list shows and the test works through.
     */
    private Map<String, Object> inventory() {
        return mServer.records("stock.inventory").get(0);
    }

    private double quantity(long product, long location) {
        return mServer.records("stock.quant").stream()
                .filter(q -> Long.valueOf(product).equals(q.get("product_id")) && Long.valueOf(location).equals(q.get("location_id")))
                .mapToDouble(q -> ((Number) q.get("quantity")).doubleValue()).sum();
    }

    /**
     * Depth-first search: returns the view itself if it is an EditText, otherwise the first match
     * among its children in order, otherwise null. Used to reach a dialog's input without knowing
     * its id.
     */
    private static android.view.View findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits until the list holds exactly one inventory, taps it and builds the details screen from
     * the intent the tap started.
     */
    private OneLocationInventoriesActivity openFirst(OneLocationInventoriesActivity list) {
        ListView inventories = list.findViewById(R.id.inventories_list);
        waitFor("the inventories", () -> inventories.getAdapter() != null && inventories.getAdapter().getCount() == 1);
        shadowOf(inventories).performItemClick(0);
        Intent details = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(OneLocationInventoriesActivity.class, details).setup().get();
    }

    @Test
    public void startCountAndValidateBefore15() throws Exception {
        start("14.0");
        OneLocationInventoriesActivity list = Robolectric.buildActivity(OneLocationInventoriesActivity.class).setup().get();
        OneLocationInventoriesActivity details = openFirst(list);

        // The start button is awaited until it exists and isShown, which also requires every
        // parent to be visible.
        waitFor("the start button", () -> details.findViewById(R.id.btn_start_inventory) != null
                && details.findViewById(R.id.btn_start_inventory).isShown());
        details.findViewById(R.id.btn_start_inventory).performClick();
        ListView lines = details.findViewById(R.id.inventory_lines);
        // Starting moves the inventory to confirm and fills the lines list; both are awaited.
        waitFor("the lines", () -> "confirm".equals(inventory().get("state"))
                && lines.getAdapter() != null && lines.getAdapter().getCount() > 0);

        // Looks for the line whose product name contains Desk Combination. If several lines match,
        // the last one wins, and -1 means no match.
        int first = -1;
        for (int i = 0; i < lines.getAdapter().getCount(); i++) {
            if (String.valueOf(((com.bririzo.merp.remote.dto.response.model.ErpRecord) lines.getAdapter().getItem(i))
                    .getErpIdPair("product_id").getValue()).contains("Desk Combination")) {
                first = i;
            }
        }
        assertTrue(first >= 0);
        shadowOf(lines).performItemClick(first);
        android.app.Dialog count = ShadowDialog.getLatestDialog();
        ((EditText) findEditText(count.getWindow().getDecorView())).setText("12");
        // button1 is the dialog's positive button; the typed 12 must reach the server's inventory
        // line for product 1.
        count.findViewById(android.R.id.button1).performClick();
        waitFor("the count", () -> mServer.records("stock.inventory.line").stream()
                .anyMatch(l -> Long.valueOf(1).equals(l.get("product_id")) && ((Number) l.get("product_qty")).doubleValue() == 12.0));

        waitFor("the validate button", () -> details.findViewById(R.id.btn_validate_inventory) != null
                && details.findViewById(R.id.btn_validate_inventory).isShown());
        details.findViewById(R.id.btn_validate_inventory).performClick();
        // Validating asks for confirmation first, so the positive button of that dialog is
        // pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the validation", () -> "done".equals(inventory().get("state")));

        // Product 1 takes the count of 12, while product 2, which was not counted, stays at 10.
        // The details screen then finishes with RESULT_OK.
        assertEquals(12.0, quantity(1, 12), 0.001);
        assertEquals(10.0, quantity(2, 12), 0.001);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertTrue(details.isFinishing());
    }

    @Test
    public void countAndApplyQuantsFrom15() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        // openList logs in and opens the inventory adjustment list; on a 16.0 server this gives
        // the quant list type with 9 quants.
        ListActivity list = PickingWavesDetailActivityTest.openList(mServer, "demo", "inventory_adjustment");
        assertEquals(ListType.INVENTORY_ODOO_15, list.getListType());
        RecyclerView recycler = list.findViewById(R.id.list);
        waitFor("the quants", () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 9);

        // Desks on shelf 1 (quant 1, 20 on hand) counted up to 25; an empty count is refused first.
        AlertDialog count = countDialog(recycler, 1);
        EditText input = (EditText) findEditText(count.getWindow().getDecorView());
        // An empty count is refused: the dialog stays open and the input shows the invalid
        // quantity error.
        input.setText("");
        count.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(count.isShowing());
        assertEquals(list.getString(R.string.inventory_quantity_invalid), input.getError().toString());
        input.setText("25");
        count.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A count only sets inventory_quantity_set on the quant; quantity stays unchanged until
        // the counts are applied, as the check that quant 1 still holds 20 shows.
        waitFor("the first count", () -> Boolean.TRUE.equals(quant(1).get("inventory_quantity_set")));
        // Chairs on shelf 1 (quant 2, 10 on hand) counted down to 8.
        count = countDialog(recycler, 2);
        ((EditText) findEditText(count.getWindow().getDecorView())).setText("8");
        count.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the second count", () -> Boolean.TRUE.equals(quant(2).get("inventory_quantity_set")));
        // The row shows the counted 8 next to the 10 on hand, using the line format with blank
        // first and last parts and then trimmed.
        waitFor("the counts shown", () -> rowText(recycler, 2).contains(list.getString(R.string.inventory_line_format, "", "8", "10", "").trim()));
        assertEquals(20.0, ((Number) quant(1).get("quantity")).doubleValue(), 0.001);

        // The first menu item is the apply action, which asks for confirmation before applying.
        android.view.MenuItem apply = shadowOf(list).getOptionsMenu().getItem(0);
        assertEquals(list.getString(R.string.ii_apply_action), apply.getTitle().toString());
        shadowOf(list).clickMenuItem(apply.getItemId());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Applying clears both set flags and makes the counts the on-hand quantities: 25 and 8 at
        // location 12.
        waitFor("the counts applied", () -> !Boolean.TRUE.equals(quant(1).get("inventory_quantity_set"))
                && !Boolean.TRUE.equals(quant(2).get("inventory_quantity_set")));
        assertEquals(25.0, quantity(1, 12), 0.001);
        assertEquals(8.0, quantity(2, 12), 0.001);
        // After the list is read again, quant 2's row no longer says counted and shows the new 8.
        waitFor("the list read again", () -> !rowText(recycler, 2).contains("counted") && rowText(recycler, 2).contains("| 8 "));
    }

    /**
     * Reads the quant's current record from the server, so each poll sees fresh values.
     */
    private Map<String, Object> quant(long id) {
        return FormTestSupport.record(mServer, "stock.quant", id);
    }

    /** Taps the row of the quant, once the list shows it, and gives the dialog asking its count. */
    private static AlertDialog countDialog(RecyclerView recycler, long quant) {
        // Polls until the quant is in the adapter, taps its row and returns the count dialog that
        // opens.
        waitFor("the quant's row", () -> row(recycler, quant) >= 0);
        WarehouseOperationsActivityTest.tapRow(recycler, row(recycler, quant));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Position of the quant in the adapter's items, matched by record id. Returns -1 while the
     * adapter is not yet a WarehouseRecordAdapter or the quant is absent.
     */
    private static int row(RecyclerView recycler, long quant) {
        List<ErpRecord> quants = recycler.getAdapter() instanceof WarehouseRecordAdapter
                ? ((WarehouseRecordAdapter) recycler.getAdapter()).getItems() : List.of();
        for (int i = 0; i < quants.size(); i++) {
            if (Long.valueOf(quant).equals(quants.get(i).getId().longValue())) {
                return i;
            }
        }
        return -1;
    }

    /** What the quant's row shows: its subtitle | its state. */
    private static String rowText(RecyclerView recycler, long quant) {
        // Returns empty when the row is missing, so callers' contains checks fail and their waits
        // keep polling.
        int position = row(recycler, quant);
        if (position < 0) {
            return "";
        }
        // Laid out first so the row has a view holder to read the text from.
        WarehouseOperationsActivityTest.layOut(recycler);
        android.view.View view = recycler.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) view.findViewById(R.id.record_subtitle)).getText() + " | " + ((TextView) view.findViewById(R.id.record_state)).getText();
    }
}
