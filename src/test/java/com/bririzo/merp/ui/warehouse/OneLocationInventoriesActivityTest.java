package com.bririzo.merp.ui.warehouse;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.warehouse.util.ListType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * W9: inventory adjustments, on a server before 15 (stock.inventory) and from 15 on (quants).
 */
@RunWith(RobolectricTestRunner.class)
public class OneLocationInventoriesActivityTest {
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

    private Map<String, Object> inventory() {
        return mServer.records("stock.inventory").get(0);
    }

    private double quantity(long product, long location) {
        return mServer.records("stock.quant").stream()
                .filter(q -> Long.valueOf(product).equals(q.get("product_id")) && Long.valueOf(location).equals(q.get("location_id")))
                .mapToDouble(q -> ((Number) q.get("quantity")).doubleValue()).sum();
    }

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

        waitFor("the start button", () -> details.findViewById(R.id.btn_start_inventory) != null
                && details.findViewById(R.id.btn_start_inventory).isShown());
        details.findViewById(R.id.btn_start_inventory).performClick();
        ListView lines = details.findViewById(R.id.inventory_lines);
        waitFor("the lines", () -> "confirm".equals(inventory().get("state"))
                && lines.getAdapter() != null && lines.getAdapter().getCount() > 0);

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
        count.findViewById(android.R.id.button1).performClick();
        waitFor("the count", () -> mServer.records("stock.inventory.line").stream()
                .anyMatch(l -> Long.valueOf(1).equals(l.get("product_id")) && ((Number) l.get("product_qty")).doubleValue() == 12.0));

        waitFor("the validate button", () -> details.findViewById(R.id.btn_validate_inventory) != null
                && details.findViewById(R.id.btn_validate_inventory).isShown());
        details.findViewById(R.id.btn_validate_inventory).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the validation", () -> "done".equals(inventory().get("state")));

        assertEquals(12.0, quantity(1, 12), 0.001);
        assertEquals(10.0, quantity(2, 12), 0.001);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertTrue(details.isFinishing());
    }

    @Test
    public void quantListFrom15() throws Exception {
        start("16.0");
        ListActivity list = Robolectric.buildActivity(ListActivity.class,
                ListActivity.newInstance(RuntimeEnvironment.getApplication(), ListType.INVENTORY_ODOO_15)).setup().get();
        RecyclerView recycler = list.findViewById(R.id.list);
        waitFor("the quants", () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 9);
    }
}
