package com.bririzo.merp.ui.about.adapters;

import com.bririzo.merp.ui.util.simpleadapter.SimpleAdapterItem;

/**
 * About-screen row: a title, a value and the id of the action a click on the row runs.
 */
public class ActionAdapterItem extends SimpleAdapterItem {

    private final int mActionId;

    public ActionAdapterItem(String title, String value, int actionId) {
        super(title, value);
        mActionId = actionId;
    }

    public int getActionId() {
        return mActionId;
    }
}
