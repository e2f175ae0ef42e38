/*
 * Drives WarehouseHomeActivity directly: scans go in through onScan and typed text through
 * setSearchText. Results are read from three places: the activities the home starts, the latest
 * toast, and the list inside the GlobalSearchListFragment. Both tests open the home as admin, wait
 * for its grid, then empty the started-activity queue so that only intents caused by the step
 * under test remain. Results show up only after some delay, so every check polls with
 * TestSupport.waitFor instead of reading once.
 */
package com.bririzo.merp.ui.util;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.WarehouseHomeActivity;
import com.bririzo.merp.ui.WarehouseHomeActivityTest;
import com.bririzo.merp.ui.warehouse.InfoActivity;
import com.bririzo.merp.ui.warehouse.StockPickingDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * A scan on the warehouse home opens what the code names; the global search lists matches, a tap opens one.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityCodeHandlerUtilTest {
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
     * Polls until the home has started an activity and returns that intent; `what` names the wait.
     * The one-element array lets the lambda keep the intent it read, since a lambda cannot assign
     * a local variable. getNextStartedActivity removes the intent from the queue, so each call
     * consumes exactly the intent it returns.
     */
    private static Intent nextStarted(WarehouseHomeActivity home, String what) {
        Intent[] started = new Intent[1];
        waitFor(what, () -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void scannedCodesOpenTransferAndProductAndUnknownSaysSo() {
        WarehouseHomeActivity home = WarehouseHomeActivityTest.openHome(mServer, "admin");
        WarehouseHomeActivityTest.waitForGrid(home);
        // Without this drain, the first assertion would see intents the home started on its own
        // while opening.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the home started itself
        }

        // A transfer's name opens that transfer's details screen.
        home.onScan("WH/OUT/00001");
        assertEquals(StockPickingDetailsActivity.class.getName(),
                nextStarted(home, "the transfer").getComponent().getClassName());

        // A product barcode opens the info screen.
        home.onScan("2100000000012");
        assertEquals(InfoActivity.class.getName(), nextStarted(home, "the product").getComponent().getClassName());

        // A code that matches nothing gives a toast naming the code, and no activity is started.
        home.onScan("NO-SUCH-CODE");
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("NO-SUCH-CODE"));
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void globalSearchListsMatchesAndTapOpensOne() {
        WarehouseHomeActivity home = WarehouseHomeActivityTest.openHome(mServer, "admin");
        WarehouseHomeActivityTest.waitForGrid(home);
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the home started itself
        }

        // Typing shows the fragment tagged GlobalSearchListFragment. The wait needs both the
        // fragment and its view, because the list is looked up through getView.
        home.setSearchText("WH/OUT");
        Fragment[] search = new Fragment[1];
        waitFor("the search fragment", () -> (search[0] = home.getSupportFragmentManager()
                .findFragmentByTag("GlobalSearchListFragment")) != null && search[0].getView() != null);
        ListView list = search[0].getView().findViewById(R.id.global_search_list);
        // The count is asserted only after the results have arrived, since an empty adapter would
        // otherwise fail it at once.
        waitFor("the matches", () -> list.getAdapter().getCount() > 0);

        // WH/OUT/00001 and WH/OUT/00002 are open; WH/OUT/00003 is done.
        assertEquals(2, list.getAdapter().getCount());
        // The content container that holds the results must be visible.
        assertEquals(View.VISIBLE, home.findViewById(R.id.id_fragment_content).getVisibility());
        shadowOf(list).performItemClick(0);
        assertEquals(StockPickingDetailsActivity.class.getName(),
                nextStarted(home, "the transfer").getComponent().getClassName());
    }
}
