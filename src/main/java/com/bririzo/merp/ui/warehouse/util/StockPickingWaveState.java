package com.bririzo.merp.ui.warehouse.util;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;

import com.bririzo.merp.R;

/**
 * States of a batch/wave (stock.picking.batch, stock.picking.wave) with the server value, a title
 * and the colour of its badge.
 */
public enum StockPickingWaveState {
    DRAFT("draft", R.string.wave_state_draft, R.color.wave_state_draft),
    RUNNING("in_progress", R.string.wave_state_running, R.color.wave_state_running),
    DONE("done", R.string.wave_state_done, R.color.wave_state_done),
    CANCEL("cancel", R.string.wave_state_cancel, R.color.wave_state_cancel);

    private final String mValue;
    private final int mResource;
    private final int mColor;

    StockPickingWaveState(String value, @StringRes int resource, @ColorRes int color) {
        mValue = value;
        mResource = resource;
        mColor = color;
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
     * @return the colour resource of this state's badge
     */
    @ColorRes
    public int getColor() {
        return mColor;
    }

    /**
     * Maps a server value to its state; a missing or unknown value gives DRAFT.
     */
    public static StockPickingWaveState get(Object value) {
        if (value instanceof String) {
            for (StockPickingWaveState state : values()) {
                if (state.mValue.equals(value)) {
                    return state;
                }
            }
        }
        return DRAFT;
    }
}
