/*
 * Displays a reference value written as "model,id" as a read-only label and lets the user open the
 * referenced record. setValue parses the value, shows a loading text and asks the data service for
 * the record's display name. A successful reply replaces the text and stores a record, which the
 * tap listener needs before it opens anything. A tap then loads the referenced model's form
 * definition through the cache helper and starts a record activity. mLoadGeneration ties each name
 * request to the setValue call that issued it. onFinishInflate must run before setValue, since it
 * looks up the label.
 */
package com.bririzo.merp.ui.util.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.ViewModelActivity;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.util.FormWidget;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.form.FormField;
import com.bririzo.merp.ui.util.form.FormViewBuilder;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewReferenceField extends LinearLayout implements ModifiersSupport {

    private TextView mDefaultValueView;
    private FormField mField;

    private String mResourceModel;
    private ErpId mModelId;

    private String mFieldName;

    private ErpField mDefinition;
    private FormWidget mWidget;
    private ErpRecord mRecord;
    /**
     * Incremented on every setValue call. Each name request captures the current value and ignores
     * its reply if the counter has moved since.
     */
    private int mLoadGeneration;

    private BaseAction mActionInfo;

    public ViewReferenceField(Context context) {
        super(context);
    }

    public ViewReferenceField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewReferenceField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain R.id.value. setValue and the response handlers write to this
        // view without checking it for null.
        mDefaultValueView = (TextView) findViewById(R.id.value);
        mDefaultValueView.setOnClickListener(createOpenModelListener());
    }

    private View.OnClickListener createOpenModelListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mRecord is set only after a successful name lookup. Taps while loading, after a
                // "not found" result or on an empty value therefore do nothing.
                if(mRecord == null) {
                    return;
                }

                if(!ValueHelper.isEmpty(mResourceModel) && !ValueHelper.isEmpty(mModelId)){
                    final Context context = getContext();
                    // The fields are copied into finals because the definition loads
                    // asynchronously. The activity then opens the reference that was shown at tap
                    // time, even if setValue runs before the listener fires.
                    final String resourceModel = mResourceModel;
                    final ErpId modelId = mModelId;
                    final BaseAction actionInfo = ViewReferenceField.this.mActionInfo;
                    CacheDataHelper.getInstance().loadDatasetDefinition(context, resourceModel, null, ViewType.FORM.getName(), null, new CacheDataHelper.DatasetLoadListener() {
                        @Override
                        public void datasetLoaded(ErpDataset dataset, HashMap<String, ErpField> fields) {
                            AnalyticsUtil.shared().logEvent("BEHAVIOR", "View Record", "2one/Navigate by link:" + resourceModel);

                            FormViewBuilder viewBuilder = FormViewBuilder.<FormViewBuilder>builderFromTemplate(dataset);
                            context.startActivity(ViewModelActivity.newInstance(context, modelId, resourceModel, viewBuilder, false, actionInfo, false));
                        }
                    });
                }
            }
        };
    }

    public void setDefinition(ErpField definition) {
        mDefinition = definition;
    }

    public void setWidget(FormWidget widget) {
        mWidget = widget;
        // Only UNDEFINED is handled. Any other widget is logged as unhandled and otherwise changes
        // nothing.
        if(mWidget != FormWidget.UNDEFINED){
            AnalyticsUtil.shared().logEvent("UNHANDLED_API", "ViewReferenceField#widget", mWidget.getValue());
        }
    }

    public void setValue(Object value) {
        // A reference value is expected as "model,id"
        boolean resetState = ValueHelper.isEmptyField(value, ErpFieldType.REFERENCE);
        if(!resetState){
            if(ValueHelper.isEmpty(value.toString()) || value.toString().split(",").length != 2){
                resetState = true;
            }
        }

        final String text;
        // Clearing the record and bumping the counter before branching makes any reply still in
        // flight for the old value be ignored, and stops taps from opening the old record.
        mRecord = null;
        mLoadGeneration++;

        if(resetState){
            mResourceModel = null;
            mModelId = null;
            text = getContext().getString(R.string.empty);
        } else {
            final String[] valueSplit = value.toString().split(",");
            mResourceModel = valueSplit[0];
            mModelId = ErpId.erpIdWithData(valueSplit[1]);
            text = getContext().getString(R.string.progress_loading);
            loadModelName();
        }

        mDefaultValueView.setText(text);
    }

    private void loadModelName(){
        // The id built from the split text may still count as empty, and then no request is sent
        // and the loading text stays.
        if(!ValueHelper.isEmpty(mResourceModel) && !ValueHelper.isEmpty(mModelId)){
            final int generation = mLoadGeneration;
            ErpService.getInstance().getDataService().getModelName(mResourceModel, mModelId, new JsonResponseHandler<ErpGenericResponse<ArrayList<ErpIdPair>>>() {
                @Override
                public void onSuccess(ErpGenericResponse<ArrayList<ErpIdPair>> response) {
                // A changed counter means this reply belongs to an earlier value. Dropping it
                // keeps an old name from overwriting a newer one.
                if(generation != mLoadGeneration) { return; }
                // An empty result means no record matched. Otherwise only the first pair is used.
                if(response.result.isEmpty()){
                    mDefaultValueView.setText(R.string.label_reference_not_found);
                } else {
                    mRecord = new ErpRecord(response.result.get(0));
                    mDefaultValueView.setText(mRecord.getName());
                }
                }

                @Override
                public void onFail(ErpBaseResponse response) {
                // The base failure handling runs before the staleness check, so it happens even
                // for replies that are then ignored.
                super.onFail(response);
                if(generation != mLoadGeneration) { return; }
                mDefaultValueView.setText(R.string.label_reference_not_found);
                }

                @Override
                public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                if(generation != mLoadGeneration) { return; }
                mDefaultValueView.setText(R.string.label_reference_not_found);
                }
            });
        }
    }

    public void setFieldName(String name){
        mFieldName = name;
    }

    public void setField(FormField mField) {
        this.mField = mField;
    }

    public FormField getField() {
        return mField;
    }

    /**
     * Read-only and required have no effect, because this field offers no editing.
     */
    @Override
    public void setReadOnlyModifier(boolean newValue) {

    }

    @Override
    public void setRequiredModifier(boolean newValue) {

    }

    @Override
    public void setVisibilityModifier(boolean newValue) {
        // GONE is used so that the hidden field takes no layout space.
        setVisibility(newValue ? View.VISIBLE : View.GONE);
    }

    public void setActionInfo(BaseAction mActionInfo) {
        this.mActionInfo = mActionInfo;
    }

    @Override
    public View getView() {
        return this;
    }
}
