package stubs.deviceproviders;

/**
 * The device's contacts provider (authority com.android.contacts): groups, raw_contacts and data.
 */
public class ContactsProviderStandIn extends TableProvider {

    @Override
    protected void createTables() {
        table("groups", "account_name", "account_type", "title", "group_visible", "sync1", "sync2", "sync3", "sync4", "deleted INTEGER NOT NULL DEFAULT 0");
        table("raw_contacts", "account_name", "account_type", "sync1", "sync2", "sync3", "sync4", "aggregation_mode", "deleted INTEGER NOT NULL DEFAULT 0");
        table("data", "raw_contact_id", "mimetype", "data1", "data2", "data3", "data15", "data_sync1", "data_sync2", "data_sync3", "data_sync4");
        cascade("raw_contacts", "data", "raw_contact_id");
    }
}
