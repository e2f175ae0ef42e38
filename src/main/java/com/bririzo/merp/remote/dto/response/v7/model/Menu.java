package com.bririzo.merp.remote.dto.response.v7.model;

import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpMenu;

import java.util.List;

/**
 * Menu node whose children are parsed recursively as the same type.
 */
public class Menu extends ErpMenu {

    private String action;
    private List<Menu> children;

    @Override
    public ErpId getActionId() {
        return action == null ? ErpId.erpIdWithData(-1L) : ErpId.erpIdWithData(-1L);
    }

    public List<Menu> getChildren() {
        return children;
    }
}
