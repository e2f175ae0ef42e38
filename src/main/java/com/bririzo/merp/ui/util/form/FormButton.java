/*
 * Holds one parsed form button: its caption, its kind resolved from a type string, a states list
 * split from a comma-separated string, and optional special and confirm strings, all filled
 * through setters while the form is read. toString shows these next to the inherited name, context
 * and modifiers.
 */
package com.bririzo.merp.ui.util.form;

import android.util.Log;

import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FormButton extends FormField {

    private String mCaption;

    private ButtonType mType;

    private List<String> mStates = new ArrayList<>();

    public static final String SPECIAL_CANCEL = "cancel";
    public static final String SPECIAL_SAVE = "save";
    public static final String SPECIAL_OPEN = "open";

    private String mSpecial;

    private String mConfirm;

    public String getCaption() {
        return mCaption;
    }

    /**
     * When the caption starts with an underscore, every underscore in it is removed, not just the
     * first, so "_Save_All" becomes "SaveAll".
     */
    public void setCaption(String caption) {
        this.mCaption = caption;

        if(!ValueHelper.isEmpty(caption) && this.mCaption.startsWith("_")){
            this.mCaption = this.mCaption.replace("_", "");
        }
    }

    public void setType(String type) {
        this.mType = ButtonType.get(type);
    }

    public ButtonType getType() {
        return mType;
    }

    /**
     * Earlier states are always dropped first, and input that ValueHelper reports empty leaves the
     * list empty. Parts are not trimmed, so "draft, done" gives "draft" and " done".
     */
    public void setStates(String states) {
        this.mStates.clear();

        if(ValueHelper.isEmpty(states)){
            return; // Do nothing
        }

        String[] parts = states.split(",");
        if(states.length()>0){
            Collections.addAll(this.mStates, parts);
        }
    }

    /**
     * Returns the live list, so changes made by callers alter this button.
     */
    public List<String> getStates() {
        return mStates;
    }

    public enum ButtonType{
        WORKFLOW ("workflow"),
        ACTION ("action"),
        OBJECT ("object"),
        mERP("merp"),
        UNKNOWN("");

        private final String mValue;

        ButtonType(final String value) {
            this.mValue = value;
        }

        /**
         * A null type gives WORKFLOW. Otherwise the first constant whose value matches, ignoring
         * case, wins: "Object" gives OBJECT, and "" matches UNKNOWN without logging. Any other
         * unmatched text is logged and also gives UNKNOWN.
         */
        public static ButtonType get(final String type) {
            if (type == null) {
                return WORKFLOW; // As default
            }

            for (ButtonType btnType: ButtonType.values()) {
                if (btnType.mValue.equalsIgnoreCase(type)) {
                    return btnType;
                }
            }

            Log.d("mERP", "Unknown button action type: " + type);
            return UNKNOWN;
        }
    }

    @Override
    public String toString() {
        return "[BTN: " + getName()+ " " +
                "TITLE:" + getCaption() + " " +
                "TYPE: " + getType() + " " +
                "CONTEXT:" + getContext() + " " +
                "MODS:" + getModifiers() +
                "]";
    }

    public String getSpecial() {
        return mSpecial;
    }

    public void setSpecial(final String special) {
        this.mSpecial = special;
    }

    public String getConfirm() {
        return mConfirm;
    }

    public void setConfirm(final String confirm) {
        this.mConfirm = confirm;
    }
}
