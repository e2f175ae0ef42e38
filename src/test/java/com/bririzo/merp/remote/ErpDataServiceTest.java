/*
 * Each test starts a 16.0 server and logs in as admin through the launcher. It calls one service
 * through the ErpService singleton with a Reply handler and blocks in Reply.await, which runs the
 * main looper until the call finishes. Results are compared with what the server holds, read
 * directly through FormTestSupport.record and ErpServer.search, so writes are verified on the
 * server side rather than through the app. The error cases either expire the server's sessions or
 * ask for an id that does not exist. They then check which path of the handler the reply reached.
 */
package com.bririzo.merp.remote;

import static com.bririzo.merp.ui.action.FormTestSupport.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bririzo.merp.TestSupport;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.model.action.window.WindowAction;
import com.bririzo.merp.remote.dto.response.ErpNewRecordResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpMenu;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.home.MenuUtil;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.bririzo.merp.orm.entity.MenuEntity;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.ValueHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.erpserver.ErpServer;

/**
 * The data, menu and auth services against a 16.0 server stand-in, after a login through the
 * launcher's form.
 */
@RunWith(RobolectricTestRunner.class)
public class ErpDataServiceTest {
    private ErpServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        TestSupport.logIn(mServer, "admin", "admin");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Looked up on each use, after setUp's login, because the service behind the singleton is
     * picked at login from the server's version.
     */
    private static ErpDataService data() {
        return ErpService.getInstance().getDataService();
    }

    @Test
    public void readAndPagedSearchWithDomain() {
        Reply<FormDataResponse> read = new Reply<>();
        data().loadFormData("res.partner", ErpId.erpIdWithData(10L), ErpRecord.fields(new String[]{"name"}), read);
        // Partner 10 is Azure Interior in the server's data.
        assertEquals("Azure Interior", read.await().getResult().get(0).getName());

        List<Object> domain = Arrays.asList(Arrays.asList("is_company", "=", true));
        Reply<ErpDataResponse> page = new Reply<>();
        data().loadData("res.partner", ErpRecord.fields(new String[]{"name"}), null, domain,
                new ErpPageController(1, 2, "name ASC"), page);
        ErpDataResponse.ErpData result = page.await().getResult();
        // getLength is the total match count on the server, not the page size: it must equal the
        // server's own search over the same domain while only two records come back.
        assertEquals(mServer.search("res.partner", domain).size(), result.getLength());
        assertEquals(2, result.getRecords().size());
        // Sorted by name, the second page entry after "Azure Interior" is "Deco Addict".
        assertEquals("Deco Addict", result.getRecords().get(0).getName());

        // A search view's domain arrives as Python-literal text.
        Reply<ErpDataResponse> text = new Reply<>();
        // The domain is text with tuples and Python's True; only Wood Corner matches both terms,
        // as the length check below confirms.
        data().loadSearchData("res.partner", null, null, "[('is_company', '=', True), ('name', 'ilike', 'wood')]", text, true);
        assertEquals("Wood Corner", text.await().getResult().getRecords().get(0).getName());
        // mResult is read directly because await already ran for this reply.
        assertEquals(1, text.mResult.getResult().getLength());
    }

    @Test
    public void createWriteUnlinkRoundTrip() {
        ErpRecord values = new ErpRecord();
        values.put("name", "Round Trip Ltd");
        Reply<ErpNewRecordResponse> created = new Reply<>();
        data().createModel(values, "res.partner", null, created);
        ErpId id = created.await().getResult();
        // A positive id shows the server assigned a new record id.
        assertTrue(id.longValue() > 0);
        assertEquals("Round Trip Ltd", record(mServer, "res.partner", id.longValue()).get("name"));

        ErpRecord change = new ErpRecord();
        change.put("name", "Renamed Ltd");
        Reply<ErpBooleanResponse> written = new Reply<>();
        data().updateModel(change, id, "res.partner", written);
        assertTrue(written.await().isResult());
        assertEquals("Renamed Ltd", record(mServer, "res.partner", id.longValue()).get("name"));

        Reply<ErpBooleanResponse> unlinked = new Reply<>();
        data().unlinkModel(id, "res.partner", unlinked);
        assertTrue(unlinked.await().isResult());
        // record returns null once the server no longer has the id.
        assertNull(record(mServer, "res.partner", id.longValue()));
    }

    @Test
    public void viewAndFieldsDefinitionLoad() {
        // One-element holders, because the anonymous listener can only write into captured final
        // objects; waitFor polls view[0] for null.
        final ErpDataset[] view = new ErpDataset[1];
        final List<HashMap<String, ErpField>> fields = new ArrayList<>();
        CacheDataHelper.getInstance().loadDatasetDefinition(RuntimeEnvironment.getApplication(), "res.partner", null,
                "form", null, new CacheDataHelper.DatasetLoadListener() {
                    @Override
                    public void datasetLoaded(ErpDataset dataset, HashMap<String, ErpField> allFields) {
                        view[0] = dataset;
                        fields.add(allFields);
                    }
                });
        // The definition arrives through a listener rather than a Reply, so the test waits on the
        // holder instead of await.
        TestSupport.waitFor("the view", () -> view[0] != null);

        assertTrue(view[0].getArch().trim().startsWith("<form"));
        assertEquals("res.partner", view[0].getModel());
        assertEquals("char", fields.get(0).get("name").getType());
        assertNotNull(fields.get(0).get("name").getName());
    }

    @Test
    public void menuImportStoresTheServerTree() {
        // Reads MenuEntity rows, the app's stored menu entities, with no request here, so this
        // checks what the login's menu import saved.
        List<MenuEntity> roots = MenuUtil.loadMenu();

        MenuEntity inventory = null;
        for (MenuEntity root : roots) {
            // Keeps the last root named Inventory; if none exists, inventory stays null and the
            // next line fails with a NullPointerException rather than an assertion message.
            inventory = "Inventory".equals(root.getName()) ? root : inventory;
        }
        // Cast to int so assertEquals compares it with the int literal: the server's Inventory
        // menu has id 1.
        assertEquals(1, (int) inventory.getErpId());
        assertFalse(inventory.getSubmenuList().isEmpty());

        // Transfers (menu 12) opens the window action on pickings.
        Reply<ErpGenericResponse<BaseAction>> action = new Reply<>();
        data().loadMenuAction(ErpId.erpIdWithData(12L), action);
        // The generic result is cast to WindowAction; any other action type fails here with a
        // ClassCastException.
        assertEquals("stock.picking", ((WindowAction) action.await().getResult()).getResourceModel());
    }

    @Test
    public void menuLoadOnExpiredSessionEndsForTheCaller() {
        // Makes the server reject the session the login obtained.
        mServer.expireSessions();
        Reply<ErpGenericResponse<ErpMenu>> menu = new Reply<>();
        ErpService.getInstance().getMenuService().loadMenu(menu, false);

        // await returns null because onSuccess never ran; the failure went to onFail and is kept
        // in mError.
        assertNull(menu.await());
        assertTrue(menu.mError.getError().isSessionExpired());
    }

    @Test
    public void errorReplyReachesFailurePath() {
        Reply<FormDataResponse> reply = new Reply<>();
        // Id 999999 does not exist on the server, so the call ends in an error reply.
        data().loadModelData("res.partner", Arrays.asList(999999L), null, reply);
        reply.await();

        assertNull(reply.mResult);
        assertNotNull(reply.mError.getError().getErrorMessage());
        // Unlike the expired-session tests, this error must not be flagged as a session expiry.
        assertFalse(reply.mError.getError().isSessionExpired());
    }

    @Test
    public void expiredSessionLogsOut() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // Drains the started-activity queue so the only intent left after the expiry is the one
        // the logout starts.
        while (app.getNextStartedActivity() != null) {
            // The screens the login opened.
        }
        mServer.expireSessions();
        // The only Reply here built with false; every other one uses the default constructor,
        // which passes true.
        Reply<ErpDataResponse> reply = new Reply<>(false);
        data().loadData("res.partner", null, null, null, null, reply);
        reply.await();
        // The logout completes after the reply has finished, so a second wait polls until the
        // session id is empty.
        TestSupport.waitFor("the logout", () -> ValueHelper.isEmpty(ErpService.getInstance().getSession().getSessionId()));

        assertTrue(reply.mError.getError().isSessionExpired());
        // The next started activity is the login screen, SwitchUserActivity.
        assertEquals(SwitchUserActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }
}
