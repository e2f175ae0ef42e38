package com.bririzo.merp.model.action;

/**
 * Kinds of actions the client knows. Each kind carries the action type name the server writes in
 * an action's {@code type} key; GENERIC_MERP_ACTION is a local kind the server never sends.
 */
public enum ClientActionType {
    CLIENT("ir.actions.client"),
    WIZARD("ir.actions.wizard"),
    WINDOW("ir.actions.act_window"),
    XML_REPORT("ir.actions.report.xml"),
    REPORT_ODOO_11("ir.actions.report"),
    GENERIC_MERP_ACTION("merp.actions.generic"),
    CLOSE_WINDOW("ir.actions.act_window_close"),
    ACT_URL("ir.actions.act_url"),
    SERVER("ir.actions.server"),
    CUSTOM_REPORT("ir.actions.report.custom"),
    URL("ir.actions.url"),
    UNKNOWN("");

    private final String mActionName;

    ClientActionType(String actionName) {
        mActionName = actionName;
    }

    /**
     * @return the server's type name of this kind, e.g. "ir.actions.act_window"
     */
    public String getActionName() {
        return mActionName;
    }

    /**
     * The kind of a server type name; null, empty or unknown names give UNKNOWN.
     */
    public static ClientActionType get(String actionName) {
        if (actionName == null || actionName.isEmpty()) {
            return UNKNOWN;
        }
        for (ClientActionType type : values()) {
            if (type.mActionName.equals(actionName)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
