package com.bririzo.merp.remote.v8;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.ResponseHandlerDecorator;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpOnChangeResult;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data service of the 7+ servers: every model call goes through
 * {@code /web/dataset/call_kw/<model>/<method>}.
 */
public class ErpV8DataService extends ErpDataService {

    private static final String MENU_MODEL = "ir.ui.menu";
    private static final String FIELD_ACTION = "action";

    public ErpV8DataService(Context context, ErpService service, AsyncHttpClient httpClient, SyncHttpClient syncHttpClient) {
        super(context, service, httpClient, syncHttpClient);
    }

    /**
     * Reads the menu's action reference ("ir.actions.act_window,42") and loads that action. A menu
     * without an action gives a null result.
     */
    @Override
    public void loadMenuAction(final ErpId menuId, final JsonResponseHandler<ErpGenericResponse<BaseAction>> handler) {
        loadModelData(MENU_MODEL, Collections.singletonList(menuId), Collections.singleton(FIELD_ACTION),
                new JsonResponseHandler<FormDataResponse>(true) {
                    private boolean mChained;

                    @Override
                    public void onSuccess(FormDataResponse response) {
                        ErpId actionId = null;
                        List<ErpRecord> records = response.getResult();
                        if (records != null && !records.isEmpty()) {
                            actionId = parseActionReference(records.get(0).get(FIELD_ACTION));
                        }
                        if (actionId == null) {
                            handler.onSuccess(new ErpGenericResponse<>());
                            return;
                        }
                        mChained = true;
                        loadAction(actionId, null, null, handler, false, true);
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        handler.onFail(response);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        handler.onFailure(error, content);
                    }

                    @Override
                    public void onFinish() {
                        if (!mChained) {
                            handler.onFinish();
                        }
                    }
                });
    }

    /**
     * The action id in a menu's action reference: "ir.actions.act_window,42" or [model, 42].
     */
    private static ErpId parseActionReference(Object reference) {
        if (reference instanceof String) {
            String text = (String) reference;
            int comma = text.lastIndexOf(',');
            String id = comma >= 0 ? text.substring(comma + 1).trim() : text.trim();
            try {
                return ErpId.erpIdWithData(Long.parseLong(id));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (reference instanceof List && ((List<?>) reference).size() > 1) {
            Object id = ((List<?>) reference).get(1);
            return id instanceof Number ? ErpId.erpIdWithData(((Number) id).longValue()) : null;
        }
        if (reference instanceof Number) {
            return ErpId.erpIdWithData(((Number) reference).longValue());
        }
        return null;
    }

    /**
     * Runs the onchange of a record being edited: {@code onchange(ids, values, field_name,
     * field_onchange)}; the reply is {@code {value, warning, domain}}.
     *
     * @param values        current values of the record; its id, if any, selects the record
     * @param fieldName     changed field; null to compute every onchange (new record)
     * @param fieldOnchange onchange spec: field path -> "1" or ""
     * @param context       call context (map or text), or null
     */
    public void callOnChangeFunction(String model, ErpRecord values, String fieldName, HashMap<String, String> fieldOnchange,
                                     Object context, JsonResponseHandler<ErpGenericResponse<ErpOnChangeResult>> handler) {
        List<Object> ids = new ArrayList<>();
        Object id = values != null ? values.get(ErpRecord.FIELD_ID) : null;
        if (id instanceof ErpId) {
            if (!((ErpId) id).isEmptyId()) {
                ids.add(((ErpId) id).getData());
            }
        } else if (id instanceof Number && ((Number) id).longValue() > 0) {
            ids.add(((Number) id).longValue());
        }
        postOnchange(model, ids, values, fieldName != null ? fieldName : false, fieldOnchange, context, handler);
    }

    /**
     * Runs the onchange of a model for given ids and a field spec, every field at once.
     *
     * @param ids     record ids, often empty (a wizard)
     * @param spec    onchange spec: field name -> "1" or ""
     * @param context call context (map, for example an action's context), or null
     */
    public void callOnChangeFunction(String model, ErpRecord values, Object[] ids, HashMap<String, Object> spec,
                                     Object context, JsonResponseHandler<ErpGenericResponse<ErpOnChangeResult>> handler) {
        postOnchange(model, buildIds(ids), values, false, spec, context, handler);
    }

    private void postOnchange(String model, List<Object> ids, ErpRecord values, Object fieldName, Map<String, ?> spec,
                              Object context, JsonResponseHandler<ErpGenericResponse<ErpOnChangeResult>> handler) {
        List<Object> args = new ArrayList<>();
        args.add(ids);
        args.add(values != null ? values : new ErpRecord());
        args.add(fieldName);
        args.add(spec != null ? spec : new HashMap<String, Object>());
        HashMap<String, Object> kwargs = new HashMap<>();
        kwargs.put("context", buildContext(context));
        Type type = new TypeToken<ErpGenericResponse<ErpOnChangeResult>>() {
        }.getType();
        callKW(model, "onchange", args, kwargs, new ResponseHandlerDecorator<>(handler, type), true);
    }

    /**
     * Loads the saved filters of a model for an action ({@code ir.filters.get_filters(model,
     * action_id)}).
     */
    public void loadCustomFilters(String model, ErpId actionId, JsonResponseHandler<ErpGenericResponse<ArrayList<ErpRecord>>> handler) {
        List<Object> args = new ArrayList<>();
        args.add(model);
        args.add(actionId != null && !actionId.isEmptyId() ? actionId.getData() : false);
        Type type = new TypeToken<ErpGenericResponse<ArrayList<ErpRecord>>>() {
        }.getType();
        callKW("ir.filters", "get_filters", args, null, new ResponseHandlerDecorator<>(handler, type), true);
    }
}
