/*
 * Sends V6 dataset and action requests: reading records by id, creating a record, loading menu and
 * button actions, loading the preference action and its id, and calling a model method through a
 * button. Every method numbers its request from mService.incRequestId, fills the params map,
 * serializes it with getGson, and posts it through postRequest with a ResponseHandlerDecorator
 * that parses the reply. Several replies are first opened with org.json to pull out the "result"
 * object and then converted with Gson, and JSON errors are logged and turn into a null result.
 * Contexts are built from the session's user context merged with call-specific values, with the
 * call's values written last.
 */
package com.bririzo.merp.remote.v6;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.ResponseHandlerDecorator;
import com.bririzo.merp.remote.dto.request.ErpBaseRequest;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.ErpNewRecordResponse;
import com.bririzo.merp.remote.dto.response.ErpStringResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.remote.dto.response.v6.V6ActionHolder;
import com.bririzo.merp.remote.dto.response.v6.V6NewRecordResponse;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.ValueHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * V6 implementation of the data service.
 */
public class ErpV6DataService extends ErpDataService {

    private static final String URL_ACTION_CREATE_V6 = "/web/dataset/create";
    /**
     * Key of the reply object that holds the payload; the action parsers read it with
     * optJSONObject or getJSONObject.
     */
    public static final String RESULT = "result";
    protected static final String URL_GET = "/web/dataset/get";
    protected static final String URL_MENU_ACTION = "/web/menu/action";

    public ErpV6DataService(Context context, ErpService service, AsyncHttpClient httpClient, SyncHttpClient syncHttpClient) {
        super(context, service, httpClient, syncHttpClient);
    }

    public void getData(String model, List<Long> ids, List<String> fields,
                        JsonResponseHandler<ErpGenericResponse<ArrayList<ErpRecord>>> responseHandler) {
        // The short form always posts asynchronously.
        this.getData(model, ids, fields, true, responseHandler);

    }

    public void getData(String model, List<Long> ids, List<String> fields, boolean async,
                        JsonResponseHandler<ErpGenericResponse<ArrayList<ErpRecord>>> responseHandler) {

        ErpBaseRequest request = new ErpBaseRequest();
        request.setId(mService.incRequestId());

        // The session's user context is sent with every read as the "context" param, next to the
        // model, the record ids and the field names to return.
        request.getParams().put("context", mService.getSession().getUserContext());
        request.getParams().put("model", model);
        request.getParams().put("ids", ids);
        request.getParams().put("fields", fields);

        postRequest(URL_GET, getGson().toJson(request),
                new ResponseHandlerDecorator<ErpGenericResponse<ArrayList<ErpRecord>>>(responseHandler) {

                    @Override
                    public ErpGenericResponse<ArrayList<ErpRecord>> parseResponse(JsonReader rawResponse) {
                        Type type = new TypeToken<ErpGenericResponse<ArrayList<ErpRecord>>>() {
                        }.getType();
                        return getGson().fromJson(rawResponse, type);
                    }
                }, async);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createModel(ErpRecord data, String model, Object domain, JsonResponseHandler<ErpNewRecordResponse> responseHandler) {
        ErpBaseRequest request = new ErpBaseRequest();
        request.setId(mService.incRequestId());

        request.getParams().put("model", model);
        HashMap<String, Object> fieldContext = new HashMap<>();
        // Whatever ValueHelper.getDomain returns is used as the context only when it is a Map; any
        // other result, including null, leaves the sent context empty. Unlike getData, the
        // session's user context is not added here.
        domain = ValueHelper.getDomain(domain, data, new ErpRecord());
        if (domain instanceof Map) {
            fieldContext.putAll((Map) domain);
        }
        request.getParams().put("context", fieldContext);
        request.getParams().put("data", data);

        postRequest(URL_ACTION_CREATE_V6, getGson().toJson(request), new ResponseHandlerDecorator<ErpNewRecordResponse>(responseHandler) {
            @Override
            public ErpNewRecordResponse parseResponse(JsonReader rawResponse) {
                // The reply is read in its V6 shape and then wrapped by the ErpNewRecordResponse
                // constructor, so callers get the common response type whatever the server
                // version.
                Type type = new TypeToken<ErpGenericResponse<V6NewRecordResponse>>() {}.getType();
                ErpGenericResponse<V6NewRecordResponse> genericResponse = getGson().fromJson(rawResponse, type);

                return new ErpNewRecordResponse(genericResponse);
            }
        }, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadMenuAction(ErpId menuItemKey, JsonResponseHandler<ErpGenericResponse<BaseAction>> responseHandler) {
        // The session id is read when the call is made and sent as a param next to the menu id.
        final String sessionId = mService.getSession().getSessionId();

        ErpBaseRequest request = new ErpBaseRequest();
        request.setId(mService.incRequestId());

        request.getParams().put("menu_id", menuItemKey);
        request.getParams().put("session_id", sessionId);

        postRequest(URL_MENU_ACTION,
                getGson().toJson(request),
                new ResponseHandlerDecorator<ErpGenericResponse<BaseAction>>(responseHandler) {
                    @Override
                    public ErpGenericResponse<BaseAction> parseResponse(String rawResponse) {
                        // The String form of parseResponse is used so that parseActionResponse can
                        // unwrap the V6 action holder into a single BaseAction.
                        return parseActionResponse(rawResponse);
                    }
                }, true);
    }

    /**
     * Loads action for a button object that was clicked.
     *
     * @param actionId        to load action for
     * @param context         context value from action
     * @param domain          domain value from action
     * @param responseHandler response handler for the call
     * @param run             use run or load method
     */
    public void loadBtnAction(ErpId actionId, Object context, Map<String, Object> domain,
                              JsonResponseHandler<ErpGenericResponse<BaseAction>> responseHandler,
                              boolean run) {

        //  Preparing common request
        ErpBaseRequest actionRequest = new ErpBaseRequest();
        actionRequest.setId(mService.incRequestId());

        //  Setting action id since this is mandatory parameter
        actionRequest.getParams().put("action_id", actionId);

        //  1. Creating context object.
        //  2. Adding global context to it. We still need username, timezone etc.
        //  3. Process. If string then process domain, else if map then simply put in field context.
        HashMap<String, Object> fieldContext = new HashMap<>();
        // User context goes in first so that keys from the action's context replace it. For
        // example, if the user context has lang "en_US" and the action context has lang "fr_FR",
        // the request carries "fr_FR".
        fieldContext.putAll(mService.getSession().getUserContext());
        if (context instanceof Map) {
            fieldContext.putAll((Map) context);
        } else if (context instanceof String) {
            Map<String, Object> contextMap =
                    ValueHelper.processDomains(new ErpRecord(), new ErpRecord(), context);
            fieldContext.putAll(contextMap);
        }
        actionRequest.getParams().put("context", fieldContext);

        //  Adding extra domain fields here
        if (!ValueHelper.isEmpty(domain)) {
            // Domain entries are merged at the top level of params beside action_id and context,
            // so a key with the same name as an existing param replaces that param.
            actionRequest.getParams().putAll(domain);
        }

        String body = getGson().toJson(actionRequest);
        Type actionType = new TypeToken<ErpGenericResponse<BaseAction>>() {
        }.getType();

        // The run flag picks the endpoint only; both endpoints share this parser and always post
        // asynchronously.
        postRequest(run ? "/web/action/run" : "/web/action/load", body,
                new ResponseHandlerDecorator<ErpGenericResponse<BaseAction>>(responseHandler) {
                    @Override
                    public ErpGenericResponse<BaseAction> parseResponse(String rawResponse) {
                        try {
                            JSONObject object = new JSONObject(rawResponse);
                            //  Falls back to the whole response when there is no result object
                            JSONObject resultObject = object.optJSONObject(RESULT);
                            // If the reply is {"result":{...}}, only the inner object goes to
                            // Gson; if result is missing or not an object, the whole reply text is
                            // given to Gson instead. Text that is not valid JSON is logged and
                            // yields null.
                            String actionJson = (resultObject != null) ?
                                    resultObject.toString() : rawResponse;

                            return getGson().fromJson(actionJson, actionType);
                        } catch (JSONException outerException) {
                            AnalyticsUtil.shared().logError("Unable to parse action. V6.", outerException);
                        }

                        return null;
                    }
                }, true);
    }

    /**
     * Ask to load default action from instance.
     *
     * @param actionId        action to load
     * @param responseHandler handler for the response
     * @param run             use run or load method
     */
    public void loadPreferenceAction(ErpId actionId, JsonResponseHandler<ErpGenericResponse<BaseAction>> responseHandler, boolean run) {
        //  Preparing common request without context
        ErpBaseRequest actionRequest = new ErpBaseRequest();
        actionRequest.getParams().remove("context");
        actionRequest.setId(mService.incRequestId());
        //  Setting action id since this is mandatory parameter
        actionRequest.getParams().put("action_id", actionId);

        String body = getGson().toJson(actionRequest);
        final Type actionType = new TypeToken<ErpGenericResponse<BaseAction>>() {
        }.getType();
        // Both branches differ only in the path. Unlike loadBtnAction, getJSONObject throws when
        // result is missing or not an object, so such a reply is logged and gives null rather than
        // falling back to the whole text.
        if (run) {
            postRequest("/web/action/run", body, new ResponseHandlerDecorator<ErpGenericResponse<BaseAction>>(responseHandler) {
                @Override
                public ErpGenericResponse<BaseAction> parseResponse(String rawResponse) {
                    try {
                        JSONObject object = new JSONObject(rawResponse);
                        JSONObject resultObject = object.getJSONObject(RESULT);

                        return getGson().fromJson(resultObject.toString(), actionType);
                    } catch (JSONException e) {
                        AnalyticsUtil.shared().logError("Unable to parse action.V6.", e);
                        return null;
                    }
                }
            }, true);
        } else {
            postRequest("/web/action/load", body, new ResponseHandlerDecorator<ErpGenericResponse<BaseAction>>(responseHandler) {
                @Override
                public ErpGenericResponse<BaseAction> parseResponse(String rawResponse) {
                    try {
                        JSONObject object = new JSONObject(rawResponse);
                        JSONObject resultObject = object.getJSONObject(RESULT);

                        return getGson().fromJson(resultObject.toString(), actionType);
                    } catch (JSONException e) {
                        AnalyticsUtil.shared().logError("Unable to parse action.V6.", e);
                        return null;
                    }
                }
            }, true);
        }
    }

    /**
     * Ask to parse anything from v6 format to {@link BaseAction} to proceed further.
     *
     * @param actionResponse to parse
     * @return converted response
     */
    private ErpGenericResponse<BaseAction> parseActionResponse(String actionResponse) {
        Type holderType = new TypeToken<ErpGenericResponse<V6ActionHolder>>() {
        }.getType();

        // The reply is first read as a holder of V6 actions; only the first action of its list is
        // used.
        ErpGenericResponse<V6ActionHolder> holder = getGson().fromJson(actionResponse, holderType);
        BaseAction action = null;
        V6ActionHolder actionholder = holder.result;
        // A missing holder, a null action list or an empty list leaves action null, so the caller
        // gets a response whose result is null.
        if (actionholder != null && actionholder.getAction() != null
                && actionholder.getAction().size() > 0) {
            action = actionholder.getAction().get(0).getAction();
        }

        // The response is built from the holder and its result is then replaced with the extracted
        // action, or with null when there was none.
        ErpGenericResponse<BaseAction> response = new ErpGenericResponse<>(holder);
        response.result = action;

        return response;
    }

    /**
     * Implementation of the method to call button with some arguments in V6 version.
     *
     * @param model           to use
     * @param ids             to use
     * @param method          to use
     * @param args            for the service call
     * @param responseHandler for the result
     */
    @Override
    public void callButton(String model, Collection<ErpId> ids, String method,
                           HashMap<String, Object> args, JsonResponseHandler<ErpGenericResponse<BaseAction>> responseHandler) {
        ErpBaseRequest request = new ErpBaseRequest();
        request.setId(mService.incRequestId());

        //  Context must be specially handled if it exists
        request.getParams().put("model", model);
        request.getParams().put("method", method);

        // realContext is a new map, so merging args into it leaves the map returned by
        // getUserContext unchanged.
        Map<String, Object> commonContext = mService.getSession().getUserContext();
        Map<String, Object> realContext = new HashMap<>();
        realContext.putAll(commonContext);

        if (args != null) {
            // Args go in after the user context and override any equal keys.
            realContext.putAll(args);
        }

        // The plain user context is sent as the "context" param, while the merged map travels as
        // the second positional argument after the ids. For example, args {"active_id": 5} give
        // args [ids, {user context..., active_id: 5}] while context holds only the user context.
        request.getParams().put("context", commonContext);
        request.getParams().put("args", new Object[]{ids, realContext});

        postRequest("/web/dataset/call_button", getGson().toJson(request),
                new ResponseHandlerDecorator<ErpGenericResponse<BaseAction>>(responseHandler) {
                    @Override
                    public ErpGenericResponse<BaseAction> parseResponse(String rawResponse) {
                        try {
                            // getJSONObject throws when the reply has no result object; that case
                            // is logged and the handler receives null.
                            JSONObject result = new JSONObject(rawResponse).getJSONObject(RESULT);
                            Type type = new TypeToken<ErpGenericResponse<BaseAction>>() {
                            }.getType();
                            return getGson().fromJson(result.toString(), type);
                        } catch (JSONException je) {
                            Log.e("mERP", "Unable to parse action", je);

                            return null;
                        }
                    }
                }, true);
    }

    /**
     * Implementation of the V6 method to load action id.
     *
     * @param async           call of the method
     * @param responseHandler response handler to use
     */
    public void loadPreferenceActionId(boolean async, JsonResponseHandler<ErpStringResponse> responseHandler) {
        ErpBaseRequest request = new ErpBaseRequest();
        request.setId(mService.incRequestId());

        // Calls action_get on res.users with an empty positional args array.
        request.getParams().put("model", "res.users");
        request.getParams().put("method", "action_get");
        request.getParams().put("args", new Object[]{});

        //  This is special case when context should not be passed
        request.getParams().remove("context");

        String url = "/web/dataset/call";
        String body = getGson().toJson(request);
        postRequest(url, body, new ResponseHandlerDecorator<ErpStringResponse>(responseHandler) {
            @Override
            public ErpStringResponse parseResponse(JsonReader rawResponse) {
                // ErpStringResponse has no type parameters, so its Class is enough for Gson and no
                // TypeToken is needed.
                return getGson().fromJson(rawResponse, ErpStringResponse.class);
            }
        }, async);
    }
}
