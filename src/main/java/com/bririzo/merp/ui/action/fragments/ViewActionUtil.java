/*
 * Static helpers for record actions started from a view. Deleting a record goes through a
 * confirmation dialog. It then calls the data service's unlinkModel behind a progress dialog and
 * notifies the caller only when the server answers true. Editing builds an EditModelActivity
 * intent and starts it for a result, so the calling activity receives REQUEST_CODE_EDIT when the
 * editor closes.
 */
package com.bririzo.merp.ui.action.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.ActiveActionContext;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.EditModelActivity;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.form.FormViewBuilder;
import com.bririzo.merp.util.AnalyticsUtil;

public class ViewActionUtil {

    public static void showDeleteModelDialog(Context context, ErpId id, String model, ViewActionCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(null);
        builder.setMessage(R.string.message_remove_object);
        // The cancel button has no listener, so it only closes the dialog and nothing is deleted.
        builder.setNegativeButton(R.string.cancel, null);

        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The confirmation is closed before the request starts, so the progress dialog
                // shown by deleteModel does not stack on top of it.
                dialog.dismiss();
                deleteModel(context, id, model, callback);
            }
        });

        builder.create().show();

    }

    /**
     * The callback may be null. It runs only when the server's boolean result is true, so a false
     * answer closes the progress dialog without notifying the caller.
     */
    private static void deleteModel(final Context context, ErpId id, String model, final ViewActionCallback callback) {
        AnalyticsUtil.shared().logEvent("BEHAVIOR", "Delete Record", "Delete record: " + model);

        final ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_unlink_model, context);
        ErpService.getInstance().getDataService().unlinkModel(id, model, new JsonResponseHandler<ErpBooleanResponse>() {
            @Override
            public void onSuccess(ErpBooleanResponse response) {
                if (response.isResult() && callback != null) {
                    callback.execute();
                }
            }

            // Dismissal happens in onFinish rather than onSuccess, so it does not depend on the
            // result being true.
            @Override
            public void onFinish() {
                super.onFinish();
                dialog.dismiss();
            }

            @Override

            public void publishProgress(float progress) {
                dialog.setMessage(context.getString(R.string.progress_unlink_model_format, progress));
            }
        });
    }

    public static void editModel(Activity activity, boolean isNewWindow, ErpId id, String resourceModel, ActiveActionContext
            actionContext, ErpRecord record, ErpRecord parentRecord, FormViewBuilder builder, int activeTabId) {
        // actionContext must be non-null, because its createContext() result is passed to the
        // editor.
        Intent intent = EditModelActivity.newInstance(activity, id, resourceModel, record, parentRecord,
                builder, actionContext.createContext(), false);

        // The active tab and the new-window flag travel as extras alongside what newInstance puts
        // in the intent.
        intent.putExtra("EXTRA_ACTIVE_TAB", activeTabId);
        intent.putExtra("EXTRA_IS_NEW_WINDOW", isNewWindow);
        activity.startActivityForResult(intent, EditModelActivity.REQUEST_CODE_EDIT);
    }

    /**
     * Single-method callback run after a confirmed and successful delete.
     */
    public  interface ViewActionCallback {
        void execute();
    }
}
