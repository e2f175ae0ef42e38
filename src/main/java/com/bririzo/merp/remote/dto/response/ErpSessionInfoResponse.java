package com.bririzo.merp.remote.dto.response;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

/**
 * A reply of /web/session/get_session_info: {"uid", "session_id", "db", "username",
 * "user_context", "company_id", ...}, kept as the map the JSON gives.
 */
public class ErpSessionInfoResponse extends ErpBaseResponse {

    @SerializedName("result")
    private LinkedTreeMap<String, Object> mResult;

    public ErpSessionInfoResponse() {
    }

    public LinkedTreeMap<String, Object> getResult() {
        return mResult;
    }

    public void setResult(LinkedTreeMap<String, Object> result) {
        mResult = result;
    }
}
