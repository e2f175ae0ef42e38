/*
 * Maps a message's type string to one of three kinds, with DEFAULT as the fallback.
 */
package com.bririzo.merp.ui.mail.util;

public enum OEMessageType {
    DEFAULT(""),
    NOTIFICATION("notification"),
    EXPANDABLE("expandable");

    private final String mType;

    OEMessageType(String type) {
        mType = type;
    }

    /**
     * Exact, case-sensitive match on the type string; a null or unknown type returns DEFAULT, and
     * "" also matches DEFAULT.
     */
    public static OEMessageType get(String type) {
        for (OEMessageType messageType : OEMessageType.values()) {
            if (messageType.mType.equals(type)) {
                return messageType;
            }
        }

        return OEMessageType.DEFAULT;
    }
}
