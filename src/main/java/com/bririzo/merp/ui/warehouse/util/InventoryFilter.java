package com.bririzo.merp.ui.warehouse.util;

import android.content.Context;

import androidx.annotation.StringRes;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;

/**
 * What an inventory adjustment (stock.inventory, servers before 13) counts: its "filter" value.
 * Servers without the field give UNKNOWN.
 */
public enum InventoryFilter {
    ALL("none", R.string.inventory_filter_all),
    ONE_PRODUCT("product", R.string.inventory_filter_one_product),
    ONE_OWNER("owner", R.string.inventory_filter_one_owner),
    ONE_PRODUCT_OWNER("product_owner", R.string.inventory_filter_one_product_owner),
    LOT("lot", R.string.inventory_filter_lot),
    PACK("pack", R.string.inventory_filter_pack),
    CATEGORY("category", R.string.inventory_filter_category),
    PARTIAL("partial", R.string.inventory_filter_partial),
    UNKNOWN(null, R.string.inventory_filter_unknown);

    private final String mValue;
    @StringRes
    private final int mTitle;

    InventoryFilter(String value, @StringRes int title) {
        mValue = value;
        mTitle = title;
    }

    /**
     * @return the value the server uses for this filter (null for UNKNOWN)
     */
    public String getValue() {
        return mValue;
    }

    /**
     * @return the title of this filter in the app's language
     */
    public String getTitle() {
        ErpService service = ErpService.peekInstance();
        Context context = service != null ? service.getContext() : null;
        return context != null ? context.getString(mTitle) : name();
    }

    /**
     * Maps a server value to its filter; UNKNOWN for any other value.
     */
    public static InventoryFilter get(Object value) {
        if (value instanceof String) {
            for (InventoryFilter filter : values()) {
                if (value.equals(filter.mValue)) {
                    return filter;
                }
            }
        }
        return UNKNOWN;
    }
}
