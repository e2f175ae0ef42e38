/*
 * Checks the about screen against stub ERP and licence servers. setUp starts both servers, logs in
 * as admin, builds AboutActivity and drains the main looper so its rows are filled before any test
 * reads them; tearDown stops both servers. The helpers all work on the screen's single list: rows
 * maps each item's title to its subtitle, clickRow taps the row with a given title, and
 * findEditText searches a view tree depth-first. One test checks the values shown, the other edits
 * the device note through its dialog and follows it to the stored preference, the row and the
 * licence server's calls.
 */
package com.bririzo.merp.ui.about;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.enterprise.DeviceUtil;
import com.bririzo.merp.ui.about.adapters.ActionAdapterItem;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.bririzo.merp.util.ErpPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * The about screen opened from a home screen after a login.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;
    private AboutActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The stub answers as server version "16.0".
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        SwitchUserActivity launcher = TestSupport.logIn(mServer, "admin", "admin");
        // Login must have started a next screen; this fails early when login did not succeed,
        // before the about screen is opened.
        assertNotNull(shadowOf(launcher).getNextStartedActivity());
        mActivity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Runs the work posted to the main thread, so the list rows exist when a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    private ListView list() {
        // The list is taken to be the first child of about_content; a layout with another first
        // child makes this cast throw.
        return (ListView) ((ViewGroup) mActivity.findViewById(R.id.about_content)).getChildAt(0);
    }

    /**
     * The rows shown, title to value.
     */
    private Map<String, String> rows() {
        // LinkedHashMap keeps rows in list order; a repeated title keeps only the subtitle of its
        // last row.
        Map<String, String> rows = new LinkedHashMap<>();
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ActionAdapterItem item = (ActionAdapterItem) list.getAdapter().getItem(i);
            rows.put(item.getTitle(), item.getSubTitle());
        }
        return rows;
    }

    private void clickRow(String title) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((ActionAdapterItem) list.getAdapter().getItem(i)).getTitle())) {
                // getView builds a fresh row view for the click, and the position also serves as
                // the item id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Fails the test when no row carries the title, instead of silently clicking nothing.
        throw new AssertionError("No row " + title);
    }

    /**
     * Depth-first in child order: returns the first EditText found, or null when the tree holds
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void showsVersionServerCompanyAndDeviceId() {
        Map<String, String> rows = rows();

        assertTrue(rows.get(mActivity.getString(R.string.about_title_version)).contains("3.1.6"));
        String server = rows.get(mActivity.getString(R.string.about_title_odoo_info));
        assertTrue(server, server.contains("merp") && server.contains("admin"));
        assertTrue(server, server.contains("My Company (San Francisco)"));
        // The device id row must equal the id generateDeviceId computes for the same activity.
        assertEquals(DeviceUtil.generateDeviceId(mActivity), rows.get(mActivity.getString(R.string.device_id_account)));
        // The licence server confirmed no licence: no licence row.
        assertTrue(!rows.containsKey(mActivity.getString(R.string.license_info)));
    }

    @Test
    public void deviceNoteIsStoredAndRecheckedWithTheLicenceServer() {
        clickRow(mActivity.getString(R.string.device_note));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The note dialog's input is found by searching its decor view rather than by an id.
        findEditText(dialog.getWindow().getDecorView()).setText("Dock 3 scanner");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's handler and the row refresh run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Dock 3 scanner", ErpPreference.getDeviceNote(mActivity));
        assertEquals("Dock 3 scanner", rows().get(mActivity.getString(R.string.device_note)));
        String refusal = mActivity.getString(R.string.toast_license_refused_format, "invalid");
        // The licence check runs asynchronously, so waitFor polls until the latest toast is the
        // refusal formatted with "invalid".
        waitFor("the licence check", () -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        // The licence stub records each call as a string; one check_license call must carry the
        // note, matched on its first word only.
        assertTrue(mLicenceServer.getCalls().stream().anyMatch(call ->
                call.contains("edd_action=check_license") && call.contains("device_note=Dock")));
    }
}
