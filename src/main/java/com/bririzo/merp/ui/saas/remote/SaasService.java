/*
 * Coordinates SaaS instance work for the UI. A lazily created shared instance passes instance
 * listing and access token requests to the data service of ErpService, and converts the returned
 * records into SaasInstance objects. Opening an instance first clears the session, then logs into
 * the owning user account with AuthTask, then authenticates against the instance with
 * AuthSaasTask, and opens a cleared home screen on success. reloadExpiredInstance repeats that
 * sequence for the instance stored as active in preferences, running its callback when there is
 * nothing to reload or loading fails.
 */
package com.bririzo.merp.ui.saas.remote;

import android.content.Context;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.bririzo.merp.R;
import com.bririzo.merp.orm.DatabaseHelper;
import com.bririzo.merp.orm.entity.SaasEntity;
import com.bririzo.merp.orm.entity.UserAccountEntity;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.remote.tasks.AuthSaasTask;
import com.bririzo.merp.remote.tasks.AuthTask;
import com.bririzo.merp.ui.saas.model.SaasInstance;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.LoadHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.List;

public class SaasService {

    private static SaasService INSTANCE;

    private final ErpService mService = ErpService.getInstance();

    private SaasService() {
    }

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static SaasService shared() {
        if (INSTANCE == null) {
            INSTANCE = new SaasService();
        }
        return INSTANCE;
    }

    public static List<SaasInstance> convertRecords(List<ErpRecord> records) {
        List<SaasInstance> result = new ArrayList<>();
        // Each record is wrapped one to one in input order; an empty list gives an empty result.
        for (ErpRecord record : records) {
            result.add(new SaasInstance(record));
        }
        return result;
    }

    /**
     * Defaults to a cancelable request.
     */
    public void loadSaasInstances(JsonResponseHandler<ErpGenericResponse<ArrayList<ErpRecord>>> handler) {
        loadSaasInstances(handler, true);
    }

    public void loadSaasInstances(JsonResponseHandler<ErpGenericResponse<ArrayList<ErpRecord>>> handler, boolean cancelable) {
        mService.getDataService().loadSaasModules(handler, cancelable);
    }

    public void requestAccessToken(SaasInstance instance, JsonResponseHandler<ErpGenericResponse<ErpRecord>> responseHandler) {
        // Defaults to a cancelable request.
        requestAccessToken(instance, responseHandler, true);
    }

    public void requestAccessToken(SaasInstance instance,
                                   JsonResponseHandler<ErpGenericResponse<ErpRecord>> responseHandler,
                                   boolean cancelable) {
        ErpService.getInstance().getDataService().requestSaasAccessToken(instance, responseHandler, cancelable);
    }

    /**
     * Reloads the active saas instance
     *
     * @param context context
     * @param callback callback to be executed when there is nothing to reload or reloading failed
     */
    public void reloadExpiredInstance(final Context context, final Runnable callback) {
        String userHash = ErpPreference.getActiveUserHash(context);
        String saasHash = ErpPreference.getActiveSaasHash(context);
        // The callback is run without a null check here and on the lookup-miss path below, so
        // callers must pass one.
        if (ValueHelper.isEmpty(saasHash) || ValueHelper.isEmpty(userHash)) {
            // No active user or saas instance
            callback.run();
            return;
        }

        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        SaasEntity entity;
        try {
            entity = helper.getSaasDao().findSaasInstance(saasHash);
        } finally {
            // The helper is released right after the lookup, even if the lookup throws, since
            // nothing later in this method needs the database.
            OpenHelperManager.releaseHelper();
        }
        if (entity == null) {
            callback.run();
            return;
        }

        // The callback also serves as the error listener, so it runs if either authentication step
        // fails.
        loadInstance(context, entity, callback);
    }

    public void loadInstance(final Context context, final SaasEntity entity) {
        // With no error listener, failures only show the toast.
        loadInstance(context, entity, null);
    }

    public void loadInstance(final Context context, final SaasEntity entity, final Runnable errorListener) {
        // Runs before either task starts, so the session is cleared even when authentication later
        // fails.
        LoadHelper.cleanSession(context);
        final UserAccountEntity account = entity.getUserAccount();
        new AuthTask(context, false, account.getServerUri(), account.getDatabase(),
                account.getUserName(), account.getPassword(), new LoadHelper.LoadListener() {
            @Override
            public void onSuccess(Object result) {
                // The SaaS step starts only after the user login succeeds, using an instance built
                // from the stored entity.
                new AuthSaasTask(context, entity.createInstance(), new LoadHelper.LoadListener() {
                    @Override
                    public void onSuccess(Object result) {
                        // Any result other than Boolean.TRUE ends silently, with no screen change,
                        // no toast and no error listener.
                        if (Boolean.TRUE.equals(result)) {
                            LoadHelper.openClearHomeScreen(context);
                        }
                    }

                    @Override
                    public void onFail() {
                        Toast.makeText(context, R.string.toast_unable_to_load_saas,
                                Toast.LENGTH_LONG).show();
                        if (errorListener != null) {
                            errorListener.run();
                        }
                    }
                }).execute();
            }

            @Override
            public void onFail() {
                // A failed user login stops the sequence here, so the SaaS task is never started.
                Toast.makeText(context, R.string.toast_unable_to_load_saas, Toast.LENGTH_LONG).show();
                if (errorListener != null) {
                    errorListener.run();
                }
            }
        }).execute();
    }
}
