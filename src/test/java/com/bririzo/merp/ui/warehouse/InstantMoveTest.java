/*
 * Runs the move screens against a 16.0 ERP server after logging in as admin. open builds a screen
 * and settles its operation type, choosing it from the picker dialog when the screen asks for one.
 * scan then feeds codes step by step while the tests wait for the step label, and move presses
 * Move and waits for the done toast. Results are read back from the server's pickings and quants.
 * Tests of other screens also use scan to stand in for a scanner.
 */
package com.bririzo.merp.ui.warehouse;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * The move tiles (internal transfer, putaway, handling units; external and pallet transfers take the
 * same steps): scan what moves where, press Move, and the server holds a done transfer.
 */
@RunWith(RobolectricTestRunner.class)
public class InstantMoveTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        TestSupport.logIn(mServer, "admin", "admin");
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    /** A hardware scanner in keyboard mode: the code arrives as one key event. */
    static void scan(Activity activity, String code) {
        // Focus is cleared and moved to the window's decor view so the key event reaches the
        // activity rather than a field that held focus.
        if (activity.getCurrentFocus() != null) {
            activity.getCurrentFocus().clearFocus();
        }
        activity.getWindow().getDecorView().requestFocus();
        // This KeyEvent constructor makes an ACTION_MULTIPLE event that carries the whole code as
        // its characters, so one dispatch delivers the full scan.
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), code, KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
    }

    /**
     * Reads the step label, which the tests compare with the step strings to know what the screen
     * expects next.
     */
    private static String step(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_move_step)).getText().toString();
    }

    private <T extends BaseInstantMoveActivity> T open(Class<T> screen, String typeName) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Waits until either the type label shows the name or an AlertDialog picker is showing,
        // because a screen may set its type itself or ask for it.
        waitFor("the operation type", () -> ((TextView) activity.findViewById(R.id.tv_move_type)).getText().toString().contains(typeName)
                || ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ListView list = ((AlertDialog) dialog).getListView();
            // Clicks every entry whose text contains the name, so a name that appears once picks
            // exactly one type.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (String.valueOf(list.getAdapter().getItem(i)).contains(typeName)) {
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
        }
        // Whichever path was taken, the type label must end up showing the name.
        waitFor("the operation type", () -> ((TextView) activity.findViewById(R.id.tv_move_type)).getText().toString().contains(typeName));
        return activity;
    }

    /** Presses Move once the screen allows it, and waits until the move is done. */
    private static void move(Activity activity) {
        // Move stays disabled until the screen has everything it needs, so the wait keeps the
        // click from doing nothing.
        waitFor("ready", () -> activity.findViewById(R.id.btn_move).isEnabled());
        activity.findViewById(R.id.btn_move).performClick();
        waitFor("the move", () -> activity.getString(R.string.move_done).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Done pickings of the given operation type, keeping only those with an id above 7.
     */
    private List<Map<String, Object>> donePickingsOfType(long typeId) {
        return mServer.records("stock.picking").stream()
                .filter(p -> Long.valueOf(typeId).equals(p.get("picking_type_id")) && "done".equals(p.get("state")))
                .filter(p -> ((Number) p.get("id")).longValue() > 7)
                .collect(Collectors.toList());
    }

    /**
     * Sums the quantities of all quants of the product at the location; 0 when there are none.
     */
    private double quantity(long product, long location) {
        return mServer.records("stock.quant").stream()
                .filter(q -> Long.valueOf(product).equals(q.get("product_id")) && Long.valueOf(location).equals(q.get("location_id")))
                .mapToDouble(q -> ((Number) q.get("quantity")).doubleValue()).sum();
    }

    @Test
    public void internalTransferMovesScannedProduct() {
        InternalTransferActivity activity = open(InternalTransferActivity.class, "Internal Transfers");

        // The source is scanned first, then the product. Scanning the product a second time during
        // the destination step raises the quantity to 2 before the destination is scanned.
        scan(activity, "WH-SHELF-1");
        waitFor("the product step", () -> step(activity).equals(activity.getString(R.string.transfer_step_product)));
        scan(activity, "2100000000012");
        waitFor("the destination step", () -> step(activity).equals(activity.getString(R.string.transfer_step_destination)));
        scan(activity, "2100000000012");
        scan(activity, "WH-SHELF-2");
        move(activity);

        // One done transfer of type 3; of the product's units, 18 remain at location 12 and the 2
        // moved are at location 13.
        assertEquals(1, donePickingsOfType(3).size());
        assertEquals(18.0, quantity(1, 12), 0.001);
        assertEquals(2.0, quantity(1, 13), 0.001);
    }

    @Test
    public void putawayStartsFromTypeSource() {
        // The putaway screen takes its source from the operation type, so it opens at the product
        // step without a location scan.
        PutawayActivity activity = open(PutawayActivity.class, "Pick");
        assertEquals(activity.getString(R.string.transfer_step_product), step(activity));

        scan(activity, "2100000000067");
        waitFor("the destination step", () -> step(activity).equals(activity.getString(R.string.transfer_step_destination)));
        scan(activity, "WH-SHELF-2");
        move(activity);

        // A single product scan moves one unit, so one unit of product 6 arrives at location 13 on
        // a done picking of type 4.
        assertEquals(1, donePickingsOfType(4).size());
        assertEquals(1.0, quantity(6, 13), 0.001);
    }

    /** Another user gives back what the pick WH/PICK/00001 reserves of PACK0000001 (the web client's Unreserve). */
    private void unreservePickOnServer() throws Exception {
        // Two JSON-RPC calls in order: authenticate, whose Set-Cookie header gives the session,
        // then do_unreserve on picking 6 sent with that cookie.
        String session = null;
        for (String[] call : new String[][]{
                {"/web/session/authenticate", "{\"params\":{\"db\":\"merp\",\"login\":\"admin\",\"password\":\"admin\"}}"},
                {"/web/dataset/call_button", "{\"params\":{\"model\":\"stock.picking\",\"method\":\"do_unreserve\",\"args\":[[6]],\"kwargs\":{}}}"}}) {
            HttpURLConnection connection = (HttpURLConnection) new URL(mServer.getUrl() + call[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (session != null) {
                connection.setRequestProperty("Cookie", session);
            }
            connection.getOutputStream().write(call[1].getBytes(StandardCharsets.UTF_8));
            String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // A reply containing an error key fails the test, with the reply as the message.
            assertTrue(reply, !reply.contains("\"error\""));
            if (session == null) {
                // Keeps only the name=value part of the cookie and drops its attributes.
                session = connection.getHeaderField("Set-Cookie").split(";")[0];
            }
        }
    }

    @Test
    public void handlingUnitsMoveWholePackage() throws Exception {
        // Runs first, so the pick no longer reserves the package by the time the screen handles
        // it.
        unreservePickOnServer();
        HandlingUnitsActivity activity = open(HandlingUnitsActivity.class, "Internal Transfers");
        // Handling units take the source, then the package instead of a product, then the
        // destination.
        scan(activity, "WH-SHELF-2");
        waitFor("the package step", () -> step(activity).equals(activity.getString(R.string.transfer_step_package)));
        scan(activity, "PACK0000001");
        waitFor("the destination step", () -> step(activity).equals(activity.getString(R.string.transfer_step_destination)));
        scan(activity, "WH-SHELF-1");
        move(activity);

        // The first package now sits at location 12 with its 5 units, moved by exactly one done
        // transfer of type 3.
        assertEquals(Long.valueOf(12), mServer.records("stock.quant.package").get(0).get("location_id"));
        assertEquals(5.0, mServer.records("stock.quant").stream()
                .filter(q -> Long.valueOf(1).equals(q.get("package_id")) && Long.valueOf(12).equals(q.get("location_id")))
                .mapToDouble(q -> ((Number) q.get("quantity")).doubleValue()).sum(), 0.001);
        assertEquals(1, donePickingsOfType(3).size());
    }
}
