/*
 * Maps a tree's editable attribute to an inline edit position. Lookup compares each constant's
 * stored location text without regard to case and falls back to NONE when nothing matches.
 */
package com.bririzo.merp.ui.util.tree;

import java.io.Serializable;

public enum TreeEditMode implements Serializable {
    TOP("top"),
    BOTTOM("bottom"),
    NONE("");

    private final String mInlineLocation;

    TreeEditMode(String inlineLocation) {
        mInlineLocation = inlineLocation;
    }

    public String getInlineLocation(){
        return mInlineLocation;
    }

    /**
     * A null or unknown name matches no constant, because equalsIgnoreCase returns false for null,
     * so the result is NONE. For example "Top" yields TOP.
     */
    public static TreeEditMode get(String name){
        for (TreeEditMode treeEditMode : values())
            if (treeEditMode.mInlineLocation.equalsIgnoreCase(name)){
                return treeEditMode;
            }
        return NONE;
    }
}
