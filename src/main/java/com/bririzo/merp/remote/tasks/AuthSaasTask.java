/*
 * Runs the SaaS sign-in as an AsyncTask: get an access token for the chosen instance, log in over
 * OAuth, then load the session, server version, installed modules, translations and menu. Each
 * step is started from the success handler of the step before it. A single AtomicBoolean is handed
 * down that chain and is set true only in loadTranslations, so a step whose handler does not reach
 * the next one leaves the result false. Progress text goes to a dialog shown before the work
 * starts, and the listener gets onSuccess(true) or onFail when the task ends or is cancelled.
 */
package com.bririzo.merp.remote.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.bririzo.merp.R;
import com.bririzo.merp.orm.UserService;
import com.bririzo.merp.orm.entity.SaasEntity;
import com.bririzo.merp.orm.entity.UserAccountEntity;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.ErpSession;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.ErpSessionInfoResponse;
import com.bririzo.merp.remote.dto.response.ErpStringListResponse;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.remote.dto.response.model.ErpVersionInfo;
import com.bririzo.merp.remote.dto.response.model.Translation;
import com.bririzo.merp.ui.home.MenuUtil;
import com.bririzo.merp.ui.saas.model.SaasInfo;
import com.bririzo.merp.ui.saas.model.SaasInstance;
import com.bririzo.merp.ui.saas.remote.SaasService;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.LoadHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class AuthSaasTask extends AsyncTask<Void, String, Boolean> {

    private ProgressDialog mDialog;
    private final UserAccountEntity mActiveUser;
    private final Context mContext;
    private final SaasInstance mInstance;
    private final LoadHelper.LoadListener mListener;
    /**
     * Set by the access-token handler in doInBackground and read by later steps; it stays null if
     * that handler never runs.
     */
    private SaasInfo mUserInfo;

    public AuthSaasTask(Context context, SaasInstance instance, LoadHelper.LoadListener listener) {
        mContext = context;
        mInstance = instance;
        mListener = listener;
        // The active user is read once, on the thread that creates the task.
        mActiveUser = UserService.getUserAccount(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mDialog = DialogUtil.showProgress(R.string.progress_loading, mContext);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Without a signed-in account there is nothing to attach the SaaS record to, so the task
        // fails at once.
        if (mActiveUser == null) {
            return false;
        }
        SaasService saasService = SaasService.shared();
        saasService.requestAccessToken(mInstance, new JsonResponseHandler<ErpGenericResponse<ErpRecord>>(true) {
            @Override
            public void onSuccess(ErpGenericResponse<ErpRecord> result) {
                mUserInfo = new SaasInfo(result.result);
            }
        }, false);

        // The field is checked right after requestAccessToken returns, so only a handler that has
        // already run by then counts as success.
        if (mUserInfo == null) {
            return false;
        }
        ErpService service = ErpService.getInstance();
        // The instance URL is saved as the server URL before any of the login requests below are
        // made.
        ErpPreference.setServerUrl(mInstance.getUrl(), mContext);

        return authenticateOAuth(service);
    }

    private Boolean authenticateOAuth(ErpService service) {
        // This flag is shared by every later step; it starts false and only loadTranslations sets
        // it true.
        final AtomicBoolean loadResult = new AtomicBoolean(false);
        publishProgress(R.string.progress_load_init_session);
        service.getAuthService().loginOauth(mInstance, mUserInfo, new JsonResponseHandler<ErpBaseResponse>(true) {
            @Override
            public void onSuccess(ErpBaseResponse result) {
                loadSession(service, loadResult);
            }
        }, false);

        // Returns whatever the chain set before loginOauth returned; it is false if login failed
        // or its handler had not run.
        return loadResult.get();
    }

    private Boolean loadSession(ErpService service, final AtomicBoolean loadResult) {
        publishProgress(R.string.progress_load_init_session);
        service.getAuthService().getSessionInfo(false, new JsonResponseHandler<ErpSessionInfoResponse>(true) {
            @Override
            public void onSuccess(ErpSessionInfoResponse result) {
                ErpSession session = new ErpSession(result.getResult());
                // A missing user id, or one below 1 such as 0, means no usable session, so the
                // chain stops here with false.
                if (session.getUserId() == null || session.getUserId() < 1) {
                    loadResult.set(false);
                    return;
                }
                // The uuid saved as active comes from the record that
                // UserService.storeSaasInstance returns, not from this new object, so if that call
                // returns an existing row its earlier uuid is kept.
                final SaasEntity instance = new SaasEntity(mInstance, mUserInfo, mActiveUser, UUID.randomUUID().toString());
                SaasEntity stored = UserService.storeSaasInstance(mContext, instance);
                ErpPreference.setActiveSaasHash(mContext, stored.getUUID());
                // The session is set on ErpService before the version and module requests that
                // follow.
                ErpService.getInstance().setSession(session);
                loadVersionInfo(service, loadResult);
            }

            @Override
            public void publishProgress(float progress) {
                // The handler's float progress is formatted into the localized message and passed
                // to the dialog through the task's own publishProgress.
                AuthSaasTask.this.publishProgress(mContext.getString(R.string.progress_load_init_session_format, progress));
            }
        }, false);
        return loadResult.get();
    }

    /**
     * Progress values of this task are Strings, so string resource ids are turned into text here
     * first.
     */
    private void publishProgress(int value) {
        publishProgress(mContext.getString(value));
    }

    private void loadVersionInfo(ErpService service, final AtomicBoolean loadResult) {
        publishProgress(R.string.progress_load_server_info);
        service.getAuthService().getServerVersion(new JsonResponseHandler<ErpGenericResponse<ErpVersionInfo>>(true) {
            @Override
            public void onSuccess(ErpGenericResponse<ErpVersionInfo> result) {
                ErpService.getInstance().setVersionInfo(result.result);
                loadModules(service, loadResult);
            }

            @Override
            public void publishProgress(float progress) {
                AuthSaasTask.this.publishProgress(mContext.getString(R.string.progress_load_server_info_format, progress));
            }
        }, false);
    }

    private void loadModules(ErpService service, final AtomicBoolean loadResult) {
        publishProgress(R.string.progress_load_modules);
        service.getMenuService().loadModules(new JsonResponseHandler<ErpStringListResponse>(true) {
            @Override
            public void onSuccess(ErpStringListResponse result) {
                // The module names returned here decide which translations are requested next.
                loadTranslations(service, result.getResult(), loadResult);
            }

            @Override
            public void publishProgress(float progress) {
                AuthSaasTask.this.publishProgress(mContext.getString(R.string.progress_load_modules_format, progress));
            }
        }, false);
    }

    private void loadTranslations(ErpService service, List<String> modules, final AtomicBoolean loadResult) {
        publishProgress(R.string.progress_load_translations);
        final String userLocale = service.getSession().getUserLocale();
        // When isV13 is true, success is set before the translation request, so the menu import
        // below runs whatever that request returns.
        if (ErpService.getInstance().isV13()) {
            loadResult.set(true);
        }
        service.getAuthService().loadTranslations(userLocale, modules, new JsonResponseHandler<ErpGenericResponse<Translation>>(true) {
            @Override
            public void onSuccess(ErpGenericResponse<Translation> translation) {
                // A null translation result is not stored, but the step still counts as a success.
                if (translation.result != null) {
                    UserService.storeTranslation(mContext, userLocale, translation.result);
                }
                loadResult.set(true);
            }

            @Override
            public void publishProgress(float progress) {
                AuthSaasTask.this.publishProgress(mContext.getString(R.string.progress_load_translations_format, progress));
            }
        }, false);
        // The menu is imported only after a successful translation step, and the boolean that
        // importMenu returns becomes the task's final result.
        if (loadResult.get()) {
            publishProgress(R.string.progress_load_menu);
            loadResult.set(MenuUtil.importMenu());
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Only the first value is shown; an empty call leaves the dialog text unchanged.
        if (!ValueHelper.isEmpty(values)) {
            DialogUtil.setMessage(mDialog, values[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        DialogUtil.hideDialog(mDialog);
        // Both null and false lead to onFail.
        if (result != null && result) {
            mListener.onSuccess(true);
        } else {
            mListener.onFail();
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
        // Cancellation closes the dialog and reports failure, whatever result is passed in.
        DialogUtil.hideDialog(mDialog);
        mListener.onFail();
    }
}
