/*
 * Holds the parsed attributes of one form field, such as its name, context, widget, onchange
 * function, domain, label, file name, visibility, readonly flag, placeholder, status-bar states
 * and barcode settings. setWidget stores both the raw widget name and the FormWidget constant
 * resolved from it. setCustomLabel adjusts the label as it is stored. equals and hashCode use the
 * same set of fields, so fields with equal attributes act as the same key in hash-based
 * collections. The modifiers inherited from FormElement are not part of that comparison.
 */
package com.bririzo.merp.ui.util.form;

import com.bririzo.merp.ui.scan.model.BarcodeSettings;
import com.bririzo.merp.ui.util.FormWidget;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.List;

public class FormField extends FormElement {

    private String mName;
    private String mContext;
    private String mWidgetName;
    private String mOnChangeFunction;
    private String mDomain;
    private String mCustomLabel;
    private String mFilename;
    private boolean mInvisible;
    private List<String> mStatusBarVisibleStates = new ArrayList<>();
    /**
     * A Boolean rather than a boolean, so null, meaning not set, stays distinct from false.
     */
    private Boolean mReadonly;
    private String mPlaceholder;
    private BarcodeSettings mBarcodeSettings;
    private boolean mVisibleModifier;
    private boolean mRequired;

    /**
     * Starts as UNDEFINED and is replaced only through setWidget, which stores FormWidget.get's
     * result; that result is never null.
     */
    private FormWidget mWidget = FormWidget.UNDEFINED;

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        // Gives the field name, which is null until setName has been called.
        return getName();
    }

    public void setContext(String context) {
        mContext = context;
    }

    public String getContext() {
        return mContext;
    }

    /**
     * For example, "many2many_tags" stores that string and M2M_TAGS; an unknown name keeps the raw
     * string but resolves to UNDEFINED.
     */
    public void setWidget(String widget) {
        mWidgetName = widget;
        mWidget = FormWidget.get(widget);
    }

    public FormWidget getWidget() {
        return mWidget;
    }

    public void setOnChangeFunction(String onChangeFunction) {
        mOnChangeFunction = onChangeFunction;
    }

    public String getOnChangeFunction() {
        return mOnChangeFunction;
    }

    public void setDomain(String domain) {
        mDomain = domain;
    }

    public String getDomain() {
        return mDomain;
    }

    public void setCustomLabel(String customLabel) {
        // For example, "_Due_Date" becomes "DueDate", while "Due_Date" is kept unchanged because
        // it does not start with an underscore.
        mCustomLabel = customLabel;
        // Labels starting with "_" have all underscores removed
        if (!ValueHelper.isEmpty(mCustomLabel) && mCustomLabel.startsWith("_"))
            mCustomLabel = mCustomLabel.replace("_", "");
    }

    public String getCustomLabel() {
        return mCustomLabel;
    }


    public void setInvisible(boolean invisible) {
        mInvisible = invisible;
    }

    public boolean isInvisible() {
        return mInvisible;
    }

    @Override
    public boolean isContainer() {
        return false;
    }

    /**
     * Requires the exact same class, so an instance of a subclass never equals a FormField. Every
     * field is compared in a null-safe way: two nulls match, and null never matches a value.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FormField formField = (FormField) o;

        if (mInvisible != formField.mInvisible) return false;
        if (mVisibleModifier != formField.mVisibleModifier) return false;
        if (mRequired != formField.mRequired) return false;
        if (mName != null ? !mName.equals(formField.mName) : formField.mName != null)
            return false;
        if (mContext != null ? !mContext.equals(formField.mContext) : formField.mContext != null)
            return false;
        // Compared by identity, which is enough for enum constants.
        if (mWidget != formField.mWidget) return false;
        if (mWidgetName != null ? !mWidgetName.equals(formField.mWidgetName) : formField.mWidgetName != null)
            return false;
        if (mOnChangeFunction != null ? !mOnChangeFunction.equals(formField.mOnChangeFunction) : formField.mOnChangeFunction != null)
            return false;
        if (mDomain != null ? !mDomain.equals(formField.mDomain) : formField.mDomain != null)
            return false;
        if (mCustomLabel != null ? !mCustomLabel.equals(formField.mCustomLabel) : formField.mCustomLabel != null)
            return false;
        // Lists are equal when they hold equal strings in the same order.
        if (mStatusBarVisibleStates != null ? !mStatusBarVisibleStates.equals(formField.mStatusBarVisibleStates) : formField.mStatusBarVisibleStates != null)
            return false;
        if (mReadonly != null ? !mReadonly.equals(formField.mReadonly) : formField.mReadonly != null)
            return false;
        if (mPlaceholder != null ? !mPlaceholder.equals(formField.mPlaceholder) : formField.mPlaceholder != null)
            return false;
        if (mBarcodeSettings != null ? !mBarcodeSettings.equals(formField.mBarcodeSettings) : formField.mBarcodeSettings != null)
            return false;
        return mFilename != null ? mFilename.equals(formField.mFilename) : formField.mFilename == null;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with the multiplier 31, and null counts as 0. Every field that
        // equals compares is included, so equal fields always give equal hashes.
        int result = mName != null ? mName.hashCode() : 0;
        result = 31 * result + (mContext != null ? mContext.hashCode() : 0);
        result = 31 * result + (mWidget != null ? mWidget.hashCode() : 0);
        result = 31 * result + (mWidgetName != null ? mWidgetName.hashCode() : 0);
        result = 31 * result + (mOnChangeFunction != null ? mOnChangeFunction.hashCode() : 0);
        result = 31 * result + (mDomain != null ? mDomain.hashCode() : 0);
        result = 31 * result + (mCustomLabel != null ? mCustomLabel.hashCode() : 0);
        result = 31 * result + (mInvisible ? 1 : 0);
        result = 31 * result + (mStatusBarVisibleStates != null ? mStatusBarVisibleStates.hashCode() : 0);
        result = 31 * result + (mReadonly != null ? mReadonly.hashCode() : 0);
        result = 31 * result + (mPlaceholder != null ? mPlaceholder.hashCode() : 0);
        result = 31 * result + (mBarcodeSettings != null ? mBarcodeSettings.hashCode() : 0);
        result = 31 * result + (mVisibleModifier ? 1 : 0);
        result = 31 * result + (mRequired ? 1 : 0);
        result = 31 * result + (mFilename != null ? mFilename.hashCode() : 0);
        return result;
    }

    /**
     * Returns the live list, which callers fill directly because there is no setter; changes made
     * through it also change equals and hashCode.
     */
    public List<String> getStatusBarVisibleStates() {
        return mStatusBarVisibleStates;
    }

    /**
     * Null means the readonly flag was not given.
     */
    public void setReadonly(Boolean readonly) {
        mReadonly = readonly;
    }

    public Boolean getReadonly() {
        return mReadonly;
    }

    public void setPlaceholder(String placeholder) {
        mPlaceholder = placeholder;
    }

    public String getPlaceholder() {
        return mPlaceholder;
    }

    public BarcodeSettings getBarcodeSettings() {
        return mBarcodeSettings;
    }

    public void setBarcodeSettings(BarcodeSettings barcodeSettings) {
        mBarcodeSettings = barcodeSettings;
    }

    /**
     * The raw widget string exactly as passed to setWidget, even when it resolved to UNDEFINED.
     */
    public String getWidgetName() {
        return mWidgetName;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }
}
