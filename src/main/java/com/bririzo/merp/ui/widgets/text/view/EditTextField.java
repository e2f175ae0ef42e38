/*
 * A form row that binds an ErpField definition to a label, an EditText, a WebView for HTML values
 * and a barcode-scan button. onFinishInflate looks up the child views and registers the widget
 * itself as the text watcher. setDefinition must come after inflation and before setData, because
 * it sets the input type, length limit and scan button, and setData reads the definition's field
 * type. setData loads stored values with the watcher detached so they don't count as edits. The
 * mChanged flag, set by typing or by an edited setData, makes the input's focus loss notify the
 * EditTextListener.
 */
package com.bririzo.merp.ui.widgets.text.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.ui.ErpBaseActivity;
import com.bririzo.merp.ui.action.EditModelActivity;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.util.components.ModifiersSupport;
import com.bririzo.merp.ui.util.form.FormField;
import com.bririzo.merp.util.ValueHelper;

public class EditTextField extends LinearLayout implements TextWatcher, ModifiersSupport {
    private View mScanButton;
    private EditModelActivity mActivity;
    /**
     * Set by afterTextChanged or by an edited setData, and cleared only by an unedited setData;
     * while it stays true, every focus loss of the input fires textChanged again.
     */
    private boolean mChanged = false;

    public EditTextField(Context context) {
        super(context);
    }

    public EditTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private ErpField mDefinition;
    private TextView mTitleView;
    private EditText mInputView;
    private WebView mWebView;
    private FormField mField;
    private TextWatcher mDataChangedListener;
    private EditTextListener mEditTextListener;
    private View mUnderlineView;
    private boolean mRequired;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitleView = findViewById(R.id.edit_label);
        mInputView = findViewById(R.id.edit_text);
        mWebView = findViewById(R.id.web_view);
        // The tag lets code that holds only the inner EditText get back to this wrapper and its
        // FormField.
        mInputView.setTag(R.id.tag_edit_text_field, this);
        mUnderlineView = findViewById(R.id.underline);
        mInputView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only a loss of focus after some change is reported, so tabbing through an
                // untouched field stays silent.
                if (mChanged) {
                    if (!hasFocus && mEditTextListener != null) {
                        mEditTextListener.textChanged();
                    }
                }
            }
        });

        mScanButton = findViewById(R.id.btn_scan_barcode);
        // Because the widget watches itself, any change to the input sets mChanged, including a
        // programmatic setText, unless setData detaches the watcher first.
        setDataChangedListener(this);
        setRequired(false);
        // Re-applies the current state so the children found above match it; a setEnabled call
        // made before inflation skipped them while the fields were still null.
        setEnabled(isEnabled());
    }

    /**
     * Must follow inflation, since definitionChanged dereferences mInputView and mScanButton.
     */
    public void setDefinition(ErpField field, FormField form) {
        mDefinition = field;
        mField = form;
        definitionChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mInputView != null) {
            mInputView.setEnabled(enabled);
        }
        if (mScanButton != null) {
            mScanButton.setEnabled(enabled);
        }
    }

    public void definitionChanged() {
        setRequired(mDefinition.isRequired());
        // Field types without a case keep the input type from the layout.
        switch (mDefinition.getFieldType()) {
            case TEXT:
                mInputView.setSingleLine(false);
                break;
            case FLOAT:
            case MONETARY:
                mInputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case INT:
            case INTEGER:
                mInputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
        }
        // A size of 0 or less adds no length filter; a size of 64, for example, caps input at 64
        // characters.
        if (mDefinition.getSize() > 0) {
            mInputView.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(mDefinition.getSize())
            });
        }
        initBarcodeControl();
    }

    /**
     * Shows the scan button for every definition. A tap with no barcode settings on the FormField
     * shows a toast using mActivity, set through setActivity, as context. Without camera
     * permission it asks an ErpBaseActivity host to check the camera, and otherwise shows a toast.
     */
    private void initBarcodeControl() {
        mScanButton.setVisibility(VISIBLE);
        mScanButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mField.getBarcodeSettings() == null) {
                    Toast.makeText(mActivity, R.string.toast_no_config_for_barcode, Toast.LENGTH_LONG).show();
                    return;
                }
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (getContext() instanceof ErpBaseActivity) {
                        ((ErpBaseActivity) getContext()).checkCamera();
                    } else {
                        Toast.makeText(getContext(), R.string.camere_permission_toast_text, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    public FormField getFormField() {
        return mField;
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public TextView getInputView() {
        return mInputView;
    }


    /**
     * Returns the EditText contents as raw text; numeric field types are not parsed here.
     */
    public String getData() {
        return mInputView.getText().toString();
    }

    /**
     * With edited false, data is a stored value being loaded; with edited true, it is treated as a
     * user change and reported at once.
     */
    public void setData(Object data, boolean edited) {
        if (!edited) {
            mChanged = false;
            // Detaching the watcher keeps the setText below from setting mChanged, so loading a
            // stored value does not mark the field dirty.
            if (mDataChangedListener != null)
                mInputView.removeTextChangedListener(mDataChangedListener);
            // An HTML value is shown rendered in the WebView while the input is hidden.
            if (mDefinition.getFieldType() == ErpFieldType.HTML) {
                mInputView.setVisibility(GONE);
                mWebView.setVisibility(VISIBLE);
                mWebView.loadData(ValueHelper.dataToString(data, ""), "text/html; charset=UTF-8", null);
            } else {
                mInputView.setText(ValueHelper.dataToString(data, ""));
                mWebView.setVisibility(GONE);
                mInputView.setVisibility(VISIBLE);
            }

            if (mDataChangedListener != null)
                mInputView.addTextChangedListener(mDataChangedListener);
        } else {
            mChanged = true;
            // An edited HTML value goes into the EditText as styled text converted by
            // Html.fromHtml, and the WebView is hidden.
            if (mDefinition.getFieldType() == ErpFieldType.HTML) {
                mInputView.setVisibility(VISIBLE);
                mInputView.setText(Html.fromHtml(ValueHelper.dataToString(data, "")));
                if (mWebView != null) {
                    mWebView.setVisibility(GONE);
                }
            } else {
                mInputView.setVisibility(VISIBLE);
                mInputView.setText(ValueHelper.dataToString(data, ""));
            }
            // Edited values are reported immediately rather than on the next focus loss.
            if (mEditTextListener != null) {
                mEditTextListener.textChanged();
            }
        }
    }

    /**
     * Called once from onFinishInflate; a second call would add another watcher without removing
     * the first.
     */
    private void setDataChangedListener(TextWatcher listener) {
        mDataChangedListener = listener;
        if (mDataChangedListener != null)
            mInputView.addTextChangedListener(mDataChangedListener);
    }

    public void setEditTextListener(EditTextListener editTextListener) {
        mEditTextListener = editTextListener;
    }

    @Override
    public void setRequiredModifier(boolean required) {
        mRequired = required;
        // Only turning required on changes anything: it colors the underline, and passing false
        // leaves a color set earlier.
        if (mRequired) {
            if (mUnderlineView != null)
                mUnderlineView.setBackgroundColor(getResources().getColor(R.color.required_edit_field_underline));
        }
    }

    private void setRequired(boolean requiredModifier) {

    }

    @Override
    public void setReadOnlyModifier(boolean editQuery) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    /**
     * Any change while the watcher is attached marks the field dirty, and the listener hears of it
     * on the next focus loss.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        mChanged = true;

    }

    public void setActivity(EditModelActivity activity) {
        mActivity = activity;
    }


    @Override
    public void setVisibilityModifier(boolean visibleModifier) {
        // do nothing
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Notified on focus loss after a change, and immediately when setData is called with edited
     * true.
     */
    public interface EditTextListener {
        void textChanged();
    }
}
