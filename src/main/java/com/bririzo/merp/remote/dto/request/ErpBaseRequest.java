package com.bririzo.merp.remote.dto.request;

import com.bririzo.merp.remote.ErpService;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A JSON-RPC request: {"jsonrpc": "2.0", "method": "call", "params": {...}, "id": n}. The params
 * start with "context" set to a copy of the logged-in user's context; calls that must go without
 * it remove it.
 */
public class ErpBaseRequest implements Serializable {

    public static final String KEY_CONTEXT = "context";

    @SerializedName("jsonrpc")
    private String mJsonRpc = "2.0";

    @SerializedName("method")
    private String mMethod = "call";

    @SerializedName("params")
    private HashMap<String, Object> mParams = new HashMap<>();

    @SerializedName("id")
    private long mId;

    public ErpBaseRequest() {
        Map<String, Object> userContext = currentUserContext();
        mParams.put(KEY_CONTEXT, userContext == null ? new HashMap<String, Object>() : new HashMap<>(userContext));
    }

    private static Map<String, Object> currentUserContext() {
        try {
            return ErpService.getInstance().getSession().getUserContext();
        } catch (IllegalStateException e) {
            // The service is not set up yet (nobody logged in): the context starts empty.
            return null;
        }
    }

    /**
     * The call's parameters; change them in place.
     */
    public HashMap<String, Object> getParams() {
        return mParams;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getMethod() {
        return mMethod;
    }
}
