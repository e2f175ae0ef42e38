/*
 * Repeats ErpDataServiceTest's checks against a server reporting 6.1, where login selects the 6.x
 * services. data() casts the data service to ErpV6DataService, so any test that calls it fails at
 * once if login picked another implementation. Reads go through getData with id and field-name
 * lists, unlike the newer service's loadFormData. Paging, create, write and unlink, the list view
 * definition, the stored menu tree and an error reply are checked against the server's own data
 * through FormTestSupport.record and ErpServer.search.
 */
package com.bririzo.merp.remote.v6;

import static com.bririzo.merp.ui.action.FormTestSupport.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bririzo.merp.TestSupport;
import com.bririzo.merp.orm.entity.MenuEntity;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.Reply;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.ErpNewRecordResponse;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.home.MenuUtil;
import com.bririzo.merp.util.CacheDataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.erpserver.ErpServer;

/**
 * The 6.x services (chosen by the version the server reports at login) against a 6.1 server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ErpV6DataServiceTest {
    private ErpServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("6.1");
        TestSupport.logIn(mServer, "admin", "admin");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static ErpV6DataService data() {
        // The cast throws ClassCastException if the login did not pick the 6.x data service.
        return (ErpV6DataService) ErpService.getInstance().getDataService();
    }

    @Test
    public void readAndPagedSearchWithDomain() {
        Reply<ErpGenericResponse<ArrayList<ErpRecord>>> read = new Reply<>();
        // Partner 11 is Deco Addict in the server's data.
        data().getData("res.partner", Collections.singletonList(11L), Collections.singletonList("name"), read);
        assertEquals("Deco Addict", read.await().getResult().get(0).getName());

        List<Object> domain = Arrays.asList(Arrays.asList("is_company", "=", true));
        Reply<ErpDataResponse> page = new Reply<>();
        // Starts at the first company in descending name order and asks for two records.
        data().loadData("res.partner", ErpRecord.fields("name"), null, domain, new ErpPageController(0, 2, "name DESC"), page);
        ErpDataResponse.ErpData result = page.await().getResult();
        assertEquals(mServer.search("res.partner", domain).size(), result.getLength());
        // Wood Corner sorts last by name among the companies, so it comes first in descending
        // order, followed by My Company (San Francisco).
        assertEquals(Arrays.asList("Wood Corner", "My Company (San Francisco)"),
                Arrays.asList(result.getRecords().get(0).getName(), result.getRecords().get(1).getName()));
    }

    @Test
    public void createWriteUnlinkRoundTrip() {
        ErpRecord values = new ErpRecord();
        values.put("name", "Six Ltd");
        Reply<ErpNewRecordResponse> created = new Reply<>();
        data().createModel(values, "res.partner", null, created);
        ErpId id = created.await().getResult();
        // The server-side read shows the new record exists under the given name.
        assertEquals("Six Ltd", record(mServer, "res.partner", id.longValue()).get("name"));

        ErpRecord change = new ErpRecord();
        change.put("name", "Sixty Ltd");
        Reply<ErpBooleanResponse> written = new Reply<>();
        data().updateModel(change, id, "res.partner", written);
        assertTrue(written.await().isResult());
        assertEquals("Sixty Ltd", record(mServer, "res.partner", id.longValue()).get("name"));

        Reply<ErpBooleanResponse> unlinked = new Reply<>();
        data().unlinkModel(id, "res.partner", unlinked);
        assertTrue(unlinked.await().isResult());
        assertNull(record(mServer, "res.partner", id.longValue()));
    }

    @Test
    public void viewFieldsAndMenuLoad() {
        final ErpDataset[] view = new ErpDataset[1];
        final List<HashMap<String, ErpField>> fields = new ArrayList<>();
        // Asks for the list view, whose architecture is expected to begin with a tree element.
        CacheDataHelper.getInstance().loadDatasetDefinition(RuntimeEnvironment.getApplication(), "res.partner", null,
                "tree", null, new CacheDataHelper.DatasetLoadListener() {
                    @Override
                    public void datasetLoaded(ErpDataset dataset, HashMap<String, ErpField> allFields) {
                        view[0] = dataset;
                        fields.add(allFields);
                    }
                });
        TestSupport.waitFor("the view", () -> view[0] != null);
        assertTrue(view[0].getArch().trim().startsWith("<tree"));
        assertEquals("char", fields.get(0).get("name").getType());

        MenuEntity inventory = null;
        // Keeps the last root named Inventory; if none exists, inventory stays null and the check
        // below fails with a NullPointerException.
        for (MenuEntity root : MenuUtil.loadMenu()) {
            inventory = "Inventory".equals(root.getName()) ? root : inventory;
        }
        assertFalse(inventory.getSubmenuList().isEmpty());
    }

    @Test
    public void errorReply() {
        Reply<ErpGenericResponse<ArrayList<ErpRecord>>> missing = new Reply<>();
        // The field list is null and id 999999 does not exist, so the reply goes to onFail.
        data().getData("res.partner", Collections.singletonList(999999L), null, missing);
        missing.await();
        // mResult stays null because onSuccess never ran.
        assertNull(missing.mResult);
        assertNotNull(missing.mError.getError().getErrorMessage());
    }
}
