/*
 * Abstract, Gson-mapped menu node shared by the version-specific menus. It holds the id, name,
 * ordering sequence, parent id pair and icon fields, while subclasses supply how the action id is
 * read and the list of child menus.
 */
package com.bririzo.merp.remote.dto.response.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public abstract class ErpMenu implements Serializable {
    private ErpId id;
    private String name;
    private int sequence;

    /**
     * Mapped from the parent_id JSON key; web_icon and web_icon_data below are renamed the same
     * way, while the other fields use their own names.
     */
    @SerializedName("parent_id")
    private ErpIdPair parent;
    @SerializedName("web_icon")
    private String webIconUrl;
    @SerializedName("web_icon_data")
    private String webIconData;
    private String iconModule;

    public abstract ErpId getActionId();

    public abstract List<? extends ErpMenu> getChildren();

    public ErpIdPair getParent() {
        return parent;
    }

    public void setParent(ErpIdPair parent) {
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public ErpId getId() {
        return id;
    }

    public void setId(ErpId id) {
        this.id = id;
    }

    public String getIconModule() {
        return iconModule;
    }

    public void setIconModule(String iconModule) {
        this.iconModule = iconModule;
    }

    /**
     * Commas become slashes, so "base,static/icon.png" reads as "base/static/icon.png", and a null
     * stays null.
     */
    public String getWebIconUrl() {
        return webIconUrl == null ? null : webIconUrl.replace(",", "/");
    }

    public String getWebIconData() {
        return webIconData;
    }
}
