/*
 * Displays a to-one relation value in one of two modes: as a clickable link that opens the related
 * record's form, or as a row of radio buttons listing records of the related model. After
 * inflation, onFinishInflate finds the child views, and callers supply the definition, widget,
 * form field, field name, model provider and action info before calling loadModel. loadModel
 * stores the record data, uses updateWidget to show one mode and then fills it. In status-bar mode
 * the records are fetched remotely, and picking a button sends the new key to the server and
 * broadcasts a refresh.
 */
package com.bririzo.merp.ui.util.components;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.ViewModelActivity;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.FormWidget;
import com.bririzo.merp.ui.util.ModelProvider;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.form.FormField;
import com.bririzo.merp.ui.util.form.FormViewBuilder;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.BroadcastUtil;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.ModifierHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * To-one relation field component. Shows the value as a link to the related record,
 * or as a status bar of selectable related records.
 */
public class RelationFieldToOne extends RelativeLayout implements View.OnClickListener, ModifiersSupport {
    /**
     * Shows the related record's display text in default mode; while it has a value, clicking it
     * opens that record.
     */
    private TextView mValue;
    private TextView mLabel;
    /**
     * Only one of mDefaultWidget and mStatusbarWidgetLayout is visible at a time, chosen by
     * updateWidget from mWidget.
     */
    private View mDefaultWidget;
    private View mStatusbarWidgetLayout;
    private TagLayout mStatusbarContent;
    private ProgressBar mProgressBar;
    private String mFieldName;
    /**
     * Together with mResourceModel, identifies the record that owns this field; both are the
     * target of updateModel when the status-bar selection changes.
     */
    private ErpId mModelId;
    private String mResourceModel;
    /**
     * Field metadata: getRelation names the related model, getDomain filters the status-bar query,
     * and isSelectable gates editing.
     */
    private ErpField mDefinition;
    /**
     * Raw field value; the status bar only treats it as a saved selection when it is a two-element
     * list of key and display value.
     */
    private Object mData;
    /**
     * Passed unchanged to ViewModelActivity when the link is followed.
     */
    private BaseAction actionInfo;
    private ModelProvider mModelProvider;
    private ErpRecord mModel;

    private FormField mField;
    private FormWidget mWidget;


    public RelationFieldToOne(Context context) {
        super(context);
    }

    public RelationFieldToOne(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelationFieldToOne(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Find components
        this.mDefaultWidget = findViewById(R.id.id_default_widget);
        this.mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        this.mValue = (TextView) findViewById(R.id.value);
        this.mLabel = (TextView) findViewById(R.id.label);
        this.mStatusbarWidgetLayout = findViewById(R.id.status_bar_widget);
        this.mStatusbarContent = (TagLayout) findViewById(R.id.status_bar_content);
    }

    /**
     * setWidget must have been called first, because both updateWidget and the switch below switch
     * on mWidget, and a switch on a null enum throws NullPointerException.
     */
    public void loadModel(String resourceModel, ErpId modelID, Object data, ErpRecord model){
        mModel = model;
        mResourceModel = resourceModel;
        mModelId = modelID;
        mData = data;
        updateWidget();
        switch (mWidget) {
            case SEL_STATUS_BAR:
                reloadStatusbarContent();
                break;

            default:
                reloadDefaultContent();
                break;
        }
    }

    /**
     * Requests only the "name" field of the related model, and clears the old buttons first so
     * that a reload does not duplicate them. The view's tag must hold a FormField, since it is
     * cast directly.
     */
    private void reloadStatusbarContent() {
        mStatusbarContent.removeAllViews();
        Set<String> fields = new HashSet<String>();
        fields.add("name");
        FormField field = (FormField) getTag();
        // The search context comes from the current and parent models, the form field's context
        // and the definition's domain, and is used both as the request context and as a source of
        // more domain terms.
        HashMap<String, Object> searchContext = ValueHelper.processDomains(mModelProvider.getModel(), mModelProvider.getParentModel(), field.getContext(), mDefinition.getDomain());

        ArrayList<Object> domain = ValueHelper.domainFieldsFromActionContext(field.getDomain(), fields, mModelProvider.getModel(), mModelProvider.getParentModel(),true);
        // The definition's domain is used only when the form field's own domain yields no terms;
        // the search-context terms are appended in both cases.
        if (domain.isEmpty()) {
            domain.addAll(ValueHelper.domainFieldsFromActionContext(mDefinition.getDomain(), fields, mModelProvider.getModel(), mModelProvider.getParentModel(), true));
        }
        domain.addAll(ValueHelper.domainFieldsFromActionContext(searchContext, fields, mModelProvider.getModel(), mModelProvider.getParentModel()));
            // Only onSuccess is overridden, so a failed load leaves the bar empty apart from
            // whatever JsonResponseHandler does by default.
            ErpService.getInstance().getDataService().loadData(mDefinition.getRelation(), fields, searchContext, domain, new ErpPageController(0, 0, ""), new JsonResponseHandler<ErpDataResponse>() {
                @Override
                public void onSuccess(ErpDataResponse response) {
                    displayStatusbar(response);
                }
            });
    }

    /**
     * Inflates one RadioButton per returned record, in response order, each tagged with its key
     * and name pair so the listener can read the chosen key.
     */
    private void displayStatusbar(ErpDataResponse response) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Buttons are editable only if the definition is selectable and the "readonly" modifier,
        // evaluated against mModel, is false; otherwise they are disabled and get no listener.
        boolean active = mDefinition.isSelectable();
        active &= !ModifierHelper.checkBooleanModifier("readonly", mField.getModifiers(), mModel);
        ErpIdPair savedValue = null;
        CompoundButton.OnCheckedChangeListener changeListener = active ? createSelectionChangedListener() : null;
        // For example, mData of [7, "Done"] becomes the pair (7, "Done"), and the button whose
        // pair equals it starts out checked.
        if(mData != null && mData instanceof List && ((List<?>) mData).size() == 2){
            ErpId key = ErpId.erpIdWithData(((List<?>) mData).get(0));
            Object value = ((List<?>)mData).get(1);
            savedValue = new ErpIdPair(key, value);
        }
        List values = mField.getStatusBarVisibleStates();
        List<ErpRecord> records = response.getResult().getRecords();
        // Button ids start at 1 and increase by one, so they are unique within the container.
        int itemId = 1;
        for(int i = 0; i < records.size(); i++) {
            ErpRecord record = records.get(i);
            ErpIdPair pair = new ErpIdPair(record.getId(), record.getName());
            RadioButton button = (RadioButton) layoutInflater.inflate(R.layout.component_status_bar_item, mStatusbarContent, false);
            button.setText(pair.getValue());
            button.setId(itemId ++);
            button.setLayoutParams(new TagLayout.LayoutParams(5, 5));
            button.setTag(R.id.status_bar_selection_item, pair);
            button.setEnabled(active);
            button.setClickable(active);
            // The last button has its compound drawables removed.
            if(i == records.size() -1) {
                button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if(pair.equals(savedValue)){
                button.setChecked(true);
            }
            // The listener is attached after setChecked, so pre-checking the saved value does not
            // trigger a server update.
            button.setOnCheckedChangeListener(changeListener);
            // When a visible-state list exists, a button whose key (as a string) is not in it is
            // hidden unless it is checked, so the current value always shows; for example, with
            // states ["1","3"] an unchecked record with key 2 is hidden.
            if(!ValueHelper.isEmpty(values)){
                if(!values.contains(pair.getKey() +"") && !button.isChecked()){
                    button.setVisibility(GONE);
                }
            }
            mStatusbarContent.addView(button);
        }
    }

    private CompoundButton.OnCheckedChangeListener createSelectionChangedListener(){
        return new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean selected) {
                // Unchecking also fires this callback, including the unchecking done by the loop
                // below, so only the newly selected button proceeds.
                if(!selected){
                    return;
                }

                RadioButton selectedButton = (RadioButton) buttonView;

                // The buttons are not in a RadioGroup, so exclusivity is enforced by hand by
                // unchecking every other child.
                for(int i = 0; i < mStatusbarContent.getChildCount(); i ++){
                    RadioButton button = (RadioButton) mStatusbarContent.getChildAt(i);
                    if(!selectedButton.equals(button)){
                        button.setChecked(false);
                    }
                }

                ErpIdPair pair = (ErpIdPair) selectedButton.getTag(R.id.status_bar_selection_item);
                // Only the changed field is sent, as a record that maps mFieldName to the chosen
                // key.
                ErpRecord data = new ErpRecord();
                data.put(mFieldName, pair.getKey());
                // The progress dialog is hidden on success and on both failure paths, so it cannot
                // stay on screen.
                final ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_loading, getContext());
                ErpService.getInstance().getDataService().updateModel(data, mModelId, mResourceModel, new JsonResponseHandler<ErpBooleanResponse>() {
                    @Override
                    public void onSuccess(ErpBooleanResponse response) {
                        // Other screens are told to reload so that they show the updated value.
                        BroadcastUtil.sendRefreshBroadcast(getContext());
                        DialogUtil.hideDialog(dialog);
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                        super.onFailure(e, errorResponse);
                        DialogUtil.hideDialog(dialog);
                    }

                    @Override
                    public void onFail(ErpBaseResponse errorResponse) {
                        super.onFail(errorResponse);
                        DialogUtil.hideDialog(dialog);
                    }
                });
            }
        };
    }

    /**
     * Default mode: hides the progress bar and shows the value text.
     */
    private void reloadDefaultContent() {
        mProgressBar.setVisibility(GONE);
        mValue.setVisibility(VISIBLE);

        // A null value shows the empty-value string and turns off clicking; otherwise the value is
        // rendered as HTML and clicking opens the record.
        String string = ValueHelper.getToOneValue(mData);
        if(string != null){
            mValue.setText(Html.fromHtml(string));
            mValue.setOnClickListener(this);
            mValue.setClickable(true);
        } else {
            mValue.setText(getContext().getString(R.string.empty));
            mValue.setOnClickListener(null);
            mValue.setClickable(false);
        }
    }

    @Override
    public void onClick(View view) {
        final Context context = getContext();
        final String resourceModel = mDefinition.getRelation();
        final ErpId key = ValueHelper.getToOneKey(mData);
        // Nothing happens when there is no key or when the value counts as empty for this field
        // type.
        if(key == null || ValueHelper.isEmptyField(mData, mDefinition.getFieldType())){
            return;
        }
        // The related model's form definition is loaded first, and the activity is started only
        // from the callback, because the builder needs that dataset.
        CacheDataHelper.getInstance().loadDatasetDefinition(context, resourceModel, null, ViewType.FORM.getName(), null, new CacheDataHelper.DatasetLoadListener() {

            @Override
            public void datasetLoaded(ErpDataset dataset, HashMap<String, ErpField> fields) {
                AnalyticsUtil.shared().logEvent("BEHAVIOR", "View Record", "2one/Navigate by link:" + resourceModel);
                FormViewBuilder builder = FormViewBuilder.builderFromTemplate(dataset);
                context.startActivity(ViewModelActivity.newInstance(context, key, resourceModel, builder, false, actionInfo, false));
            }
        });
    }

    public void setDefinition(ErpField definition) {
        this.mDefinition = definition;
    }

    /**
     * Switches the visible layout at once; loadModel switches it again when data arrives.
     */
    public void setWidget(FormWidget value){
        this.mWidget = value;
        updateWidget();
    }

    private void updateWidget() {
        switch (mWidget){
            case SEL_STATUS_BAR:
                mDefaultWidget.setVisibility(GONE);
                mStatusbarWidgetLayout.setVisibility(VISIBLE);
                break;

            default:
                mDefaultWidget.setVisibility(VISIBLE);
                mStatusbarWidgetLayout.setVisibility(GONE);
                break;
        }
    }

    public TextView getValue() {
        return mValue;
    }

    public TextView getLabel() {
        return mLabel;
    }

    public void setFieldName(String value) {
        this.mFieldName = value;
    }

    public void setModelProvider(ModelProvider value){
        this.mModelProvider = value;
    }

    public void setActionInfo(BaseAction action){
        this.actionInfo = action;
    }

    /**
     * All three modifier callbacks are ignored; read-only state is instead read from the form
     * field's modifiers when the status bar is drawn.
     */
    @Override
    public void setVisibilityModifier(boolean value) {
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setRequiredModifier(boolean value) {
    }

    @Override
    public void setReadOnlyModifier(boolean value) {
    }

    public void setField(FormField field) {
        this.mField = field;
    }

    public FormField getField() {
        return mField;
    }
}
