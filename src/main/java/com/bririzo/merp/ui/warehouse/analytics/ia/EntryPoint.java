package com.bririzo.merp.ui.warehouse.analytics.ia;

/**
 * Where an inventory adjustment (IA) session was opened from, as reported with its events.
 */
public enum EntryPoint {
    /** The inventory adjustments tile of the home screen's main menu. */
    HOME_MAIN_MENU("home_main_menu");

    private final String mValue;

    EntryPoint(String value) {
        mValue = value;
    }

    /**
     * The value sent with the analytics events.
     */
    public String getValue() {
        return mValue;
    }

    /**
     * The entry point with this value, or null.
     */
    public static EntryPoint fromValue(String value) {
        for (EntryPoint entryPoint : values()) {
            if (entryPoint.mValue.equals(value)) {
                return entryPoint;
            }
        }
        return null;
    }
}
