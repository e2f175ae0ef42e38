package com.bririzo.merp.remote.dto.response.v6;

import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpMenu;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of /web/menu/load (6.x): {"data": {root menu with its "children" tree}}.
 */
public class V6MenuHolder implements Serializable {

    @SerializedName("data")
    private V6Menu mData;

    /**
     * The root of the menu tree, or null when the reply had none.
     */
    public ErpMenu getData() {
        return mData;
    }

    /**
     * A 6.x menu node. Its action is sent as "ir.actions.act_window,42" (or false).
     */
    public static class V6Menu extends ErpMenu {

        @SerializedName("action")
        private String mAction;

        @SerializedName("children")
        private List<V6Menu> mChildren;

        /**
         * The id after the comma of the action reference; -1 (an empty id, as the other menu
         * nodes give) when the menu has no action.
         */
        @Override
        public ErpId getActionId() {
            ErpId id = null;
            if (mAction != null) {
                int comma = mAction.lastIndexOf(',');
                id = ErpId.erpIdWithData(comma >= 0 ? mAction.substring(comma + 1) : mAction);
            }
            return id != null ? id : ErpId.erpIdWithData(-1L);
        }

        @Override
        public List<V6Menu> getChildren() {
            if (mChildren == null) {
                mChildren = new ArrayList<>();
            }
            return mChildren;
        }
    }
}
