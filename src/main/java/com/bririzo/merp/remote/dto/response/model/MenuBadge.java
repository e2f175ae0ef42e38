package com.bririzo.merp.remote.dto.response.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "needaction" counter of one menu: whether the menu counts records that need an action, and
 * how many there are.
 */
public class MenuBadge implements Serializable {

    @SerializedName("needaction_enabled")
    private Boolean mEnabled;

    @SerializedName("needaction_counter")
    private Integer mCounter;

    public MenuBadge() {
    }

    public MenuBadge(boolean enabled, int counter) {
        mEnabled = enabled;
        mCounter = counter;
    }

    public boolean getEnabled() {
        return mEnabled != null && mEnabled;
    }

    /**
     * The counter; 0 when the server sent none.
     */
    public Integer getCounter() {
        return mCounter == null ? Integer.valueOf(0) : mCounter;
    }
}
