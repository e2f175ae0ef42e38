/*
 * Downloads one attachment of a mail message into a Mail Attachments subfolder of the download
 * directory. The constructor keeps the message id, the attachment id and the file name.
 * doInBackground sends them as GET parameters to /mail/download_attachment, together with the
 * mail.message model, the download_attachment method name and the session id. The loopj handler
 * writes the response into the file from prepareTmpFile, passes it to replaceTargetFile on success
 * and only logs on failure. The method returns the value of mDownloadedFile at the moment
 * getRequest returns.
 */
package com.bririzo.merp.ui.util.components.m2m;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpId;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * This class is responsible for downloading mail attachments
 */
public class DownloadMailAttachmentTask extends DownloadTask {
    private static final String SAVE_ATTACHMENT = "/mail/download_attachment";

    private ErpId mMessageId;
    private ErpId mAttachmentId;

    /**
     * For more information about the parameters see {@link DownloadTask}
     * @param context displaying context
     * @param messageId mail's id
     * @param filename name of the attachment
     * @param attachmentId attachment's id
     */
    public DownloadMailAttachmentTask(Context context, ErpId messageId,
                                      String filename, ErpId attachmentId) {
        super(context);
        this.mMessageId = messageId;
        this.mFileName = filename;
        mAttachmentId = attachmentId;
    }

    @Override
    public String getDownLoadSubDirectory() {
        File subDir = new File(finalExternalDir, "Mail Attachments");
        // mkdirs also creates any missing parent folders; its result is ignored, so a folder that
        // already exists does not stop the download.
        subDir.mkdirs();
        return subDir.getAbsolutePath();
    }

    @Override
    protected String doInBackground(Void[] voids) {
        final Map<String, String> params = new HashMap<>();
        params.put("model", "mail.message");
        // Both ids must carry non-null data, because toString is called on it directly.
        params.put("id", mMessageId.getData().toString());
        params.put("method", "download_attachment");
        params.put("attachment_id", mAttachmentId.getData().toString());
        params.put("session_id", ErpService.getInstance().getSession().getSessionId());
        FileAsyncHttpResponseHandler rh = new FileAsyncHttpResponseHandler(prepareTmpFile()) {
            @Override
            public void onFailure(final int statusCode, final Header[] headers,
                                  final Throwable throwable, final File file) {
                Log.e("mERP", "not downloaded: " + file, throwable);
            }

            @Override
            public void onSuccess(final int statusCode, final Header[] headers,
                                  final File response) {
                Log.d("mERP", "downloaded: " + response);
                replaceTargetFile(response);
            }
        };
        ErpService.getInstance().getDataService().getRequest(SAVE_ATTACHMENT, params, rh, false);
        return mDownloadedFile;
    }

    @Override
    public int getDialogHeader() {
        return R.string.progress_loading;
    }
}
