package com.bririzo.merp.ui.warehouse;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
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
import org.robolectric.shadows.ShadowToast;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * W10: quick info on a scanned product, location and lot.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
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
        RecyclerView list = info.findViewById(R.id.info_list);

        info.onScan("2100000000012");
        waitFor("the product", () -> list.getAdapter() instanceof InfoProductRecyclerAdapter && list.getAdapter().getItemCount() > 0);

        info.onScan("WH-SHELF-1");
        waitFor("the location", () -> list.getAdapter() instanceof InfoLocationRecyclerAdapter && list.getAdapter().getItemCount() > 0);

        info.onScan("L0001");
        waitFor("the lot", () -> list.getAdapter() instanceof InfoLotRecyclerAdapter && list.getAdapter().getItemCount() > 0);

        info.onScan("NO-SUCH-CODE");
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("NO-SUCH-CODE"));
        assertTrue(list.getAdapter() instanceof InfoLotRecyclerAdapter);
    }

    @Test
    public void scannedBarcodeIsSetOnTheProduct() {
        SwitchUserActivity launcher = TestSupport.logIn(mServer, "admin", "admin");
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, new Intent(launcher, InfoActivity.class)).setup().get();
        RecyclerView list = info.findViewById(R.id.info_list);
        info.onScan("SERV_12345");
        waitFor("the product", () -> list.getAdapter() instanceof InfoProductRecyclerAdapter && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_set_barcode).performClick();
        waitFor("the dialog", () -> info.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ChangeBarcodeDialogFragment));

        info.onScan("2100000000074");
        info.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ChangeBarcodeDialogFragment)
                .findFirst().get().getView().findViewById(R.id.updateButton).performClick();

        waitFor("the barcode on the server", () -> mServer.records("product.product").stream()
                .anyMatch(p -> ((Number) p.get("id")).intValue() == 7 && "2100000000074".equals(p.get("barcode"))));
    }
}
