/*
 * Loads the menu tree by posting a JSON request to the call_kw endpoint for ir.ui.menu load_menus,
 * parsing the reply into concrete Menu objects and forwarding each callback to the caller's
 * handler. A wrapping handler decides what happens on errors. An expired session ends the call
 * with a dialog, any other server error retries through the base service's loadMenu, and a failure
 * reported through onFailure is passed straight on.
 */
package com.bririzo.merp.remote.v8;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.bririzo.merp.remote.ErpMenuService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.ResponseHandlerDecorator;
import com.bririzo.merp.remote.dto.request.ErpBaseRequest;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpMenu;
import com.bririzo.merp.remote.dto.response.v7.model.Menu;
import com.bririzo.merp.ui.util.DialogUtil;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Menu service that loads menus through ir.ui.menu load_menus,
 * falling back to the base menu service when the call fails.
 */
public class ErpV8MenuService extends ErpMenuService {

    /**
     * Filled with the model, then the method, for example
     * /web/dataset/call_kw/ir.ui.menu/load_menus.
     */
    protected static final String URL_V8_CALL_KW = "/web/dataset/call_kw/%1$s/%2$s";

    public ErpV8MenuService(Context context, ErpService erpService, AsyncHttpClient asyncHttpClient, SyncHttpClient syncHttpClient) {
        super(context, erpService, asyncHttpClient, syncHttpClient);
    }

    @Override
    public void loadMenu(final JsonResponseHandler<ErpGenericResponse<ErpMenu>> handler, boolean background) {
        String requestUrl = String.format(URL_V8_CALL_KW, "ir.ui.menu", "load_menus");

        // Parsing targets ErpGenericResponse<Menu> because ErpMenu is abstract and Gson cannot
        // instantiate it; the result is then handed on under the ErpMenu type.
        final Type type = new TypeToken<ErpGenericResponse<Menu>>() {
        }.getType();

        // prepare request
        ErpBaseRequest request = new ErpBaseRequest();
        // Each request takes a fresh id from the shared service counter, and the user context is
        // sent both in params and in kwargs.
        request.setId(mService.incRequestId());
        request.getParams().put("context", mService.getSession().getUserContext());
        request.getParams().put("model", "ir.ui.menu");
        request.getParams().put("method", "load_menus");

        HashMap<String, Object> kwargs = new HashMap<>();
        kwargs.put("context", mService.getSession().getUserContext());

        // The debug flag is added to kwargs only when the service reports version 9 or newer.
        if (mService.isV9AndHigher()) {
            kwargs.put("debug", 0);
        }

        request.getParams().put("kwargs", kwargs);
        // The method takes no positional arguments, so args is sent as an empty JSON array.
        request.getParams().put("args", new Object[0]);

        String data = getGson().toJson(request);

        final JsonResponseHandler<ErpGenericResponse<ErpMenu>> jsonHandler = new
                JsonResponseHandler<ErpGenericResponse<ErpMenu>>(true) {
                    @Override
                    public void onSuccess(ErpGenericResponse<ErpMenu> response) {
                        handler.onSuccess(response);
                        handler.onFinish();
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        super.onFail(response);
                        // On an expired session a dialog is shown and the caller's handler
                        // gets fail and finish callbacks. Any other server error hands the same
                        // handler to the fallback.
                        if (response.getError().isSessionExpired()) {
                            DialogUtil.showErrorMessage(response.getError());
                            handler.onFail(response);
                            handler.onFinish();
                        } else {
                            // This branch calls neither onFail nor onFinish itself; the base
                            // loadMenu receives the same handler and background flag and owns
                            // those callbacks.
                            ErpV8MenuService.super.loadMenu(handler, background);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // This path never falls back; the caller gets the failure followed by
                        // onFinish.
                        super.onFailure(error, content);
                        handler.onFailure(error, content);
                        handler.onFinish();
                    }

                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        super.onProgress(bytesWritten, totalSize);
                        handler.onProgress(bytesWritten, totalSize);
                    }
                };

        // The decorator replaces parsing with the captured type, so the wrapping handler above
        // receives Menu instances.
        postRequest(requestUrl, data, new ResponseHandlerDecorator<ErpGenericResponse<ErpMenu>>(jsonHandler) {
            @Override
            public ErpGenericResponse<ErpMenu> parseResponse(String response) {
                return ErpV8MenuService.this.getGson().fromJson(response, type);
            }
        }, background);
    }

}
