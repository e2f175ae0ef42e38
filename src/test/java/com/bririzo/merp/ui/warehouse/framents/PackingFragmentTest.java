/*
 * Drives the packing screen with simulated scanner input against a test ERP server at version
 * 16.0. Scanning a picking's name loads it, and scanning a product barcode raises the done
 * quantity of its move line on the server. The put-in-pack menu item asks for a package name,
 * which the next scan supplies. Unpacking or validating then changes the server's records. setUp
 * must mark the device online before the activity is built. Each step then waits, with waitFor, on
 * server records or views instead of asserting at once.
 */
package com.bririzo.merp.ui.warehouse.framents;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.warehouse.PackingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * The packing screen against the ERP server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PackingFragmentTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;
    private PackingActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        TestSupport.logIn(mServer, "admin", "admin");
        // This must run before the activity is built, so the screen sees an internet-capable
        // network from its first check.
        onlineDevice();
        mActivity = Robolectric.buildActivity(PackingActivity.class).setup().get();
    }

    /** The device's network reaches the internet (Robolectric's default network has no capabilities). */
    static void onlineDevice() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The shadow creates capabilities with none set; the internet capability is added on the
        // next line.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are attached to the active network, which is the network whose
        // capabilities a connectivity check reads.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    private void scan(String code) {
        // Clearing focus keeps a focused text field from taking the characters, so the activity's
        // own key handling gets the whole code.
        if (mActivity.getCurrentFocus() != null) {
            mActivity.getCurrentFocus().clearFocus();
        }
        // This KeyEvent constructor builds an ACTION_MULTIPLE event that carries the whole string,
        // as a scanner's burst of input arrives.
        mActivity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), code, KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
    }

    private Map<String, Object> picking(long id) {
        // The id is compared as a Long, so a record matches only if it holds its id as a Long.
        // get() throws when no record matches.
        return mServer.records("stock.picking").stream().filter(p -> Long.valueOf(id).equals(p.get("id"))).findFirst().get();
    }

    private Map<String, Object> line(long id) {
        // This looks up a stock.move.line record, with the same Long comparison and the same throw
        // on no match as picking().
        return mServer.records("stock.move.line").stream().filter(p -> Long.valueOf(id).equals(p.get("id"))).findFirst().get();
    }

    private PackingFragment fragment() {
        // The cast fails if id_content holds another fragment type; the method returns null before
        // any fragment is attached.
        return (PackingFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.id_content);
    }

    @Test
    public void scanPackAndValidatePicking() {
        RecyclerView list = mActivity.findViewById(R.id.packing_list);
        scan("WH/PICK/00002");
        // The fragment's arguments and the visible validate button together show that the scanned
        // picking has been loaded.
        waitFor("the picking", () -> fragment() != null && fragment().getArguments() != null
                && mActivity.findViewById(R.id.btn_validate_picking).getVisibility() == android.view.View.VISIBLE);
        for (int i = 1; i <= 3; i++) {
            scan("2100000000012");
            double done = i;
            waitFor("scan " + i, () -> ((Number) line(8).get("qty_done")).doubleValue() == done);
        }

        shadowOf(mActivity).clickMenuItem(R.id.menu_put_in_pack);
        waitFor("the package name", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The package name comes from a scan while the dialog is open, not from typing into the
        // dialog.
        scan("BOX-1");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the line's package link and a package named BOX-1 must exist before validating, or
        // the final lookup could find no package.
        waitFor("the package", () -> line(8).get("result_package_id") != null
                && mServer.records("stock.quant.package").stream().anyMatch(p -> "BOX-1".equals(p.get("name"))));

        mActivity.findViewById(R.id.btn_validate_picking).performClick();
        waitFor("the validation", () -> "done".equals(picking(7).get("state")));

        Map<String, Object> pack = mServer.records("stock.quant.package").stream()
                .filter(p -> p.get("id").equals(line(8).get("result_package_id"))).findFirst().get();
        assertEquals("BOX-1", pack.get("name"));
        assertEquals(15L, pack.get("location_id"));
    }

    @Test
    public void foreignProductRefusedAndPackUnpacked() {
        scan("WH/PICK/00002");
        waitFor("the picking", () -> mActivity.findViewById(R.id.btn_validate_picking).getVisibility() == android.view.View.VISIBLE);
        // This barcode belongs to no product in the picking. The refusal toast must appear, and
        // the line's done quantity must stay at 0 (checked to within 0.001).
        scan("2100000000050");
        waitFor("the refusal", () -> mActivity.getString(R.string.product_not_part_order).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0.0, ((Number) line(8).get("qty_done")).doubleValue(), 0.001);

        scan("2100000000012");
        waitFor("the scan", () -> ((Number) line(8).get("qty_done")).doubleValue() == 1.0);
        shadowOf(mActivity).clickMenuItem(R.id.menu_put_in_pack);
        waitFor("the package name", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        scan("BOX-2");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the package", () -> mServer.records("stock.quant.package").stream().anyMatch(p -> "BOX-2".equals(p.get("name"))));

        RecyclerView list = mActivity.findViewById(R.id.packing_list);
        // The header row with the unpack button appears only after the list rebinds with the new
        // package, so it is polled.
        waitFor("the package header", () -> findUnpack(list) != null);
        findUnpack(list).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Success means no move line of picking 7 points at a package any more.
        waitFor("the unpack", () -> mServer.records("stock.move.line").stream()
                .noneMatch(l -> Long.valueOf(7).equals(l.get("picking_id")) && l.get("result_package_id") != null));
        assertTrue(!"done".equals(picking(7).get("state")));
    }

    private static android.view.View findUnpack(RecyclerView list) {
        // Robolectric does not lay views out by itself. measure(0, 0) passes UNSPECIFIED specs,
        // and the fixed 1000x2000 layout makes the list create child views for its rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View unpack = list.getChildAt(i).findViewById(R.id.btn_unpack);
            // A hidden button, or one without a listener yet, is skipped. Returning null lets
            // waitFor try again on its next poll.
            if (unpack != null && unpack.isShown() && unpack.hasOnClickListeners()) {
                return unpack;
            }
        }
        return null;
    }
}
