package com.bririzo.merp.ui.warehouse.util;

import androidx.annotation.StringRes;

import com.bririzo.merp.R;

/**
 * States of a stock.picking with the server value and a title to show.
 */
public enum StockPickingState {
    DRAFT("draft", R.string.picking_state_draft),
    WAITING("waiting", R.string.picking_state_waiting),
    CONFIRMED("confirmed", R.string.picking_state_confirmed),
    PARTIALLY_AVAILABLE("partially_available", R.string.picking_state_partially_available),
    ASSIGNED("assigned", R.string.picking_state_assigned),
    DONE("done", R.string.picking_state_done),
    CANCEL("cancel", R.string.picking_state_cancel);

    private final String mValue;
    private final int mResource;

    StockPickingState(String value, @StringRes int resource) {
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
     * Maps a server value to its state, or null when the value is not a known state.
     */
    public static StockPickingState get(Object value) {
        if (value instanceof String) {
            for (StockPickingState state : values()) {
                if (state.mValue.equals(value)) {
                    return state;
                }
            }
        }
        return null;
    }
}
