/*
 * Downloads an attachment's content into a file from doInBackground. The request path depends on
 * the server version: version 9 and later use the content path with the id appended, older ones
 * the save-as path with model, field and id as parameters. The session id is added when known, and
 * the request is sent synchronously with a handler writing to a temporary file; on success
 * replaceTargetFile gets that file, on failure it is deleted. The task then returns
 * mDownloadedFile.
 */
package com.bririzo.merp.ui.util.components.m2m;

import android.content.Context;
import android.util.Log;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.util.ValueHelper;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads the content of an attachment ({@code ir.attachment}): {@code /web/content/<id>} on
 * 9.0 and later, {@code /web/binary/saveas} before.
 */
public class DownloadAttachmentTask extends DownloadTask {
    private static final String CONTENT = "/web/content/";
    private static final String SAVE_BINARY = "/web/binary/saveas";

    private final ErpId mAttachmentId;

    /**
     * For more information about the parameters see {@link DownloadTask}
     * @param context displaying context
     * @param filename name of the attachment, used as the file's name
     * @param attachmentId id of the attachment
     */
    public DownloadAttachmentTask(Context context, String filename, ErpId attachmentId) {
        super(context);
        mAttachmentId = attachmentId;
        // An empty name becomes "attachment_" plus the id, e.g. "attachment_42"; with no id it is
        // just "attachment_".
        mFileName = filename;
        if (ValueHelper.isEmpty(mFileName)) {
            mFileName = "attachment_" + (attachmentId != null ? attachmentId.getData() : "");
        }
    }

    @Override
    public String getDownLoadSubDirectory() {
        // The mkdirs result is ignored, and an existing folder is used as it is.
        File subDir = new File(finalExternalDir, "Attachments");
        subDir.mkdirs();
        return subDir.getAbsolutePath();
    }

    @Override
    protected String doInBackground(Void[] voids) {
        // Without an id no request is sent and the task returns null.
        if (mAttachmentId == null || mAttachmentId.getData() == null) {
            return null;
        }
        ErpService service = ErpService.getInstance();
        final Map<String, String> params = new HashMap<>();
        String path;
        // The content path takes the id in the URL and asks for a download; the save-as path gets
        // everything as parameters.
        if (service.isV9AndHigher()) {
            path = CONTENT + mAttachmentId.getData();
            params.put("download", "true");
        } else {
            path = SAVE_BINARY;
            params.put("model", "ir.attachment");
            params.put("field", "datas");
            params.put("filename_field", "datas_fname");
            params.put("id", String.valueOf(mAttachmentId.getData()));
        }
        String sessionId = service.getSession().getSessionId();
        // The session id is sent only when it is not empty.
        if (!ValueHelper.isEmpty(sessionId)) {
            params.put("session_id", sessionId);
        }
        // The response is written to the file given by prepareTmpFile.
        FileAsyncHttpResponseHandler rh = new FileAsyncHttpResponseHandler(prepareTmpFile()) {
            @Override
            public void onFailure(final int statusCode, final Header[] headers,
                                  final Throwable throwable, final File file) {
                // A partial file is deleted on failure, so only a successful download reaches
                // replaceTargetFile.
                Log.e("mERP", "not downloaded: " + file, throwable);
                if (file != null) {
                    file.delete();
                }
            }

            @Override
            public void onSuccess(final int statusCode, final Header[] headers,
                                  final File response) {
                Log.d("mERP", "downloaded: " + response);
                replaceTargetFile(response);
            }
        };
        // The synchronous client runs the handler before returning.
        service.getDataService().getRequest(path, params, rh, false);
        // Returns whatever mDownloadedFile holds once the handler has run; the failure path does
        // not set it.
        return mDownloadedFile;
    }

    @Override
    public int getDialogHeader() {
        return R.string.progress_loading;
    }
}
