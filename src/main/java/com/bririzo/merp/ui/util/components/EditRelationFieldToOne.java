/*
 * Edits a to-one relation value as either a picker button or, when the field definition carries a
 * fixed selection list, a spinner. The raw value lives in mData as false, an [id, name] list, a
 * number or an ErpId, and every change goes through setData, which posts a message to a
 * main-looper Handler whose notifyModelChanged redraws the control, fetches a display name for
 * bare ids and tells the RelationValueChangedListener. Views are found in onFinishInflate, and
 * init must follow so the definition, form field and widget type are known before the click
 * handlers or the name lookup read them. setListener, setFragmentManager and setActivity provide
 * what picking a record and creating a new one require.
 */
package com.bririzo.merp.ui.util.components;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.ErpBaseActivity;
import com.bririzo.merp.ui.action.EditModelActivity;
import com.bririzo.merp.ui.util.FormWidget;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.form.FormField;
import com.bririzo.merp.ui.util.form.FormViewBuilder;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditRelationFieldToOne extends LinearLayout implements ModelPickerDialogFragment.ModelPickerListener,
        CreateModelListener, ModifiersSupport {

    public EditRelationFieldToOne(Context context) {
        super(context);
    }

    public EditRelationFieldToOne(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditRelationFieldToOne(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * MSG_MODEL_CHANGED redraws and notifies the listener, while
     * MSG_MODEL_CHANGED_NO_HANDLER_NOTIFY only redraws; setData and loadModelName choose between
     * them.
     */
    private static final int MSG_MODEL_CHANGED = 1;
    private static final int MSG_MODEL_CHANGED_NO_HANDLER_NOTIFY = 2;

    private ErpField mDefinition;
    private FormField mField;
    private FormWidget mWidget;

    /**
     * Holds the value in whichever form it arrived: false for empty, an [id, name] list, a Number,
     * an ErpId, or a Map or ErpRecord that getData passes through unchanged.
     */
    private Object mData;
    private FragmentManager mFragmentManager;
    private Activity mActivity;

    /**
     * Refreshes run through the main looper, so a value set from a network callback is still drawn
     * on the UI thread, and the redraw happens after the caller returns rather than inside it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MODEL_CHANGED:
                    notifyModelChanged();
                    break;
                case MSG_MODEL_CHANGED_NO_HANDLER_NOTIFY:
                    notifyModelChanged(false);
                    break;
            }
        }
    };

    // UI
    private Button mPickModelBtn;
    private View mClearModelBtn;
    private TextView mTitleView;
    private View mUnderlineView;

    // barcode
    private View mScanButton;

    // inner listeners
    private RelationValueChangedListener mListener;

    // selection spinner mode
    private boolean mSelectionMode;
    private Spinner mSelectionSpinner;
    private AdapterView.OnItemSelectedListener mSpinnerSelectionListener;
    /**
     * Index 0 is always the placeholder with a null key, so list positions equal spinner
     * positions.
     */
    private ArrayList<ErpIdPair> mSpinnerItems;

    // panel for m2o selection and barcode scan
    private View mPickerPanel;

    private boolean mRequired;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTitleView = findViewById(R.id.title);
        mPickModelBtn = findViewById(R.id.edit_pick_model);
        mClearModelBtn = findViewById(R.id.edit_clear_model);
        mScanButton = findViewById(R.id.btn_scan_barcode);

        mSelectionSpinner = findViewById(R.id.m2o_spinner);
        mPickerPanel = findViewById(R.id.id_picker_panel);
        mUnderlineView = findViewById(R.id.underline);

        mPickModelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPickModelClicked();
            }
        });

        mClearModelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.shared().logEvent("BEHAVIOR", "Edit Record", "2one/Clear click:" + mDefinition.getRelation());
                // False is the empty value; the handler then shows the empty label and notifies
                // the listener.
                mData = false;
                mHandler.sendEmptyMessage(MSG_MODEL_CHANGED);
            }
        });

        setRequired(false);
    }

    private void onPickModelClicked(){

        AnalyticsUtil.shared().logEvent("BEHAVIOR", "Edit Record", "2one/Pick record click:" + mDefinition.getRelation());

        // The picker is built from the listener's editable and parent models, so setListener must
        // have run before the button is clicked or this dereferences null.
        ModelPickerDialogFragment dialogFragment = ModelPickerDialogFragment.newInstance(mDefinition, mField,
                mListener.getEditableModel(), mListener.getParentModel(), false);
        dialogFragment.setModelPickerListener(this);
        dialogFragment.setOnCreateClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onCreateModelClicked();
            }
        });

        // The tag is derived from the field name, which lets reInitListenerInDialog find this
        // dialog again after the hosting activity is recreated.
        dialogFragment.show(mFragmentManager, createDialogPickerId());
    }

    // tag used to find the picker dialog again
    private String createDialogPickerId(){
        // For a field named partner_id the tag is "ModelPickerDialogFragment:partner_id"; two
        // widgets for the same field name would share a tag.
        return "ModelPickerDialogFragment:" + getField().getName();
    }

    private void onCreateModelClicked(){

        AnalyticsUtil.shared().logEvent("BEHAVIOR", "Edit Record", "2one/Create record click:" + mDefinition.getRelation());

        // The related model's form definition is loaded first, because the creation screen is
        // built from it inside the callback.
        CacheDataHelper.getInstance().loadDatasetDefinition(mActivity, mDefinition.getRelation(), null,
                ViewType.FORM.getName(), null, new CacheDataHelper.DatasetLoadListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void datasetLoaded(ErpDataset dataset, HashMap<String, ErpField> fields) {

                // The field's domain is evaluated against the current and parent records; only a
                // Map result is copied and handed to the new form as initial values, and any other
                // result passes null.
                Object domainObj = ValueHelper.getDomain(mField.getContext(),
                        mListener.getEditableModel(), mListener.getParentModel());

                HashMap<String, Object> domainMap = null;
                if(domainObj instanceof Map){
                    domainMap = new HashMap<>((Map<String, Object>) domainObj);
                }

                Intent i = EditModelActivity.newInstance(mActivity, mListener.getParentModel(),
                        mDefinition.getRelation(),
                        FormViewBuilder.builderFromTemplate(dataset),
                        domainMap,
                        false);

                // Carries the field name so the result of the creation screen can be matched back
                // to this field.
                i.putExtra("EXTRA_FORM_FIELD", mField.getName());

                // The new record's id returns to the activity's result handling under
                // REQUEST_CODE_CREATE_MODEL, not to this view directly.
                mActivity.startActivityForResult(i, EditModelActivity.REQUEST_CODE_CREATE_MODEL);
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The clear button is hidden instead of disabled, so a disabled field shows no clear
        // control at all.
        mClearModelBtn.setVisibility(enabled ? VISIBLE : GONE);
        mPickModelBtn.setEnabled(enabled);
        mScanButton.setEnabled(enabled);
        mTitleView.setEnabled(enabled);
        mSelectionSpinner.setEnabled(enabled);
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    // ------------- DATA CHANGES ------------- //

    private void notifyModelChanged(){
        notifyModelChanged(true);
    }

    /**
     * Derives an id and a label from mData. For [7, "Acme"] the id is 7 and the label Acme; for
     * false the label is the empty string resource; for 7 or an ErpId the label is the loading
     * text and a name fetch follows. Any other form, including a list whose size is not 2, leaves
     * both id and label null.
     */
    private void notifyModelChanged(boolean notifyListener){

        String label = null;
        ErpId id = null;

        boolean needsLoad = false;

        if(mData instanceof List && ((List)mData).size() == 2){
            List dataList = (List) mData;
            id = ErpId.erpIdWithData(dataList.get(0));
            label = (String) dataList.get(1);
        }
        else if(Boolean.FALSE.equals(mData)) {
            label = getContext().getString(R.string.empty);
        }
        else if(mData instanceof Number) {
            label = getContext().getString(R.string.progress_loading);
            id = ErpId.erpIdWithData(mData);
            needsLoad = true;
        }
        else if(mData instanceof ErpId) {
            label = getContext().getString(R.string.progress_loading);
            id = ErpId.erpIdWithData(mData);
            needsLoad = true;
        }

        // Spinner mode only selects the matching entry by id and never fetches a name, since the
        // entries already carry labels.
        if(mSelectionMode){
            selectSpinnerItem(id);
        } else {
            mPickModelBtn.setText(label);
            if(needsLoad){
                loadModelName(id);
            }
        }

        // Name lookups pass false here, so replacing a bare id with its [id, name] pair is not
        // reported as a second value change.
        if(mListener != null && notifyListener){
            mListener.valueChanged(this);
        }
    }

    /**
     * Asks the server for the display name of one id; on a non-empty reply it swaps mData for the
     * [id, name] pair and redraws. An empty reply leaves the loading label in place.
     */
    private void loadModelName(final ErpId id){
        ErpService.getInstance().getDataService().getModelName(mDefinition.getRelation(), id,
                new JsonResponseHandler<ErpGenericResponse<ArrayList<ErpIdPair>>>() {
                    @Override
                    public void onSuccess(ErpGenericResponse<ArrayList<ErpIdPair>> response) {
                        if(response.result.size() > 0){
                            ErpIdPair recNameRes = response.result.get(0);
                            // The reply is applied only while mData still is the requested id
                            // (compared as ids: a default read as 1.0 is record 1). If the value
                            // changed while the request was pending, the response is dropped.
                            if(mData == null || !ValueHelper.eq(mData, recNameRes.getKey())){
                                return;
                            }
                            mData = recNameRes.toArray();
                            // The new value is a two-element list, so this redraw takes the list
                            // branch and does not start another lookup.
                            mHandler.sendEmptyMessage(MSG_MODEL_CHANGED_NO_HANDLER_NOTIFY);
                        }
                    }
                });
    }

    /**
     * A non-empty selection in the definition switches the widget to spinner mode and hides the
     * picker panel; otherwise the picker and barcode controls are used.
     */
    private void definitionChanged(){
        setRequired(mDefinition.isRequired());

        if(ValueHelper.isEmpty(mDefinition.getSelection())){
            mSelectionSpinner.setVisibility(GONE);
            mPickerPanel.setVisibility(VISIBLE);
            mSelectionMode = false;
            initBarcodeControl();
        } else {
            mSelectionSpinner.setVisibility(VISIBLE);
            mPickerPanel.setVisibility(GONE);
            mSelectionMode = true;
            initSelectionItems();
        }
    }

    private void initBarcodeControl() {
        // The scan button is shown only for the BARCODE widget; for every other widget it is
        // hidden and its click handler removed.
        if (mWidget == FormWidget.BARCODE) {
            mScanButton.setVisibility(VISIBLE);
            mScanButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scanning needs barcode settings that name a field; without them the user
                    // gets a toast and nothing else happens.
                    if (mField.getBarcodeSettings() == null
                            || ValueHelper.isEmpty(mField.getBarcodeSettings().getField())) {
                        Toast.makeText(mActivity, R.string.toast_no_config_for_barcode, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without camera permission, an ErpBaseActivity host is asked to request it,
                    // and any other host only shows a toast.
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (getContext() instanceof ErpBaseActivity) {
                            ((ErpBaseActivity) (getContext())).checkCamera();
                        } else {
                            Toast.makeText(getContext(), R.string.camere_permission_toast_text, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        } else {
            mScanButton.setVisibility(GONE);
            mScanButton.setOnClickListener(null);
        }
    }

    private void initSelectionItems(){
        mSpinnerItems = new ArrayList<>();
        // The placeholder has a null key, so choosing it maps to the empty value false in
        // onItemSelected.
        mSpinnerItems.add(new ErpIdPair(null, getContext().getString(R.string.choose_one)));

        // When status-bar states are set, entries are kept only if their key data, turned into a
        // string, is in that list; for example key data 3 is checked as "3".
        boolean hasStatusBarFilter = !ValueHelper.isEmpty(mField.getStatusBarVisibleStates());
        if(!hasStatusBarFilter){
            for(ErpIdPair selectionItem : mDefinition.getErpIdSelection()){
                mSpinnerItems.add(selectionItem);
            }
        } else {
            for(ErpIdPair selectionItem : mDefinition.getErpIdSelection()){
                if(mField.getStatusBarVisibleStates().contains("" + selectionItem.getKey().getData())){
                    mSpinnerItems.add(selectionItem);
                }
            }
        }

        ArrayAdapter<ErpIdPair> spinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_form,
                R.id.spinnerHeadTextView, mSpinnerItems);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item_drop_view_form);
        mSelectionSpinner.setAdapter(spinnerAdapter);

        mSpinnerSelectionListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0){ // empty
                    // Only a value that is not already false is cleared, so redrawing an empty
                    // field, which reselects position 0, does not notify again.
                    if(!Boolean.FALSE.equals(mData)){
                        setData(false, true);
                    }
                    return;
                }
                ErpIdPair idPair = mSpinnerItems.get(position);
                // a selection that already matches the stored value came from selectSpinnerItem
                if(ValueHelper.eq(getData(), idPair.getKey())){
                    return;
                }
                // prefer a long value for the selected id
                Long idValue = ValueHelper.dataToLongObject(idPair.getKey());
                // When the key cannot be read as a long, the raw key is wrapped as given.
                ErpId erpId = (idValue != null) ? ErpId.erpIdWithData(idValue) : ErpId.erpIdWithData(idPair.getKey());
                // The redraw this posts calls selectSpinnerItem with the same id, and the equality
                // check above stops that reselection from setting the value again.
                setData(erpId, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        };
        mSelectionSpinner.setOnItemSelectedListener(mSpinnerSelectionListener);
    }

    /**
     * Select value inside spinner.
     */
    private void selectSpinnerItem(ErpId id){
        // A null id, as produced for false or unrecognised values, selects the placeholder.
        if(id == null) {
            mSelectionSpinner.setSelection(0);
            return;
        }
        // When no entry matches, the spinner keeps whatever position it already had.
        for(int index = 0; index < mSpinnerItems.size(); index++){
            if(id.equals(mSpinnerItems.get(index).getKey())){
                mSelectionSpinner.setSelection(index);
                break;
            }
        }
    }

    public void setData(Object data, boolean notifyListener){
        // A null argument is stored as false, so null never enters through setData; the redraw
        // happens later on the handler.
        mData = (data == null) ? Boolean.FALSE : data;
        mHandler.sendEmptyMessage(notifyListener ? MSG_MODEL_CHANGED : MSG_MODEL_CHANGED_NO_HANDLER_NOTIFY);
    }

    /** Returns the stored value; an [id, name] list is reduced to its id. */
    public Object getData() {
        // Booleans, Maps, ErpRecords and ErpIds are returned as stored. For [7, "Acme"] the result
        // is an ErpId for 7; an empty list and a Number both fall through to
        // ValueHelper.dataToLong.
        if (mData instanceof Boolean) {
            return mData;
        }

        if(mData instanceof List){
            List data = (List) mData;
            if(data.size() > 0){
                return ErpId.erpIdWithData(((List)mData).get(0));
            }
        } else if (mData instanceof Map) {
            return mData;
        } else if (mData instanceof ErpRecord) {
            return mData;
        } else if (mData instanceof ErpId) {
            return mData;
        }

        return ValueHelper.dataToLong(mData);
    }

    // ------------- ModelPickerListener ------------- //

    @Override
    public void pickedSingleModel(ErpIdPair idPair) {
        AnalyticsUtil.shared().logEvent("BEHAVIOR", "Edit Record",
                "2one/Picked model:" + mDefinition.getRelation());

        ErpId erpId = idPair.getKey();
        // A pair without a name is stored as a bare id, which makes the redraw fetch the name; a
        // named pair is stored as an [id, name] list and shown at once.
        if(ValueHelper.isEmpty(idPair.getValue())){
            setData(erpId, true);
        } else {
            setData(idPair.toArray(), true);
        }
    }

    @Override
    public void pickedMultiple(List<ErpIdPair> models) { }

    // ------------- Inner Listeners ------------- //

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public void setListener(RelationValueChangedListener listener){
        mListener = listener;
        // A picker dialog that survived recreation still points at the old view, so its callbacks
        // are rebound to this one. The lookup uses the activity's support fragment manager, so it
        // finds only a dialog that was shown through that manager.
        reInitListenerInDialog();
    }

    private void reInitListenerInDialog(){
        Context context = getContext();
        if(!(context instanceof FragmentActivity)){
            return;
        }
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(createDialogPickerId());
        if(fragment instanceof ModelPickerDialogFragment){
            ModelPickerDialogFragment modelPickerFragment = (ModelPickerDialogFragment) fragment;
            modelPickerFragment.setModelPickerListener(this);
            modelPickerFragment.setOnCreateClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onCreateModelClicked();
                }
            });
        }
    }

    public void setActivity(Activity activity){
        this.mActivity = activity;
    }

    @Override
    public void modelCreated(Object modelId, boolean editAfterCreate) {
        // Only an ErpId is taken; it is passed with a null name, so pickedSingleModel stores the
        // bare id and the name is then fetched from the server.
        if(modelId instanceof ErpId){
            ErpId erpId = ErpId.erpIdWithData(modelId);
            pickedSingleModel(new ErpIdPair(erpId, null));
        }
        // With editAfterCreate the creation screen is launched again, after any ErpId from the
        // first record has been applied.
        if(editAfterCreate){
            onCreateModelClicked();
        }
    }

    public FormField getField() {
        return mField;
    }

    /**
     * Must run after inflation, because definitionChanged touches the spinner, picker panel and
     * scan button.
     */
    public void init(ErpField definition, FormField field, FormWidget widget){
        mDefinition = definition;
        mField = field;
        mWidget = widget;
        definitionChanged();
    }

    @Override
    public void setRequiredModifier(boolean requred) {
        this.mRequired = requred;
        // The underline only changes colour when the field becomes required; passing false leaves
        // whatever colour it already has.
        if(requred && mUnderlineView != null){
            mUnderlineView.setBackgroundColor(getResources().getColor(R.color.required_edit_field_underline));
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setReadOnlyModifier(boolean isReadOnly) {
    }

    @Override
    public void setVisibilityModifier(boolean isVisible) {
    }

    @Override
    public void modelEdited(Object modelId, ErpId changedId) {
    }

    private void setRequired(boolean required) {
    }
}
