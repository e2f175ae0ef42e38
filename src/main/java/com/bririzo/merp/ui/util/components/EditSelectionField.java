/*
 * Edits a selection field with string keys through a spinner whose entries are rebuilt from the
 * definition each time the value is set. Each rebuild puts an empty entry with a null key first,
 * adds the definition's string selection, filtered by the form field's status-bar visible states
 * when that list is non-empty, and then moves the spinner to the entry whose key matches the
 * value's string form. init must come after inflation, since it already performs the first rebuild
 * with the views found in onFinishInflate. getSelectedKey turns the empty entry back into false.
 */
package com.bririzo.merp.ui.util.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.StringPair;
import com.bririzo.merp.ui.util.form.FormField;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.List;

public class EditSelectionField extends FrameLayout implements ModifiersSupport {

    public EditSelectionField(Context context) {
        super(context);
        this.mContext = context;
    }

    public EditSelectionField(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public EditSelectionField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    private TextView mTitle;
    private Spinner mSpinner;

    private ErpField mDefinition;
    private FormField mField;
    private Context mContext;
    private View mUnderlineView;

    private boolean mRequired;

    private Object mData;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTitle = findViewById(R.id.selection_title);
        mSpinner = findViewById(R.id.selection_spinner);
        mUnderlineView = findViewById(R.id.underline);
    }

    public void setCaption(String caption){
        mTitle.setText(caption);
    }

    public void init(ErpField definition, FormField field){
        mDefinition = definition;
        mField = field;

        // setData depends on init having run, because every rebuild reads both mField and
        // mDefinition.
        dataChanged(false);
    }

    // ------------- DATA CHANGES ------------- //

    public void setData(Object data, boolean notify){
        mData = data;
        dataChanged(notify);
    }

    private void dataChanged(boolean notify){

        List<StringPair> spinnerValues = new ArrayList<>();
        // The empty entry at index 0 has a null key, which getSelectedKey reports as false.
        spinnerValues.add(new StringPair(null, getContext().getString(R.string.empty)));

        List<String> filterValues = mField.getStatusBarVisibleStates();
        if(ValueHelper.isEmpty(filterValues)){
            spinnerValues.addAll(mDefinition.getStringSelection());
        } else {
            for(StringPair selectionItem : mDefinition.getStringSelection()){
                // always show selected data. Even if it doesn't include in filter
                if(filterValues.contains("" + selectionItem.getKey())
                        || (mData != null && mData.equals(selectionItem.getKey()))){
                    spinnerValues.add(selectionItem);
                }
            }
        }

        ArrayAdapter<StringPair> arrayAdapter = new ArrayAdapter<>(getContext(),
                R.layout.spinner_item_form, R.id.spinnerHeadTextView, spinnerValues);

        arrayAdapter.setDropDownViewResource(R.layout.spinner_item_drop_view_form);
        mSpinner.setAdapter(arrayAdapter);

        // init current index
        int currentIndex = -1;
        for(int i = 0; i < arrayAdapter.getCount(); i++){
            String key = arrayAdapter.getItem(i).getKey();
            if(mData != null && mData.toString().equals(key)){
                currentIndex = i;
                break;
            }
        }
        if(currentIndex >= 0){ // if not false or something invalid
            if(!notify){
                // The registered listener is detached around setSelection and then restored, so
                // that a silent update is not passed to it as a user choice.
                AdapterView.OnItemSelectedListener listener = mSpinner.getOnItemSelectedListener();
                mSpinner.setOnItemSelectedListener(null);
                mSpinner.setSelection(currentIndex);
                mSpinner.setOnItemSelectedListener(listener);
            } else {
                mSpinner.setSelection(currentIndex);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mSpinner.setEnabled(enabled);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener){
        mSpinner.setOnItemSelectedListener(listener);
    }

    public Object getSelectedKey() {
        Object value = ((StringPair)mSpinner.getSelectedItem()).getKey();
        // The null key of the empty entry becomes false, matching how an empty value is
        // represented elsewhere in these widgets.
        return (value == null) ? Boolean.FALSE : value;
    }

    @Override
    public void setRequiredModifier(boolean isRequired) {
        this.mRequired = isRequired;

        // Only turning required on changes the underline colour; turning it off leaves the colour
        // unchanged.
        if(isRequired && mUnderlineView != null){
            mUnderlineView.setBackgroundColor(getResources().getColor(R.color.required_edit_field_underline));
        }
    }

    @Override
    public void setReadOnlyModifier(boolean isReadOnly) {
    }

    @Override
    public void setVisibilityModifier(boolean isVisible) {
    }

    @Override
    public View getView() {
        return this;
    }
}
