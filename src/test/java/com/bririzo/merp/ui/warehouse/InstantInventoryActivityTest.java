/*
 * Checks instant inventory and scrap against ERP servers of different versions. Each test calls
 * open with a version and a scrap flag, which starts both servers, logs in and builds the screen.
 * count scans a location and a product the way a hardware scanner does, types a quantity and
 * applies it. The tests then wait for the done toast and sum the server's quants for a product and
 * location; on 14.0 they also check for a done stock.inventory.
 */
package com.bririzo.merp.ui.warehouse;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * Instant inventory and scrap by scanning a location and a product.
 */
@RunWith(RobolectricTestRunner.class)
public class InstantInventoryActivityTest {
    /**
     * Set by open rather than in a setUp because each test picks its own server version; tearDown
     * relies on open having run.
     */
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    private InstantInventoryActivity open(String version, boolean scrap) throws Exception {
        mServer = TestSupport.startErpServer(version);
        mLicenceServer = TestSupport.startLicenceServer();
        TestSupport.logIn(mServer, "admin", "admin");
        return Robolectric.buildActivity(InstantInventoryActivity.class,
                InstantInventoryActivity.newInstance(RuntimeEnvironment.getApplication(), scrap)).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    /**
     * Each scan is followed by a wait because the screen resolves the code before it takes the
     * next step. The product wait ends once the product label no longer shows the choose-product
     * prompt.
     */
    private void count(InstantInventoryActivity activity, String location, String product, String quantity) {
        InstantMoveTest.scan(activity, location);
        waitFor("the location", () -> ((TextView) activity.findViewById(R.id.ii_location)).getText().toString().contains("Shelf 1"));
        InstantMoveTest.scan(activity, product);
        waitFor("the product", () -> !activity.getString(R.string.ii_choose_product)
                .equals(((TextView) activity.findViewById(R.id.ii_product)).getText().toString()));
        ((EditText) activity.findViewById(R.id.ii_quantity)).setText(quantity);
        activity.findViewById(R.id.ii_apply).performClick();
    }

    /**
     * Sums every quant of the product at the location, so the total holds even when it is split
     * over several quants; no match gives 0.
     */
    private double quantity(long product, long location) {
        return mServer.records("stock.quant").stream()
                .filter(q -> Long.valueOf(product).equals(q.get("product_id")) && Long.valueOf(location).equals(q.get("location_id")))
                .mapToDouble(q -> ((Number) q.get("quantity")).doubleValue()).sum();
    }

    @Test
    public void countSetsQuantOnServer16() throws Exception {
        InstantInventoryActivity activity = open("16.0", false);
        count(activity, "WH-SHELF-1", "2100000000012", "25");
        waitFor("the count", () -> activity.getString(R.string.ii_inventory_done).equals(ShadowToast.getTextOfLatestToast()));

        // Counting 25 at the shelf leaves 25 in quants at location 12.
        assertEquals(25.0, quantity(1, 12), 0.001);
    }

    @Test
    public void countMakesValidatedInventoryOnServer14() throws Exception {
        InstantInventoryActivity activity = open("14.0", false);
        count(activity, "WH-SHELF-1", "2100000000012", "17");
        waitFor("the count", () -> activity.getString(R.string.ii_inventory_done).equals(ShadowToast.getTextOfLatestToast()));

        // On 14.0 the count goes through an inventory record, and the newest one, last in the
        // list, must be done.
        assertEquals(17.0, quantity(1, 12), 0.001);
        Map<String, Object> inventory = mServer.records("stock.inventory").get(mServer.records("stock.inventory").size() - 1);
        assertEquals("done", inventory.get("state"));
    }

    @Test
    public void scrapTakesQuantityAway() throws Exception {
        InstantInventoryActivity activity = open("16.0", true);
        count(activity, "WH-SHELF-1", "2100000000067", "5");
        waitFor("the scrap", () -> activity.getString(R.string.ii_scrap_done).equals(ShadowToast.getTextOfLatestToast()));

        // Scrapping 5 leaves 495 at location 12 and puts those 5 at location 7, so 500 were there
        // before.
        assertEquals(495.0, quantity(6, 12), 0.001);
        assertEquals(5.0, quantity(6, 7), 0.001); // in the scrap location
        Map<String, Object> scrap = mServer.records("stock.scrap").get(0);
        assertEquals("done", scrap.get("state"));
        assertEquals(5.0, ((Number) scrap.get("scrap_qty")).doubleValue(), 0.001);
    }
}
