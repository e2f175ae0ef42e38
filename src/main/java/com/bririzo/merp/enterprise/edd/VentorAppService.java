/*
 * Wraps the licensing server's HTTP API in a process-wide singleton. init builds one Retrofit
 * client and the static APIService and stores the context; it must run before shared() or any
 * request method. Each request sends an action name with the product id saved in
 * VentorLicensePreference. The license calls also add the device note, a device name built from
 * the manufacturer and model, and a UTC timestamp. Replies reach the caller's listener
 * asynchronously on the main thread as success or fail. getAllProduct fetches and stores the
 * product id that later requests read through getItemKey.
 */
package com.bririzo.merp.enterprise.edd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.bririzo.merp.BuildConfig;
import com.bririzo.merp.R;
import com.bririzo.merp.enterprise.VentorLicensePreference;
import com.bririzo.merp.enterprise.edd.response.ActivateLicense;
import com.bririzo.merp.enterprise.edd.response.CheckVersion;
import com.bririzo.merp.enterprise.edd.response.ProductItem;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.Logger;
import com.bririzo.merp.util.ValueHelper;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import okhttp3.HttpUrl;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class VentorAppService {
    /**
     * Holds the context given to init, which VentorApplication.onCreate passes as the Application
     * itself, so mContext lives as long as the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static VentorAppService INSTANCE;

    private static final String SERVER_HOST = "https://licensing.example";

    private static final String PARAM_EDD_ACTION = "edd_action";
    private static final String PARAM_ITEM_ID = "item_id";
    private static final String PARAM_LICENSE = "license";
    private static final String PARAM_URL = "url";
    private static final String PARAM_DEVICE_NOTE = "device_note";
    private static final String PARAM_DEVICE_NAME = "device_name";
    private static final String PARAM_PACKAGE_NAME = "package_name";
    private static final String PARAM_LAST_LOGIN_DATE = "last_login_date";

    private static final String ACTIVATE_LICENSE = "activate_license";
    private static final String DEACTIVATE_LICENSE = "deactivate_license";
    private static final String CHECK_LICENSE = "check_license";
    private static final String GET_VERSION = "get_version";
    private static final String GET_PRODUCT_ID = "wp-json/ventorapp/v1/products";

    /**
     * Shared by every caller and replaced on each call to init.
     */
    private static APIService service;
    private Context mContext;

    public interface APIService {
        @GET(".")
        Call<CheckVersion> requestVersion(
                @Query("edd_action") String edd_action,
                @Query("item_id") int item_id,
                @Query("license") String licence,
                @Query("url") String url);

        @GET(".")
        Call<ActivateLicense> request(
                @Query("edd_action") String edd_action,
                @Query("item_id") int item_id,
                @Query("license") String licence,
                @Query("url") String url,
                @Query("device_note") String device_note,
                @Query("device_name") String device_name,
                @Query("last_login_date") String last_login_date
        );

        @GET(".")
        Call<ActivateLicense> checkSubscription(
                @Query("edd_action") String edd_action,
                @Query("item_id") int item_id,
                @Query("url") String url,
                @Query("device_note") String device_note,
                @Query("device_name") String device_name,
                @Query("last_login_date") String last_login_date
        );

        /**
         * Product lookup is the only form POST. It goes to a path relative to the base URL and
         * sends the package name as a form field.
         */
        @FormUrlEncoded
        @POST(GET_PRODUCT_ID)
        Call<ProductItem> getProductId(@Field("package_name") String package_name);
    }

    public interface UpdateListener {
        /**
         * Called when the server has returned version info
         *
         * @param response Server response
         */
        void onSuccess(CheckVersion response);

        /**
         * Called when the version check finishes
         */
        void finish(boolean success);
    }


    /**
     * The base URL can be overridden with the merp.licence.url system property. An override that
     * has a path must end with "/", or Retrofit's builder throws.
     */
    public static void init(Context context) {
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("merp.licence.url", SERVER_HOST))
                .addConverterFactory(GsonCustomConverterFactory.create())
                // Replies reach the listeners on the main thread (they show toasts and dialogs).
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();

        service = retrofit.create(APIService.class);
        // INSTANCE is created only after service exists, so shared() cannot hand out an instance
        // without a client; calling init again replaces both.
        INSTANCE = new VentorAppService();
        INSTANCE.mContext = context;
    }

    // Drops the query, which carries the license key, from logged URLs.
    private static String urlWithoutQuery(HttpUrl url) {
        // For example, base/?edd_action=check_license&license=KEY is logged as base/: the path is
        // kept and all query parameters are removed.
        return url.newBuilder().query(null).build().toString();
    }


    /**
     * When ValueHelper.isEmpty reports the key empty, the check goes through checkSubscription,
     * which sends no license parameter; otherwise request is called with the key. Both paths use
     * the CHECK_LICENSE action and share one callback, so the listener sees identical handling.
     */
    public void checkSubscriptionStatus(String url,
                                        String licence_Key,
                                        final EddLicensingManager.VentorAppServiceListener listener) {
        Logger.d("mERP", "Remote call: checkSubscriptionStatus for device: " + url);

        Callback<ActivateLicense> callback = new Callback<ActivateLicense>() {
            @Override
            public void onResponse(Call<ActivateLicense> call, Response<ActivateLicense> response) {
                Logger.d("mERP", "Url: " + urlWithoutQuery(response.raw().request().url()));
                // Retrofit gives a null body for non-2xx replies, so those reach the listener as
                // the generic load-failure string. Network and parsing errors arrive in onFailure
                // with the exception message, which may be null.
                if (response.body() != null) {
                    listener.success(response.body());
                } else {
                    listener.fail(mContext.getString(R.string.message_failed_to_load));
                }
            }

            @Override
            public void onFailure(Call<ActivateLicense> call, Throwable t) {
                Logger.d("mERP", "onFailure Url: " + urlWithoutQuery(call.request().url()));
                listener.fail(t.getMessage());
            }
        };

        String deviceNote = ErpPreference.getDeviceNote(mContext);
        // For example, manufacturer "Maker" and model "TC 52" give "Maker_TC_52". The single-space
        // pattern replaces only spaces, not other whitespace.
        String deviceName = android.os.Build.MANUFACTURER + "_" + android.os.Build.MODEL;
        deviceName = deviceName.replaceAll(" ", "_");
        if (ValueHelper.isEmpty(licence_Key)) {
            Call<ActivateLicense> request = service.checkSubscription(
                    CHECK_LICENSE,
                    getItemKey(),
                    url,
                    deviceNote,
                    deviceName,
                    getDateTimeIso8601());
            request.enqueue(callback);
            return;
        }
        Call<ActivateLicense> request = service.request(
                CHECK_LICENSE,
                getItemKey(),
                licence_Key,
                url,
                deviceNote,
                deviceName,
                getDateTimeIso8601()
        );
        request.enqueue(callback);
    }

    /**
     * Uses the same request endpoint as the keyed license check and differs only in the
     * ACTIVATE_LICENSE action value.
     */
    public void activateLicense(String url, String licence_key, final EddLicensingManager.VentorAppServiceListener listener) {
        Logger.d("mERP", "Remote call: activateLicense");
        String deviceNote = ErpPreference.getDeviceNote(mContext);
        String deviceName = android.os.Build.MANUFACTURER + "_" + android.os.Build.MODEL;
        deviceName = deviceName.replaceAll(" ", "_");
        Call<ActivateLicense> request = service.request(
                ACTIVATE_LICENSE,
                getItemKey(),
                licence_key,
                url,
                deviceNote,
                deviceName,
                getDateTimeIso8601()
        );
        request.enqueue(new Callback<ActivateLicense>() {
            @Override
            public void onResponse(Call<ActivateLicense> call, Response<ActivateLicense> response) {
                Logger.d("mERP", "onResponse Url: " + urlWithoutQuery(call.request().url()));
                if (response.body() != null) {
                    listener.success(response.body());
                } else {
                    listener.fail(mContext.getString(R.string.message_failed_to_load));
                }
            }

            @Override
            public void onFailure(Call<ActivateLicense> call, Throwable t) {
                Logger.d("mERP", "onFailure Url: " + urlWithoutQuery(call.request().url()));
                Logger.d("mERP", "onFailure: " + t.toString());
                listener.fail(t.getMessage());
            }
        });
    }

    public void getVersion(String url, String licence_key, final EddLicensingManager.CheckVersionListener listener) {
        Logger.d("mERP", "Remote call: getVersion");

        // The version query carries no device fields, only action, product id, key and url.
        Call<CheckVersion> request = service.requestVersion(
                GET_VERSION,
                getItemKey(),
                licence_key,
                url);
        request.enqueue(new Callback<CheckVersion>() {
            @Override
            public void onResponse(Call<CheckVersion> call, Response<CheckVersion> response) {
                Logger.d("mERP", "onResponse Url: " + urlWithoutQuery(call.request().url()));
                if (response.body() != null) {
                    listener.success(response.body());
                } else {
                    listener.fail(mContext.getString(R.string.message_failed_to_load));
                }
            }

            @Override
            public void onFailure(Call<CheckVersion> call, Throwable t) {
                Logger.d("mERP", "onFailure Url: " + urlWithoutQuery(call.request().url()));
                Logger.d("mERP", "onFailure: " + t.toString());
                listener.fail(t.getMessage());
            }
        });
    }

    /**
     * Reads the stored product id on every call, so requests sent after a new getAllProduct result
     * use the new id.
     */
    private int getItemKey() {
        return VentorLicensePreference.getProductId(mContext);
    }

    private String getDateTimeIso8601() {
        // With ZoneOffset.UTC the string ends in Z and has no bracketed zone, so
        // yyyy-MM-ddTHH:mm:ss.SSSZ becomes yyyy-MM-dd HH:mm:ss.SSS. The length of the fraction
        // follows the clock's precision; it is omitted when zero, and when seconds are zero as
        // well only HH:mm is printed.
        return ZonedDateTime.now(ZoneOffset.UTC).toString().replace("T", " ").replace("Z", "");
    }

    /**
     * Logs nothing, and a null body is reported to the listener with an empty message instead of
     * the resource string used by the other calls.
     */
    public void deactivateLicense(String url, String licence_key, EddLicensingManager.VentorAppServiceListener listener) {
        String deviceNote = ErpPreference.getDeviceNote(mContext);
        String deviceName = android.os.Build.MANUFACTURER + "_" + android.os.Build.MODEL;
        deviceName = deviceName.replaceAll(" ", "_");
        Call<ActivateLicense> request = service.request(
                DEACTIVATE_LICENSE,
                getItemKey(),
                licence_key,
                url,
                deviceNote,
                deviceName,
                getDateTimeIso8601()
        );
        request.enqueue(new Callback<ActivateLicense>() {
            @Override
            public void onResponse(Call<ActivateLicense> call, Response<ActivateLicense> response) {
                if (response.body() != null) {
                    listener.success(response.body());
                } else {
                    listener.fail("");
                }
            }

            @Override
            public void onFailure(Call<ActivateLicense> call, Throwable t) {
                listener.fail(t.getMessage());
            }
        });
    }

    /**
     * Throws IllegalStateException until init has run; after that it returns the instance made by
     * the latest init.
     */
    public static VentorAppService shared() {
        if (INSTANCE == null) {
            throw new IllegalStateException("VentorAppService not initialized. Did you forget call init(context)?");
        }
        return INSTANCE;
    }

    public void getAllProduct(EddLicensingManager.ProductIdListener listener) {
        // The lookup is keyed by BuildConfig.APPLICATION_ID, not by the package name reported at
        // runtime.
        Call<ProductItem> request = service.getProductId(BuildConfig.APPLICATION_ID);
        request.enqueue(new Callback<ProductItem>() {
            @Override
            public void onResponse(Call<ProductItem> call, Response<ProductItem> response) {
                // A reply counts as valid only with a non-null package name and an id above 0. The
                // id is saved before success is signalled, so the listener can already read it
                // through getItemKey.
                if (response.body() != null && response.body().getPackageName() != null && response.body().getId() > 0) {
                    VentorLicensePreference.setProductId(mContext, response.body().getId());
                    listener.success();
                } else {
                    // The listener hears of the failure before the stored id is reset, so it can
                    // still see the previous id; network failures below leave the stored id
                    // untouched.
                    listener.fail(mContext.getString(R.string.toast_not_valid_product));
                    VentorLicensePreference.resetProductId(mContext);
                }
            }

            @Override
            public void onFailure(Call<ProductItem> call, Throwable t) {
                // When the exception has a message, it is formatted into the server-error string;
                // otherwise a fixed loading-error string is used.
                if (!ValueHelper.isEmpty(t.getMessage())) {
                    listener.fail(mContext.getString(R.string.server_error_format, t.getMessage()));
                } else {
                    listener.fail(mContext.getString(R.string.loading_product_error));
                }
            }
        });
    }
}
