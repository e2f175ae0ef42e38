package com.bririzo.merp.ui.scan;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.net.NetworkCapabilities;

import androidx.appcompat.app.AlertDialog;

import com.bririzo.merp.TestSupport;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.bririzo.merp.ui.scan.util.ItemSearchTask;
import com.bririzo.merp.ui.scan.util.StockPickingSearchTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowDialog;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * J17: the barcode search screen finds a transfer by a scanned code.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseScannerActivityTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    /** The plainest scanner screen: searches transfers by name. */
    public static class PickingScanner extends BaseScannerActivity {
        int mScans;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mSearchProfile = new ItemSearchTask.SearchProfile(1, "stock.picking", null,
                    new ItemSearchTask.ScannerSettings("name"));
        }

        @Override
        protected void startScan() {
            mScans++;
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        // The device is online: its network offers the internet.
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    @Test
    public void scannedTransferReferenceIsReturned() {
        SwitchUserActivity launcher = TestSupport.logIn(mServer, "admin", "admin");
        PickingScanner scanner = Robolectric.buildActivity(PickingScanner.class,
                new Intent(launcher, PickingScanner.class).putExtra("caller", "x")).setup().get();

        scanner.searchItems("WH/OUT/00002");
        waitFor("the result", scanner::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("x", result.getStringExtra("caller"));
        ErpRecord record = (ErpRecord) result.getSerializableExtra(BaseScannerActivity.RESULT_EXTRA_FOUND_RECORD);
        assertEquals("WH/OUT/00002", record.getName());
    }

    @Test
    public void unknownCodeOffersRescan() {
        SwitchUserActivity launcher = TestSupport.logIn(mServer, "admin", "admin");
        PickingScanner scanner = Robolectric.buildActivity(PickingScanner.class,
                new Intent(launcher, PickingScanner.class)).setup().get();

        scanner.searchItems("NO-SUCH-CODE");
        waitFor("the retry dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, scanner.mScans);
    }

    @Test
    public void pickingSearchTaskFindsOnlyOpenTransfers() {
        SwitchUserActivity launcher = TestSupport.logIn(mServer, "admin", "admin");
        ItemSearchTask.SearchProfile profile = new ItemSearchTask.SearchProfile(2, "stock.picking", null,
                new ItemSearchTask.ScannerSettings("name"));
        Object[][] found = new Object[2][];

        new StockPickingSearchTask(launcher, "WH/OUT", profile) {
            @Override
            protected void onPostExecute(SearchResult result) {
                found[0] = result.records.stream().map(ErpRecord::getName).sorted().toArray();
            }
        }.execute();
        waitFor("the transfers", () -> found[0] != null);

        // WH/OUT/00003 is done.
        assertEquals(java.util.List.of("WH/OUT/00001", "WH/OUT/00002"), java.util.List.of(found[0]));
    }
}
