package com.bririzo.merp.model.action.window;

import android.content.Context;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.model.action.ClientActionType;
import com.bririzo.merp.util.BroadcastUtil;
import com.google.gson.annotations.SerializedName;

/**
 * Closes the window an action opened with target "new" ({@code ir.actions.act_window_close}),
 * after which the screens below reload their records.
 */
public class CloseWindowAction extends BaseAction {

    private static final long serialVersionUID = 1L;

    @SerializedName("type")
    private String mType;
    @SerializedName("name")
    private String mName;

    public CloseWindowAction() {
    }

    /**
     * Closes the screens opened as new windows and asks the others to reload.
     */
    public void execute(Context context) {
        BroadcastUtil.sendCloseNewWindowBroadcast(context);
        BroadcastUtil.sendRefreshBroadcast(context);
    }

    /**
     * @return the action's name, or a plain "Close" when it has none
     */
    public String getTitle(Context context) {
        if (mName != null && !mName.isEmpty()) {
            return mName;
        }
        return context.getString(R.string.action_close_window_title);
    }

    @Override
    public String getType() {
        return mType != null ? mType : ClientActionType.CLOSE_WINDOW.getActionName();
    }

    @Override
    public ClientActionType getClientActionType() {
        return ClientActionType.CLOSE_WINDOW;
    }
}
