package com.bririzo.merp.enterprise.dto.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Error object
 */

@SuppressWarnings("unused")
public class ResponseError implements Serializable {

    /**
     * Error kind
     */
    @SerializedName("kind")
    private String mKind;

    /**
     * Error message
     */
    @SerializedName("message")
    private String mMessage;

    /**
     * User message
     */
    @SerializedName("user_message")
    private String mUserMessage;

    /**
     * Constructor
     * @param kind set error kind
     * @param message set error message
     * @param userMessage set user message
     */
    public ResponseError(String kind, String message, String userMessage) {
        // There is no setter for the user message. After construction it changes only through this
        // constructor or deserialization.
        this.mKind = kind;
        this.mMessage = message;
        this.mUserMessage = userMessage;
    }

    /**
     * Constructor
     */
    public ResponseError() {
    }

    /**
     * Get kind
     * @return returns error kind
     */
    public String getKind() {
        return mKind;
    }

    /**
     * Set kind
     * @param mKind value to set
     */
    public void setKind(String mKind) {
        this.mKind = mKind;
    }

    /**
     * Get message
     * @return returns error message
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Set message
     * @param mMessage value to set
     */
    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    /**
     * Get user message
     * @return returns user message
     */
    public String getUserMessage() {
        // This is null when the response omits "user_message" or sends JSON null, so callers must
        // handle null before showing it.
        return mUserMessage;
    }
}
