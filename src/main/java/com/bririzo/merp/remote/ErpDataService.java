package com.bririzo.merp.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.remote.dto.request.ErpBaseRequest;
import com.bririzo.merp.remote.dto.request.ErpFieldsRequest;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.request.ErpViewRequest;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.ErpDatasetResponse;
import com.bririzo.merp.remote.dto.response.ErpFieldsResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.ErpNewRecordResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.Attachment;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpOnChangeResult;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.saas.model.SaasInstance;
import com.bririzo.merp.util.ValueHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Record calls to the ERP server: search and read, create, write, unlink, defaults, onchange,
 * buttons, actions, filters, messages and files. Calls are asynchronous unless a trailing
 * {@code async} argument is false, in which case the handler has run when the method returns.
 * The 6.x server and the 7+ servers have their own subclasses.
 */
public abstract class ErpDataService extends ERPBaseService {

    private static final String TAG = "mERP";

    protected static final String URL_SEARCH_READ = "/web/dataset/search_read";
    protected static final String URL_CALL_KW = "/web/dataset/call_kw";
    protected static final String URL_CALL_KW_METHOD = "/web/dataset/call_kw/%1$s/%2$s";
    protected static final String URL_CALL_BUTTON = "/web/dataset/call_button";
    protected static final String URL_EXEC_WORKFLOW = "/web/dataset/exec_workflow";
    protected static final String URL_ACTION_LOAD = "/web/action/load";
    protected static final String URL_ACTION_RUN = "/web/action/run";
    protected static final String URL_UPLOAD_ATTACHMENT = "/web/binary/upload_attachment";
    protected static final String URL_IMAGE = "/web/binary/image";
    protected static final String URL_IMAGE_V13 = "/web/image";

    protected static final String SAAS_MODEL = "openerp.enterprise.database";
    protected static final String MAIL_MESSAGE_MODEL = "mail.message";
    protected static final String RESULT = "result";

    private static final int NAME_SEARCH_LIMIT = 100;

    /**
     * Menu icons decoded once, keyed by icon id; an eighth of the app's memory at most.
     */
    private static final LruCache<String, Bitmap> sIconCache =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return Math.max(1, bitmap.getByteCount() / 1024);
                }
            };

    protected final ErpService mService;
    private int mActiveModule;

    public ErpDataService(Context context, ErpService service, AsyncHttpClient httpClient, SyncHttpClient syncHttpClient) {
        super(context, httpClient, syncHttpClient);
        mService = service;
    }

    //region Helpers

    /**
     * A request with the next id and the session's user context.
     */
    protected ErpBaseRequest newRequest() {
        ErpBaseRequest request = new ErpBaseRequest();
        request.setId(mService.incRequestId());
        request.getParams().put("context", new HashMap<>(mService.getSession().getUserContext()));
        return request;
    }

    /**
     * The session's user context merged with a call context: a map, or a context text evaluated
     * against the given records. Null adds nothing.
     */
    protected HashMap<String, Object> buildContext(Object context, ErpRecord record, ErpRecord parent) {
        HashMap<String, Object> result = new HashMap<>(mService.getSession().getUserContext());
        if (context instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) context).entrySet()) {
                result.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (context instanceof String && !((String) context).trim().isEmpty()) {
            Map<String, Object> evaluated = ValueHelper.processDomains(
                    record != null ? record : new ErpRecord(), parent != null ? parent : new ErpRecord(), context);
            if (evaluated != null) {
                result.putAll(evaluated);
            }
        }
        return result;
    }

    protected HashMap<String, Object> buildContext(Object context) {
        return buildContext(context, null, null);
    }

    /**
     * A domain as a list for the server: a list or array as it is, a domain text evaluated, null
     * as an empty domain.
     */
    protected Object buildDomain(Object domain) {
        if (domain == null) {
            return new ArrayList<>();
        }
        if (domain instanceof String) {
            Object evaluated = ValueHelper.getDomain(domain, new ErpRecord(), new ErpRecord());
            return evaluated instanceof Collection || (evaluated != null && evaluated.getClass().isArray())
                    ? evaluated : new ArrayList<>();
        }
        return domain;
    }

    /**
     * Ids as a list of raw values: an ErpId, a collection or an array of ids or raw values.
     */
    protected List<Object> buildIds(Object ids) {
        List<Object> result = new ArrayList<>();
        if (ids == null) {
            return result;
        }
        if (ids instanceof Collection) {
            for (Object id : (Collection<?>) ids) {
                result.add(rawId(id));
            }
        } else if (ids.getClass().isArray()) {
            int length = Array.getLength(ids);
            for (int i = 0; i < length; i++) {
                result.add(rawId(Array.get(ids, i)));
            }
        } else {
            result.add(rawId(ids));
        }
        return result;
    }

    private static Object rawId(Object id) {
        if (id instanceof ErpId) {
            return ((ErpId) id).getData();
        }
        if (id instanceof ErpIdPair && ((ErpIdPair) id).getKey() != null) {
            return ((ErpIdPair) id).getKey().getData();
        }
        if (id instanceof Double && ((Double) id) == Math.rint((Double) id)) {
            return ((Double) id).longValue();
        }
        return id;
    }

    private static List<String> fieldList(Collection<String> fields) {
        return fields != null ? new ArrayList<>(fields) : null;
    }

    /**
     * Posts a call_kw request: {@code model.method(*args, **kwargs)} with the user context.
     */
    protected void postCallKw(String model, String method, List<?> args, Map<String, Object> kwargs,
                              ResponseHandlerDecorator<?> handler, boolean async) {
        ErpBaseRequest request = newRequest();
        HashMap<String, Object> context = new HashMap<>(mService.getSession().getUserContext());
        HashMap<String, Object> allKwargs = new HashMap<>();
        if (kwargs != null) {
            allKwargs.putAll(kwargs);
        }
        Object callContext = allKwargs.get("context");
        if (callContext instanceof Map) {
            context.putAll(buildContext(callContext));
        }
        allKwargs.put("context", context);
        request.getParams().put("context", context);
        request.getParams().put("model", model);
        request.getParams().put("method", method);
        request.getParams().put("args", args != null ? args : new ArrayList<>());
        request.getParams().put("kwargs", allKwargs);
        postRequest(String.format(URL_CALL_KW_METHOD, model, method), getGson().toJson(request), handler, async);
    }

    /**
     * Reads an action reply: the action object as result; "false" or no action gives a null result.
     */
    protected ErpGenericResponse<BaseAction> parseActionReply(String rawResponse) {
        JsonElement root = JsonParser.parseString(rawResponse);
        if (!root.isJsonObject()) {
            return null;
        }
        JsonObject reply = root.getAsJsonObject();
        JsonElement result = reply.get(RESULT);
        if (result != null && !result.isJsonObject()) {
            reply.remove(RESULT);
        }
        Type type = new TypeToken<ErpGenericResponse<BaseAction>>() {
        }.getType();
        return getGson().fromJson(reply, type);
    }

    //endregion

    //region Search and read

    /**
     * Reads a page of records matching a domain ({@code /web/dataset/search_read}); the reply is
     * {@code {length, records}}.
     */
    public void loadData(String model, Set<String> fields, Object context, Object domain, ErpPageController page,
                         JsonResponseHandler<ErpDataResponse> handler) {
        loadData(model, fields, context, domain, page, handler, true);
    }

    /**
     * Reads a page of records matching a domain ({@code /web/dataset/search_read}).
     *
     * @param fields  fields to read; null for all
     * @param context call context (map or context text); null for the user context
     * @param domain  search domain (list, array or text); null for all records
     * @param page    offset, limit (0 for all) and order; null for all records unsorted
     * @param async   false to run the call before this method returns
     */
    public void loadData(String model, Set<String> fields, Object context, Object domain, ErpPageController page,
                         JsonResponseHandler<ErpDataResponse> handler, boolean async) {
        ErpBaseRequest request = newRequest();
        request.getParams().put("model", model);
        request.getParams().put("fields", fieldList(fields));
        request.getParams().put("domain", buildDomain(domain));
        request.getParams().put("context", buildContext(context));
        int offset = page != null ? page.getOffset() : 0;
        int limit = page != null ? page.getLimit() : 0;
        String sort = page != null ? page.getSort() : null;
        request.getParams().put("offset", offset);
        request.getParams().put("limit", limit > 0 ? (Object) limit : (Object) false);
        request.getParams().put("sort", sort != null ? sort : "");
        postRequest(URL_SEARCH_READ, getGson().toJson(request),
                new ResponseHandlerDecorator<>(handler, ErpDataResponse.class), async);
    }

    /**
     * Reads every record matching a domain, unsorted.
     */
    public void loadSearchData(String model, Set<String> fields, Object context, Object domain,
                               JsonResponseHandler<ErpDataResponse> handler, boolean async) {
        loadData(model, fields, context, domain, null, handler, async);
    }

    /**
     * Reads the records matching a domain with paging and order.
     */
    public void loadSearchData(String model, Set<String> fields, Object context, ErpPageController page, Object domain,
                               JsonResponseHandler<ErpDataResponse> handler, boolean async) {
        loadData(model, fields, context, domain, page, handler, async);
    }

    /**
     * Reads one record ({@code read([id], fields)}).
     */
    public void loadFormData(String model, ErpId id, Set<String> fields, JsonResponseHandler<FormDataResponse> handler) {
        loadFormData(model, id, fields, handler, true);
    }

    public void loadFormData(String model, ErpId id, Set<String> fields, JsonResponseHandler<FormDataResponse> handler,
                             boolean async) {
        loadModelData(model, Collections.singletonList(id), fields, handler, async);
    }

    /**
     * Reads records by id ({@code read(ids, fields)}).
     *
     * @param ids    ErpIds or raw ids
     * @param fields fields to read; null for all
     */
    public void loadModelData(String model, Collection<?> ids, Set<String> fields,
                              JsonResponseHandler<FormDataResponse> handler) {
        loadModelData(model, ids, fields, handler, true);
    }

    public void loadModelData(String model, Collection<?> ids, Set<String> fields,
                              JsonResponseHandler<FormDataResponse> handler, boolean async) {
        List<Object> args = new ArrayList<>();
        args.add(buildIds(ids));
        args.add(fieldList(fields));
        postCallKw(model, "read", args, null,
                new ResponseHandlerDecorator<>(handler, FormDataResponse.class), async);
    }

    /**
     * Reads the field definitions of a model ({@code fields_get}).
     *
     * @param context a domain/context text evaluated into the context, a map, or null
     */
    public void loadModelFields(String model, Object context, JsonResponseHandler<ErpFieldsResponse> handler) {
        loadModelFields(model, context, handler, true);
    }

    public void loadModelFields(String model, Object context, JsonResponseHandler<ErpFieldsResponse> handler,
                                boolean async) {
        String domain = context instanceof String ? (String) context : null;
        ErpFieldsRequest request = new ErpFieldsRequest(model, domain,
                buildContext(context instanceof Map ? context : null));
        request.setId(mService.incRequestId());
        postRequest(String.format(URL_CALL_KW_METHOD, model, "fields_get"), getGson().toJson(request),
                new ResponseHandlerDecorator<>(handler, ErpFieldsResponse.class), async);
    }

    /**
     * Reads a view of a model with its fields ({@code fields_view_get}).
     *
     * @param viewId   view id (ErpId or raw); null for the default view
     * @param viewType "form", "tree", "search", "kanban", "calendar"...
     * @param context  call context, or null
     */
    public void loadDataset(String model, Object viewId, String viewType, Object context,
                            JsonResponseHandler<ErpDatasetResponse> handler, boolean async) {
        ErpId view = viewId == null ? null : viewId instanceof ErpId ? (ErpId) viewId : ErpId.erpIdWithData(viewId);
        ErpViewRequest request = new ErpViewRequest(model, view, viewType, null, buildContext(context));
        request.setId(mService.incRequestId());
        postRequest(String.format(URL_CALL_KW_METHOD, model, "fields_view_get"), getGson().toJson(request),
                new ResponseHandlerDecorator<>(handler, ErpDatasetResponse.class), async);
    }

    /**
     * Reads display names of records ({@code name_get}; on 17+, their display_name).
     *
     * @param ids an ErpId, or a collection of ids
     */
    public void getModelName(String model, Object ids, JsonResponseHandler<ErpGenericResponse<ArrayList<ErpIdPair>>> handler) {
        getModelName(model, ids, handler, true);
    }

    public void getModelName(String model, Object ids, JsonResponseHandler<ErpGenericResponse<ArrayList<ErpIdPair>>> handler,
                             boolean async) {
        final Type type = new TypeToken<ErpGenericResponse<ArrayList<ErpIdPair>>>() {
        }.getType();
        List<Object> args = new ArrayList<>();
        args.add(buildIds(ids));
        if (mService.isV17()) {
            args.add(Collections.singletonList(ErpRecord.FIELD_DISPLAY_NAME));
            postCallKw(model, "read", args, null,
                    new ResponseHandlerDecorator<ErpGenericResponse<ArrayList<ErpIdPair>>>(handler) {
                        @Override
                        public ErpGenericResponse<ArrayList<ErpIdPair>> parseResponse(String rawResponse) {
                            JsonObject reply = JsonParser.parseString(rawResponse).getAsJsonObject();
                            JsonElement result = reply.get(RESULT);
                            if (result != null && result.isJsonArray()) {
                                JsonArray pairs = new JsonArray();
                                for (JsonElement element : result.getAsJsonArray()) {
                                    JsonObject record = element.getAsJsonObject();
                                    JsonArray pair = new JsonArray();
                                    pair.add(record.get(ErpRecord.FIELD_ID));
                                    pair.add(record.get(ErpRecord.FIELD_DISPLAY_NAME));
                                    pairs.add(pair);
                                }
                                reply.add(RESULT, pairs);
                            }
                            return getGson().fromJson(reply, type);
                        }
                    }, async);
        } else {
            postCallKw(model, "name_get", args, null, new ResponseHandlerDecorator<>(handler, type), async);
        }
    }

    /**
     * Searches records by name ({@code name_search}).
     *
     * @param name    text to look for
     * @param domain  extra domain, or null
     * @param context call context, or null
     * @param limit   most results (a number), or null for the default
     */
    public void nameSearch(CharSequence name, String model, Object domain, Object context, Object limit,
                           JsonResponseHandler<ErpGenericResponse<ArrayList<ErpIdPair>>> handler, boolean async) {
        HashMap<String, Object> kwargs = new HashMap<>();
        kwargs.put("name", name != null ? name.toString() : "");
        kwargs.put("args", buildDomain(domain));
        kwargs.put("operator", "ilike");
        kwargs.put("limit", limit instanceof Number ? limit : NAME_SEARCH_LIMIT);
        kwargs.put("context", buildContext(context));
        Type type = new TypeToken<ErpGenericResponse<ArrayList<ErpIdPair>>>() {
        }.getType();
        postCallKw(model, "name_search", new ArrayList<>(), kwargs, new ResponseHandlerDecorator<>(handler, type), async);
    }

    /**
     * Searches records by name with the default limit.
     */
    public void nameSearch(CharSequence name, String model, Object domain, Object context,
                           JsonResponseHandler<ErpGenericResponse<ArrayList<ErpIdPair>>> handler, boolean async) {
        nameSearch(name, model, domain, context, null, handler, async);
    }

    //endregion

    //region Create, write, unlink, defaults, onchange

    /**
     * Reads the default values of fields for a new record ({@code default_get}).
     *
     * @param context context (map or text evaluated with the parent record), or null
     * @param parent  parent record of a line being created, or null
     */
    public void getDefaultValues(String model, Set<String> fields, Object context, ErpRecord parent,
                                 JsonResponseHandler<ErpGenericResponse<HashMap<String, Object>>> handler) {
        List<Object> args = new ArrayList<>();
        args.add(fieldList(fields) != null ? fieldList(fields) : new ArrayList<>());
        HashMap<String, Object> kwargs = new HashMap<>();
        kwargs.put("context", buildContext(context, null, parent));
        Type type = new TypeToken<ErpGenericResponse<HashMap<String, Object>>>() {
        }.getType();
        postCallKw(model, "default_get", args, kwargs, new ResponseHandlerDecorator<>(handler, type), true);
    }

    /**
     * Creates a record ({@code create(vals)}); the reply's result is the new id.
     *
     * @param domain context of the creation (map or text evaluated against the record), or null
     */
    public void createModel(ErpRecord data, String model, Object domain, JsonResponseHandler<ErpNewRecordResponse> handler) {
        List<Object> args = new ArrayList<>();
        args.add(data);
        HashMap<String, Object> kwargs = new HashMap<>();
        Object context = domain instanceof String ? ValueHelper.getDomain(domain, data, new ErpRecord()) : domain;
        kwargs.put("context", buildContext(context instanceof Map ? context : null));
        postCallKw(model, "create", args, kwargs,
                new ResponseHandlerDecorator<>(handler, ErpNewRecordResponse.class), true);
    }

    /**
     * Writes values on a record ({@code write([id], vals)}).
     */
    public void updateModel(ErpRecord data, ErpId id, String model, JsonResponseHandler<ErpBooleanResponse> handler) {
        updateModel(data, id, model, handler, true);
    }

    public void updateModel(ErpRecord data, ErpId id, String model, JsonResponseHandler<ErpBooleanResponse> handler,
                            boolean async) {
        List<Object> args = new ArrayList<>();
        args.add(buildIds(id));
        args.add(data);
        postCallKw(model, "write", args, null,
                new ResponseHandlerDecorator<>(handler, ErpBooleanResponse.class), async);
    }

    /**
     * Deletes a record ({@code unlink([id])}).
     */
    public void unlinkModel(ErpId id, String model, JsonResponseHandler<ErpBooleanResponse> handler) {
        List<Object> args = new ArrayList<>();
        args.add(buildIds(id));
        postCallKw(model, "unlink", args, null,
                new ResponseHandlerDecorator<>(handler, ErpBooleanResponse.class), true);
    }

    /**
     * Calls a legacy on_change method of a model with its arguments; the reply is
     * {@code {value, warning, domain}}.
     */
    public void callOnChangeFunction(String model, String method, List<Object> args,
                                     JsonResponseHandler<ErpGenericResponse<ErpOnChangeResult>> handler) {
        Type type = new TypeToken<ErpGenericResponse<ErpOnChangeResult>>() {
        }.getType();
        postCallKw(model, method, args, null, new ResponseHandlerDecorator<>(handler, type), true);
    }

    //endregion

    //region Buttons and actions

    /**
     * Calls a button method on records ({@code /web/dataset/call_button}); the reply's result is
     * the action to run next, or null.
     */
    public void callButton(String model, Collection<ErpId> ids, String method, HashMap<String, Object> context,
                           JsonResponseHandler<ErpGenericResponse<BaseAction>> handler) {
        callButton(model, ids, method, context, handler, true);
    }

    /**
     * Calls a button method on records ({@code /web/dataset/call_button}).
     *
     * @param context button context merged into the user context
     * @param async   false to run the call before this method returns
     */
    public void callButton(String model, Collection<ErpId> ids, String method, HashMap<String, Object> context,
                           JsonResponseHandler<ErpGenericResponse<BaseAction>> handler, boolean async) {
        ErpBaseRequest request = newRequest();
        HashMap<String, Object> callContext = buildContext(context);
        request.getParams().put("context", callContext);
        request.getParams().put("model", model);
        request.getParams().put("method", method);
        List<Object> args = new ArrayList<>();
        args.add(buildIds(ids));
        HashMap<String, Object> kwargs = new HashMap<>();
        if (mService.isV9AndHigher()) {
            kwargs.put("context", callContext);
        } else {
            args.add(callContext);
        }
        request.getParams().put("args", args);
        request.getParams().put("kwargs", kwargs);
        postRequest(URL_CALL_BUTTON, getGson().toJson(request),
                new ResponseHandlerDecorator<ErpGenericResponse<BaseAction>>(handler) {
                    @Override
                    public ErpGenericResponse<BaseAction> parseResponse(String rawResponse) {
                        return parseActionReply(rawResponse);
                    }
                }, async);
    }

    /**
     * Sends a workflow signal to a record ({@code /web/dataset/exec_workflow}).
     */
    public void callWorkflowButton(String model, ErpId id, String signal, JsonResponseHandler<ErpBaseResponse> handler) {
        ErpBaseRequest request = newRequest();
        request.getParams().put("model", model);
        request.getParams().put("id", id != null ? id.getData() : null);
        request.getParams().put("signal", signal);
        postRequest(URL_EXEC_WORKFLOW, getGson().toJson(request),
                new ResponseHandlerDecorator<>(handler, ErpBaseResponse.class), true);
    }

    /**
     * Calls any model method ({@code /web/dataset/call_kw/<model>/<method>}); the decorator parses
     * the reply.
     */
    public void callKW(String model, String method, List<Object> args, Map<String, Object> kwargs,
                       ResponseHandlerDecorator<?> handler, boolean async) {
        postCallKw(model, method, args, kwargs, handler, async);
    }

    /**
     * Loads ({@code /web/action/load}) or runs ({@code /web/action/run}) an action.
     *
     * @param actionId     action id or XML id
     * @param context      action context (map or text) merged into the user context, or null
     * @param extraParams  more request parameters, or null
     * @param run          true to run the action (server actions), false to load it
     * @param async        false to run the call before this method returns
     */
    public void loadAction(ErpId actionId, Object context, Map<String, Object> extraParams,
                           JsonResponseHandler<ErpGenericResponse<BaseAction>> handler, boolean run, boolean async) {
        ErpBaseRequest request = newRequest();
        request.getParams().put("action_id", actionId != null ? actionId.getData() : null);
        request.getParams().put("context", buildContext(context));
        if (!mService.isV10AndHigher()) {
            request.getParams().put("do_not_eval", true);
        }
        if (extraParams != null) {
            request.getParams().putAll(extraParams);
        }
        postRequest(run ? URL_ACTION_RUN : URL_ACTION_LOAD, getGson().toJson(request),
                new ResponseHandlerDecorator<ErpGenericResponse<BaseAction>>(handler) {
                    @Override
                    public ErpGenericResponse<BaseAction> parseResponse(String rawResponse) {
                        return parseActionReply(rawResponse);
                    }
                }, async);
    }

    /**
     * Loads the action a menu opens.
     */
    public abstract void loadMenuAction(ErpId menuId, JsonResponseHandler<ErpGenericResponse<BaseAction>> handler);

    /**
     * Loads the saved filters of a model ({@code ir.filters.get_filters(model)}).
     */
    public void loadCustomFilters(String model, JsonResponseHandler<ErpGenericResponse<ArrayList<ErpRecord>>> handler) {
        List<Object> args = new ArrayList<>();
        args.add(model);
        Type type = new TypeToken<ErpGenericResponse<ArrayList<ErpRecord>>>() {
        }.getType();
        postCallKw("ir.filters", "get_filters", args, null, new ResponseHandlerDecorator<>(handler, type), true);
    }

    //endregion

    //region Messages and files

    /**
     * Loads messages of a thread as {@code {length, records}}: {@code mail.message.message_read}
     * up to 9, a search of mail.message from 10 on.
     *
     * @param model    model of the thread
     * @param ids      message ids to read, or null
     * @param rootOnly true to load the threads (replies folded), false for the messages under a parent
     * @param parentId parent message, or null
     * @param domain   message domain, or null
     * @param context  call context, or null
     */
    public void loadMailThread(String model, Object ids, boolean rootOnly, Long parentId, Object domain, Object context,
                               JsonResponseHandler<ErpDataResponse> handler, boolean async) {
        if (mService.isV10AndHigher()) {
            List<Object> fullDomain = new ArrayList<>();
            Object baseDomain = buildDomain(domain);
            if (baseDomain instanceof Collection) {
                fullDomain.addAll((Collection<?>) baseDomain);
            } else if (baseDomain != null && baseDomain.getClass().isArray()) {
                fullDomain.addAll(buildIdsAsIs(baseDomain));
            }
            if (ids != null) {
                fullDomain.add(Arrays.asList("id", "in", buildIds(ids)));
            }
            if (parentId != null) {
                fullDomain.add(Arrays.asList("parent_id", "=", parentId));
            }
            loadData(MAIL_MESSAGE_MODEL, null, context, fullDomain, new ErpPageController(0, 0, "id DESC"), handler, async);
            return;
        }

        HashMap<String, Object> kwargs = new HashMap<>();
        kwargs.put("ids", ids != null ? buildIds(ids) : null);
        kwargs.put("domain", buildDomain(domain));
        kwargs.put("message_unload_ids", new ArrayList<>());
        kwargs.put("thread_level", rootOnly ? 1 : 0);
        kwargs.put("parent_id", parentId != null ? (Object) parentId : (Object) false);
        kwargs.put("context", buildContext(context));
        postCallKw(MAIL_MESSAGE_MODEL, "message_read", new ArrayList<>(), kwargs,
                new ResponseHandlerDecorator<ErpDataResponse>(handler) {
                    @Override
                    public ErpDataResponse parseResponse(String rawResponse) {
                        JsonObject reply = JsonParser.parseString(rawResponse).getAsJsonObject();
                        JsonElement result = reply.get(RESULT);
                        if (result != null && result.isJsonArray()) {
                            JsonObject data = new JsonObject();
                            data.addProperty("length", result.getAsJsonArray().size());
                            data.add("records", result);
                            reply.add(RESULT, data);
                        }
                        return getGson().fromJson(reply, ErpDataResponse.class);
                    }
                }, async);
    }

    private static List<Object> buildIdsAsIs(Object array) {
        List<Object> result = new ArrayList<>();
        int length = Array.getLength(array);
        for (int i = 0; i < length; i++) {
            result.add(Array.get(array, i));
        }
        return result;
    }

    /**
     * Posts a message on a record ({@code message_post}); the reply's result is the message id.
     *
     * @param contentType body format ("html" or "plaintext"), or null
     */
    public void postMessage(ErpId resId, String model, String subject, String body, ErpId parentId,
                            List<Long> attachmentIds, String type, String subtype, String contentType,
                            List<Long> partnerIds, JsonResponseHandler<ErpGenericResponse<ErpId>> handler, boolean async) {
        List<Object> args = new ArrayList<>();
        args.add(buildIds(resId));
        HashMap<String, Object> kwargs = new HashMap<>();
        kwargs.put("body", body != null ? body : "");
        if (subject != null) {
            kwargs.put("subject", subject);
        }
        if (parentId != null && !parentId.isEmptyId()) {
            kwargs.put("parent_id", parentId.getData());
        }
        kwargs.put("attachment_ids", attachmentIds != null ? attachmentIds : new ArrayList<>());
        kwargs.put("partner_ids", partnerIds != null ? partnerIds : new ArrayList<>());
        if (type != null) {
            kwargs.put(mService.isV9AndHigher() ? "message_type" : "type", type);
        }
        if (subtype != null) {
            kwargs.put(mService.isV13() ? "subtype_xmlid" : "subtype", subtype);
        }
        if (contentType != null && !mService.isV13()) {
            kwargs.put("content_subtype", contentType);
        }
        Type replyType = new TypeToken<ErpGenericResponse<ErpId>>() {
        }.getType();
        postCallKw(model, "message_post", args, kwargs, new ResponseHandlerDecorator<>(handler, replyType), async);
    }

    /**
     * Uploads a file as an attachment ({@code /web/binary/upload_attachment}, multipart); the
     * reply's result is the new attachment. Runs before returning; call it off the main thread.
     *
     * @param model model the attachment is for
     * @param title file name
     * @param path  path of the local file
     */
    public void uploadFile(String model, String title, String path,
                           JsonResponseHandler<ErpGenericResponse<Attachment>> handler) {
        RequestParams params = new RequestParams();
        params.put("model", model);
        params.put("id", "0");
        try {
            params.put("ufile", new File(path), null, title);
        } catch (FileNotFoundException e) {
            handler.onFailure(e, path);
            handler.onFinish();
            return;
        }
        final Type type = new TypeToken<ErpGenericResponse<Attachment>>() {
        }.getType();
        // Synchronous: the caller (UploadTask, in the background) reads the result when this returns.
        mSyncHttpClient.post(mContext, buildUrl(URL_UPLOAD_ATTACHMENT), params,
                new ResponseHandlerDecorator<ErpGenericResponse<Attachment>>(handler) {
                    @Override
                    public ErpGenericResponse<Attachment> parseResponse(String rawResponse) {
                        return parseUploadReply(rawResponse, type);
                    }
                });
    }

    /**
     * Reads the upload reply: a JSON list of attachments, a JSON-RPC reply, or the old HTML page
     * whose script carries the JSON.
     */
    private ErpGenericResponse<Attachment> parseUploadReply(String rawResponse, Type type) {
        String json = rawResponse.trim();
        if (!json.startsWith("[") && !json.startsWith("{")) {
            int start = json.indexOf('{');
            int end = json.lastIndexOf('}');
            if (start < 0 || end < start) {
                return null;
            }
            json = json.substring(start, end + 1);
        }
        JsonElement element = JsonParser.parseString(json);
        JsonObject reply;
        if (element.isJsonArray()) {
            reply = new JsonObject();
            JsonArray list = element.getAsJsonArray();
            reply.add(RESULT, list.size() > 0 ? list.get(0) : null);
        } else {
            reply = element.getAsJsonObject();
            if (!reply.has(RESULT) && !reply.has("error")) {
                JsonObject wrapped = new JsonObject();
                wrapped.add(RESULT, reply);
                reply = wrapped;
            } else if (reply.has(RESULT) && reply.get(RESULT).isJsonArray()) {
                JsonArray list = reply.getAsJsonArray(RESULT);
                reply.add(RESULT, list.size() > 0 ? list.get(0) : null);
            }
        }
        return getGson().fromJson(reply, type);
    }

    /**
     * The address of an image field of a record.
     */
    public String createBinaryImageUrl(String model, String field, ErpId id) {
        StringBuilder url = new StringBuilder(buildUrl(mService.isV13() ? URL_IMAGE_V13 : URL_IMAGE));
        url.append("?model=").append(android.net.Uri.encode(model))
                .append("&id=").append(id != null ? android.net.Uri.encode(String.valueOf(id.getData())) : "")
                .append("&field=").append(android.net.Uri.encode(field));
        if (mService.isV7()) {
            url.append("&session_id=").append(android.net.Uri.encode(String.valueOf(mService.getSession().getSessionId())));
        }
        return url.toString();
    }

    //endregion

    //region Online instances

    /**
     * Lists the user's online instances ({@code openerp.enterprise.database}).
     */
    public void loadSaasModules(JsonResponseHandler<ErpGenericResponse<ArrayList<ErpRecord>>> handler, boolean async) {
        List<Object> args = new ArrayList<>();
        args.add(new ArrayList<>());
        args.add(Arrays.asList(ErpRecord.FIELD_ID, "company_name", SaasInstance.FIELD_DATABASE_NAME,
                SaasInstance.FIELD_URL, SaasInstance.FIELD_CLIENT_ID));
        Type type = new TypeToken<ErpGenericResponse<ArrayList<ErpRecord>>>() {
        }.getType();
        postCallKw(SAAS_MODEL, "search_read", args, null, new ResponseHandlerDecorator<>(handler, type), async);
    }

    /**
     * Asks the portal for an OAuth token of an online instance, named by its database (a stored
     * instance keeps no record id); the result holds access_token, scope and expires_in.
     */
    public void requestSaasAccessToken(SaasInstance instance, JsonResponseHandler<ErpGenericResponse<ErpRecord>> handler,
                                       boolean async) {
        List<Object> args = new ArrayList<>();
        args.add(instance.getDatabaseName());
        Type type = new TypeToken<ErpGenericResponse<ErpRecord>>() {
        }.getType();
        postCallKw(SAAS_MODEL, "oauth_token", args, null, new ResponseHandlerDecorator<>(handler, type), async);
    }

    //endregion

    //region Warehouse

    /**
     * Reads the outgoing lines (package levels and move lines, told apart by "_type") of a batch,
     * as the warehouse routing module serves them.
     */
    public void getOutgoingRecords(ErpId batchId, boolean async, JsonResponseHandler<FormDataResponse> handler) {
        List<Object> args = new ArrayList<>();
        args.add(buildIds(batchId));
        postCallKw("stock.picking.batch", "get_outgoing_records", args, null,
                new ResponseHandlerDecorator<>(handler, FormDataResponse.class), async);
    }

    //endregion

    //region UI state and icons

    /**
     * Index of the root menu last opened.
     */
    public int getActiveModule() {
        return mActiveModule;
    }

    public void setActiveModule(int activeModule) {
        mActiveModule = activeModule;
    }

    /**
     * Decodes a base64 image; null when the text is empty or not an image.
     */
    public static Bitmap base64ToBitmap(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Unable to decode image", e);
            return null;
        }
    }

    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null && sIconCache.get(key) == null) {
            sIconCache.put(key, bitmap);
        }
    }

    public static Bitmap getBitmapFromMemCache(String key) {
        return key != null ? sIconCache.get(key) : null;
    }

    //endregion
}
