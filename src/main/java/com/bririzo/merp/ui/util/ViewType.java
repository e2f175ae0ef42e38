package com.bririzo.merp.ui.util;

import com.bririzo.merp.R;

/**
 * The server's view types; getName gives the name the server uses ("tree", "form", ...).
 */
public enum ViewType {

    TREE("tree"),
    LIST("list"),
    FORM("form"),
    SEARCH("search"),
    KANBAN("kanban"),
    CALENDAR("calendar"),
    /**
     * No view chosen; getType gives it for names it does not know.
     */
    UNDEFINED("");

    private final String mName;

    ViewType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * The view type with the given server name ("tree", "list", "form", ...); UNDEFINED for
     * null and unknown names, never null.
     */
    public static ViewType getType(String name) {
        if (name != null) {
            String trimmed = name.trim();
            for (ViewType type : values()) {
                if (type != UNDEFINED && type.mName.equalsIgnoreCase(trimmed)) {
                    return type;
                }
            }
        }
        return UNDEFINED;
    }

    /**
     * True for the views an action screen can show: tree, list and form.
     */
    public boolean isEnabledAsView() {
        return this == TREE || this == LIST || this == FORM;
    }

    /**
     * The id of the options-menu item that switches to this view (tree and list share the list
     * item); 0 for views without one.
     */
    public int getAction() {
        switch (this) {
            case TREE:
            case LIST:
                return R.id.id_view_mode_list;
            case FORM:
                return R.id.id_view_mode_form;
            default:
                return 0;
        }
    }
}
