package stubs.deviceproviders;

/**
 * The device's calendar provider (authority com.android.calendar): calendars and events.
 */
public class CalendarProviderStandIn extends TableProvider {

    @Override
    protected void createTables() {
        table("calendars", "account_name", "account_type", "name", "calendar_displayName", "cal_sync1");
        table("events", "calendar_id", "title", "dtstart", "dtend", "allDay", "eventTimezone", "_sync_id", "sync_data1");
        cascade("calendars", "events", "calendar_id");
    }
}
