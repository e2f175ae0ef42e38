/*
 * Exercises the quick info screen by passing scanned codes straight to onScan, then waiting until
 * the list's adapter type shows which kind of record was found. productHeader logs in, opens the
 * screen, scans a product and lays out the list so the header row's buttons can be clicked. The
 * remaining tests start from that row and check the outcome in the ERP server's records, in
 * dialogs or in the list. Servers are started before each test and stopped after it, while logging
 * in happens inside each test.
 */
package com.bririzo.merp.ui.warehouse;

import static com.bririzo.merp.TestSupport.waitFor;
import static com.bririzo.merp.ui.action.FormTestSupport.nextStarted;
import static com.bririzo.merp.ui.action.FormTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.action.ClientActionActivity;
import com.bririzo.merp.ui.action.EditModelActivity;
import com.bririzo.merp.ui.action.FormTestSupport;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.bririzo.merp.ui.warehouse.adapters.InfoLocationRecyclerAdapter;
import com.bririzo.merp.ui.warehouse.adapters.InfoLotRecyclerAdapter;
import com.bririzo.merp.ui.warehouse.adapters.InfoProductRecyclerAdapter;
import com.bririzo.merp.ui.warehouse.framents.ChangeBarcodeDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * Quick info on a scanned product, location and lot.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    /**
     * Each test gets its own ERP server, so records changed by one test are not seen by the next.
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

    @Test
    public void scannedCodesShowProductLocationAndLot() {
        SwitchUserActivity launcher = TestSupport.logIn(mServer, "admin", "admin");
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, new Intent(launcher, InfoActivity.class)).setup().get();
        // The same RecyclerView swaps adapters for each kind of result, so the adapter class tells
        // the test what the last scan found.
        RecyclerView list = info.findViewById(R.id.info_list);

        info.onScan("2100000000012");
        waitFor("the product", () -> list.getAdapter() instanceof InfoProductRecyclerAdapter && list.getAdapter().getItemCount() > 0);

        info.onScan("WH-SHELF-1");
        waitFor("the location", () -> list.getAdapter() instanceof InfoLocationRecyclerAdapter && list.getAdapter().getItemCount() > 0);

        info.onScan("L0001");
        waitFor("the lot", () -> list.getAdapter() instanceof InfoLotRecyclerAdapter && list.getAdapter().getItemCount() > 0);

        // An unknown code only raises a toast naming the code; the list keeps the lot adapter from
        // the previous scan.
        info.onScan("NO-SUCH-CODE");
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("NO-SUCH-CODE"));
        assertTrue(list.getAdapter() instanceof InfoLotRecyclerAdapter);
    }

    /** Logs in, opens quick info, scans a product and returns its laid out header row. */
    private View productHeader(String code) {
        SwitchUserActivity launcher = TestSupport.logIn(mServer, "admin", "admin");
        // Takes the launcher's started intent off the queue; the screen is then built directly
        // rather than from that intent.
        shadowOf(launcher).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, new Intent(launcher, InfoActivity.class)).setup().get();
        RecyclerView list = info.findViewById(R.id.info_list);
        info.onScan(code);
        waitFor("the product", () -> list.getAdapter() instanceof InfoProductRecyclerAdapter && list.getAdapter().getItemCount() > 0);
        // Rows get view holders only after layout, so without this step
        // findViewHolderForAdapterPosition would return null.
        WarehouseOperationsActivityTest.layOut(list);
        // Position 0 is the product's header row, which carries the action buttons.
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    @Test
    public void scannedBarcodeIsSetOnTheProduct() {
        View header = productHeader("SERV_12345");
        InfoActivity info = (InfoActivity) header.getContext();
        // The set barcode button opens ChangeBarcodeDialogFragment; the wait polls the fragment
        // manager until the fragment is added.
        header.findViewById(R.id.btn_set_barcode).performClick();
        waitFor("the dialog", () -> info.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ChangeBarcodeDialogFragment));

        // The scan comes after the dialog shows so the code lands in it; pressing update then has
        // to write the code to the product on the server.
        info.onScan("2100000000074");
        info.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ChangeBarcodeDialogFragment)
                .findFirst().get().getView().findViewById(R.id.updateButton).performClick();

        // The server's product.product record with id 7 must now carry the scanned barcode.
        waitFor("the barcode on the server", () -> mServer.records("product.product").stream()
                .anyMatch(p -> ((Number) p.get("id")).intValue() == 7 && "2100000000074".equals(p.get("barcode"))));
    }

    @Test
    public void productImageIsShownLarge() {
        // Tapping the header's image opens a dialog that loads the full image.
        productHeader("2100000000012").findViewById(R.id.product_image).performClick();

        // The image loader hands out its replies in batches, 100 ms apart.
        waitFor("the image", () -> {
            // Each poll moves the looper clock forward by 100 ms so the next batch of image
            // replies is delivered. Without it, the wait would keep polling while the drawable
            // never arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.product_image)).getDrawable() instanceof BitmapDrawable;
        });
        ImageView image = ShadowDialog.getLatestDialog().findViewById(R.id.product_image);
        // The stand-in's product images are 4x4 pictures.
        assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void replenishRunsTheServersWizard() {
        View header = productHeader("2100000000012");
        InfoActivity info = (InfoActivity) header.getContext();
        header.findViewById(R.id.btn_replenish).performClick();

        // Replenish starts ClientActionActivity, and that host starts EditModelActivity for the
        // server's wizard; each screen is built from the intent started by the one before.
        Activity host = Robolectric.buildActivity(ClientActionActivity.class, nextStarted(info)).setup().get();
        Activity wizard = Robolectric.buildActivity(EditModelActivity.class, nextStarted(host)).setup().get();
        // The wizard is ready once its form shows the product's name.
        waitFor("the wizard", () -> texts(wizard.getWindow().getDecorView()).contains("[FURN_7800] Desk Combination"));
        FormTestSupport.type(wizard, "Quantity", "7");
        FormTestSupport.press(wizard, "Confirm");

        // Confirming must close both the form and its host.
        waitFor("the closed wizard", () -> wizard.isFinishing() && host.isFinishing());
        // The replenishment creates a picking with origin Manual Replenishment. That picking must
        // be assigned and hold a move of product 1 for the 7 units typed.
        Map<String, Object> receipt = mServer.records("stock.picking").stream()
                .filter(p -> "Manual Replenishment".equals(p.get("origin"))).findFirst().get();
        assertEquals("assigned", receipt.get("state"));
        assertTrue(mServer.records("stock.move").stream().anyMatch(m -> receipt.get("id").equals(m.get("picking_id"))
                && Long.valueOf(1).equals(m.get("product_id")) && ((Number) m.get("product_uom_qty")).doubleValue() == 7));
    }

    @Test
    public void forecastedStockIsListed() {
        View header = productHeader("2100000000012");
        RecyclerView list = ((InfoActivity) header.getContext()).findViewById(R.id.info_list);
        header.findViewById(R.id.product_forecasted_info_button).performClick();

        // The forecast button swaps the list to a WarehouseRecordAdapter of forecast rows.
        waitFor("the forecast", () -> list.getAdapter() instanceof WarehouseRecordAdapter && list.getAdapter().getItemCount() > 0);
        WarehouseOperationsActivityTest.layOut(list);
        // 20 on hand, 10 to receive (WH/IN/00001) and 50 to deliver (WH/OUT/00002), all late: due today.
        assertTrue(texts(list).toString(), texts(list).containsAll(List.of("forecast", "-20", "in", "10", "out", "50")));
    }
}
