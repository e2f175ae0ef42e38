package com.bririzo.merp.remote.dto.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The JSON-RPC reply envelope: {"jsonrpc": "2.0", "id": n, "result": ...} or with "error" in
 * place of "result". Subclasses add the typed result.
 */
public class ErpBaseResponse implements Serializable {

    @SerializedName("jsonrpc")
    private String mJsonRpc;

    @SerializedName("id")
    private Object mId;

    @SerializedName("error")
    private ErpError mError;

    public ErpBaseResponse() {
    }

    public String getJsonRpc() {
        return mJsonRpc;
    }

    public void setJsonRpc(String jsonRpc) {
        mJsonRpc = jsonRpc;
    }

    /**
     * The request id the reply answers (as sent back by the server).
     */
    public Object getId() {
        return mId;
    }

    public void setId(Object id) {
        mId = id;
    }

    /**
     * The server error, or null for a successful reply.
     */
    public ErpError getError() {
        return mError;
    }

    public void setError(ErpError error) {
        mError = error;
    }
}
