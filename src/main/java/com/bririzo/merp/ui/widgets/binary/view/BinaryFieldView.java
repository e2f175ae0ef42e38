/*
 * Shows one binary form field either as a download link or as an image, depending on the
 * FormWidget taken from its FormField. setField must run before setData, because setData switches
 * on mWidget and the image path reads mField; the caption should also be set first so it appears
 * in the link text. onFinishInflate gives both the link and the image a click listener that opens
 * a download dialog. The dialog runs DownloadBinaryTask with the stored model, field and record
 * id. A Boolean value counts as no content, and both views stay hidden.
 */
package com.bririzo.merp.ui.widgets.binary.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.ImageLoader;
import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.ErpBaseActivity;
import com.bririzo.merp.ui.util.FormWidget;
import com.bririzo.merp.ui.util.components.ModifiersSupport;
import com.bririzo.merp.ui.util.components.m2m.DownloadBinaryTask;
import com.bririzo.merp.ui.util.components.m2m.DownloadTask;
import com.bririzo.merp.ui.util.form.FormField;
import com.bririzo.merp.util.ValueHelper;
import com.bririzo.merp.util.VolleyHelper;

/**
 * Binary, image and other file field representation
 */
public class BinaryFieldView extends RelativeLayout implements ModifiersSupport {

    /**
     * Field value as received: a Boolean means empty, a non-empty String means stored content, and
     * a Bitmap is a locally held image. Other values leave both views hidden.
     */
    protected Object mData;
    protected ImageLoader imageLoader;
    protected TextView mBinaryDownload;
    protected ImageView mImageView;
    protected ErpField mDefinition;

    /**
     * Copied from the field in setField; switching on it while still null throws
     * NullPointerException.
     */
    protected FormWidget mWidget;
    protected String mCaption;

    // Extra data
    protected ErpId mRecordId;
    protected String mResourceModel;
    protected FormField mField;

    public BinaryFieldView(Context context) {
        super(context);
    }

    public BinaryFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BinaryFieldView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor preview no loader is fetched, so imageLoader stays null there.
        if (!isInEditMode()) {
            imageLoader = VolleyHelper.getImageLoader();
        }

        mBinaryDownload = (TextView) findViewById(R.id.binary_download);
        mBinaryDownload.setOnClickListener(createDownloadListener());

        mImageView = (ImageView) findViewById(R.id.image_view);
        mImageView.setOnClickListener(createDownloadListener());

    }

    private OnClickListener createDownloadListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null and Boolean values mean there is no stored file, so a click does nothing.
                if (mData != null && !(mData instanceof Boolean)) {
                    // Up to SDK 28, without storage permission no download starts. The host activity is
                    // asked to request it, or a toast is shown when the context is not an ErpBaseActivity.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED)
                    {
                        // The task is built only when the dialog's Runnable runs, so it uses the
                        // model, field and record id current at confirmation time.
                        DownloadTask.showDownloadDialog(getContext(), mCaption, new Runnable() {
                            @Override
                            public void run() {
                                DownloadTask downloadTask = new DownloadBinaryTask(getContext(),
                                        mResourceModel, mField.getName(), mField.getFilename(), mRecordId);
                                downloadTask.execute();
                            }
                        });
                    } else {
                        if (getContext() instanceof ErpBaseActivity) {
                            ((ErpBaseActivity)getContext()).checkStorage();
                        } else {
                            Toast.makeText(getContext(), R.string.storage_permission_toast_text, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        };
    }

    /**
     * The definition is only stored; nothing in this class reads it.
     */
    public void setDefinition(ErpField definition) {
        mDefinition = definition;
    }

    /**
     * The model and record id are kept for building the image URL and for the download task.
     */
    public void setData(Object data, String model, ErpId recordId) {
        mData = data;
        mResourceModel = model;
        mRecordId = recordId;

        switch (mWidget) {
            case BIN_IMAGE:
            case BIN_SCREEN_DRAW:
                displayImageData();
                break;
            default:
                displayBinaryData();
                break;
        }
    }

    /**
     * Both views are hidden first so nothing from an earlier value remains. Only a non-empty
     * String shows the link, with text built from the caption and that string.
     */
    protected void displayBinaryData() {
        mBinaryDownload.setVisibility(GONE);
        mImageView.setVisibility(GONE);

        if (mData instanceof Boolean) {
            return;
        }

        if (mData instanceof String && !ValueHelper.isEmpty((String)mData)) {
            mBinaryDownload.setVisibility(VISIBLE);
            mBinaryDownload.setText(getContext().getString(R.string.format_download_binary, mCaption, mData));
        }
    }

    protected void displayImageData() {
        mBinaryDownload.setVisibility(GONE);
        mImageView.setVisibility(GONE);

        if (mData instanceof Boolean) {
            // The old drawable is cleared so a previous image cannot reappear later.
            mImageView.setImageDrawable(null);
            return;
        }

        // The image is fetched from a URL built from the model, field name and record id, not from
        // the string itself. A record id is therefore required as well as a non-empty value.
        if (!ValueHelper.isEmpty(mRecordId) && mData instanceof String && !ValueHelper.isEmpty((String) mData)) {
            mImageView.setVisibility(VISIBLE);

            ErpService service = ErpService.getInstance();

            String imageUrl = service.getDataService().createBinaryImageUrl(mResourceModel, mField.getName(), mRecordId);

            // The zeros mean no placeholder and no error image; the request asks for at most 300
            // by 300 pixels.
            imageLoader.get(imageUrl, ImageLoader.getImageListener(mImageView, 0, 0), 300, 300);
        }

        // Bitmap data, for example a fresh drawing, is shown directly without a network request.
        if (mData instanceof Bitmap) {
            mImageView.setImageBitmap((Bitmap) mData);
            mImageView.setVisibility(VISIBLE);
        }
    }

    // ModifiersSupport implementations

    @Override
    public void setReadOnlyModifier(boolean readonly) {
        //Do nothing
    }

    /**
     * Like the read-only modifier, the required and visibility modifiers are accepted but have no
     * effect on this view.
     */
    @Override
    public void setRequiredModifier(boolean required) {
        //Do nothing
    }

    @Override
    public void setVisibilityModifier(boolean invisible) {
        //Do nothing
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Must be called before setData, which switches on the widget copied here.
     */
    public void setField(FormField field) {
        mField = field;
        mWidget = field.getWidget();
    }

    /**
     * The caption appears in the link text and the download dialog title.
     */
    public void setCaption(String caption) {
        mCaption = caption;
    }
}
