/*
 * Only groups, raw_contacts and data exist here. The device provider also has a contacts table,
 * aggregated from raw contacts.
 */
package stubs.deviceproviders;

/**
 * The device's contacts provider (authority com.android.contacts): groups, raw_contacts and data.
 */
public class ContactsProviderStandIn extends TableProvider {

    @Override
    protected void createTables() {
        table("groups", "account_name TEXT", "account_type TEXT", "title TEXT", "group_visible INTEGER", "sync1 TEXT", "sync2 TEXT",
                "sync3 TEXT", "sync4 TEXT", "deleted INTEGER NOT NULL DEFAULT 0");
        table("raw_contacts", "account_name TEXT", "account_type TEXT", "sync1 TEXT", "sync2 TEXT", "sync3 TEXT", "sync4 TEXT",
                "aggregation_mode INTEGER", "deleted INTEGER NOT NULL DEFAULT 0");
        table("data", "raw_contact_id INTEGER", "mimetype TEXT", "data1 TEXT", "data2 TEXT", "data3 TEXT", "data4 TEXT", "data5 TEXT",
                "data15 BLOB", "data_sync1 TEXT", "data_sync2 TEXT", "data_sync3 TEXT", "data_sync4 TEXT");
        cascade("raw_contacts", "data", "raw_contact_id");
    }
}
