/*
 * Runs the app's calendar sync end to end against a local ERP server reporting version 16.0, with
 * a licence server up and the device contacts and calendar providers registered in Robolectric.
 * setUp logs in as admin, so the test starts with a sync account already present. The one test
 * maps three calendar.event fields and syncs everything. It then narrows the import to the admin's
 * own events and syncs again, then deletes the calendar, reading the provider tables after each
 * run. tearDown stops both servers after each test.
 */
package com.bririzo.merp.sync;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;

import com.bririzo.merp.TestSupport;
import com.bririzo.merp.orm.DatabaseHelper;
import com.bririzo.merp.orm.DatabaseTools;
import com.bririzo.merp.orm.entity.LookupField;
import com.bririzo.merp.orm.entity.SyncCalendarSettings;
import com.bririzo.merp.orm.entity.SyncFieldEntity;
import com.bririzo.merp.orm.entity.SyncModelEntity;
import com.bririzo.merp.util.ErpPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * The calendar sync run, started by the sync framework through ErpCalendarSyncService: all
 * events, only my events, then the clean and delete requests.
 */
@RunWith(RobolectricTestRunner.class)
public class ErpCalendarSyncAdapterTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        TestSupport.logIn(mServer, "admin", "admin");
        SyncFramework.installDeviceProviders();
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    /**
     * Reads one column of a calendar provider table into a TreeSet, so comparisons ignore row
     * order and a repeated value counts once.
     */
    private TreeSet<String> rows(String table, String column) {
        TreeSet<String> values = new TreeSet<>();
        try (Cursor cursor = mContext.getContentResolver().query(Uri.parse("content://com.android.calendar/" + table),
                new String[]{column}, null, null, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    /**
     * Runs the last pending calendar sync request and returns only after the adapter reports it
     * finished; it fails if no request is pending.
     */
    private void sync() throws Exception {
        SyncFramework.runRequestedSync(mContext, SyncUtil.CALENDAR_AUTHORITY);
    }

    @Test
    public void calendarSyncCopiesEventsNarrowsToMineThenCleansAndDeletes() throws Exception {
        DatabaseHelper helper = DatabaseTools.getHelper();
        SyncModelEntity meetings = helper.getSyncModelDao().getSyncModel(SyncType.CALENDAR, "calendar.event");
        // Maps the ERP fields name, start and stop to the event title, start and end columns.
        helper.getSyncFieldDao().create(new SyncFieldEntity(meetings, "Meeting Subject", "name", Events.TITLE, 0, 1));
        helper.getSyncFieldDao().create(new SyncFieldEntity(meetings, "Start", "start", Events.DTSTART, 0, 2));
        helper.getSyncFieldDao().create(new SyncFieldEntity(meetings, "Stop", "stop", Events.DTEND, 0, 3));
        ErpPreference.setSyncModelEnabled(mContext, "calendar.event", true);

        SyncUtil.requestAccountSync(mContext, SyncUtil.CALENDAR_AUTHORITY);
        sync();

        // The expected titles come from a search with an empty domain, so the first run must copy
        // every server event.
        TreeSet<String> all = new TreeSet<>();
        for (Map<String, Object> event : mServer.search("calendar.event", new ArrayList<>())) {
            all.add((String) event.get("name"));
        }
        assertEquals(all, rows("events", Events.TITLE));
        // rows collapses duplicates, so a size of 1 means every calendar with a cal_sync1 value
        // shares the same one.
        assertEquals(1, rows("calendars", "cal_sync1").size());
        assertEquals(false, ErpPreference.isSyncInProgress(mContext, SyncType.CALENDAR.getSyncKey()));
        try (Cursor start = mContext.getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
                new String[]{Events.DTSTART, Events.DTEND}, Events.TITLE + " = ?", new String[]{"Warehouse review"}, null)) {
            start.moveToNext();
            // 3600000 ms is 60 × 60 × 1000, so this checks a gap of exactly one hour between
            // DTSTART and DTEND of that event.
            assertEquals(3600000L, start.getLong(1) - start.getLong(0));
        }

        // Only my events: the meetings I organize or attend (admin organizes one, attends another).
        SyncCalendarSettings settings = new SyncCalendarSettings();
        // Turns on import-only-my-events for the meetings model, and the loop below attaches
        // user_id and partner_ids to these settings as lookup fields, each titled with its own
        // name.
        settings.setModelEntity(meetings);
        settings.setImportOnlyMyEvents(true);
        helper.getSyncCalendarSettingsDao().createSettings(settings);
        for (String name : new String[]{"user_id", "partner_ids"}) {
            LookupField field = new LookupField();
            field.setFieldName(name);
            field.setFieldTitle(name);
            field.setSettings(settings);
            helper.getLookupFieldsDao().createField(field);
        }
        // The previous run reset the request count, so this sync only runs if removeCalendarData
        // requests one itself; afterwards the events are gone but the calendar row stays.
        SyncUtil.removeCalendarData(mContext, "calendar.event");
        sync();
        assertEquals(new TreeSet<>(), rows("events", Events.TITLE));
        assertEquals(1, rows("calendars", "cal_sync1").size());

        // A new request re-imports, and this time only the two admin events may come back.
        SyncUtil.requestAccountSync(mContext, SyncUtil.CALENDAR_AUTHORITY);
        sync();
        assertEquals(new TreeSet<>(java.util.List.of("Inventory planning", "Warehouse review")), rows("events", Events.TITLE));

        // Deleting the calendar, followed by a run, must remove both the calendar row and all of
        // its events.
        SyncUtil.deleteCalendar(mContext, "calendar.event");
        sync();
        assertEquals(new TreeSet<>(), rows("calendars", "cal_sync1"));
        assertEquals(new TreeSet<>(), rows("events", Events.TITLE));
    }
}
