/*
 * Wraps a license server's JSON-over-POST endpoints for update checks, subscription activation,
 * deactivation and status, and trial handling. init builds one async and one sync HTTP client that
 * share a persistent cookie store, and it must run before shared() hands out the singleton. Each
 * public call serializes a request DTO with Gson and posts it to a fixed path through the
 * inherited postRequest. It passes along an anonymous MerpApiResponseListener whose parseResponse
 * deserializes the body into the matching BaseResponse type, and that listener then reports
 * success or fail to the caller's MerpAppServiceListener.
 */
package com.bririzo.merp.enterprise;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.SyncHttpClient;
import com.bririzo.merp.enterprise.dto.request.ActivateLicenseRequest;
import com.bririzo.merp.enterprise.dto.request.CheckLicenseRequest;
import com.bririzo.merp.enterprise.dto.request.CheckVersionRequest;
import com.bririzo.merp.enterprise.dto.request.DeactivateRequest;
import com.bririzo.merp.enterprise.dto.response.BaseResponse;
import com.bririzo.merp.enterprise.dto.response.CheckLicenseResponse;
import com.bririzo.merp.enterprise.dto.response.CheckTrialResponse;
import com.bririzo.merp.enterprise.dto.response.CheckVersionResponse;
import com.bririzo.merp.enterprise.dto.response.DeactivateResponse;
import com.bririzo.merp.remote.ERPBaseService;
import com.bririzo.merp.util.AnalyticsUtil;

import java.lang.reflect.Type;

import org.apache.http.Header;
import org.apache.http.client.params.ClientPNames;

public class MerpAppService extends ERPBaseService {

    private static final String SERVER_HOST = "https://license-server.example";
    public static final String API_POSTFIX = ".php";
    private static final String API_CHECK_FOR_UPDATES = "/api/check_version.php";
    private static final String API_CHECK_SUBSCRIPTION = "/api/check_license.php";
    private static final String API_ACTIVATE_SUBSCRIPTION = "/api/activate_license.php";
    private static final String API_DEACTIVATE_SUBSCRIPTION = "/api/deactivate_license.php";
    private static final String API_CHECK_TRIAL = "/api/check_trial.php";
    private static final String API_ACTIVATE_TRIAL = "/api/activate_trial.php";
    private static final String API_GET_BANNER = "/api/get_banner.php";

    /**
     * Single shared instance; it stays null until init runs, and each further init call replaces
     * it with a fresh one built on new clients.
     */
    private static MerpAppService INSTANCE;

    /**
     * Both clients get the same PersistentCookieStore, so cookies set by a response to one are
     * seen by the other and kept across app restarts; timeouts are 5000 ms, and circular redirects
     * are allowed on the underlying Apache client.
     */
    public static void init(Context context) {
        final PersistentCookieStore cookieStore = new PersistentCookieStore(context);
        final AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setCookieStore(cookieStore);
        asyncHttpClient.setTimeout(5000);
        asyncHttpClient.getHttpClient().getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);

        final SyncHttpClient syncHttpClient = new SyncHttpClient();
        syncHttpClient.setCookieStore(cookieStore);
        syncHttpClient.setTimeout(5000);
        syncHttpClient.getHttpClient().getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);

        INSTANCE = new MerpAppService(context, asyncHttpClient, syncHttpClient);
    }

    /**
     * Fails fast with IllegalStateException rather than returning null when init has not been
     * called yet.
     */
    public static MerpAppService shared() {
        if (INSTANCE == null) {
            throw new IllegalStateException("MerpAppService not initialized. Did you forget call init(context)?");
        }
        return INSTANCE;
    }

    private MerpAppService(Context context, AsyncHttpClient asyncHttpClient, SyncHttpClient syncHttpClient) {
        super(context, asyncHttpClient, syncHttpClient);
    }

    /**
     * Reports the installed versionCode of the fixed package name; if that lookup fails it is
     * logged and the request is still posted without setVersion having been called.
     */
    public void checkForUpdates(Context context, final MerpAppServiceListener<CheckVersionResponse> listener) {
        CheckVersionRequest request = new CheckVersionRequest();
        request.setPackage("com.bririzo.merp.warehouse.lifetime");

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.bririzo.merp.warehouse.lifetime", 0);
            request.setVersion(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            AnalyticsUtil.shared().logError("Unable to get app version.", e);
        }

        postRequest(API_CHECK_FOR_UPDATES, getGson().toJson(request), new MerpApiResponseListener(listener) {
            @Override
            public BaseResponse<?> parseResponse(String content) {
                // The anonymous TypeToken subclass keeps the generic argument at runtime, which
                // Gson needs to fill BaseResponse with CheckVersionResponse instead of a generic
                // map.
                Type type = new TypeToken<BaseResponse<CheckVersionResponse>>() {
                }.getType();
                return getGson().fromJson(content, type);
            }
        }, true);
    }

    /**
     * Convenience overload that passes retry as true.
     */
    public void checkSubscriptionStatus(String secret, final MerpAppServiceListener<CheckLicenseResponse> listener) {
        checkSubscriptionStatus(secret, listener, true);
    }

    /**
     * The retry flag is forwarded unchanged to postRequest; the type token is built once per call
     * and captured by the anonymous listener.
     */
    public void checkSubscriptionStatus(String secret, final MerpAppServiceListener<CheckLicenseResponse> listener, boolean retry) {
        CheckLicenseRequest licenseRequest = new CheckLicenseRequest(secret);
        final Type type = new TypeToken<BaseResponse<CheckLicenseResponse>>() {
        }.getType();
        postRequest(API_CHECK_SUBSCRIPTION, getGson().toJson(licenseRequest), new MerpApiResponseListener(listener) {
            @Override
            public BaseResponse<?> parseResponse(String content) {
                return getGson().fromJson(content, type);
            }
        }, retry);
    }

    /**
     * Sends the platform name, Android release string, device id and e-mail along with the secret
     * and fixed package name; the reply is parsed as the same CheckLicenseResponse that the status
     * check uses.
     */
    public void activateSubscription(String secret, String deviceId, String userEmail, final MerpAppServiceListener<CheckLicenseResponse> listener) {
        ActivateLicenseRequest activateRequest = new ActivateLicenseRequest("com.bririzo.merp.warehouse.lifetime", secret,
                "android", userEmail, Build.VERSION.RELEASE, deviceId);
        final Type type = new TypeToken<BaseResponse<CheckLicenseResponse>>() {
        }.getType();
        postRequest(API_ACTIVATE_SUBSCRIPTION, getGson().toJson(activateRequest), new MerpApiResponseListener(listener) {
            @Override
            public BaseResponse<?> parseResponse(String content) {
                return getGson().fromJson(content, type);
            }
        }, true);
    }

    /**
     * Identifies the license by the fixed package name plus the secret only; retry is always true
     * here.
     */
    public void deactivateSubscription(String secret, final MerpAppServiceListener<DeactivateResponse> listener) {
        DeactivateRequest deactivateRequest = new DeactivateRequest("com.bririzo.merp.warehouse.lifetime", secret);
        final Type type = new TypeToken<BaseResponse<DeactivateResponse>>() {
        }.getType();
        postRequest(API_DEACTIVATE_SUBSCRIPTION, getGson().toJson(deactivateRequest), new MerpApiResponseListener(listener) {
            @Override
            public BaseResponse<?> parseResponse(String content) {
                return getGson().fromJson(content, type);
            }
        }, true);
    }

    /**
     * Convenience overload with retry set to true.
     */
    public void checkTrialStatus(String secret, final MerpAppServiceListener<CheckTrialResponse> listener) {
        checkTrialStatus(secret, listener, true);
    }

    /**
     * Reuses CheckLicenseRequest, so the body carries only the secret, but the reply is parsed as
     * CheckTrialResponse.
     */
    public void checkTrialStatus(String secret, final MerpAppServiceListener<CheckTrialResponse> listener, boolean retry) {
        CheckLicenseRequest licenseRequest = new CheckLicenseRequest(secret);
        final Type type = new TypeToken<BaseResponse<CheckTrialResponse>>() {
        }.getType();
        postRequest(API_CHECK_TRIAL, getGson().toJson(licenseRequest), new MerpApiResponseListener(listener) {
            @Override
            public BaseResponse<?> parseResponse(String content) {
                return getGson().fromJson(content, type);
            }
        }, retry);
    }

    public void activateTrial(String secret, final MerpAppServiceListener<CheckTrialResponse> listener) {
        activateTrial(secret, listener, true);
    }

    /**
     * Same request body as checkTrialStatus, posted to the trial activation path instead, and
     * answered with the same CheckTrialResponse shape.
     */
    public void activateTrial(String secret, final MerpAppServiceListener<CheckTrialResponse> listener, boolean retry) {
        CheckLicenseRequest licenseRequest = new CheckLicenseRequest(secret);
        final Type type = new TypeToken<BaseResponse<CheckTrialResponse>>() {
        }.getType();
        postRequest(API_ACTIVATE_TRIAL, getGson().toJson(licenseRequest), new MerpApiResponseListener(listener) {
            @Override
            public BaseResponse<?> parseResponse(String content) {
                return getGson().fromJson(content, type);
            }
        }, retry);
    }

    @Override
    protected String getHost() {
        return SERVER_HOST;
    }

    /**
     * Bridges the HTTP callbacks to a MerpAppServiceListener; subclasses only supply parseResponse
     * for the concrete response type.
     */
    public static abstract class MerpApiResponseListener extends AsyncHttpResponseHandler {

        /**
         * May be null, in which case every response, success or failure, is dropped without being
         * parsed.
         */
        private MerpAppServiceListener mListener = null;

        public MerpApiResponseListener(MerpAppServiceListener listener) {
            this.mListener = listener;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            if (mListener != null) {
                // Decodes with the platform default charset.
                final String content = new String(responseBody);

                Log.d("mERP", "MerpAppService response: " + content);
                // Catching Throwable means a parse error and an exception thrown from the caller's
                // own success handler both end in fail, after the raw body is logged as an
                // API_ERROR event.
                try {
                    BaseResponse<?> baseResponse = parseResponse(content);
                    mListener.success(baseResponse);
                } catch (Throwable e) {
                    AnalyticsUtil.shared().logEvent("API_ERROR", "MERPAPP.COM", content);
                    mListener.fail();
                }
            }
        }

        /**
         * Must return the deserialized body or throw; throwing routes the call to fail.
         */
        public abstract BaseResponse<?> parseResponse(String content);

        /**
         * Status code, body and error are discarded, so callers cannot tell a network failure from
         * an HTTP error.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            if (mListener != null) {
                mListener.fail();
            }
        }


    }
}
