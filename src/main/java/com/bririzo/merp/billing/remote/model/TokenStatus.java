package com.bririzo.merp.billing.remote.model;

/**
 * Assignment state of a purchase token, as the assignment check reports it.
 */
public enum TokenStatus {
    /**
     * The token is assigned to this device.
     */
    ASSIGNED("ASSIGNED"),
    /**
     * The token is not assigned to any device yet.
     */
    NOT_ASSIGNED("NOT_ASSIGNED"),
    /**
     * The token is assigned to another device.
     */
    ASSIGNED_TO_ANOTHER_DEVICE("ASSIGNED_TO_ANOTHER_DEVICE"),
    UNKNOWN("");

    private final String mName;

    TokenStatus(String name) {
        mName = name;
    }

    /**
     * Matching ignores case; null and unlisted values give UNKNOWN.
     */
    public static TokenStatus get(String value) {
        if (value == null) {
            return UNKNOWN;
        }
        for (TokenStatus entry : values()) {
            if (entry.mName.equalsIgnoreCase(value)) {
                return entry;
            }
        }
        return UNKNOWN;
    }
}
