/*
 * Shows a progress dialog, then on the background thread reloads the session, the module list and
 * the translations for the session's locale, clears the view cache and imports the menu,
 * publishing a message before each step. Each handler stores its result in an atomic holder that
 * doInBackground reads right after the call, so the order matters: the locale comes from the
 * session stored in the first step, and the translations request uses the module list from the
 * second. The dialog is hidden on both completion and cancellation.
 */
package com.bririzo.merp.remote.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.bririzo.merp.R;
import com.bririzo.merp.orm.UserService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.ErpSession;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.ErpSessionInfoResponse;
import com.bririzo.merp.remote.dto.response.ErpStringListResponse;
import com.bririzo.merp.remote.dto.response.model.Translation;
import com.bririzo.merp.ui.home.MenuUtil;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.LoadHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reloads what depends on the user's language after the server asked the client to reload (the
 * user changed preferences): the session and its user context, the translations, and the menu,
 * whose names are translated. Cached views are dropped. The listener gets onSuccess(true) when
 * the session and menu were reloaded, otherwise onFail.
 */
public class UpdateLocaleTask extends AsyncTask<Void, String, Boolean> {

    /**
     * Used for the progress strings, the dialog and storing translations, and held for the whole
     * life of the task.
     */
    private final Context mContext;
    private final LoadHelper.LoadListener mListener;
    /**
     * Created in onPreExecute on the UI thread, updated by onProgressUpdate and hidden in
     * onPostExecute or onCancelled.
     */
    private ProgressDialog mDialog;

    public UpdateLocaleTask(Context context, LoadHelper.LoadListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mDialog = DialogUtil.showProgress(R.string.update_locale_progress, mContext);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        final ErpService service = ErpService.getInstance();
        // Set only by onSuccess for a valid user; a failed call or a missing user leaves it false,
        // and the task then returns false before any other request.
        final AtomicBoolean sessionLoaded = new AtomicBoolean(false);

        publishProgress(mContext.getString(R.string.progress_load_init_session));
        service.getAuthService().getSessionInfo(false, new JsonResponseHandler<ErpSessionInfoResponse>(true) {
            @Override
            public void onSuccess(ErpSessionInfoResponse response) {
                ErpSession session = new ErpSession(response.getResult());
                // A null user id or one below 1, such as 0, means no logged-in user, so the
                // current session is left in place.
                if (session.getUserId() == null || session.getUserId() < 1) {
                    return;
                }
                service.setSession(session);
                sessionLoaded.set(true);
            }
        });
        if (!sessionLoaded.get()) {
            return false;
        }

        publishProgress(mContext.getString(R.string.progress_load_modules));
        // Starts as an empty list, so if the module request fails or returns no result,
        // translations are still requested with no modules.
        final AtomicReference<List<String>> modules = new AtomicReference<List<String>>(new ArrayList<String>());
        service.getMenuService().loadModules(new JsonResponseHandler<ErpStringListResponse>(true) {
            @Override
            public void onSuccess(ErpStringListResponse response) {
                if (response.getResult() != null) {
                    modules.set(response.getResult());
                }
            }
        }, false);

        publishProgress(mContext.getString(R.string.progress_load_translations));
        // Reads the session stored in the first step, which is why that step must succeed before
        // this one runs.
        final String locale = service.getSession().getUserLocale();
        service.getAuthService().loadTranslations(locale, modules.get(),
                new JsonResponseHandler<ErpGenericResponse<Translation>>(true) {
                    @Override
                    public void onSuccess(ErpGenericResponse<Translation> response) {
                        if (response.result != null) {
                            // Only a non-null result is stored; on failure storeTranslation is not
                            // called and the task goes on.
                            UserService.storeTranslation(mContext, locale, response.result);
                        }
                    }
                }, false);

        CacheDataHelper.getInstance().clear();
        publishProgress(mContext.getString(R.string.progress_load_menu));
        // The task's result is the menu import alone: a failed module or translation request does
        // not turn it into a failure.
        return MenuUtil.importMenu();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Only the first published message is shown.
        if (values != null && values.length > 0) {
            DialogUtil.setMessage(mDialog, values[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        DialogUtil.hideDialog(mDialog);
        // Checks for null before unboxing, so a null result reports failure.
        if (result != null && result) {
            mListener.onSuccess(true);
        } else {
            mListener.onFail();
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
        DialogUtil.hideDialog(mDialog);
        // AsyncTask calls either onPostExecute or onCancelled, so the listener hears one outcome
        // and the dialog is hidden either way.
        mListener.onFail();
    }
}
