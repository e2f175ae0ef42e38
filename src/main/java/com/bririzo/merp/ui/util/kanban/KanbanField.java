/*
 * A leaf node of a kanban card template: a field name, the modifiers map parsed from its
 * attribute, and an invisible flag. Because isContainer returns false, the view builder renders it
 * as a single text view.
 */
package com.bririzo.merp.ui.util.kanban;

import java.util.Map;

public class KanbanField implements KanbanElement {
    private String mName;
    private Map<String, Object> mModifiers;
    private boolean mInvisible;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public Map<String, Object> getModifiers() {
        return mModifiers;
    }

    public void setModifiers(Map<String, Object> modifiers) {
        mModifiers = modifiers;
    }


    public boolean isInvisible() {
        return mInvisible;
    }

    public void setInvisible(boolean invisible) {
        mInvisible = invisible;
    }

    public boolean isContainer() {
        return false;
    }
}
