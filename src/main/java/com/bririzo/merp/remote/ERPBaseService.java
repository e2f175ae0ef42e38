package com.bririzo.merp.remote;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.GsonHelper;

import java.util.Map;

import org.apache.http.entity.StringEntity;

/**
 * Base of the HTTP services: posts JSON bodies to paths under {@link #getHost()} through the
 * shared loopj clients. The clients share one cookie store, which carries the server session.
 */
public abstract class ERPBaseService {

    private static final String TAG = "mERP";
    protected static final String CONTENT_TYPE_JSON = "application/json";

    protected final Context mContext;
    protected final AsyncHttpClient mAsyncHttpClient;
    protected final SyncHttpClient mSyncHttpClient;

    public ERPBaseService(Context context, AsyncHttpClient asyncHttpClient, SyncHttpClient syncHttpClient) {
        mContext = context != null ? context.getApplicationContext() : null;
        mAsyncHttpClient = asyncHttpClient;
        mSyncHttpClient = syncHttpClient;
    }

    /**
     * Server address the paths are appended to: by default the stored server URL, without a
     * trailing slash.
     */
    protected String getHost() {
        return trimUrl(ErpPreference.getServerUrl(mContext));
    }

    /**
     * The app's Gson, with the adapters for ids, records and actions.
     */
    public Gson getGson() {
        return GsonHelper.getGson();
    }

    /**
     * The full address of a path on the server.
     */
    protected String buildUrl(String path) {
        if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
            return path;
        }
        String host = getHost();
        if (host == null) {
            host = "";
        }
        if (path == null || path.isEmpty()) {
            return host;
        }
        return path.startsWith("/") ? host + path : host + "/" + path;
    }

    /**
     * Posts a JSON body to a path under the host.
     *
     * @param path    path on the server, for example "/web/session/get_session_info"
     * @param json    request body
     * @param handler handler of the reply
     * @param async   true to post on the asynchronous client (callbacks on the caller's looper);
     *                false to run the call on the synchronous client, so that the handler has run
     *                when this method returns
     */
    protected void postRequest(String path, String json, AsyncHttpResponseHandler handler, boolean async) {
        String url = buildUrl(path);
        Log.d(TAG, "POST " + url);
        StringEntity entity = new StringEntity(json != null ? json : "", "UTF-8");
        entity.setContentType(CONTENT_TYPE_JSON);
        AsyncHttpClient client = async ? mAsyncHttpClient : mSyncHttpClient;
        client.post(mContext, url, entity, CONTENT_TYPE_JSON, handler);
    }

    /**
     * Sends a GET with query parameters to a path under the host (files, images).
     *
     * @param path    path on the server
     * @param params  query parameters, may be null
     * @param handler handler of the reply
     * @param async   false to run the call on the synchronous client
     */
    public void getRequest(String path, Map<String, String> params, AsyncHttpResponseHandler handler, boolean async) {
        String url = buildUrl(path);
        Log.d(TAG, "GET " + url);
        RequestParams requestParams = params != null ? new RequestParams(params) : new RequestParams();
        AsyncHttpClient client = async ? mAsyncHttpClient : mSyncHttpClient;
        client.get(mContext, url, requestParams, handler);
    }

    /**
     * The URL without surrounding blanks and trailing slashes; null stays null.
     */
    public static String trimUrl(String url) {
        if (url == null) {
            return null;
        }
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
