/*
 * Shows a collapsible list of the attachment records of a to-many field and downloads an
 * attachment when its row is tapped. After inflation has added the layout and wired the collapse
 * button, init stores the field value, definition and listener and calls loadContentData. That
 * method removes duplicate ids from the value list and requests id, name and datas_fname for them
 * from the field's related model. fillContent turns the response into one text row per record.
 * Each row's click checks storage permission before offering the download through DownloadTask's
 * dialog.
 */
package com.bririzo.merp.ui.util.components.m2m;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.ErpBaseActivity;
import com.bririzo.merp.ui.util.components.ModifiersSupport;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The class is used to represent attachment widget.
 * It lists the attachments and downloads the one that is clicked.
 */
public class M2MAttachmentWidget extends LinearLayout implements ModifiersSupport {
    private static final String ATTACHMENT_TAG = "Attachment_test_tag";
    private TextView mCollapseBtn;
    private ViewGroup mToManyContent;
    /**
     * Starts false, so the content is shown until the first toggle.
     */
    private boolean mCollapsed;

    protected WidgetListener mListener;
    protected Object mData;
    protected ErpField mDefinition;

    public M2MAttachmentWidget(Context context) {
        super(context);
    }

    public M2MAttachmentWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public M2MAttachmentWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Attaching the inflated layout to this widget is what lets the following findViewById
        // calls find the collapse button and the content group.
        LayoutInflater.from(getContext()).inflate(R.layout.component_m2m_attachment_widget, this,
                true);
        mCollapseBtn = (TextView) findViewById(R.id.btn_collapse);
        mCollapseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        mToManyContent = (ViewGroup) findViewById(R.id.to_many_content);
    }

    protected void toggle() {
        // Flips the state: collapsed hides the rows with GONE and puts the expand icon at the end
        // of the button, while expanded shows them again with the collapse icon.
        mCollapsed = !mCollapsed;
        mToManyContent.setVisibility(mCollapsed ? GONE : View.VISIBLE);
        final int drawableRes = mCollapsed ? R.drawable.icn_expand_g
                : R.drawable.icn_collapse_gr;
        mCollapseBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRes, 0);
    }

    /**
     * This utility method helps to set up the widget
     * @param data field's value
     * @param definition field's definition
     * @param listener field's listener
     */
    public void init(Object data, ErpField definition, WidgetListener listener) {
        // init must run after onFinishInflate, because loading ends in fillContent, which uses
        // mToManyContent.
        mData = data;
        mDefinition = definition;
        mListener = listener;
        loadContentData();
    }

    /**
     * This utility method returns the model's projection which should be downloaded
     * @return model's projection
     */
    public Set<String> createAttachmentset() {
        // Only these three fields are requested for each attachment; the row text comes from the
        // record name.
        final HashSet<String> hashSet = new HashSet<>();
        hashSet.add("id");
        hashSet.add("name");
        hashSet.add("datas_fname");
        return hashSet;
    }

    /**
     * Loads the most up to date attachment set from the server
     */
    public void loadContentData() {
        // A non-list value or an empty list requests nothing and leaves any earlier rows in place.
        if (mData instanceof List && ((List) mData).size() >= 1) {

            // Duplicates are removed by passing the ids through a HashSet and refilling the same
            // list object. This changes the field value itself, and its order afterwards follows
            // the set's iteration; for example, ids 4, 2, 4 leave two entries.
            Set hs = new HashSet();
            hs.addAll((Collection) mData);
            ((Collection) mData).clear();
            ((Collection) mData).addAll(hs);

            ErpService.getInstance().getDataService().loadModelData(mDefinition.getRelation(),
                    (List) mData, createAttachmentset(), new JsonResponseHandler<FormDataResponse>() {
            @Override
            public void onSuccess(FormDataResponse response) {
                    fillContent(response.getResult());
                }
            });
        }
    }

    private void fillContent(List<ErpRecord> result) {
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Earlier rows are cleared, so a repeated load replaces the list instead of adding to it.
        mToManyContent.removeAllViews();
        int i = 0;

        for (final ErpRecord model : result) {
            if (i > 0) {
                i++;
            }

            final TextView view = (TextView) layoutInflater.inflate(
                    R.layout.simple_custom_list_item, mToManyContent, false);
            // Each row is a fresh TextView from simple_custom_list_item, not yet attached,
            // labelled with the record name.
            view.setText(model.getName());

            view.setClickable(true);

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Permission is checked at click time. Up to SDK 28 a download is offered only
                    // while write access is granted; from 29 none is needed.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {

                        // The DownloadAttachmentTask is built only inside the Runnable handed to
                        // the dialog, so nothing is fetched until that Runnable runs; the task
                        // receives the record name and id.
                        DownloadTask.showDownloadDialog(getContext(), model.getName(),
                                new Runnable() {
                            @Override
                            public void run() {
                            new DownloadAttachmentTask(getContext(), model.getName(),
                                            model.getId()).execute();
                                }
                            });
                    } else {
                        // Without permission, an ErpBaseActivity host gets checkStorage called,
                        // and any other context only shows a long toast.
                        if (getContext() instanceof ErpBaseActivity) {
                            ErpBaseActivity context = (ErpBaseActivity) getContext();
                            context.checkStorage();
                        } else {
                            Toast.makeText(getContext(), R.string.storage_permission_toast_text,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            mToManyContent.addView(view);
            i++;
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setVisibilityModifier(boolean b) {

    }

    @Override
    public void setRequiredModifier(boolean b) {

    }

    @Override
    public void setReadOnlyModifier(boolean b) {

    }
}
