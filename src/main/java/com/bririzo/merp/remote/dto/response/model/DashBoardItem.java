/*
 * Gson-mapped dashboard entry holding a name and a numeric id, with a helper that shortens a
 * path-like name to its last segment.
 */
package com.bririzo.merp.remote.dto.response.model;

import com.google.gson.annotations.SerializedName;
import com.bririzo.merp.util.ValueHelper;

import java.io.Serializable;

public class DashBoardItem implements Serializable {

    @SerializedName("name")
    private String mTitle;
    @SerializedName("id")
    private long mId;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String name) {
        this.mTitle = name;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    /**
     * Returns the text after the last slash only when at least two characters follow it, so
     * "Sales/Orders" gives "Orders" while "abc/x" stays whole. Names that ValueHelper.isEmpty
     * rejects give an empty string.
     */
    public String getPrettyName() {
        if (!ValueHelper.isEmpty(mTitle)) {
            if (mTitle.contains("/")) {
                int slashPosition = mTitle.lastIndexOf("/");
                return mTitle.length() - 2 > slashPosition ? mTitle.substring(slashPosition + 1) : mTitle;
            } else {
                return mTitle;
            }
        }
        return "";
    }
}
