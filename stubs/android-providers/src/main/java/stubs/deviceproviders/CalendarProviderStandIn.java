/*
 * Only the calendars and events tables exist here. The device provider has more tables, such as
 * attendees and reminders.
 */
package stubs.deviceproviders;

/**
 * The device's calendar provider (authority com.android.calendar): calendars and events.
 */
public class CalendarProviderStandIn extends TableProvider {

    @Override
    protected void createTables() {
        table("calendars", "account_name TEXT", "account_type TEXT", "name TEXT", "calendar_displayName TEXT", "cal_sync1 TEXT");
        table("events", "calendar_id INTEGER", "title TEXT", "dtstart INTEGER", "dtend INTEGER", "allDay INTEGER",
                "eventTimezone TEXT", "_sync_id TEXT", "sync_data1 TEXT");
        cascade("calendars", "events", "calendar_id");
    }
}
