package com.bririzo.merp.ui.warehouse.util;

import android.content.Context;

import androidx.annotation.StringRes;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;

/**
 * States of an inventory adjustment (stock.inventory) with the server value and a title to show.
 */
public enum InventoryState {
    DRAFT("draft", R.string.inventory_state_draft),
    IN_PROGRESS("confirm", R.string.inventory_state_in_progress),
    DONE("done", R.string.inventory_state_done),
    CANCELLED("cancel", R.string.inventory_state_cancelled),
    UNKNOWN(null, R.string.inventory_state_unknown);

    private final String mValue;
    @StringRes
    private final int mTitle;

    InventoryState(String value, @StringRes int title) {
        mValue = value;
        mTitle = title;
    }

    /**
     * @return the value the server uses for this state (null for UNKNOWN)
     */
    public String getValue() {
        return mValue;
    }

    @StringRes
    public int getTitleResource() {
        return mTitle;
    }

    /**
     * @return the title of this state in the app's language
     */
    public String getTitle() {
        ErpService service = ErpService.peekInstance();
        Context context = service != null ? service.getContext() : null;
        return context != null ? context.getString(mTitle) : name();
    }

    /**
     * Maps a server value to its state; UNKNOWN for any other value.
     */
    public static InventoryState get(Object value) {
        if (value instanceof String) {
            for (InventoryState state : values()) {
                if (value.equals(state.mValue)) {
                    return state;
                }
            }
        }
        return UNKNOWN;
    }
}
