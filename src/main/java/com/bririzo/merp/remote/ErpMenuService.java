/*
 * Builds JSON-RPC requests against ir.ui.menu and the session modules endpoint and posts them
 * through the base service, taking each request id and user context from the shared ErpService.
 * For the menu and dashboard calls, the raw reply is rewritten as a JsonObject before Gson turns
 * it into typed responses. loadMenu fetches flat menu records, and menuTreeFromRecords links them
 * into a tree through parent_id. loadDashboard reduces its records to an id and a display name.
 * The badge and module replies go straight to typed parsing.
 */
package com.bririzo.merp.remote;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.bririzo.merp.remote.dto.request.ErpBaseRequest;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.ErpMenuBadgesResponse;
import com.bririzo.merp.remote.dto.response.ErpStringListResponse;
import com.bririzo.merp.remote.dto.response.model.DashBoardItem;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpMenu;
import com.bririzo.merp.remote.dto.response.v7.model.Menu;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Menu calls to the ERP server: the menu tree, menu badges, installed modules and dashboards. The
 * 6.x and 8+ servers have their own subclasses; this class reads the menu as plain ir.ui.menu
 * records, which every version serves.
 */
public class ErpMenuService extends ERPBaseService {

    protected static final String URL_SEARCH_READ = "/web/dataset/search_read";
    /**
     * Format arguments are the model and then the method, giving for example
     * /web/dataset/call_kw/ir.ui.menu/get_needaction_data.
     */
    protected static final String URL_CALL_KW = "/web/dataset/call_kw/%1$s/%2$s";
    protected static final String URL_MODULES = "/web/session/modules";
    protected static final String MENU_MODEL = "ir.ui.menu";

    /**
     * These are the fields loadMenu asks for; parent_id is the one used to link records into the
     * tree, and children is added locally rather than read.
     */
    private static final String[] MENU_FIELDS = {"id", "name", "sequence", "parent_id", "action", "web_icon"};

    /**
     * Supplies the request ids, the session and its user context for every call here.
     */
    protected final ErpService mService;

    public ErpMenuService(Context context, ErpService service, AsyncHttpClient httpClient, SyncHttpClient syncHttpClient) {
        super(context, httpClient, syncHttpClient);
        mService = service;
    }

    /**
     * Loads the whole menu the user may see, as a tree under a root node whose children are the
     * application menus. The menus are read as ir.ui.menu records and assembled here.
     *
     * @param handler reply handler
     * @param async   false to run the call before this method returns
     */
    public void loadMenu(JsonResponseHandler<ErpGenericResponse<ErpMenu>> handler, boolean async) {
        ErpBaseRequest request = new ErpBaseRequest();
        request.setId(mService.incRequestId());
        request.getParams().put("context", mService.getSession().getUserContext());
        request.getParams().put("model", MENU_MODEL);
        request.getParams().put("fields", Arrays.asList(MENU_FIELDS));
        // An empty domain, offset 0 and limit false ask for every menu the server lets the user
        // read, in one reply.
        request.getParams().put("domain", new ArrayList<>());
        request.getParams().put("offset", 0);
        request.getParams().put("limit", false);
        // byId below keeps reply order, so each children array ends up ordered by sequence and
        // then id.
        request.getParams().put("sort", "sequence ASC, id ASC");

        postRequest(URL_SEARCH_READ, getGson().toJson(request),
                new ResponseHandlerDecorator<ErpGenericResponse<ErpMenu>>(handler) {
                    @Override
                    public ErpGenericResponse<ErpMenu> parseResponse(String rawResponse) {
                        // Replaces the decorator's default parsing, so the handler receives the
                        // assembled tree rather than the flat record list.
                        return menuTreeFromRecords(rawResponse);
                    }
                }, async);
    }

    /**
     * Turns a search_read reply ({@code {"result": {"records": [...]}}}) into a menu tree reply.
     */
    private ErpGenericResponse<ErpMenu> menuTreeFromRecords(String rawResponse) {
        // Gson's getAsJsonObject throws if the reply is not a JSON object.
        JsonObject reply = JsonParser.parseString(rawResponse).getAsJsonObject();
        JsonElement result = reply.get("result");
        // A reply without a result object, such as an error reply, skips tree building and is
        // parsed as it came.
        if (result != null && result.isJsonObject()) {
            JsonElement records = result.getAsJsonObject().get("records");
            JsonArray list = records != null && records.isJsonArray() ? records.getAsJsonArray() : new JsonArray();

            Map<String, JsonObject> byId = new LinkedHashMap<>();
            for (JsonElement element : list) {
                if (element.isJsonObject()) {
                    // Works on a copy so adding children does not alter the parsed records
                    // themselves.
                    JsonObject menu = element.getAsJsonObject().deepCopy();
                    menu.add("children", new JsonArray());
                    // Keys are id strings, so a numeric id 5 and a parent reference 5 both match
                    // under "5"; a repeated id overwrites the earlier record but keeps its first
                    // position.
                    byId.put(menu.get("id").getAsString(), menu);
                }
            }
            // The synthetic root has id and parent_id false and holds the top-level menus.
            JsonObject root = new JsonObject();
            root.add("id", new JsonPrimitive(false));
            root.addProperty("name", "root");
            root.add("parent_id", new JsonPrimitive(false));
            JsonArray rootChildren = new JsonArray();
            root.add("children", rootChildren);

            for (JsonObject menu : byId.values()) {
                JsonElement parent = menu.get("parent_id");
                String parentId = null;
                // A many2one parent arrives as [id, name], so [3, "Sales"] yields "3"; a bare
                // number is also accepted, while false or an empty array leaves parentId null.
                if (parent != null && parent.isJsonArray() && parent.getAsJsonArray().size() > 0) {
                    parentId = parent.getAsJsonArray().get(0).getAsString();
                } else if (parent != null && parent.isJsonPrimitive() && parent.getAsJsonPrimitive().isNumber()) {
                    parentId = parent.getAsString();
                }
                // A menu whose parent id is given but is not among the records, for example parent
                // [7, "X"] with no record 7, is attached nowhere and drops out of the tree.
                JsonObject parentMenu = parentId != null ? byId.get(parentId) : null;
                if (parentMenu != null) {
                    parentMenu.getAsJsonArray("children").add(menu);
                } else if (parentId == null) {
                    // Only menus with no parent at all become application menus under the root.
                    rootChildren.add(menu);
                }
            }
            // The tree replaces the search_read result, so Gson sees a single root menu instead of
            // the records object.
            reply.add("result", root);
        }
        Type type = new TypeToken<ErpGenericResponse<Menu>>() {
        }.getType();
        return getGson().fromJson(reply, type);
    }

    /**
     * Loads the counters shown on menus ({@code ir.ui.menu.get_needaction_data}), keyed by menu id.
     */
    public void loadMenuBadges(List<ErpId> menuIds, JsonResponseHandler<ErpMenuBadgesResponse> handler) {
        ErpBaseRequest request = new ErpBaseRequest();
        request.setId(mService.incRequestId());
        Map<String, Object> context = mService.getSession().getUserContext();
        request.getParams().put("context", context);
        request.getParams().put("model", MENU_MODEL);
        request.getParams().put("method", "get_needaction_data");
        // The ids travel as the single positional argument, e.g. [[1, 2]]; a null list is sent as
        // [[]].
        request.getParams().put("args", Collections.singletonList(menuIds != null ? menuIds : new ArrayList<>()));
        HashMap<String, Object> kwargs = new HashMap<>();
        // The same context map is sent both in params and as the method's context keyword.
        kwargs.put("context", context);
        request.getParams().put("kwargs", kwargs);

        // This call is always asynchronous and its reply is parsed directly as
        // ErpMenuBadgesResponse.
        postRequest(String.format(URL_CALL_KW, MENU_MODEL, "get_needaction_data"), getGson().toJson(request),
                new ResponseHandlerDecorator<>(handler, ErpMenuBadgesResponse.class), true);
    }

    /**
     * Loads the names of the modules installed on the server ({@code /web/session/modules}).
     */
    public void loadModules(JsonResponseHandler<ErpStringListResponse> handler) {
        // Defaults to an asynchronous call.
        loadModules(handler, true);
    }

    /**
     * Loads the names of the modules installed on the server ({@code /web/session/modules}).
     *
     * @param async false to run the call before this method returns
     */
    public void loadModules(JsonResponseHandler<ErpStringListResponse> handler, boolean async) {
        ErpBaseRequest request = new ErpBaseRequest();
        request.setId(mService.incRequestId());
        request.getParams().put("context", mService.getSession().getUserContext());
        // Only the context is sent; the reply is parsed as a list of module names.
        postRequest(URL_MODULES, getGson().toJson(request),
                new ResponseHandlerDecorator<>(handler, ErpStringListResponse.class), async);
    }

    /**
     * Loads the dashboards: the menus under a "Dashboards" menu, each with its full path as name.
     */
    public void loadDashboard(JsonResponseHandler<ErpGenericResponse<ArrayList<DashBoardItem>>> handler) {
        ErpBaseRequest request = new ErpBaseRequest();
        request.setId(mService.incRequestId());
        request.getParams().put("context", mService.getSession().getUserContext());
        request.getParams().put("model", MENU_MODEL);
        request.getParams().put("fields", Arrays.asList("id", "name", "complete_name"));
        List<Object> domain = new ArrayList<>();
        // The domain matches menus whose direct parent is named exactly Dashboards, so deeper
        // menus are not returned.
        domain.add(Arrays.asList("parent_id.name", "=", "Dashboards"));
        request.getParams().put("domain", domain);
        request.getParams().put("offset", 0);
        request.getParams().put("limit", false);
        request.getParams().put("sort", "sequence ASC, id ASC");

        postRequest(URL_SEARCH_READ, getGson().toJson(request),
                new ResponseHandlerDecorator<ErpGenericResponse<ArrayList<DashBoardItem>>>(handler) {
                    @Override
                    public ErpGenericResponse<ArrayList<DashBoardItem>> parseResponse(String rawResponse) {
                        JsonObject reply = JsonParser.parseString(rawResponse).getAsJsonObject();
                        JsonElement result = reply.get("result");
                        if (result != null && result.isJsonObject()) {
                            JsonArray items = new JsonArray();
                            JsonElement records = result.getAsJsonObject().get("records");
                            if (records != null && records.isJsonArray()) {
                                for (JsonElement element : records.getAsJsonArray()) {
                                    JsonObject record = element.getAsJsonObject();
                                    JsonObject item = new JsonObject();
                                    item.add("id", record.get("id"));
                                    JsonElement completeName = record.get("complete_name");
                                    // complete_name is used whenever it is a JSON primitive; when
                                    // it is missing or null, the plain name is used instead.
                                    item.add("name", completeName != null && completeName.isJsonPrimitive()
                                            ? completeName : record.get("name"));
                                    items.add(item);
                                }
                            }
                            // The records object is replaced by a flat array of {id, name} items,
                            // matching the ArrayList<DashBoardItem> result type.
                            reply.add("result", items);
                        }
                        Type type = new TypeToken<ErpGenericResponse<ArrayList<DashBoardItem>>>() {
                        }.getType();
                        return getGson().fromJson(reply, type);
                    }
                }, true);
    }
}
