package com.bririzo.merp.ui.warehouse.util;

import androidx.annotation.StringRes;

import com.bririzo.merp.R;

/**
 * States of a stock.move with the server value and a title to show.
 */
public enum StockMoveState {
    DRAFT("draft", R.string.move_state_draft),
    WAITING("waiting", R.string.move_state_waiting),
    CONFIRMED("confirmed", R.string.move_state_confirmed),
    PARTIALLY_AVAILABLE("partially_available", R.string.move_state_partially_available),
    ASSIGNED("assigned", R.string.move_state_assigned),
    DONE("done", R.string.move_state_done),
    CANCEL("cancel", R.string.move_state_cancel);

    private final String mValue;
    private final int mTitle;

    StockMoveState(String value, @StringRes int title) {
        mValue = value;
        mTitle = title;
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
    public int getTitle() {
        return mTitle;
    }

    /**
     * Maps a server value to its state; a missing or unknown value gives DRAFT.
     */
    public static StockMoveState get(Object value) {
        if (value instanceof String) {
            for (StockMoveState state : values()) {
                if (state.mValue.equals(value)) {
                    return state;
                }
            }
        }
        return DRAFT;
    }
}
