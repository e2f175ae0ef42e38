package com.bririzo.merp.ui.warehouse;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.bririzo.merp.ui.warehouse.adapters.InfoLocationRecyclerAdapter;
import com.bririzo.merp.ui.warehouse.adapters.InfoLotRecyclerAdapter;
import com.bririzo.merp.ui.warehouse.adapters.InfoProductRecyclerAdapter;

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
}
