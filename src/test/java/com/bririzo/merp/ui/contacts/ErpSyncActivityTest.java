/*
 * Each test logs in on a 16.0 stub, installs the device providers through SyncFramework and grants
 * the contacts and calendar permissions. It then drives ErpSyncActivity through its list screens
 * by row title. Helpers find rows by title in the current list, click or long-click them, and map
 * fields through the Add dialog. rawContacts and groups count device rows tagged with a model name
 * to check what a sync, a clean or a delete left behind. Sync requests do not run by themselves:
 * tests wait until a request is recorded for an authority, and where results are checked they run
 * it with SyncFramework.runRequestedSync.
 */
package com.bririzo.merp.ui.contacts;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.orm.DatabaseTools;
import com.bririzo.merp.orm.entity.SyncCalendarSettings;
import com.bririzo.merp.orm.entity.SyncModelEntity;
import com.bririzo.merp.sync.AutoSyncAlarmReceiver;
import com.bririzo.merp.sync.ErpCalendarSyncAdapter;
import com.bririzo.merp.sync.SyncFramework;
import com.bririzo.merp.sync.SyncType;
import com.bririzo.merp.sync.SyncUtil;
import com.bririzo.merp.ui.settings.SettingsActivityFullMerp;
import com.bririzo.merp.ui.util.simpleadapter.SimpleAdapterItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * Contacts and calendar sync set-up, reached from the full client's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ErpSyncActivityTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;
    /**
     * Set by open or directly by a test; every helper reads the current screen through it, so it
     * must be reassigned after recreate.
     */
    private ErpSyncActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        TestSupport.logIn(mServer, "admin", "admin");
        // Done in setUp, so the device providers are in place before any test queries them or runs
        // a sync.
        SyncFramework.installDeviceProviders();
        Application app = RuntimeEnvironment.getApplication();
        // Granting these up front lets permission checks on contacts and calendars pass without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    private void open() {
        mActivity = Robolectric.buildActivity(ErpSyncActivity.class).setup().get();
    }

    private static String title(Object item) {
        // Items that are not SimpleAdapterItem are compared by their string form.
        return item instanceof SimpleAdapterItem ? ((SimpleAdapterItem) item).getTitle() : String.valueOf(item);
    }

    /**
     * Titles are read from the adapter rather than from the views, so rows that are off screen are
     * included.
     */
    private List<String> rows() {
        ListView list = mActivity.findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(title(list.getAdapter().getItem(i)));
        }
        return titles;
    }

    private View row(String title) {
        ListView list = mActivity.findViewById(R.id.list);
        int position = rows().indexOf(title);
        assertTrue(title + " in " + rows(), position >= 0);
        // populateItems lays out the list's child views, so that getChildAt can return the row
        // view at that position.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private void click(String title) {
        ListView list = mActivity.findViewById(R.id.list);
        int position = rows().indexOf(title);
        assertTrue(title + " in " + rows(), position >= 0);
        shadowOf(list).performItemClick(position);
        // Idling the main looper after the click lets the work it posts run before the next
        // lookup.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void longClick(String title, int choice) {
        ListView list = mActivity.findViewById(R.id.list);
        int position = rows().indexOf(title);
        // The long-click listener is called directly with the row's view, and the latest dialog is
        // then taken as the menu it opened; choice is the index of a menu entry, 0 or 1 in these
        // tests.
        list.getOnItemLongClickListener().onItemLongClick(list, row(title), position, position);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, choice, choice);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Matches each adapter item with equals; when nothing matches, the AssertionError lists every
     * item on offer.
     */
    private static void select(Spinner spinner, String title) {
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(adapter.getItem(i))) {
                spinner.setSelection(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            offered.add(adapter.getItem(i));
        }
        throw new AssertionError(title + " not offered in " + offered);
    }

    /** Menu "Add" of the field set-up, then the ERP field and its target in the dialog. */
    private void mapField(String field, String target) {
        shadowOf(mActivity).clickMenuItem(R.id.id_menu_create_field);
        // The dialog is taken at once, and the looper is then idled so its spinners are filled
        // before select searches them.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        select(dialog.findViewById(R.id.spinner_field_name), field);
        select(dialog.findViewById(R.id.spinner_field_mime), target);
        // The positive button confirms the mapping, which adds one row to the field list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private int rawContacts() {
        return rawContacts("res.partner");
    }

    /**
     * Counts raw contacts whose sync3 column holds the model name, which is how these tests tell
     * each model's contacts apart.
     */
    private int rawContacts(String model) {
        try (Cursor cursor = mActivity.getContentResolver().query(Uri.parse("content://com.android.contacts/raw_contacts"),
                new String[]{"_id"}, "sync3 = ?", new String[]{model}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void contactsSetUpFromSettingsMapsFieldsEnablesAndSyncsNow() throws Exception {
        SettingsActivityFullMerp settings = Robolectric.buildActivity(SettingsActivityFullMerp.class).setup().get();
        ListView headers = settings.getListView();
        int position = -1;
        // Headers are matched on a title resolved with the settings' resources; if several match
        // the last one wins, and -1 stays when none does.
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            if ("Contacts and calendar".contentEquals(
                    ((android.preference.PreferenceActivity.Header) headers.getAdapter().getItem(i)).getTitle(settings.getResources()))) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        shadowOf(headers).performItemClick(position);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ErpSyncActivity.class.getName(), intent.getComponent().getClassName());
        mActivity = Robolectric.buildActivity(ErpSyncActivity.class, intent).setup().get();

        assertEquals(List.of("Contacts", "Calendar"), rows());
        click("Contacts");
        assertEquals(List.of("Contacts", "Employees", "Add custom model"), rows());
        // The toggle is disabled while the model has no mapped fields; after the two mappings
        // below it becomes enabled.
        assertFalse(row("Contacts").findViewById(R.id.toggle_button).isEnabled());

        click("Contacts")
        ;
        // The second click on Contacts opens its field list, which starts empty, so the empty
        // label is visible.
        waitFor("the partner fields", () -> ((ListView) mActivity.findViewById(R.id.list)).getAdapter() != null);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.no_items_label).getVisibility());
        mapField("Name", "Name");
        mapField("Email", "E-mail");
        // Each mapping adds its ERP field's row in the order the fields were mapped.
        assertEquals(List.of("Name", "Email"), rows());
        // Pops back to the model list so the Contacts row's toggle can be read.
        mActivity.getSupportFragmentManager().popBackStackImmediate();

        ToggleButton toggle = row("Contacts").findViewById(R.id.toggle_button);
        assertTrue(toggle.isEnabled());
        toggle.performClick();
        // Popped again to reach the screen with the sync button.
        mActivity.getSupportFragmentManager().popBackStackImmediate();

        mActivity.findViewById(R.id.btn_sync).performClick();
        Context context = mActivity;
        waitFor("the sync request", () -> SyncFramework.account(context) != null
                && org.robolectric.shadows.ShadowContentResolver.getStatus(SyncFramework.account(context), SyncUtil.CONTACTS_AUTHORITY, true).syncRequests > 0);
        Bundle extras = SyncFramework.requested(mActivity, SyncUtil.CONTACTS_AUTHORITY);
        // A manual sync must be requested as forced or as expedited.
        assertTrue(extras.getBoolean("force") || extras.getBoolean("expedited"));

        SyncFramework.runRequestedSync(mActivity, SyncUtil.CONTACTS_AUTHORITY);
        // Running the request must create one raw contact for each partner on the server.
        assertEquals(mServer.search("res.partner", new ArrayList<>()).size(), rawContacts());
    }

    @Test
    public void calendarOptionsOnlyMyEventsAndAutoSyncAlarmRequestsACalendarSync() throws Exception {
        open();
        click("Calendar");
        click("Meetings");
        CheckBox onlyMine = mActivity.findViewById(R.id.checked_f_cms_include_only_my_events);
        // The only-my-events option stays disabled until the meetings model has a mapped field.
        assertFalse(onlyMine.isEnabled());

        mActivity.findViewById(R.id.btn_f_cms_setup_fields).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        waitFor("the meeting fields", () -> ((ListView) mActivity.findViewById(R.id.list)).getAdapter() != null);
        mapField("Meeting Subject", "Title");
        mActivity.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        onlyMine = mActivity.findViewById(R.id.checked_f_cms_include_only_my_events);
        assertTrue(onlyMine.isEnabled());
        onlyMine.performClick();
        // The click is checked by reading the stored settings straight from the database helper.
        SyncModelEntity meetings = DatabaseTools.getHelper().getSyncModelDao().getSyncModel(SyncType.CALENDAR, "calendar.event");
        SyncCalendarSettings settings = DatabaseTools.getHelper().getSyncCalendarSettingsDao().getSettings(meetings);
        assertTrue(settings.isImportOnlyMyEvents());
        // Turning the option on records partner_ids and user_id as lookup fields; comparing
        // TreeSets makes the check independent of order.
        assertEquals(new java.util.TreeSet<>(List.of("partner_ids", "user_id")),
                new java.util.TreeSet<>(DatabaseTools.getHelper().getLookupFieldsDao().getFieldNames(settings)));

        ((CheckBox) mActivity.findViewById(R.id.cb_auto_sync)).performClick();
        // Ticking auto sync must schedule a repeating alarm.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // 30 * 60000 ms is 1 800 000 ms, half an hour between syncs.
        assertEquals(30 * 60000L, alarm.getIntervalMs());
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities internet = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        // The device is online (an Internet connection), then the alarm goes off. Its broadcast names its receiver; Android creates it and hands it the intent.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AutoSyncAlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
        // The receiver is called by hand with the application context, as the system would call
        // it.
        new AutoSyncAlarmReceiver().onReceive(mActivity.getApplicationContext(), broadcast);
        Context context = mActivity;
        waitFor("the calendar sync request", () -> SyncFramework.account(context) != null
                && org.robolectric.shadows.ShadowContentResolver.getStatus(SyncFramework.account(context), SyncUtil.CALENDAR_AUTHORITY, true).syncRequests > 0);

        ((CheckBox) mActivity.findViewById(R.id.cb_auto_sync)).performClick();
        // Unticking auto sync must cancel the alarm.
        assertEquals(null, alarms.peekNextScheduledAlarm());
    }

    @Test
    public void customModelIsAddedOnceAndCleanAndDeleteRemoveItsData() throws Exception {
        open();
        click("Contacts");
        // The same model is saved twice, and the list must still show it only once.
        for (int i = 0; i < 2; i++) {
            click("Add custom model");
            // Save stays off until the model has a name.
            assertFalse(mActivity.findViewById(R.id.btn_note).isEnabled());
            ((EditText) mActivity.findViewById(R.id.model_title)).setText("Users");
            ((EditText) mActivity.findViewById(R.id.model_name)).setText("res.users");
            mActivity.findViewById(R.id.btn_note).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Custom models are listed after the built-in models and before the Add row.
        assertEquals(List.of("Contacts", "Employees", "Users", "Add custom model"), rows());

        // Built-in models are refused as custom ones: the form stays.
        click("Add custom model");
        ((EditText) mActivity.findViewById(R.id.model_name)).setText("res.partner");
        mActivity.findViewById(R.id.btn_note).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // model_name still being found means the form was not closed.
        assertNotNull(mActivity.findViewById(R.id.model_name));
        mActivity.getSupportFragmentManager().popBackStackImmediate();

        SyncModelEntity users = DatabaseTools.getHelper().getSyncModelDao().getSyncModel(SyncType.CONTACTS, "res.users");
        // A Name field is mapped through the DAO and the model is enabled in preferences, so a
        // sync can write users into contacts without going through the screens.
        DatabaseTools.getHelper().getSyncFieldDao().create(new com.bririzo.merp.orm.entity.SyncFieldEntity(users, "Name", "name",
                android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, 0, 1));
        com.bririzo.merp.util.ErpPreference.setSyncModelEnabled(mActivity, "res.users", true);
        SyncUtil.requestAccountSync(mActivity, SyncUtil.CONTACTS_AUTHORITY);
        SyncFramework.runRequestedSync(mActivity, SyncUtil.CONTACTS_AUTHORITY);
        // The sync must create one raw contact for each user on the server.
        assertEquals(mServer.search("res.users", new ArrayList<>()).size(), rawContacts("res.users"));

        // Clean keeps the group; delete also drops the group and the model.
        longClick("Users", 0);
        // Choice 0 is the clean, which removes the model's raw contacts and leaves its single
        // group.
        waitFor("the clean", () -> rawContacts("res.users") == 0);
        assertEquals(1, groups("res.users"));
        // Choice 1 is the delete, which also removes the group and the model's row.
        longClick("Users", 1);
        waitFor("the delete", () -> groups("res.users") == 0);
        assertEquals(List.of("Contacts", "Employees", "Add custom model"), rows());

        // The calendar's clean asks the calendar sync to do it.
        mActivity.getSupportFragmentManager().popBackStackImmediate();
        click("Calendar");
        // For calendars the clean deletes nothing itself; it only requests a calendar sync, which
        // the test waits for.
        longClick("Meetings", 0);
        Context context = mActivity;
        waitFor("the clean request", () -> SyncFramework.account(context) != null
                && org.robolectric.shadows.ShadowContentResolver.getStatus(SyncFramework.account(context), SyncUtil.CALENDAR_AUTHORITY, true).syncRequests > 0);
        Bundle extras = SyncFramework.requested(mActivity, SyncUtil.CALENDAR_AUTHORITY);
        // The request's extras carry the clean flag and name the model to clean.
        assertTrue(extras.getBoolean(ErpCalendarSyncAdapter.SYNC_EXTRA_CLEAN));
        assertEquals("calendar.event", extras.getString(ErpCalendarSyncAdapter.SYNC_EXTRA_CLEAN_MODEL));
    }

    /** The custom model form survives a rotation and still saves. */
    @Test
    public void customModelFormSurvivesRotation() throws Exception {
        ActivityController<ErpSyncActivity> controller = Robolectric.buildActivity(ErpSyncActivity.class).setup();
        mActivity = controller.get();
        click("Contacts");
        click("Add custom model");

        // recreate destroys the activity and builds a new one, as a rotation does, and the new
        // instance must still show the form.
        controller.recreate();
        mActivity = controller.get();
        ((EditText) mActivity.findViewById(R.id.model_name)).setText("res.users");
        mActivity.findViewById(R.id.btn_note).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Without a title, the row is listed under the model's technical name.
        assertEquals(List.of("Contacts", "Employees", "res.users", "Add custom model"), rows());
    }

    private int groups(String model) {
        // Counts contact groups whose sync1 column holds the model name.
        try (Cursor cursor = mActivity.getContentResolver().query(Uri.parse("content://com.android.contacts/groups"),
                new String[]{"_id"}, "sync1 = ?", new String[]{model}, null)) {
            return cursor.getCount();
        }
    }
}
