package com.bririzo.merp.ui.warehouse.util;

import androidx.annotation.StringRes;

import com.bririzo.merp.R;

/**
 * States of a stock.package_level with the server value and a title to show.
 */
public enum PackageLevelState {
    DRAFT("draft", R.string.package_level_state_draft),
    CONFIRMED("confirmed", R.string.package_level_state_confirmed),
    ASSIGNED("assigned", R.string.package_level_state_assigned),
    NEW("new", R.string.package_level_state_new),
    DONE("done", R.string.package_level_state_done),
    CANCEL("cancel", R.string.package_level_state_cancel);

    private final String mValue;
    private final int mResource;

    PackageLevelState(String value, @StringRes int resource) {
        mValue = value;
        mResource = resource;
    }

    /**
     * @return the value the server uses for this state
     */
    public String getValue() {
        return mValue;
    }

    /**
     * @return the string resource with the title of this state
     */
    @StringRes
    public int getResource() {
        return mResource;
    }

    /**
     * Maps a server value to its state; a missing or unknown value gives DRAFT.
     */
    public static PackageLevelState get(String value) {
        for (PackageLevelState state : values()) {
            if (state.mValue.equals(value)) {
                return state;
            }
        }
        return DRAFT;
    }
}
