/*
 * Edits a reference value stored as one "model,id" string. A spinner picks the model type from the
 * field definition's selection list, and a button opens a picker dialog for a record of that type.
 * A clear button drops the chosen record, and the record's display name is fetched asynchronously
 * from the data service. init must be called before setData, because rebuilding the spinner reads
 * mDefinition. setFragmentManager and setActivity must be set before the pick and create buttons
 * are used. Every user-visible change to the value is reported through ReferenceChangedListener.
 */
package com.bririzo.merp.ui.util.components;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.BasePair;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.remote.dto.response.model.StringPair;
import com.bririzo.merp.ui.action.EditModelActivity;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.form.FormField;
import com.bririzo.merp.ui.util.form.FormViewBuilder;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own picker-dialog and create-record callback, so picked or newly created records
 * come straight back into this view.
 */
public class EditReferenceField extends FrameLayout implements ModelPickerDialogFragment.ModelPickerListener, CreateModelListener, ModifiersSupport {

    private ErpField mDefinition;
    private FormField mField;

    private TextView mTitle;
    private Button mPickButton;
    private Spinner mSpinner;
    private View mPickerPanel;
    private View mUnderlineView;

    private boolean mRequired;

    /**
     * Holds the chosen record's id and, once known, its name; null while nothing is picked or
     * after the model type changes.
     */
    private ErpRecord mRecord;
    private ErpId mModelId;

    /**
     * Key of the model type chosen in the spinner; null when the leading empty spinner entry is
     * selected.
     */
    private String mResourceModel;

    private EditModelActivity mActivity;
    private FragmentManager mFragmentManager;
    private ImageButton mClearButton;

    public interface ReferenceChangedListener {
        void valueChanged(View eventSource);
    }

    private ReferenceChangedListener mListener;

    public EditReferenceField(Context context) {
        super(context);
    }

    public EditReferenceField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditReferenceField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTitle = (TextView) findViewById(R.id.selection_title);

        mPickerPanel = findViewById(R.id.id_picker_panel);

        mPickButton = (Button) findViewById(R.id.edit_pick_model);
        mPickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no model type chosen there is nothing to pick from, so the tap is ignored.
                if (ValueHelper.isEmpty(mResourceModel)) {
                    return;
                }

                onPickModelClicked();
            }
        });
        mSpinner = (Spinner) findViewById(R.id.selection_spinner);

        mClearButton = (ImageButton) findViewById(R.id.edit_clear_model);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing keeps mResourceModel and the spinner position, so the picker panel
                // stays visible for a new pick of the same type.
                mModelId = null;
                mRecord = null;
                mPickButton.setText(R.string.empty);
                mClearButton.setVisibility(GONE);

                modelChanged();
            }
        });

        mUnderlineView = findViewById(R.id.underline);
    }

    private void modelChanged() {
        if (mListener != null) {
            mListener.valueChanged(this);
        }
    }

    public void setCaption(String value) {
        mTitle.setText(value);
    }

    public void init(ErpField erpField, FormField field) {
        mDefinition = erpField;
        mField = field;
    }

    public void setData(Object value, boolean triggerChange) {
        // The value counts as empty unless its string splits on commas into exactly two parts. For
        // example, "res.partner,7" gives model "res.partner" and id "7", while "abc" or "a,b,c"
        // are treated as empty.
        boolean isEmpty = ValueHelper.isEmptyField(value, ErpFieldType.REFERENCE);
        if (!isEmpty) {
            isEmpty = ValueHelper.isEmpty(value.toString()) || value.toString().split(",").length != 2;
        }

        // The cached record is dropped in both branches, because its name may belong to a previous
        // value; the name is re-fetched below.
        mRecord = null;
        if (isEmpty) {
            mResourceModel = null;
            mModelId = null;
            mClearButton.setVisibility(GONE);
        } else {
            String[] parts = value.toString().split(",");
            mResourceModel = parts[0];
            mModelId = ErpId.erpIdWithData(parts[1]);
            mClearButton.setVisibility(VISIBLE);

            loadModelName();
        }

        // The spinner is rebuilt on every setData so its selection matches the new mResourceModel.
        dataChanged(triggerChange);
    }

    private void loadModelName() {
        if (ValueHelper.isEmpty(mResourceModel) || ValueHelper.isEmpty(mModelId)) {
            return;
        }

        mPickButton.setText(R.string.progress_loading);
        // The request's model and id are captured so each callback can tell whether the field
        // still shows the same reference when the reply arrives.
        final ErpId modelId = mModelId;
        final String resourceModel = mResourceModel;

        ErpService.getInstance().getDataService().getModelName(resourceModel, modelId,
                new JsonResponseHandler<ErpGenericResponse<ArrayList<ErpIdPair>>>() {
                    @Override
                    public void onSuccess(ErpGenericResponse<ArrayList<ErpIdPair>> result) {
                        // If the user changed the model or id while the request was in flight, the
                        // reply is dropped so it cannot overwrite the newer label.
                        if (!resourceModel.equals(mResourceModel) || !modelId.equals(mModelId)) {
                            return;
                        }
                        if (result.result.isEmpty()) {
                            mPickButton.setText(R.string.label_reference_not_found);
                            return;
                        }
                        // Only the first returned pair is used for the label and cached record.
                        mRecord = new ErpRecord(result.result.get(0));
                        mPickButton.setText(mRecord.getName());
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        super.onFail(response);
                        if (!resourceModel.equals(mResourceModel) || !modelId.equals(mModelId)) {
                            return;
                        }
                        mPickButton.setText(R.string.label_reference_not_found);
                    }

                    @Override
                    public void onFailure(Throwable t, String errorResponse) {
                        super.onFailure(t, errorResponse);
                        if (!resourceModel.equals(mResourceModel) || !modelId.equals(mModelId)) {
                            return;
                        }
                        mPickButton.setText(R.string.label_reference_not_found);
                    }
                });
    }

    private void dataChanged(boolean forceChangeEvent) {
        List<StringPair> selectables = new ArrayList<>();
        // A null-key empty entry is put first, so adapter position i matches definition selection
        // index i - 1, which the selection listener relies on.
        selectables.add(new StringPair(null, getContext().getString(R.string.empty)));
        for (StringPair pair : mDefinition.getStringSelection()) {
            selectables.add(pair);
        }

        // The listener is detached before the adapter and selection are replaced, so these
        // programmatic changes do not run the user-change handler and wipe the picked id.
        mSpinner.setOnItemSelectedListener(null);
        ArrayAdapter<StringPair> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_form, R.id.spinnerHeadTextView, selectables);
        adapter.setDropDownViewResource(R.layout.spinner_item_drop_view_form);
        mSpinner.setAdapter(adapter);

        // Stays 0, the empty entry, when no model is set or the model is not in the list. If the
        // model matches the third definition pair, the selection is 3.
        int selection = 0;
        if (mResourceModel != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                String key = adapter.getItem(i).getKey();
                if (mResourceModel.equals(key)) {
                    selection = i;
                    break;
                }
            }
        }

        mPickerPanel.setVisibility(selection == 0 ? GONE : VISIBLE);
        // Stores the applied position so that a later selection callback for that same position is
        // ignored by the listener.
        mSpinner.setTag(R.id.prev_position, selection);
        mSpinner.setSelection(selection);
        // The listener is attached on a later pass of the view's message queue instead of
        // immediately after setSelection.
        mSpinner.post(new Runnable() {
            @Override
            public void run() {
                mSpinner.setOnItemSelectedListener(createReferenceTypeChangeListener());
            }
        });

        if (forceChangeEvent) {
            modelChanged();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mSpinner.setEnabled(enabled);
    }

    /**
     * Returns Boolean false when empty, otherwise a String such as "res.partner,7", so callers
     * must handle both types.
     */
    public Object getData() {
        if (ValueHelper.isEmpty(mResourceModel) || ValueHelper.isEmpty(mModelId)) {
            return false;
        }

        return mResourceModel + "," + mModelId.getData();
    }

    @Override
    public void setRequiredModifier(boolean required) {
        mRequired = required;
        // Only a true value changes the underline color; false is stored but the color is left as
        // it is.
        if (required && mUnderlineView != null) {
            mUnderlineView.setBackgroundColor(getResources().getColor(R.color.required_edit_field_underline));
        }
    }

    @Override
    public void setVisibilityModifier(boolean visibility) {

    }

    @Override
    public void setReadOnlyModifier(boolean readOnly) {

    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public void setActivity(EditModelActivity activity) {
        mActivity = activity;
    }

    public void setListener(ReferenceChangedListener listener) {
        mListener = listener;

        // A picker dialog already registered under this field's tag is rebound to this view, so
        // its picks still reach this field.
        reInitListenerInDialog();
    }

    private AdapterView.OnItemSelectedListener createReferenceTypeChangeListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object tag = mSpinner.getTag(R.id.prev_position);
                // Repeated callbacks for the already-applied position are skipped, including the
                // one that follows dataChanged setting the tag.
                if (tag instanceof Integer && tag.equals(position)) {
                    return;
                }

                mSpinner.setTag(R.id.prev_position, position);
                if (position == 0) {
                    mResourceModel = null;
                    mPickerPanel.setVisibility(GONE);
                } else {
                    mPickerPanel.setVisibility(VISIBLE);
                    // Subtracting 1 skips the prepended empty entry; position 2 reads
                    // getSelection().get(1). The key comes from mFirst of getSelection, not from
                    // the string pairs shown in the adapter.
                    mResourceModel = ((BasePair) mDefinition.getSelection().get(position - 1)).mFirst.toString();
                }

                // Changing the type always discards any picked record, but the listener is
                // notified only if there was one. Switching types with nothing picked stays
                // silent.
                boolean startEvent = mRecord != null || mModelId != null;
                mModelId = null;
                mRecord = null;
                mPickButton.setText(R.string.empty);
                mClearButton.setVisibility(GONE);

                if (startEvent) {
                    modelChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    private void onPickModelClicked() {
        AnalyticsUtil.shared().logEvent("BEHAVIOR", "Edit Record", "Pick record:" + mDefinition.getRelation());
        // The dialog lists records of the model type currently chosen in the spinner.
        ModelPickerDialogFragment fragment = ModelPickerDialogFragment.newInstance(mResourceModel);
        fragment.setModelPickerListener(this);
        fragment.setOnCreateClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateModelClicked();
            }
        });

        // The tag is built from the field name and is the same one reInitListenerInDialog looks
        // up.
        fragment.show(mFragmentManager, createDialogPickerId());
    }

    private String createDialogPickerId() {
        // Requires init to have supplied mField; the tag is unique per form field, not per model
        // type.
        return "ModelPickerDialogFragment:" + mField.getName();
    }

    private void onCreateModelClicked() {
        AnalyticsUtil.shared().logEvent("BEHAVIOR", "Edit Record", "Create record:" + mDefinition.getRelation());
        // Loads the form definition of the referenced model first, then starts the edit screen for
        // a new empty record. The result returns to mActivity under REQUEST_CODE_CREATE_MODEL, and
        // the intent carries this field's name as EXTRA_FORM_FIELD.
        CacheDataHelper.getInstance().loadDatasetDefinition(mActivity, mResourceModel, null,
                ViewType.FORM.getName(), null, new CacheDataHelper.DatasetLoadListener() {
                    @Override
                    public void datasetLoaded(ErpDataset definition, HashMap<String, ErpField> fieldMap) {
                        Intent intent = EditModelActivity.newInstance(mActivity, new ErpRecord(),
                                mResourceModel,  FormViewBuilder.builderFromTemplate(definition), null, false);
                        intent.putExtra("EXTRA_FORM_FIELD", mField.getName());
                        mActivity.startActivityForResult(intent, EditModelActivity.REQUEST_CODE_CREATE_MODEL);
                    }
                });
    }

    private void reInitListenerInDialog() {
        Context context = getContext();
        // Looks up the dialog through the context activity's support FragmentManager, not
        // mFragmentManager, and does nothing for other context types.
        if ((context instanceof FragmentActivity)) {
            Fragment fragment = ((FragmentActivity) context).getSupportFragmentManager()
                    .findFragmentByTag(createDialogPickerId());
            if (fragment instanceof ModelPickerDialogFragment) {
                ModelPickerDialogFragment dialogFragment = (ModelPickerDialogFragment) fragment;
                dialogFragment.setModelPickerListener(this);
                dialogFragment.setOnCreateClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCreateModelClicked();
                    }
                });
            }
        }
    }

    @Override
    public void modelCreated(Object data, boolean isFieldContext) {
        // Only an ErpId result is handled. It is wrapped with a null name, so pickedSingleModel
        // falls through to loading the name from the server.
        if (data instanceof ErpId) {
            pickedSingleModel(new ErpIdPair(ErpId.erpIdWithData(data), null));
        }
    }

    @Override
    public void modelEdited(Object data, ErpId id) {

    }

    @Override
    public void pickedSingleModel(ErpIdPair model) {
        mRecord = new ErpRecord(model);
        // The id comes from the wrapped record, so the id and record always describe the same
        // pick.
        mModelId = mRecord.getId();

        if (ValueHelper.isEmpty(mRecord.getName())) {
            // An empty name triggers an async lookup. The listener below still fires at once,
            // before the label is filled in.
            loadModelName();
        } else {
            mPickButton.setText(mRecord.getName());
        }

        mClearButton.setVisibility(VISIBLE);
        modelChanged();
    }

    @Override
    public void pickedMultiple(List<ErpIdPair> models) {

    }

    @Override
    public View getView() {
        return this;
    }
}
