/*
 * Runs a message post as a background task. It uploads each attached file, then posts the message
 * with the ids of the uploaded attachments, then can trigger a mail send for the created message.
 * A shared AtomicBoolean carries the outcome between these steps, and each step runs only while it
 * is still true, so one failure stops the rest. Server errors are kept in mError and the new
 * message id in mCreatedMessage. The UI thread reads both after the work ends to choose between
 * success, an error dialog or the failure callback.
 */
package com.bririzo.merp.remote.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpError;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.Attachment;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.action.PostMessageActivity.AttachmentFileHolder;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.util.LoadHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UploadTask extends AsyncTask<Void, Integer, Boolean> {
    private final Context mContext;
    private final String mSubject;
    private final String mBody;
    private final ErpId mModelId;
    private final String mModel;
    private final ErpId mParentId;
    private final ArrayList<Long> mRecipients;
    private final ArrayList<AttachmentFileHolder> mAttachments;
    private final LoadHelper.LoadListener mListener;
    private final boolean mNotify;
    /**
     * Created in onPreExecute and hidden in onPostExecute or onCancelled; onProgressUpdate changes
     * its message.
     */
    private ProgressDialog mDialog;
    private final String mType;
    private String mSubType;
    private String mContentType;
    /**
     * Holds the last error returned by the server from any step; when set, a failed run shows it
     * instead of calling the listener's onFail.
     */
    private ErpError mError;
    /**
     * Filled only by a successful postMessage and null otherwise, which also keeps notifyByMail
     * from running.
     */
    private ErpId mCreatedMessage = null;

    public UploadTask(Context context, String subject, String body, ErpId modelId,
                      String model, ErpId parentId, ArrayList<Long> recipients,
                      ArrayList<AttachmentFileHolder> attachments, boolean notify,
                      String type, String subType, String contentType,
                      LoadHelper.LoadListener listener){
        mContext = context;
        mSubject = subject;
        mBody = body;
        mModelId = modelId;
        mModel = model;
        mParentId = parentId;
        mRecipients = recipients;
        mAttachments = attachments;
        mNotify = notify;
        mType = type;
        mSubType = subType;
        mContentType = contentType;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mDialog = DialogUtil.showProgress(R.string.progress_loading, mContext);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Starts true, so an empty attachment list goes straight to posting; each handler
        // overwrites it with the outcome of its call.
        final AtomicBoolean result = new AtomicBoolean(true);
        final ArrayList<Attachment> attachments = new ArrayList<>();
        try {
            for (AttachmentFileHolder attachment : mAttachments) {
                // After one upload fails, the loop keeps iterating but skips the remaining files:
                // with three files and the second failing, the third is never sent.
                if (result.get()) {
                    uploadFile(attachment, result, attachments);
                }
            }
        } catch (Throwable e) {
            // Any exception thrown while uploading counts as a failure, so the message is not
            // posted.
            result.set(false);
        }
        // The flag is read right after each call returns, so a step counts only if its handler has
        // already run by then.
        if (result.get()) {
            postMessage(attachments, result);
        }
        if (mNotify && result.get() && mCreatedMessage != null) {
            notifyByMail(result);
        }
        return result.get();
    }

    private void notifyByMail(final AtomicBoolean result) {
        List<ErpId> aIds = new ArrayList<>();
        // send_mail is called on the single created message record only.
        aIds.add(mCreatedMessage);
        ErpService.getInstance().getDataService().callButton("mail.compose.message", aIds, "send_mail",
                null, new JsonResponseHandler<ErpGenericResponse<BaseAction>>(true) {
                    @Override
                    public void onSuccess(ErpGenericResponse<BaseAction> response) {
                        result.set(true);
                    }

                    @Override
                    public void onFailure(Throwable e, String responseString) {
                        super.onFailure(e, responseString);
                        result.set(false);
                    }

                    @Override
                    public void onFail(ErpBaseResponse erpError) {
                        super.onFail(erpError);
                        result.set(false);
                        mError = erpError.getError();
                    }
                }, false);
    }

    private void postMessage(List<Attachment> attachments, final AtomicBoolean result) {
        // Only the server ids of the attachments go into the post, not the Attachment objects.
        List<Long> attIds = new ArrayList<Long>();
        for (Attachment attachment : attachments) {
            attIds.add(attachment.getId());
        }
        ErpService.getInstance().getDataService().postMessage(mModelId, mModel, mSubject, mBody, mParentId, attIds,
                mType, mSubType, mContentType, mRecipients,
                new JsonResponseHandler<ErpGenericResponse<ErpId>>() {
                    @Override
                    public void onSuccess(ErpGenericResponse<ErpId> response) {
                        result.set(true);
                        // Stored for the mail notification and handed to the listener on success.
                        mCreatedMessage = response.result;
                    }

                    @Override
                    public void onFailure(Throwable e, String responseString) {
                        super.onFailure(e, responseString);
                        result.set(false);
                    }

                    @Override
                    public void onFail(ErpBaseResponse erpError) {
                        super.onFail(erpError);
                        result.set(false);
                        mError = erpError.getError();
                    }
                }, false);
    }

    private void uploadFile(AttachmentFileHolder attachment, final AtomicBoolean result, final List<Attachment> attachments) {
        ErpService.getInstance().getDataService().uploadFile("mail.compose.message", attachment.getTitle(), attachment.getPath(),
                new JsonResponseHandler<ErpGenericResponse<Attachment>>() {
                    @Override
                    public void onSuccess(ErpGenericResponse<Attachment> response) {
                        // Collected in upload order; postMessage turns these into the attachment
                        // id list.
                        attachments.add(response.result);
                        result.set(true);
                    }

                    @Override
                    public void onFailure(Throwable e, String responseString) {
                        super.onFailure(e, responseString);
                        result.set(false);
                    }

                    @Override
                    public void onFail(ErpBaseResponse erpError) {
                        super.onFail(erpError);
                        result.set(false);
                        mError = erpError.getError();
                    }

                    @Override
                    public void publishProgress(float progress) {
                        super.publishProgress(progress);
                    }
                });
    }
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Guards against an empty varargs call; only the first value is shown.
        if (values != null && values.length > 0) {
            DialogUtil.setMessage(mContext, mDialog, values[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        DialogUtil.hideDialog(mDialog);
        // A null result from doInBackground counts as a failure.
        if (result != null && result) {
            mListener.onSuccess(mCreatedMessage);
        } else if (mError != null) {
            DialogUtil.showErrorMessage(mError);
        } else {
            mListener.onFail();
        }
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        // Cancellation always reports failure to the listener, even if some uploads already went
        // through.
        super.onCancelled(aBoolean);
        DialogUtil.hideDialog(mDialog);
        mListener.onFail();
    }
}
