/*
 * Shows a to-many field's related records as a row of underlined, clickable text tags.
 * onFinishInflate finds the label, the loading view and the tag container. init then stores the
 * field value, its definition and a listener, so init must follow inflation because it writes to
 * the label. reloadTags clears the tags and, for a non-empty list value, loadTagData asks the data
 * service for display names of the related records. On success fillTagContent inflates one tag per
 * id/name pair, and clicks on a tag are handed to the listener.
 */
package com.bririzo.merp.ui.util.components.m2m;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.util.components.ModifiersSupport;

import java.util.ArrayList;
import java.util.List;

public class M2MTagsWidget extends LinearLayout implements ModifiersSupport {
    private TextView mLabel;
    private ErpField mDefinition;

    /**
     * Raw field value. reloadTags handles a List of related ids or a Boolean; any other type is
     * only logged and leaves the current tags in place.
     */
    private Object mData;
    private WidgetListener mListener;
    private LoadingView mLoadingView;
    private LinearLayout mTagsContent;

    public M2MTagsWidget(Context context) {
        super(context);
    }

    public M2MTagsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public M2MTagsWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLabel = findViewById(R.id.label);

        mLoadingView = findViewById(R.id.loading_view);
        // The reload button on the loading view re-runs the whole reload, including the network
        // request.
        mLoadingView.setOnReloadClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadTags();
            }
        });
        mTagsContent = findViewById(R.id.tags_content);
    }

    public void init(Object data, ErpField fieldDefinition, WidgetListener listener){
        mData = data;
        mDefinition = fieldDefinition;
        mListener = listener;

        mLabel.setText(fieldDefinition.getName());
    }

    public void reloadTags() {
        // Resets the loading view first, with the same false flag the success path uses, so a
        // previous failure state does not linger while the value is checked.
        mLoadingView.stopLoading(false);
        if (mData instanceof List){
            mTagsContent.removeAllViews();
            // An empty list leaves the container cleared and sends no request.
            if (((List)mData).size() < 1) return;

            loadTagData();
        } else if (mData instanceof Boolean){
            mTagsContent.removeAllViews();
        } else {
            Log.d("mERP", "Unknown value type for 2many field: " + mData);
        }
    }

    private void loadTagData() {
        // Repeats the non-empty list check, so the method does nothing when the value is of any
        // other type.
        if (!(mData instanceof List) || ((List)mData).size() < 1) return;

        mLoadingView.startLoading();
        // Sends the whole id list together with the relation model name and expects id/name pairs
        // back.
        ErpService.getInstance().getDataService()
                .getModelName(mDefinition.getRelation(),
                        mData,
                        new JsonResponseHandler<ErpGenericResponse<ArrayList<ErpIdPair>>>(){
                            @Override
                            public void onSuccess(ErpGenericResponse<ArrayList<ErpIdPair>> response) {
                                // Success and both failure paths stop the loading view with a
                                // delay of 50. Only the first flag differs: false here, true on
                                // failure.
                                mLoadingView.stopLoading(false, 50);
                                fillTagContent(response.result);
                            }

                            @Override
                            public void onFailure(Throwable t, String message) {
                                super.onFailure(t, message);
                                mLoadingView.stopLoading(true, 50);
                            }

                            @Override
                            public void onFail(ErpBaseResponse response) {
                                super.onFail(response);
                                mLoadingView.stopLoading(true, 50);
                            }

                            @Override
                            public void publishProgress(float value) {
                                // Progress values are shown through the loading format string
                                // resource.
                                mLoadingView.setProgress(R.string.progress_loading_format, value);
                            }
                        });
    }

    private void fillTagContent(ArrayList<ErpIdPair> data) {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        for(ErpIdPair pair : data){
            // The tag is inflated against mTagsContent with attachToRoot false, so it gets that
            // container's layout params but is only added at the end of the loop.
            TextView tag = (TextView) inflater.inflate(R.layout.component_2many_tag, mTagsContent, false);
            tag.setText(pair.getValue());
            // The view tag holds the id/name pair, so click handlers can get back to the record.
            tag.setTag(pair);
            tag.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

            ErpId tagId = pair.getKey();
            // Tags with a null or empty id stay visible but get no click listener.
            if (tagId != null && !tagId.isEmptyId()){
                // The record passed to the listener holds only the "id" key. mListener must
                // already be set by init when the response arrives.
                ErpRecord tagRecord = new ErpRecord();
                tagRecord.put("id", tagId);
                tag.setOnClickListener(mListener.createItemClickListener(context, tagRecord));
            }

            mTagsContent.addView(tag);
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * All three modifier setters have empty bodies, so read-only, visibility and required flags do
     * not change this widget.
     */
    @Override
    public void setReadOnlyModifier(boolean flag) {

    }

    @Override
    public void setVisibilityModifier(boolean flag) {

    }

    @Override
    public void setRequiredModifier(boolean flag) {

    }
}
