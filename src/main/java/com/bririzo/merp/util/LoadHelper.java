package com.bririzo.merp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.widget.Toast;

import com.bririzo.merp.R;
import com.bririzo.merp.VentorApplication;
import com.bririzo.merp.model.action.ActionUtil;
import com.bririzo.merp.model.action.ActiveActionContext;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.ErpSession;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.remote.dto.response.model.ErpVersionInfo;
import com.bririzo.merp.remote.tasks.AuthSaasTask;
import com.bririzo.merp.remote.v6.ErpV6DataService;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.bririzo.merp.ui.saas.model.SaasInstance;

import java.util.HashMap;
import java.util.Locale;

/**
 * Static helpers around the session and actions: log out, clean the session, open the home or
 * login screen, load and run menu, button and preference actions, log into online instances.
 */
public final class LoadHelper {

    private static final String TAG = "LoadHelper";

    private LoadHelper() {
    }

    /**
     * Outcome of a load.
     */
    public interface LoadListener {
        void onSuccess(Object result);

        void onFail();
    }

    /**
     * Outcome of loading an action.
     */
    public interface ActionLoadListener {
        /**
         * @return true when the listener showed the action itself; false to let it run as usual.
         */
        boolean onSuccess(BaseAction action);

        void onFail();
    }

    // ------------------------------------------------------------------ session

    /**
     * Ends the session on the server, then forgets it here (session, cookies, active user,
     * cached views) and shows the login screen as a new task.
     */
    public static void cleanSessionAndLogout(Context context) {
        final Context appContext = context.getApplicationContext();
        ErpService service = ErpService.getInstance();
        if (ValueHelper.isEmpty(service.getSession().getSessionId())) {
            finishLogout(appContext);
            return;
        }
        try {
            service.getAuthService().logout(new JsonResponseHandler<ErpBaseResponse>(true) {
                @Override
                public void onSuccess(ErpBaseResponse response) {
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    finishLogout(appContext);
                }
            });
        } catch (RuntimeException e) {
            Logger.e(TAG, "Logout request failed", e);
            finishLogout(appContext);
        }
    }

    private static void finishLogout(Context context) {
        cleanSession(context);
        ErpPreference.setActiveUserHash(context, null);
        openLoginScreen(context);
    }

    /**
     * Forgets the session here (session, cookies, cached views); the active user stays.
     */
    public static void cleanSession(Context context) {
        ErpService.getInstance().clearSession();
        CacheDataHelper.getInstance().clear();
    }

    /**
     * Opens the login screen as a new task, closing every other screen.
     */
    public static void openLoginScreen(Context context) {
        Intent intent = new Intent(context, SwitchUserActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens this build's home screen as a new task, closing every other screen.
     */
    public static void openClearHomeScreen(Context context) {
        Intent intent = new Intent(context, Config.HOME_ACTIVITY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Tells crash reports which user, server and version the session belongs to.
     */
    public static void applyPostLoginSentryTags(Context context) {
        if (!(context.getApplicationContext() instanceof VentorApplication)) {
            return;
        }
        SentryInitializer sentry = ((VentorApplication) context.getApplicationContext()).getSentryInitializer();
        if (sentry == null || !sentry.isStarted()) {
            return;
        }
        ErpService service = ErpService.getInstance();
        ErpSession session = service.getSession();
        if (session.getUserId() != null) {
            sentry.setUser(String.valueOf(session.getUserId()));
        }
        String serverUrl = ErpPreference.getServerUrl(context);
        if (!ValueHelper.isEmpty(serverUrl)) {
            String host = Uri.parse(serverUrl).getHost();
            sentry.setTag("server", host != null ? host : serverUrl);
        }
        if (!ValueHelper.isEmpty(session.getDb())) {
            sentry.setTag("database", session.getDb());
        }
        ErpVersionInfo version = service.getVersionInfoSilent();
        if (version != null && version.getServerVersion() != null) {
            sentry.setTag("server_version", version.getServerVersion());
        }
    }

    /**
     * True while the device has a network connection.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        Network network = manager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return capabilities == null || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    // ------------------------------------------------------------------ online instances

    /**
     * Logs into the online instance with the stored account and opens its home screen.
     */
    public static void loadSaasInstance(final Activity activity, SaasInstance instance) {
        new AuthSaasTask(activity, instance, new LoadListener() {
            @Override
            public void onSuccess(Object result) {
                openClearHomeScreen(activity);
            }

            @Override
            public void onFail() {
                Toast.makeText(activity, R.string.load_helper_instance_login_failed, Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    // ------------------------------------------------------------------ actions

    /**
     * Loads the action of a menu and runs it, unless the listener shows it itself.
     *
     * @param activeId the record to open the action on; null for none
     * @param listener told about the result; may be null
     */
    public static void callMenuAction(final Context context, ErpId menuId, final ErpId activeId,
                                      final ActionLoadListener listener) {
        ErpService.getInstance().getDataService().loadMenuAction(menuId,
                new JsonResponseHandler<ErpGenericResponse<BaseAction>>() {
                    private boolean mLoaded;

                    @Override
                    public void onSuccess(ErpGenericResponse<BaseAction> response) {
                        BaseAction action = response != null ? response.result : null;
                        if (action == null) {
                            return;
                        }
                        mLoaded = true;
                        if (listener != null && listener.onSuccess(action)) {
                            return;
                        }
                        ErpRecord activeRecord = null;
                        ActiveActionContext actionContext = new ActiveActionContext();
                        if (!ValueHelper.isEmpty(activeId)) {
                            activeRecord = new ErpRecord();
                            activeRecord.put(ErpRecord.FIELD_ID, activeId);
                            actionContext = new ActiveActionContext(activeId, null, ActionUtil.getContext(action));
                        }
                        ActionUtil.executeAction(context, action, activeRecord, actionContext);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (!mLoaded) {
                            if (listener != null) {
                                listener.onFail();
                            } else {
                                Toast.makeText(context, R.string.load_helper_action_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Loads (or runs, when run is true) the action behind a form button.
     */
    public static void runBtnAction(ErpId actionId, HashMap<String, Object> context, HashMap<String, Object> extraParams,
                                    JsonResponseHandler<ErpGenericResponse<BaseAction>> handler, boolean run) {
        ErpDataService dataService = ErpService.getInstance().getDataService();
        if (dataService instanceof ErpV6DataService) {
            ((ErpV6DataService) dataService).loadBtnAction(actionId, context, extraParams, handler, run);
        } else {
            dataService.loadAction(actionId, context, extraParams, handler, run, true);
        }
    }

    /**
     * Loads (or runs) the action of the user's preferences. The listener gets the
     * ErpGenericResponse whose result is the action.
     */
    public static void runPreferenceAction(Context context, ErpId actionId, boolean run, final LoadListener listener) {
        JsonResponseHandler<ErpGenericResponse<BaseAction>> handler = new JsonResponseHandler<ErpGenericResponse<BaseAction>>() {
            private boolean mLoaded;

            @Override
            public void onSuccess(ErpGenericResponse<BaseAction> response) {
                mLoaded = true;
                listener.onSuccess(response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (!mLoaded) {
                    listener.onFail();
                }
            }
        };
        ErpDataService dataService = ErpService.getInstance().getDataService();
        if (dataService instanceof ErpV6DataService) {
            ((ErpV6DataService) dataService).loadPreferenceAction(actionId, handler, run);
        } else {
            dataService.loadAction(actionId, null, null, handler, run, true);
        }
    }

    /**
     * URL of the avatar of a record (partner or user) on the server.
     */
    public static String profileUrl(Context context, String model, ErpId id) {
        String server = ErpPreference.getServerUrl(context);
        if (server == null) {
            server = "";
        }
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        String recordId = id != null && id.getData() != null ? Uri.encode(String.valueOf(id.getData())) : "";
        ErpService service = ErpService.getInstance();
        if (service.isV13AndHigher()) {
            return String.format(Locale.US, "%s/web/image?model=%s&id=%s&field=image_128", server, model, recordId);
        }
        if (service.isV11AndHigher()) {
            return String.format(Locale.US, "%s/web/image?model=%s&id=%s&field=image_small", server, model, recordId);
        }
        return String.format(Locale.US, "%s/web/binary/image?model=%s&id=%s&field=image_small", server, model, recordId);
    }
}
