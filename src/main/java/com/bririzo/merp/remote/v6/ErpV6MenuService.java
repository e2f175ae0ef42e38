/*
 * Loads V6 menu data: the ids of the user's root menus and the full menu, which arrives wrapped in
 * a V6 holder and is converted to the common ErpMenu. Each request is numbered from
 * mService.incRequestId, serialized with getGson, and posted through postRequest with a
 * ResponseHandlerDecorator that parses the reply. Menu badges are never requested from the server;
 * loadMenuBadges answers at once with an empty result.
 */
package com.bririzo.merp.remote.v6;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.bririzo.merp.remote.ErpMenuService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.ResponseHandlerDecorator;
import com.bririzo.merp.remote.dto.request.ErpBaseRequest;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.ErpMenuBadgesResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpMenu;
import com.bririzo.merp.remote.dto.response.v6.V6MenuHolder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ErpV6MenuService extends ErpMenuService {

    protected static final String URL_USER_ROOTS = "/web/menu/get_user_roots";

    public ErpV6MenuService(Context context, ErpService service, AsyncHttpClient httpClient, SyncHttpClient syncHttpClient) {
        super(context, service, httpClient, syncHttpClient);
    }

    /**
     * The short form always posts asynchronously.
     */
    public void loadUserRoots(JsonResponseHandler<ErpGenericResponse<ArrayList<Long>>> responseHandler) {
        loadUserRoots(true, responseHandler);
    }

    public void loadUserRoots(boolean async, JsonResponseHandler<ErpGenericResponse<ArrayList<Long>>> responseHandler) {
        ErpBaseRequest request = new ErpBaseRequest();
        // Only the request id is set; the reply's result is read as a list of Long ids.
        request.setId(mService.incRequestId());

        postRequest(URL_USER_ROOTS, getGson().toJson(request), new ResponseHandlerDecorator<ErpGenericResponse<ArrayList<Long>>>(responseHandler) {
            @Override
            public ErpGenericResponse<ArrayList<Long>> parseResponse(JsonReader rawResponse) {
                Type type = new TypeToken<ErpGenericResponse<ArrayList<Long>>>() {}.getType();
                return getGson().fromJson(rawResponse, type);
            }
        }, async);
    }

    @Override
    public void loadMenuBadges(List<ErpId> menuIds, JsonResponseHandler<ErpMenuBadgesResponse> responseHandler) {
        // No request is made. The handler's onSuccess runs on the calling thread before this
        // method returns, with an empty map as the result, whatever ids were passed.
        ErpMenuBadgesResponse response = new ErpMenuBadgesResponse();
        response.setResult(new HashMap<>());
        responseHandler.onSuccess(response);
    }

    @Override
    public void loadMenu(JsonResponseHandler<ErpGenericResponse<ErpMenu>> responseHandler, boolean async) {
        // The session id is read at call time and sent as a param.
        String sessionId = mService.getSession().getSessionId();

        ErpBaseRequest request = new ErpBaseRequest();
        request.setId(mService.incRequestId());

        request.getParams().put("session_id", sessionId);

        postRequest("/web/menu/load", getGson().toJson(request),
                new ResponseHandlerDecorator<ErpGenericResponse<ErpMenu>>(responseHandler) {
                    @Override
                    public ErpGenericResponse<ErpMenu> parseResponse(String rawResponse) {
                        // The String form of parseResponse is used so the raw text can be
                        // converted from the V6 holder shape by menuFromJson.
                        return menuFromJson(rawResponse);
                    }
                }, async);
    }

    /**
     * Converts from V6 version of the menu to the common one.
     *
     * @param rawResponse json object
     * @return menu if parsed
     */
    private ErpGenericResponse<ErpMenu> menuFromJson(String rawResponse) {
        // Gson first reads the reply into the V6 holder type; the common menu is then taken out of
        // that holder.
        Type type = new TypeToken<ErpGenericResponse<V6MenuHolder>>() {}.getType();
        ErpGenericResponse<V6MenuHolder> holder = getGson().fromJson(rawResponse, type);
        // The common response is built from the holder and its result is filled in below.
        ErpGenericResponse<ErpMenu> menu = new ErpGenericResponse<>(holder);
        // The V6 menu arrives inside a holder; getData unwraps it to the common ErpMenu. A reply
        // with no result, such as an error reply, leaves holder.result null, and menu.result is
        // then left unset.
        if (holder.result != null) {
            menu.result = holder.result.getData();
        }

        return menu;
    }
}
