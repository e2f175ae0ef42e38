package com.bririzo.merp.remote.dto.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The "error" member of a JSON-RPC reply:
 * {"code": 200, "message": "...", "data": {"name": "odoo.exceptions.UserError", "message": "...",
 * "debug": "<traceback>", "arguments": [...]}}. An expired session has code 100 or a data name
 * ending in SessionExpiredException.
 */
public class ErpError implements Serializable {

    public static final int CODE_SESSION_EXPIRED = 100;
    private static final String SESSION_EXPIRED_EXCEPTION = "SessionExpiredException";

    @SerializedName("code")
    private int mCode;

    @SerializedName("message")
    private String mMessage;

    @SerializedName("data")
    private ErrorData mData;

    public ErpError() {
    }

    public ErpError(int code, String message, ErrorData data) {
        mCode = code;
        mMessage = message;
        mData = data;
    }

    /**
     * The error details; an empty ErrorData when the server sent none, so getData().getDebug()
     * is safe.
     */
    public ErrorData getData() {
        if (mData == null) {
            mData = new ErrorData();
        }
        return mData;
    }

    public boolean isSessionExpired() {
        if (mCode == CODE_SESSION_EXPIRED) {
            return true;
        }
        return mData != null && mData.getName() != null && mData.getName().endsWith(SESSION_EXPIRED_EXCEPTION);
    }

    /**
     * The most specific message: the exception's own message when present, else the envelope
     * message.
     */
    public String getErrorMessage() {
        if (mData != null && mData.getMessage() != null && !mData.getMessage().trim().isEmpty()) {
            return mData.getMessage();
        }
        return mMessage;
    }

    @Override
    public String toString() {
        return "ErpError(" + mCode + ", " + getErrorMessage() + ")";
    }

    /**
     * The exception the server raised.
     */
    public static class ErrorData implements Serializable {

        @SerializedName("name")
        private String mName;

        @SerializedName("message")
        private String mMessage;

        @SerializedName("debug")
        private String mDebug;

        @SerializedName("exception_type")
        private String mExceptionType;

        @SerializedName("arguments")
        private List<Object> mArguments;

        public ErrorData() {
        }

        public ErrorData(String name, String message, String debug) {
            mName = name;
            mMessage = message;
            mDebug = debug;
        }

        /**
         * The exception class, e.g. "odoo.exceptions.UserError".
         */
        public String getName() {
            return mName;
        }

        public String getMessage() {
            return mMessage;
        }

        /**
         * The server's traceback text.
         */
        public String getDebug() {
            return mDebug;
        }
    }
}
