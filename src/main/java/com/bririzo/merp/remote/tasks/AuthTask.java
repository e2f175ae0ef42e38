package com.bririzo.merp.remote.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bririzo.merp.BuildConfig;
import com.bririzo.merp.R;
import com.bririzo.merp.orm.UserService;
import com.bririzo.merp.orm.entity.UserAccountEntity;
import com.bririzo.merp.remote.ConnectionFailure;
import com.bririzo.merp.remote.ERPBaseService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.ErpSession;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.ErpSessionInfoResponse;
import com.bririzo.merp.remote.dto.response.ErpStringListResponse;
import com.bririzo.merp.remote.dto.response.model.ErpVersionInfo;
import com.bririzo.merp.remote.dto.response.model.Translation;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.LoadHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Logs in to a database of a server with a login and password: reads the server version, opens the
 * session, stores the session, the account and the active user, then reads the installed modules
 * and the user's translations. The listener gets onSuccess(true) when the user is logged in,
 * otherwise onFail; on failure the server URL and session in force before are put back.
 */
public class AuthTask extends AsyncTask<Void, String, Boolean> {

    private final Context mContext;
    private final boolean mShowProgress;
    private final String mServerUri;
    private final String mDatabase;
    private final String mUserName;
    private final String mPassword;
    private final LoadHelper.LoadListener mListener;

    private ProgressDialog mDialog;
    private String mErrorMessage;

    private String mPreviousServerUrl;
    private ErpSession mPreviousSession;
    private ErpVersionInfo mPreviousVersion;

    /**
     * @param context      context; an activity to show the progress dialog on
     * @param showProgress true to show a progress dialog with each step and a toast with the reason
     *                     of a failure; false to run quietly (the caller reports failures)
     * @param serverUri    server address, for example "https://erp.example.com"
     * @param db           database name
     * @param user         login
     * @param password     password
     * @param listener     told of the outcome on the main thread
     */
    public AuthTask(Context context, boolean showProgress, String serverUri, String db, String user, String password,
                    LoadHelper.LoadListener listener) {
        mContext = context;
        mShowProgress = showProgress;
        mServerUri = ERPBaseService.trimUrl(serverUri);
        mDatabase = db;
        mUserName = user;
        mPassword = password;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mShowProgress) {
            mDialog = DialogUtil.showProgress(R.string.progress_login, mContext);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (isEmpty(mServerUri) || isEmpty(mDatabase) || isEmpty(mUserName) || mPassword == null) {
            mErrorMessage = mContext.getString(R.string.auth_error_missing_data);
            return false;
        }
        ErpService service = ErpService.getInstance();
        mPreviousServerUrl = ErpPreference.getServerUrl(mContext);
        mPreviousSession = service.getSession();
        mPreviousVersion = service.getVersionInfo();

        ErpPreference.setServerUrl(mServerUri, mContext);

        if (!loadVersion(service) || !login(service)) {
            restorePrevious(service);
            return false;
        }

        UserAccountEntity account = UserService.storeUserAccount(mContext, mServerUri, mDatabase, mUserName, mPassword);
        if (account == null) {
            mErrorMessage = mContext.getString(R.string.auth_error_failed);
            restorePrevious(service);
            return false;
        }
        ErpPreference.setActiveUserHash(mContext, account.getUUID());
        // A login made by this version needs no forced re-login for an older version's data
        // (WarehouseHomeActivity logs out once while the stored version code is below 207).
        ErpPreference.storeVersionCode(mContext, BuildConfig.VERSION_CODE);

        List<String> modules = loadModules(service);
        loadTranslations(service, modules);
        return true;
    }

    /**
     * Reads the server version; it picks the services used for the login and after.
     */
    private boolean loadVersion(ErpService service) {
        publishProgress(mContext.getString(R.string.progress_load_server_info));
        final AtomicReference<ErpVersionInfo> version = new AtomicReference<>();
        service.getAuthService().getServerVersion(new SilentHandler<ErpGenericResponse<ErpVersionInfo>>() {
            @Override
            public void onSuccess(ErpGenericResponse<ErpVersionInfo> response) {
                version.set(response.result);
            }

            @Override
            public void publishProgress(float progress) {
                AuthTask.this.publishProgress(mContext.getString(R.string.progress_load_server_info_format, progress));
            }
        }, false);
        if (version.get() == null) {
            return false;
        }
        service.setVersionInfo(version.get());
        return true;
    }

    /**
     * Opens the session; a reply without a user means a wrong login or password.
     */
    private boolean login(ErpService service) {
        publishProgress(mContext.getString(R.string.progress_load_init_session));
        final AtomicReference<ErpSession> session = new AtomicReference<>();
        service.getAuthService().login(mDatabase, mUserName, mPassword, new SilentHandler<ErpSessionInfoResponse>() {
            @Override
            public void onSuccess(ErpSessionInfoResponse response) {
                session.set(new ErpSession(response.getResult()));
            }

            @Override
            public void publishProgress(float progress) {
                AuthTask.this.publishProgress(mContext.getString(R.string.progress_load_init_session_format, progress));
            }
        }, false);

        ErpSession result = session.get();
        if (result == null) {
            return false;
        }
        if (result.getUserId() == null || result.getUserId() < 1) {
            mErrorMessage = mContext.getString(R.string.auth_error_wrong_login);
            return false;
        }
        if (isEmpty(result.getDb())) {
            result.setDb(mDatabase);
        }
        service.setSession(result);
        return true;
    }

    /**
     * Reads the installed modules; an empty list when they cannot be read.
     */
    private List<String> loadModules(ErpService service) {
        publishProgress(mContext.getString(R.string.progress_load_modules));
        final List<String> modules = new ArrayList<>();
        service.getMenuService().loadModules(new SilentHandler<ErpStringListResponse>() {
            @Override
            public void onSuccess(ErpStringListResponse response) {
                if (response.getResult() != null) {
                    modules.addAll(response.getResult());
                }
            }

            @Override
            public void publishProgress(float progress) {
                AuthTask.this.publishProgress(mContext.getString(R.string.progress_load_modules_format, progress));
            }
        }, false);
        return modules;
    }

    /**
     * Reads and stores the user's translations; the login does not depend on them.
     */
    private void loadTranslations(ErpService service, List<String> modules) {
        publishProgress(mContext.getString(R.string.progress_load_translations));
        final String locale = service.getSession().getUserLocale();
        service.getAuthService().loadTranslations(locale, modules, new SilentHandler<ErpGenericResponse<Translation>>() {
            @Override
            public void onSuccess(ErpGenericResponse<Translation> response) {
                if (response.result != null) {
                    UserService.storeTranslation(mContext, locale, response.result);
                }
            }

            @Override
            public void onFail(ErpBaseResponse response) {
                // Translations are optional: the error is not reported.
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // Translations are optional: the error is not reported.
            }

            @Override
            public void publishProgress(float progress) {
                AuthTask.this.publishProgress(mContext.getString(R.string.progress_load_translations_format, progress));
            }
        }, false);
    }

    private void restorePrevious(ErpService service) {
        ErpPreference.setServerUrl(mPreviousServerUrl, mContext);
        service.setVersionInfo(mPreviousVersion);
        if (mPreviousSession != null && !isEmpty(mPreviousSession.getSessionId())) {
            service.setSession(mPreviousSession);
        } else {
            service.clearSession();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (mDialog != null && values != null && values.length > 0) {
            DialogUtil.setMessage(mDialog, values[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        DialogUtil.hideDialog(mDialog);
        if (result != null && result) {
            mListener.onSuccess(true);
        } else {
            if (mShowProgress) {
                String message = mErrorMessage != null ? mErrorMessage : mContext.getString(R.string.auth_error_failed);
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            }
            mListener.onFail();
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
        DialogUtil.hideDialog(mDialog);
        mListener.onFail();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Handler of one step: no default error UI; the first error is kept for the failure toast.
     */
    private abstract class SilentHandler<T> extends JsonResponseHandler<T> {

        SilentHandler() {
            super(true);
        }

        @Override
        public void onFail(ErpBaseResponse response) {
            super.onFail(response);
            if (mErrorMessage == null && response != null && response.getError() != null) {
                mErrorMessage = response.getError().getErrorMessage();
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            if (mErrorMessage == null) {
                mErrorMessage = mContext.getString(ConnectionFailure.isConnectionFailure(error)
                        ? R.string.auth_error_connection : R.string.auth_error_failed);
            }
        }
    }
}
