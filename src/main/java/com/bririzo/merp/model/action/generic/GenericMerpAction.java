package com.bririzo.merp.model.action.generic;

import android.content.Context;

import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.model.action.ClientActionType;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;

/**
 * An action of the app itself (edit, delete, attachments, ...), listed in toolbars next to the
 * server's actions. Two local actions are equal when they are of the same class with the same id
 * and title, so that a toolbar holds each of them once.
 */
public abstract class GenericMerpAction extends BaseAction {

    private static final long serialVersionUID = 1L;

    private final int mActionId;
    private final int mTitle;

    /**
     * @param actionId id of the action (a menu item id or a number of the caller's)
     * @param title    string resource of the action's title
     */
    public GenericMerpAction(int actionId, int title) {
        mActionId = actionId;
        mTitle = title;
    }

    /**
     * Runs the action.
     *
     * @param context  the caller's context
     * @param model    model of the record
     * @param activeId id of the record; may be null
     * @param record   the record; may be null
     */
    public abstract void execute(Context context, String model, ErpId activeId, ErpRecord record);

    public int getActionId() {
        return mActionId;
    }

    /**
     * @return string resource of the action's title
     */
    public int getTitle() {
        return mTitle;
    }

    @Override
    public String getType() {
        return ClientActionType.GENERIC_MERP_ACTION.getActionName();
    }

    @Override
    public ClientActionType getClientActionType() {
        return ClientActionType.GENERIC_MERP_ACTION;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        GenericMerpAction other = (GenericMerpAction) o;
        return mActionId == other.mActionId && mTitle == other.mTitle;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * getClass().hashCode() + mActionId) + mTitle;
    }
}
