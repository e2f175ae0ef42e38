/*
 * Maps an internal action name to a new GenericMerpAction, returning null for names it does not
 * recognise.
 */
package com.bririzo.merp.model.action;

import com.bririzo.merp.model.action.generic.GenericMerpAction;
import com.bririzo.merp.model.action.warehouse.OpenNewTransferAction;

/**
 * Creates internal merp actions
 */
public class MerpActionProvider {

    public enum ActionType {
        DO_WAREHOUSE_TRANSFER("do_wh_transfer"),
        UNKNOWN("");

        private final String mActionName;
        ActionType(String action) {
            mActionName = action;
        }

        /**
         * Matching ignores case, so "DO_WH_TRANSFER" also selects DO_WAREHOUSE_TRANSFER. A null or
         * unmatched name falls through to UNKNOWN.
         */
        public static ActionType get(String action) {
            for (ActionType actionType : ActionType.values()) {
                if (actionType.mActionName.equalsIgnoreCase(action)) {
                    return actionType;
                }
            }

            return UNKNOWN;
        }

    }

    /**
     * actionId is passed to the created action. Callers must handle the null that UNKNOWN
     * produces.
     */
    public static GenericMerpAction getAction(int actionId, String actionName) {
        switch (ActionType.get(actionName)) {
            case DO_WAREHOUSE_TRANSFER:
                return new OpenNewTransferAction(actionId);
            case UNKNOWN:
                return null;
        }

        return null;
    }
}
