/*
 * Lists a record's attachments and lets the user open or download one. execute logs an analytics
 * event, shows a progress dialog and searches ir.attachment for entries whose res_model and res_id
 * match the record and whose type is binary or URL. The handler hides the progress dialog in
 * onFinish. On success it converts the records and shows their names in a picker. Picking a URL
 * attachment hands it to a viewer activity; a binary one goes through a storage-permission check
 * and a download dialog.
 */
package com.bririzo.merp.model.action.generic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bririzo.merp.R;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.model.odoo.Attachment;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.ErpBaseActivity;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.components.m2m.DownloadAttachmentTask;
import com.bririzo.merp.ui.util.components.m2m.DownloadTask;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.ValueHelper;

import java.util.List;

public class GetAttachmentsAction extends GenericMerpAction {

    public GetAttachmentsAction() {
        super(R.id.toolbar_id_view_attachments, R.string.title_view_attachments);
    }

    @Override
    public void execute(final Context context, String model, ErpId activeId, ErpRecord modelObject) {
        AnalyticsUtil.shared().logEvent("BEHAVIOR", "View Record", "View attachments");
        ErpDataService dataService = ErpService.getInstance().getDataService();
        final ProgressDialog dialog = DialogUtil.showProgress(
                R.string.progress_fetch_attachments, context);
        JsonResponseHandler<ErpDataResponse> responseHandler
                = new JsonResponseHandler<ErpDataResponse>() {
            @Override
            public void onSuccess(ErpDataResponse response) {
                showFetchedAttachments(context, response.getResult().getRecords());
            }

            @Override
            public void onFinish() {
                DialogUtil.hideDialog(dialog);
            }
        };

        // The three conditions sit in one domain list, so all must hold. The type filter keeps
        // only the two kinds of attachment that attachmentSelected distinguishes.
        Object[] domain = new Object[] { OEDomain.eq("res_model", model),
                OEDomain.eq("res_id", activeId), OEDomain.in("type",
                new String[] { Attachment.AttachmentType.BINARY.getValue(),
                        Attachment.AttachmentType.URL.getValue() }) };
        dataService.loadSearchData("ir.attachment", Attachment.fields(Attachment.FIELDS),
                null, domain, responseHandler, true);
    }

    private void showFetchedAttachments(Context context, List<ErpRecord> attachmentRecords) {
        // Names are copied in the same order as the attachment list, so the index the dialog
        // reports in onClick maps straight back to attachments.get(which).
        final List<Attachment> attachments = ValueHelper.convertRecords(
                attachmentRecords, Attachment.converter());
        String[] attachmentNames = new String[attachments.size()];

        for(int i = 0; i < attachments.size(); i++) {
            attachmentNames[i] = attachments.get(i).getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // With no attachments the items array is empty, so the dialog shows only this title.
        if (attachments.size() == 0) {
            builder.setTitle(R.string.there_are_no_attachments);
        }
        builder.setItems(attachmentNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                attachmentSelected(context, attachments.get(which));
            }
        });

        AlertDialog attachmentDialog = builder.create();
        DialogUtil.showDialog(attachmentDialog);
    }

    private void attachmentSelected(final Context context, final Attachment attachment) {
        // URL attachments are never downloaded. The URL goes to an ACTION_VIEW intent and the
        // method returns.
        if(attachment.getAttachmentType() == Attachment.AttachmentType.URL) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(attachment.getUrl()));
                context.startActivity(browserIntent);
            } catch(Throwable t) {
                AnalyticsUtil.shared().logError("Unable to open attached url (" + attachment.getUrl() + ")", t);
            }
            return;
        }

        // Up to SDK 28, without write-storage permission nothing is downloaded. An ErpBaseActivity
        // runs its storage check, and other contexts show a toast. The user has to pick the
        // attachment again afterwards. From 29 the app's own files folder needs no permission.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(context instanceof ErpBaseActivity) {
                ((ErpBaseActivity) context).checkStorage();
            } else {
                Toast.makeText(context, R.string.storage_permission_toast_text,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // The Runnable given to the download dialog logs a second analytics event and starts a
            // DownloadAttachmentTask for the attachment's name and id. Nothing is downloaded until
            // the dialog runs it.
            DownloadTask.showDownloadDialog(context, attachment.getName(), new Runnable() {
                @Override
                public void run() {
                    AnalyticsUtil.shared().logEvent("BEHAVIOR", "View Record", "Download attachment");
                    new DownloadAttachmentTask(context, attachment.getName(),
                            attachment.getId()).execute();
                }
            });
        }
    }

}
