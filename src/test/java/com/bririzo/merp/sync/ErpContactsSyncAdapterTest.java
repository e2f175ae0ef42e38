/*
 * Runs the app's contacts sync end to end against a local ERP server at version 16.0, logged in as
 * admin, with the device contacts and calendar providers registered in Robolectric. The test maps
 * partner name and email to contact data and syncs. It then checks the raw contacts, the email
 * rows and the contact group against the server's partners. Next it changes one partner's email
 * and syncs again, expecting the same number of raw contacts and the new address present.
 */
package com.bririzo.merp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import org.robolectric.RuntimeEnvironment;

import com.bririzo.merp.TestSupport;
import com.bririzo.merp.orm.DatabaseTools;
import com.bririzo.merp.orm.dao.SyncFieldDao;
import com.bririzo.merp.orm.entity.SyncFieldEntity;
import com.bririzo.merp.orm.entity.SyncModelEntity;
import com.bririzo.merp.util.ErpPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * The contacts sync run, started by the sync framework through ErpContactsSyncService.
 */
@RunWith(RobolectricTestRunner.class)
public class ErpContactsSyncAdapterTest {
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
     * Reads one column of a contacts provider table, optionally filtered, into a sorted set; with
     * no args the selection arguments are an empty array.
     */
    private TreeSet<String> column(String table, String column, String selection, String... args) {
        TreeSet<String> values = new TreeSet<>();
        try (Cursor cursor = mContext.getContentResolver().query(
                android.net.Uri.parse("content://com.android.contacts/" + table), new String[]{column}, selection, args, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    @Test
    public void contactsSyncCopiesThePartnersOnceAndKeepsThemCurrent() throws Exception {
        // The res.partner sync model gets two mapped fields, name and email, each tied to its
        // contacts mimetype.
        SyncModelEntity partners = DatabaseTools.getHelper().getSyncModelDao().getSyncModel(SyncType.CONTACTS, "res.partner");
        SyncFieldDao fields = DatabaseTools.getHelper().getSyncFieldDao();
        fields.create(new SyncFieldEntity(partners, "Name", "name", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, 0, 1));
        fields.create(new SyncFieldEntity(partners, "Email", "email", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, 0, 2));
        ErpPreference.setSyncModelEnabled(mContext, "res.partner", true);

        SyncUtil.requestAccountSync(mContext, SyncUtil.CONTACTS_AUTHORITY);
        SyncFramework.runRequestedSync(mContext, SyncUtil.CONTACTS_AUTHORITY);

        List<Map<String, Object>> serverPartners = mServer.search("res.partner", new ArrayList<>());
        TreeSet<String> names = new TreeSet<>();
        TreeSet<String> emails = new TreeSet<>();
        // Partners without an email add nothing to the expected set, since no email row is
        // expected for them.
        for (Map<String, Object> partner : serverPartners) {
            names.add((String) partner.get("name"));
            if (partner.get("email") != null) {
                emails.add((String) partner.get("email"));
            }
        }
        assertTrue(serverPartners.size() > 3);
        // Each synced raw contact carries the partner name in sync1 and the model name in sync3.
        assertEquals(names, column("raw_contacts", "sync1", "sync3 = ?", "res.partner"));
        assertEquals(emails, column("data", "data1", "mimetype = ?", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE));
        // Exactly one distinct group sync1 value is expected, and it must be the model name
        // res.partner.
        assertEquals(new TreeSet<>(List.of("res.partner")), column("groups", "sync1", null));
        assertEquals(false, ErpPreference.isSyncInProgress(mContext, SyncType.CONTACTS.getSyncKey()));

        // A changed partner is updated in place on the next run, not added twice.
        Map<String, Object> azure = mServer.search("res.partner", List.of(List.of("name", "=", "Azure Interior"))).get(0);
        azure.put("email", "orders@azure.example");
        SyncUtil.requestAccountSync(mContext, SyncUtil.CONTACTS_AUTHORITY);
        SyncFramework.runRequestedSync(mContext, SyncUtil.CONTACTS_AUTHORITY);

        // _id values are unique per raw contact, so a count equal to the partner count shows the
        // second run updated rows instead of adding them.
        assertEquals(serverPartners.size(), column("raw_contacts", "_id", null).size());
        assertTrue(column("data", "data1", "mimetype = ?", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .contains("orders@azure.example"));
    }
}
