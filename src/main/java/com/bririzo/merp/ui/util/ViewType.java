package com.bririzo.merp.ui.util;

/**
 * Only the tree view is defined. getName gives "tree".
 */
public enum ViewType {

    TREE("tree");

    private final String mName;

    ViewType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
