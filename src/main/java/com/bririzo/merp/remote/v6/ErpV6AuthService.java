/*
 * Fetches session-level data from a V6 server: the language list, the shortcut list, and
 * translations for a language and a set of modules. Each call builds an ErpBaseRequest with a
 * fresh id from the shared service, serializes it with the Gson from getGson, and posts it to a
 * fixed path with postRequest. The caller's handler is wrapped in a ResponseHandlerDecorator whose
 * parseResponse reads the reply JSON into an ErpGenericResponse of the expected result type. Each
 * overload without the async flag delegates with async set to true.
 */
package com.bririzo.merp.remote.v6;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.bririzo.merp.remote.ErpAuthService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.ResponseHandlerDecorator;
import com.bririzo.merp.remote.dto.request.ErpBaseRequest;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.Translation;
import com.bririzo.merp.remote.dto.response.v6.model.Languages;
import com.bririzo.merp.remote.dto.response.v6.model.ShortCut;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ErpV6AuthService extends ErpAuthService {

    /**
     * Paths posted to by the loaders below, one per request kind.
     */
    protected static final String URL_LANGUAGE_LIST = "/web/session/get_lang_list";
    protected static final String URL_SHORT_CUTS = "/web/session/sc_list";
    protected static final String URL_TRANSLATIONS = "/web/webclient/translations";

    public ErpV6AuthService(Context context, ErpService service, AsyncHttpClient httpClient, SyncHttpClient syncHttpClient) {
        super(context, service, httpClient, syncHttpClient);
    }

    public void loadLanguageList(JsonResponseHandler<ErpGenericResponse<Languages>> responseHandler) {
        loadLanguageList(true, responseHandler);
    }

    /**
     * The async flag is passed straight to postRequest, so false lets a caller run the request on
     * the synchronous client path instead of the default asynchronous one.
     */
    public void loadLanguageList(boolean async, JsonResponseHandler<ErpGenericResponse<Languages>> responseHandler) {
        ErpBaseRequest request = new ErpBaseRequest();
        // The id comes from mService.incRequestId, the same counter every service built on this
        // mService uses, so ids keep rising across all request kinds.
        request.setId(mService.incRequestId());

        postRequest(URL_LANGUAGE_LIST, getGson().toJson(request), new ResponseHandlerDecorator<ErpGenericResponse<Languages>>(responseHandler) {
            @Override
            public ErpGenericResponse<Languages> parseResponse(JsonReader rawResponse) {
                // An anonymous TypeToken subclass keeps the full generic type
                // ErpGenericResponse<Languages>; passing a plain Class would lose the Languages
                // parameter to erasure and Gson could not build the nested result.
                Type type = new TypeToken<ErpGenericResponse<Languages>>() {}.getType();
                return getGson().fromJson(rawResponse, type);
            }
        }, async);
    }

    public void loadShortCuts(JsonResponseHandler<ErpGenericResponse<ArrayList<ShortCut>>> responseHandler) {
        loadShortCuts(true, responseHandler);
    }

    /**
     * Same request shape as loadLanguageList with no params beyond the id; only the path and the
     * parsed result type, a list of ShortCut, differ.
     */
    public void loadShortCuts(boolean async, JsonResponseHandler<ErpGenericResponse<ArrayList<ShortCut>>> responseHandler) {
        ErpBaseRequest request = new ErpBaseRequest();
        request.setId(mService.incRequestId());

        postRequest(URL_SHORT_CUTS, getGson().toJson(request), new ResponseHandlerDecorator<ErpGenericResponse<ArrayList<ShortCut>>>(responseHandler) {
            @Override
            public ErpGenericResponse<ArrayList<ShortCut>> parseResponse(JsonReader rawResponse) {
                Type type = new TypeToken<ErpGenericResponse<ArrayList<ShortCut>>>() {}.getType();
                return getGson().fromJson(rawResponse, type);
            }
        }, async);
    }

    /**
     * The inherited entry point always posts asynchronously by delegating with async true.
     */
    @Override
    public void loadTranslations(String lang, List<String> mods, JsonResponseHandler<ErpGenericResponse<Translation>> responseHandler) {
        loadTranslations(lang, mods, true, responseHandler);
    }

    public void loadTranslations(String lang, List<String> mods, boolean async, JsonResponseHandler<ErpGenericResponse<Translation>> responseHandler) {
        ErpBaseRequest request = new ErpBaseRequest();
        request.setId(mService.incRequestId());
        // lang and mods are sent as named params beside the request id; mods goes into the body as
        // whatever list the caller passed.
        request.getParams().put("lang", lang);
        request.getParams().put("mods", mods);

        postRequest(URL_TRANSLATIONS, getGson().toJson(request), new ResponseHandlerDecorator<ErpGenericResponse<Translation>>(responseHandler) {
            @Override
            public ErpGenericResponse<Translation> parseResponse(JsonReader rawResponse) {
                Type type = new TypeToken<ErpGenericResponse<Translation>>() {}.getType();
                return getGson().fromJson(rawResponse, type);
            }
        }, async);
    }
}
