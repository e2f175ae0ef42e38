/*
 * Lists the create, edit and delete actions, with the string keys matched against arch attributes.
 */
package com.bririzo.merp.ui.action.fragments;

public enum ViewAction {
    CREATE("create"), EDIT("edit"), DELETE("delete");

    private final String mAction;

    ViewAction(String action) {
        mAction = action;
    }

    public String getAction() {
        return mAction;
    }
}
