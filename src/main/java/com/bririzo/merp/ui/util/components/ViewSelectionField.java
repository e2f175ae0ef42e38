/*
 * Shows a selection value either as a plain label or, with the status-bar widget, as a row of
 * radio buttons. setValue stores the model, id, value and record and redraws according to mWidget.
 * setDefinition, setField and setWidget must therefore be called first, because drawing reads all
 * three. When the bar is enabled, checking a button sends the chosen key for mFieldName to the
 * server through updateModel. On success it broadcasts a refresh; on failure it redraws from the
 * stored value.
 */
package com.bririzo.merp.ui.util.components;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.remote.dto.response.model.StringPair;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.FormWidget;
import com.bririzo.merp.ui.util.form.FormField;
import com.bririzo.merp.util.BroadcastUtil;
import com.bririzo.merp.util.ModifierHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.List;

public class ViewSelectionField extends LinearLayout implements ModifiersSupport {

    private TextView mDefaultValueView;
    private View mDefaultView;
    private View mStatusBarView;
    private TagLayout mStatusBarTags;
    private FormField mField;

    private String mResourceModel;
    private ErpId mModelId;

    private String mFieldName;

    private ErpField mDefinition;
    private FormWidget mWidget;
    private Object mValue;
    private ErpRecord mModel;

    public ViewSelectionField(Context context) {
        super(context);
    }

    public ViewSelectionField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewSelectionField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mDefaultView = findViewById(R.id.default_view);
        mDefaultValueView = (TextView) findViewById(R.id.value);
        mStatusBarView = findViewById(R.id.status_bar_widget);
        mStatusBarTags = (TagLayout) findViewById(R.id.status_bar_content);
    }

    public void setDefinition(ErpField definition) {
        mDefinition = definition;
    }

    public void setWidget(FormWidget widget) {
        mWidget = widget;
    }

    /**
     * Only SEL_STATUS_BAR and UNDEFINED draw anything. For any other widget, setValue stores the
     * data but leaves the views as they were.
     */
    private void widgetChanged() {
        switch (mWidget) {
            case SEL_STATUS_BAR:
                displayValueAsStatusBar();
                break;
            case UNDEFINED:
                displayValue();
                break;
        }
    }

    public void setValue(String resourceModel, ErpId modelId, Object value, ErpRecord model) {
        mResourceModel = resourceModel;
        mModelId = modelId;
        mValue = value;
        mModel = model;
        widgetChanged();
    }

    private void displayValueAsStatusBar(){
        mDefaultView.setVisibility(View.GONE);
        mStatusBarView.setVisibility(View.VISIBLE);
        mStatusBarTags.removeAllViews();

        // With no options there is nothing to draw as buttons, so the plain label is shown
        // instead.
        if(mDefinition.getSelection() == null || mDefinition.getSelection().size() == 0){
            displayValue();
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // The non-short-circuit & evaluates the readonly check even when the field is not
        // selectable. Buttons are enabled only if the field is selectable and the readonly
        // modifier is false for this record.
        boolean isEnabled = mDefinition.isSelectable() & !ModifierHelper.checkBooleanModifier("readonly", mField.getModifiers(), mModel);
        CompoundButton.OnCheckedChangeListener listener = isEnabled ? createSelectionChangedListener() : null;
        List visibleStates = mField.getStatusBarVisibleStates();

        // Ids start at 1 and rise by one per button, so the children of this bar get distinct ids.
        int id = 1;
        final List<StringPair> list = mDefinition.getStringSelection();
        for (int i = 0; i < list.size(); i++) {
            StringPair pair = list.get(i);
            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.component_status_bar_item, mStatusBarTags, false);
            radioButton.setText(pair.getValue());
            radioButton.setId(id ++);
            radioButton.setLayoutParams(new TagLayout.LayoutParams(5, 5));
            radioButton.setTag(R.id.status_bar_selection_item, pair);
            radioButton.setEnabled(isEnabled);
            radioButton.setClickable(isEnabled);

            // The last button has its compound drawables removed. The others keep whatever the
            // item layout gives them.
            if(i == list.size() -1){
                radioButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // This is an object equality check, so only a value equal to the String key matches.
            // An Integer 3 does not check the button for key "3".
            if(pair.getKey().equals(mValue)){
                radioButton.setChecked(true);
            }

            // The listener is attached after setChecked, so checking the current value while
            // drawing does not send an update request.
            radioButton.setOnCheckedChangeListener(listener);

            // When a non-empty visible-states list is given, options not in it are hidden, but a
            // checked option always stays visible. Keys are turned into strings with + "" before
            // the lookup.
            if(!ValueHelper.isEmpty(visibleStates) && !visibleStates.contains(pair.getKey() + "") && !radioButton.isChecked()){
                radioButton.setVisibility(View.GONE);
            }

            mStatusBarTags.addView(radioButton);
        }
    }

    private CompoundButton.OnCheckedChangeListener createSelectionChangedListener(){
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The listener also fires on uncheck, and those calls return here. The buttons sit
                // in a TagLayout rather than a RadioGroup, so the loop below clears the other
                // buttons by hand. Each of those unchecks re-enters this listener and returns
                // early.
                if(!isChecked){
                    return;
                }

                RadioButton selectedButton = (RadioButton) compoundButton;
                for (int i = 0; i < mStatusBarTags.getChildCount(); i++) {
                    RadioButton childRadioButton = (RadioButton) mStatusBarTags.getChildAt(i);
                    if(!selectedButton.equals(childRadioButton)){
                        childRadioButton.setChecked(false);
                    }
                }

                StringPair selection = (StringPair) selectedButton.getTag(R.id.status_bar_selection_item);
                // The update carries only this one field. For example, field name "state" with key
                // "done" sends {state: done} for mModelId.
                ErpRecord updateRecord = new ErpRecord();
                updateRecord.put(mFieldName, selection.getKey());

                final ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_loading, getContext());
                ErpService.getInstance().getDataService().updateModel(updateRecord, mModelId, mResourceModel, new JsonResponseHandler<ErpBooleanResponse>() {
                    @Override
                    public void onSuccess(ErpBooleanResponse response) {
                    // mValue is not updated here. The refresh broadcast is what signals the
                    // change.
                    BroadcastUtil.sendRefreshBroadcast(getContext());
                    DialogUtil.hideDialog(dialog);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    DialogUtil.hideDialog(dialog);
                    // Redrawing from the unchanged mValue checks the old option again, which
                    // undoes the user's pick after a failed update.
                    displayValueAsStatusBar();
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                    super.onFail(response);
                    DialogUtil.hideDialog(dialog);
                    displayValueAsStatusBar();
                    }

                });
            }
        };

    }

    private void displayValue(){
        resetToDefaults();

        // Matching compares string forms, so a value of 2 matches key "2". A value with an empty
        // string form matches an empty key. If nothing matches, the empty-value text is shown.
        List<StringPair> selections = mDefinition.getStringSelection();
        String label = null;
        boolean found = false;
        for (StringPair pair : selections) {
            String key = pair.getKey();
            if(String.valueOf(mValue).equals(key)
                || (ValueHelper.isEmpty(String.valueOf(mValue)) && ValueHelper.isEmpty(key))){
                found = true;
                label = pair.getValue();
                break;
            }
        }

        if(!found){
            label = getContext().getString(R.string.empty);
        }

        mDefaultValueView.setText(label);
    }

    /**
     * Plain mode shows the default view and hides the status bar. displayValueAsStatusBar does the
     * reverse.
     */
    private void resetToDefaults(){
        mDefaultView.setVisibility(VISIBLE);
        mStatusBarView.setVisibility(GONE);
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
     * None of the three modifier methods act. Readonly is read directly from the field's modifiers
     * when the status bar is drawn, and visibility is ignored, unlike in the reference field.
     */
    @Override
    public void setReadOnlyModifier(boolean newValue) {

    }

    @Override
    public void setRequiredModifier(boolean newValue) {

    }

    @Override
    public void setVisibilityModifier(boolean newValue) {

    }

    @Override
    public View getView() {
        return this;
    }
}
