/*
 * Downloads one binary field of an ERP record into a Binary subfolder of the download directory.
 * The constructor records the model, field and record id and builds a default file name when none
 * is given. doInBackground turns these and the current session id into query parameters for
 * /web/binary/saveas and issues a GET request. The loopj handler writes the response into the file
 * from prepareTmpFile, passes it to replaceTargetFile on success and only logs on failure. The
 * method returns whatever mDownloadedFile holds when getRequest returns.
 */
package com.bririzo.merp.ui.util.components.m2m;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.util.ValueHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * This class is responsible for downloading binary files
 */
public class DownloadBinaryTask extends DownloadTask {
    private static final String SAVE_BINARY = "/web/binary/saveas";

    private final String mResourceModel;
    private final String mFieldName;
    private final ErpId mErpId;

    /**
     * For more information about the parameters see {@link DownloadTask}
     * @param context displaying context
     * @param resourceModel record's model
     * @param fieldName name of the field, containing the binary data
     * @param filename name of the file that should be saved
     * @param erpId record's id
     */
    public DownloadBinaryTask(Context context, String resourceModel,
                              String fieldName, String filename, ErpId erpId) {
        super(context);
        this.mResourceModel = resourceModel;
        this.mFieldName = fieldName;
        this.mErpId = erpId;
        this.mFileName = filename;
        if (ValueHelper.isEmpty(mFileName)) {
            // Without a given name, one is built from the model with each dot turned into an
            // underscore, then the id data and the field; for example, model res.partner, id 7 and
            // field image give res_partner_7_image.
            mFileName = resourceModel.replaceAll("\\.", "_") + "_" +
                    erpId.getData() + "_" + fieldName;
        }
    }

    @Override
    public String getDownLoadSubDirectory() {
        File subDir = new File(finalExternalDir, "Binary");
        // mkdir creates only this last folder, so finalExternalDir must already exist; its result
        // is ignored, so an existing Binary folder does not matter.
        subDir.mkdir();
        return subDir.getAbsolutePath();
    }

    @Override
    protected String doInBackground(Void[] voids) {
        final Map<String, String> params = new HashMap<>();
        params.put("model", mResourceModel);
        params.put("field", mFieldName);
        params.put("filename_field",ValueHelper.isEmpty(mFileName) ? "" : mFileName);
        // String concatenation turns the id data into text, so null data is sent as the text null
        // rather than throwing.
        params.put("id", "" + mErpId.getData());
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
        ErpService.getInstance().getDataService().getRequest(SAVE_BINARY, params, rh, false);
        return mDownloadedFile;
    }

    @Override
    public int getDialogHeader() {
        return R.string.progress_loading;
    }
}
