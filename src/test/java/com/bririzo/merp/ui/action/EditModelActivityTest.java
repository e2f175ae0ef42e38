/*
 * Checks the record editor end to end against stub ERP and licence servers: editing and saving a
 * partner, creating one that takes server defaults, a required field left empty, deleting, an
 * onchange filling a field, load without false changes, and saving order lines. setUp logs in and
 * opens partner 11's form through menu 23; sale order 1 is opened from that form through menu 22
 * where needed. openEditor taps a menu item on a form and builds EditModelActivity from the
 * started intent. The line helpers build a line editor from the intent the order editor starts and
 * hand its result back.
 */
package com.bririzo.merp.ui.action;

import static com.bririzo.merp.ui.action.FormTestSupport.record;
import static com.bririzo.merp.TestSupport.waitFor;
import static com.bririzo.merp.ui.action.FormTestSupport.input;
import static com.bririzo.merp.ui.action.FormTestSupport.nextStarted;
import static com.bririzo.merp.ui.action.FormTestSupport.openMenuRecord;
import static com.bririzo.merp.ui.action.FormTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.login.SwitchUserActivity;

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
import java.util.function.Function;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * Editing a record from its form and saving it, creating one (with the server's defaults), a
 * required field left empty, and deleting a record.
 */
@RunWith(RobolectricTestRunner.class)
public class EditModelActivityTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;
    private Activity mForm;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        SwitchUserActivity launcher = TestSupport.logIn(mServer, "admin", "admin");
        shadowOf(launcher).getNextStartedActivity();
        mForm = openMenuRecord(launcher, 23, 11, "Deco Addict");
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    private EditModelActivity openEditor(int menuItem) {
        return openEditor(mForm, menuItem);
    }

    /**
     * Fails when the form has no such menu item; waits until any field of the editor shows, as the
     * empty label matches every input.
     */
    private static EditModelActivity openEditor(Activity form, int menuItem) {
        assertTrue(shadowOf(form).clickMenuItem(menuItem));
        Intent intent = nextStarted(form);
        EditModelActivity editor = Robolectric.buildActivity(EditModelActivity.class, intent).setup().get();
        waitFor("the editor", () -> input(editor.getWindow().getDecorView(), "") != null);
        return editor;
    }

    @Test
    public void editedFieldIsSaved() {
        EditModelActivity editor = openEditor(R.id.id_action_edit);
        EditText city = input(editor.getWindow().getDecorView(), "City");
        // The field starts with the stored city.
        assertEquals("Pleasant Hill", city.getText().toString());
        FormTestSupport.type(editor, "City", "Walnut Creek");

        shadowOf(editor).clickMenuItem(R.id.id_action_done);
        // Done saves, and the editor finishes only after the save.
        waitFor("the save", editor::isFinishing);

        assertEquals("Walnut Creek", record(mServer, "res.partner", 11).get("city"));
        // A saved edit returns result code 1 to the form.
        assertEquals(1, shadowOf(editor).getResultCode());
    }

    @Test
    public void createdRecordGetsDefaults() {
        int before = mServer.records("res.partner").size();
        EditModelActivity editor = openEditor(R.id.id_action_create_record);
        FormTestSupport.type(editor, "Name", "Lumber Inc");

        shadowOf(editor).clickMenuItem(R.id.id_action_create);
        waitFor("the creation", editor::isFinishing);

        List<Map<String, Object>> found = mServer.search("res.partner", List.of(List.of("name", "=", "Lumber Inc")));
        assertEquals(1, found.size());
        // The test typed only the name, so type "contact" comes from the server's defaults.
        assertEquals("contact", found.get(0).get("type"));
        assertEquals(before + 1, mServer.records("res.partner").size());
    }

    @Test
    public void requiredFieldLeftEmptyCreatesNothing() {
        int before = mServer.records("sale.order").size();
        Activity orderForm = openMenuRecord(mForm, 22, 1, "S00001");
        EditModelActivity editor = openEditor(orderForm, R.id.id_action_create_record);

        // Create is tapped with the required Customer empty.
        shadowOf(editor).clickMenuItem(R.id.id_action_create);

        // The editor stays open, a toast names the missing field and the order count is unchanged.
        assertTrue(!editor.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Customer"));
        assertEquals(before, mServer.records("sale.order").size());
    }

    @Test
    public void deleteAfterConfirmRemovesRecord() {
        assertTrue(shadowOf(mForm).clickMenuItem(R.id.id_action_delete));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The confirmation may be a framework or an AppCompat AlertDialog; either one's positive
        // button confirms.
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Polls until the stub no longer holds partner 11.
        waitFor("the deletion", () -> record(mServer, "res.partner", 11) == null);
    }

    @Test
    public void onchangeFillsAnotherField() {
        EditModelActivity editor = openEditor(openMenuRecord(mForm, 22, 1, "S00001"), R.id.id_action_edit);
        // From a label's text view, its parent holds the pick button that shows the chosen record.
        Function<String, Button> picker = label -> ((View) withText(editor.getWindow().getDecorView(), label).getParent()).findViewById(R.id.edit_pick_model);
        // The order's loaded delivery address, before any change.
        waitFor("the delivery address", () -> "Azure Interior, Shipping Desk".equals(picker.apply("Delivery Address").getText().toString()));
        picker.apply("Customer").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView customers = ShadowDialog.getLatestDialog().findViewById(R.id.model_picker_list);
        waitFor("the customers", () -> customers.getCount() > 0);
        // Scans the picker list for "Deco Addict"; the test relies on it being listed.
        int at = 0;
        while (!"Deco Addict".equals(String.valueOf(customers.getItemAtPosition(at)))) {
            at++;
        }
        customers.performItemClick(null, at, at);

        // The server's onchange of the customer fills the delivery address with it. The editor
        // sends it after the change has rested, so the clock moves on while waiting.
        waitFor("the onchange", () -> {
            // Each poll advances the clock 100 ms, so the editor's delayed onchange request goes
            // out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return "Deco Addict".equals(picker.apply("Delivery Address").getText().toString());
        });
    }

    /** Filling the editor at load marks nothing changed, so no onchange there overwrites the order's delivery address. */
    @Test
    public void loadedValuesAreNotSavedAsChanges() {
        EditModelActivity editor = openEditor(openMenuRecord(mForm, 22, 1, "S00001"), R.id.id_action_edit);
        // A second passes so work started at load has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the form to settle", () -> !ShadowDialog.getLatestDialog().isShowing());
        FormTestSupport.type(editor, "Order Reference", "S00001-B");

        shadowOf(editor).clickMenuItem(R.id.id_action_done);
        waitFor("the save", editor::isFinishing);

        Map<String, Object> order = FormTestSupport.record(mServer, "sale.order", 1);
        assertEquals("S00001-B", order.get("name"));
        // The delivery address still has id 15 after the save.
        assertEquals(15L, ((Number) order.get("partner_shipping_id")).longValue());
    }

    /** An order's added line and its edited line (edited twice) reach the server on save. */
    @Test
    public void editedAndAddedOrderLinesAreSaved() {
        Activity orderForm = openMenuRecord(mForm, 22, 1, "S00001");
        EditModelActivity editor = openEditor(orderForm, R.id.id_action_edit);
        // Adding a line opens a line editor for a new line.
        editor.findViewById(R.id.edit_create_model).performClick();
        editLine(editor, "Description", "Assembly", R.id.id_action_create);
        // The same line is edited twice, to 4 and then 5; the save must carry only the latest
        // quantity.
        openLine(editor, "Description: Virtual Home Staging");
        editLine(editor, "Quantity", "4", R.id.id_action_done);
        openLine(editor, "Description: Virtual Home Staging");
        editLine(editor, "Quantity", "5", R.id.id_action_done);

        shadowOf(editor).clickMenuItem(R.id.id_action_done);
        waitFor("the save", editor::isFinishing);

        assertEquals(5.0, ((Number) FormTestSupport.record(mServer, "sale.order.line", 2).get("product_uom_qty")).doubleValue(), 0);
        // Exactly one line named "Assembly" belongs to order 1.
        assertEquals(1, mServer.search("sale.order.line", List.of(List.of("order_id", "=", 1), List.of("name", "=", "Assembly"))).size());
    }

    /** Opens the line the order editor shows with text. */
    private static void openLine(EditModelActivity editor, String text) {
        // One-element array so the polling lambda can hand back the found view.
        View[] row = new View[1];
        waitFor("the line " + text, () -> (row[0] = withText(editor.getWindow().getDecorView(), text)) != null);
        // Climbs from the text to the enclosing row with id model, the view that opens the line.
        while (row[0].getId() != R.id.model) {
            row[0] = (View) row[0].getParent();
        }
        row[0].performClick();
    }

    /** In the line editor editor opened: types text into the field labelled label, confirms with menuItem and hands the result back. */
    private static void editLine(EditModelActivity editor, String label, String text, int menuItem) {
        // The line editor's intent was started by the order editor.
        Intent request = nextStarted(editor);
        EditModelActivity line = Robolectric.buildActivity(EditModelActivity.class, request).setup().get();
        waitFor("the line editor", () -> input(line.getWindow().getDecorView(), label) != null);
        FormTestSupport.type(line, label, text);
        shadowOf(line).clickMenuItem(menuItem);
        // Feeds the line's result code and intent back to the order editor as its activity result.
        shadowOf(editor).receiveResult(request, shadowOf(line).getResultCode(), shadowOf(line).getResultIntent());
        // The form takes the line's change in after a pause, as after a user's edit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
