package com.bririzo.merp.remote.dto.response;

import com.bririzo.merp.remote.dto.response.model.MenuBadge;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * A reply of the menu badge counters: {"<menu id>": {"needaction_enabled", "needaction_counter"}}.
 */
public class ErpMenuBadgesResponse extends ErpBaseResponse {

    @SerializedName("result")
    private HashMap<String, MenuBadge> mResult;

    public ErpMenuBadgesResponse() {
    }

    /**
     * Badges keyed by the menu id as text; never null.
     */
    public HashMap<String, MenuBadge> getResult() {
        if (mResult == null) {
            mResult = new HashMap<>();
        }
        return mResult;
    }

    public void setResult(HashMap<String, MenuBadge> result) {
        mResult = result;
    }
}
