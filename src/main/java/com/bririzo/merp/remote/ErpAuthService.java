package com.bririzo.merp.remote;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.bririzo.merp.remote.dto.request.ErpBaseRequest;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.ErpSessionInfoResponse;
import com.bririzo.merp.remote.dto.response.model.ErpVersionInfo;
import com.bririzo.merp.remote.dto.response.model.Translation;
import com.bririzo.merp.ui.saas.model.SaasInfo;
import com.bririzo.merp.ui.saas.model.SaasInstance;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Session calls to the ERP server: log in and out, session info, server version, database list and
 * translations. The 6.x server has its own subclass.
 */
public class ErpAuthService extends ERPBaseService {

    protected static final String URL_AUTHENTICATE = "/web/session/authenticate";
    protected static final String URL_SESSION_INFO = "/web/session/get_session_info";
    protected static final String URL_DESTROY = "/web/session/destroy";
    protected static final String URL_VERSION_INFO = "/web/webclient/version_info";
    protected static final String URL_DATABASE_LIST = "/web/database/list";
    protected static final String URL_TRANSLATIONS = "/web/webclient/translations";
    protected static final String URL_OAUTH_SIGNIN = "/auth_oauth/signin";

    protected final ErpService mService;

    public ErpAuthService(Context context, ErpService service, AsyncHttpClient httpClient, SyncHttpClient syncHttpClient) {
        super(context, httpClient, syncHttpClient);
        mService = service;
    }

    /**
     * A request with the next id and without the session's context.
     */
    protected ErpBaseRequest newRequest() {
        ErpBaseRequest request = new ErpBaseRequest();
        request.setId(mService.incRequestId());
        request.getParams().remove("context");
        return request;
    }

    /**
     * Logs in to a database of the stored server ({@code /web/session/authenticate}). The reply's
     * result is the session info of the new session.
     *
     * @param db       database name
     * @param login    user login
     * @param password user password
     * @param handler  reply handler
     * @param async    false to run the call before this method returns
     */
    public void login(String db, String login, String password,
                      JsonResponseHandler<ErpSessionInfoResponse> handler, boolean async) {
        ErpBaseRequest request = newRequest();
        request.getParams().put("db", db);
        request.getParams().put("login", login);
        request.getParams().put("password", password);
        request.getParams().put("base_location", getHost());
        request.getParams().put("context", new HashMap<String, Object>());
        postRequest(URL_AUTHENTICATE, getGson().toJson(request),
                new ResponseHandlerDecorator<>(handler, ErpSessionInfoResponse.class), async);
    }

    /**
     * Ends the session on the server ({@code /web/session/destroy}).
     */
    public void logout(JsonResponseHandler<ErpBaseResponse> handler) {
        logout(handler, true);
    }

    public void logout(JsonResponseHandler<ErpBaseResponse> handler, boolean async) {
        ErpBaseRequest request = newRequest();
        request.getParams().put("context", mService.getSession().getUserContext());
        postRequest(URL_DESTROY, getGson().toJson(request),
                new ResponseHandlerDecorator<>(handler, ErpBaseResponse.class), async);
    }

    /**
     * Reads the current session ({@code /web/session/get_session_info}).
     */
    public void getSessionInfo(boolean async, JsonResponseHandler<ErpSessionInfoResponse> handler) {
        getSessionInfo(false, handler, async);
    }

    /**
     * Reads the current session ({@code /web/session/get_session_info}).
     *
     * @param withContext true to send the current user context with the request
     * @param async       false to run the call before this method returns
     */
    public void getSessionInfo(boolean withContext, JsonResponseHandler<ErpSessionInfoResponse> handler, boolean async) {
        ErpBaseRequest request = newRequest();
        if (withContext) {
            request.getParams().put("context", mService.getSession().getUserContext());
        }
        postRequest(URL_SESSION_INFO, getGson().toJson(request),
                new ResponseHandlerDecorator<>(handler, ErpSessionInfoResponse.class), async);
    }

    /**
     * Reads the server version ({@code /web/webclient/version_info}).
     */
    public void getServerVersion(JsonResponseHandler<ErpGenericResponse<ErpVersionInfo>> handler, boolean async) {
        ErpBaseRequest request = newRequest();
        Type type = new TypeToken<ErpGenericResponse<ErpVersionInfo>>() {
        }.getType();
        postRequest(URL_VERSION_INFO, getGson().toJson(request),
                new ResponseHandlerDecorator<>(handler, type), async);
    }

    /**
     * Lists the databases of a server ({@code /web/database/list}). The result is the list of
     * names; the 6.x form {@code {"db_list": [...]}} is read too.
     *
     * @param serverUrl server address, for example "https://erp.example.com"; null for the stored
     *                  one
     * @param handler   reply handler
     * @param async     false to run the call before this method returns
     */
    public void loadDatabaseList(String serverUrl, JsonResponseHandler<ErpGenericResponse<ArrayList<String>>> handler,
                                 boolean async) {
        ErpBaseRequest request = newRequest();
        String path = serverUrl != null ? trimUrl(serverUrl) + URL_DATABASE_LIST : URL_DATABASE_LIST;
        postRequest(path, getGson().toJson(request),
                new ResponseHandlerDecorator<ErpGenericResponse<ArrayList<String>>>(handler) {
                    @Override
                    public ErpGenericResponse<ArrayList<String>> parseResponse(String rawResponse) {
                        return parseDatabaseList(rawResponse);
                    }
                }, async);
    }

    private ErpGenericResponse<ArrayList<String>> parseDatabaseList(String rawResponse) {
        JsonElement root = JsonParser.parseString(rawResponse);
        if (!root.isJsonObject()) {
            return null;
        }
        JsonObject object = root.getAsJsonObject();
        JsonElement result = object.get("result");
        if (result != null && result.isJsonObject() && result.getAsJsonObject().has("db_list")) {
            object.add("result", result.getAsJsonObject().get("db_list"));
        }
        Type type = new TypeToken<ErpGenericResponse<ArrayList<String>>>() {
        }.getType();
        return getGson().fromJson(object, type);
    }

    /**
     * Loads the server's translations of the given modules for a language.
     */
    public void loadTranslations(String lang, List<String> mods, JsonResponseHandler<ErpGenericResponse<Translation>> handler) {
        loadTranslations(lang, mods, handler, true);
    }

    /**
     * Loads the server's translations of the given modules for a language
     * ({@code /web/webclient/translations}).
     *
     * @param async false to run the call before this method returns
     */
    public void loadTranslations(String lang, List<String> mods, JsonResponseHandler<ErpGenericResponse<Translation>> handler,
                                 boolean async) {
        ErpBaseRequest request = newRequest();
        request.getParams().put("lang", lang);
        request.getParams().put("mods", mods);
        Type type = new TypeToken<ErpGenericResponse<Translation>>() {
        }.getType();
        postRequest(URL_TRANSLATIONS, getGson().toJson(request),
                new ResponseHandlerDecorator<>(handler, type), async);
    }

    /**
     * Opens a session on a SaaS instance with the OAuth token the portal gave
     * ({@code <instance>/auth_oauth/signin}). Any successful HTTP answer counts as logged in; the
     * session cookie comes with it.
     */
    public void loginOauth(SaasInstance instance, SaasInfo userInfo, final JsonResponseHandler<ErpBaseResponse> handler,
                           boolean async) {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("d", instance.getDatabaseName());
        state.put("c", instance.getClientID());

        Map<String, String> params = new LinkedHashMap<>();
        params.put("access_token", userInfo.getAccessToken());
        params.put("scope", userInfo.getScope());
        params.put("state", getGson().toJson(state));

        String url = trimUrl(instance.getUrl()) + URL_OAUTH_SIGNIN;
        getRequest(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                handler.onSuccess(new ErpBaseResponse());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                handler.onFailure(statusCode, headers, responseBody,
                        error != null ? error : new IllegalStateException("HTTP status " + statusCode));
            }

            @Override
            public void onFinish() {
                handler.onFinish();
            }
        }, async);
    }
}
