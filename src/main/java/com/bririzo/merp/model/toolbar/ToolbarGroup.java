/*
 * Lists the three toolbar groups (print, attachments, other). Each links the name used as a map
 * and JSON key, a title string resource and a menu item id. Lookups go from a menu id or a group
 * name back to the constant.
 */
package com.bririzo.merp.model.toolbar;

import com.bririzo.merp.R;

public enum ToolbarGroup {
    PRINT("print", R.string.toolbar_group_print, R.id.toolbar_id_print),
    ATTACHMENT("attachment", R.string.toolbar_group_attachments, R.id.toolbar_id_attachment),
    MORE("other", R.string.toolbar_group_more, R.id.toolbar_id_more)
    ;
    /**
     * Used as the key into Toolbar's action map, and matched against JSON keys when parsing.
     */
    private final String mGroupName;
    private final int mTitleResource;
    private final int mToolbarMenuId;


    ToolbarGroup(String groupName, int titleResource, int toolbarMenuId) {
        this.mGroupName = groupName;
        this.mTitleResource = titleResource;
        mToolbarMenuId = toolbarMenuId;
    }

    public int getTitleResource() {
        return mTitleResource;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public int getToolbarMenuId() {
        return mToolbarMenuId;
    }

    /**
     * Returns null when no group has the given menu id, so callers must check the result.
     */
    public static ToolbarGroup getById(int id) {
        for (ToolbarGroup group : ToolbarGroup.values()) {
            if (group.getToolbarMenuId() == id) {
                return group;
            }
        }
        return null;
    }

    /**
     * Any name that matches no group, including null, falls back to MORE: "attachment" gives
     * ATTACHMENT, while "action" gives MORE.
     */
    public static ToolbarGroup getGroup(String groupName) {
        for (ToolbarGroup group : ToolbarGroup.values()) {
            if (group.getGroupName().equals(groupName)) {
                return group;
            }
        }
        return ToolbarGroup.MORE;
    }
}
