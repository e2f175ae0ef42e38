/*
 * Maps status strings onto outcomes, each of which carries a string resource id for the message
 * shown to the user.
 */
package com.bririzo.merp.billing.remote.model;

import com.bririzo.merp.R;

public enum AssignStatus {
    OK("OK", R.string.toast_assign_ok),
    INVALID_TOKEN("INVALID_TOKEN", R.string.toast_assign_invalid_token),
    INVALID_SKU("INVALID_SKU", R.string.toast_assign_invalid_sku),
    EXCEED("EXCEED", R.string.toast_assign_exceed),
    UNKNOWN("", R.string.toast_assign_unknown_error);

    private final String mName;
    private final int mMessage;

    AssignStatus(String name, int message) {
        mName = name;
        mMessage = message;
    }

    /**
     * Scans the constants in declaration order with a case-insensitive match, so "ok" gives OK; a
     * value that matches none, including null, falls through to UNKNOWN.
     */
    public static AssignStatus get(String value) {
        for (AssignStatus entry : values()) {
            if (entry.mName.equalsIgnoreCase(value)) {
                return entry;
            }
        }

        return UNKNOWN;
    }

    public int getMessage() {
        return mMessage;
    }
}
