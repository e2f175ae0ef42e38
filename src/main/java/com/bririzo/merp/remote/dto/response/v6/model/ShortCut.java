package com.bririzo.merp.remote.dto.response.v6.model;

import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One user shortcut of /web/session/sc_list (6.x): a menu the user pinned.
 */
public class ShortCut implements Serializable {

    @SerializedName("id")
    private ErpId mId;

    @SerializedName("res_id")
    private ErpId mResId;

    @SerializedName("name")
    private String mName;

    public ErpId getId() {
        return mId;
    }

    /**
     * The pinned menu's id.
     */
    public ErpId getResId() {
        return mResId;
    }

    public String getName() {
        return mName;
    }
}
