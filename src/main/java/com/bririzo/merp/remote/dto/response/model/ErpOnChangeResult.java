package com.bririzo.merp.remote.dto.response.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The reply of an onchange call: {"value": {...}, "warning": {"title", "message"} or false,
 * "domain": {...}}.
 */
public class ErpOnChangeResult implements Serializable {

    @SerializedName("value")
    private HashMap<String, Object> mValue;

    @SerializedName("warning")
    private Warning mWarning;

    @SerializedName("domain")
    private HashMap<String, Object> mDomain;

    public ErpOnChangeResult() {
    }

    /**
     * A result carrying only the given values.
     */
    public ErpOnChangeResult(HashMap<String, Object> values) {
        mValue = values;
    }

    /**
     * The new field values; never null.
     */
    public HashMap<String, Object> getValue() {
        if (mValue == null) {
            mValue = new HashMap<>();
        }
        return mValue;
    }

    /**
     * True when the server sent a warning with a title or a message.
     */
    public boolean haveWarning() {
        return mWarning != null && (notEmpty(mWarning.getTitle()) || notEmpty(mWarning.getMessage()));
    }

    public Warning getWarning() {
        return mWarning;
    }

    /**
     * The new domains of fields, by field name; never null.
     */
    public HashMap<String, Object> getDomain() {
        if (mDomain == null) {
            mDomain = new HashMap<>();
        }
        return mDomain;
    }

    private static boolean notEmpty(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /**
     * The warning an onchange may return.
     */
    public static class Warning implements Serializable {

        @SerializedName("title")
        private String mTitle;

        @SerializedName("message")
        private String mMessage;

        public Warning() {
        }

        public Warning(String title, String message) {
            mTitle = title;
            mMessage = message;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getMessage() {
            return mMessage;
        }
    }
}
