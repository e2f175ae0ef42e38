/*
 * Serializable base for parsed form elements; each one keeps a modifiers map and reports whether
 * it is a container.
 */
package com.bririzo.merp.ui.util.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class FormElement implements Serializable {

    private HashMap<String, Object> mModifiers = new HashMap<>();

    public abstract boolean isContainer();

    public HashMap<String, Object> getModifiers() {
        return mModifiers;
    }

    /**
     * Copies into the existing map, so the object that getModifiers returns stays the same.
     * Passing that same map returns early, because clearing it first would empty the source.
     */
    public void setModifiers(Map<String, Object> modifiers) {
        if (modifiers == mModifiers) {
            return;
        }
        mModifiers.clear();
        mModifiers.putAll(modifiers);
    }
}
