/*
 * Concrete menu node that keeps its action as a raw comma-separated string and nests child menus
 * of the same type, parsing the numeric id on demand.
 */
package com.bririzo.merp.remote.dto.response.v7.model;

import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpMenu;

import java.util.List;

public class Menu extends ErpMenu {

    private String action;
    private List<Menu> children;

    /**
     * The text after the first comma must be a whole number, otherwise Long.valueOf throws
     * NumberFormatException; -1 is returned when there is no comma.
     */
    @Override
    public ErpId getActionId() {
        // The action arrives as "ir.actions.act_window,42", or false when the menu has none.
        return action == null || action.indexOf(',') < 0 ? ErpId.erpIdWithData(-1L)
                : ErpId.erpIdWithData(Long.valueOf(action.substring(action.indexOf(',') + 1)));
    }

    public List<Menu> getChildren() {
        return children;
    }
}
