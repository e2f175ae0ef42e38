package com.bririzo.merp.model.action.window;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.bririzo.merp.model.action.ActiveActionContext;
import com.bririzo.merp.model.action.ClientActionType;
import com.bririzo.merp.remote.dto.response.model.ErpAction;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.ClientActionActivity;
import com.bririzo.merp.ui.action.fragments.ActionFragment;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.util.ValueHelper;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import java.util.HashMap;

/**
 * A window action ({@code ir.actions.act_window}): opens the views of a model in an
 * {@link ActionFragment}, in the caller's action container or in its own screen.
 */
public class WindowAction extends ErpAction implements Cloneable {

    private static final long serialVersionUID = 1L;

    private static final String TAG_BACK_LISTENER =
            "com.bririzo.merp.ui.util.BackListenerFragment#TAG_BACK_LISTENER";

    @SerializedName("res_id")
    private ErpId mResId;

    public WindowAction() {
    }

    @Override
    public String getType() {
        String type = super.getType();
        return type != null ? type : ClientActionType.WINDOW.getActionName();
    }

    @Override
    public ClientActionType getClientActionType() {
        return ClientActionType.WINDOW;
    }

    /**
     * @return the record the action opens ({@code res_id}); null for none
     */
    public ErpId getResId() {
        return mResId;
    }

    public void setResId(ErpId resId) {
        mResId = resId;
    }

    /**
     * Opens the action. With a FragmentManager the action replaces the content of the caller's
     * action container ({@link ActionFragment#CONTENT_ID}); without one, or for an action whose
     * target is "new", it opens in its own screen.
     *
     * @param context       the caller's context
     * @param fragmentManager manager of the activity holding the action container; may be null
     * @param activeRecord  the record the action was started from; may be null
     * @param activeId      the id of that record; may be null
     * @param activeContext the active record and context of the caller; may be null
     */
    public void execute(Context context, @Nullable FragmentManager fragmentManager,
                        @Nullable ErpRecord activeRecord, @Nullable ErpId activeId,
                        @Nullable ActiveActionContext activeContext) {
        WindowAction action = withActiveContext(activeContext);
        ErpId recordId = action.findRecordToShow(activeRecord, activeId, activeContext);
        ViewType viewType = recordId != null ? ViewType.FORM : action.getDefaultViewType();
        boolean newWindow = ActionTarget.NEW.getValue().equals(getTarget());

        if (fragmentManager != null && !newWindow) {
            fragmentManager.beginTransaction()
                    .replace(ActionFragment.CONTENT_ID,
                            ActionFragment.newInstance(action, viewType, recordId, false, null),
                            TAG_BACK_LISTENER)
                    .commitAllowingStateLoss();
        } else {
            Intent intent = ClientActionActivity.createIntent(context, action, viewType, recordId);
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * The first view type of the action that the action screen can show; TREE when none.
     */
    public ViewType getDefaultViewType() {
        for (ErpIdPair pair : getViews()) {
            if (pair == null) {
                continue;
            }
            ViewType type = ViewType.getType(pair.getValue());
            if (type.isEnabledAsView()) {
                return type;
            }
        }
        return ViewType.TREE;
    }

    /**
     * The record to open: the action's own {@code res_id}; else the caller's record when it
     * belongs to the action's model (or its model is not known, as for a link to a record).
     */
    @Nullable
    private ErpId findRecordToShow(@Nullable ErpRecord activeRecord, @Nullable ErpId activeId,
                                   @Nullable ActiveActionContext activeContext) {
        if (isRecord(mResId)) {
            return mResId;
        }
        String activeModel = activeContext != null ? activeContext.getActiveModel() : null;
        if (activeModel != null && !activeModel.equals(getResourceModel())) {
            return null;
        }
        if (isRecord(activeId)) {
            return activeId;
        }
        ErpId recordId = activeRecord != null ? activeRecord.getId() : null;
        if (isRecord(recordId)) {
            return recordId;
        }
        return null;
    }

    private static boolean isRecord(ErpId id) {
        return !ValueHelper.isEmpty(id) && !id.isEmptyId();
    }

    /**
     * A copy of this action whose context also holds the caller's {@code active_id},
     * {@code active_ids} and {@code active_model}; this action itself when there is no record.
     */
    private WindowAction withActiveContext(@Nullable ActiveActionContext activeContext) {
        if (activeContext == null || !activeContext.hasActiveId()) {
            return this;
        }
        HashMap<String, Object> active = activeContext.createContext();
        LinkedTreeMap<String, Object> context = new LinkedTreeMap<>();
        context.putAll(getContext());
        for (String key : new String[]{ActiveActionContext.KEY_ACTIVE_ID,
                ActiveActionContext.KEY_ACTIVE_IDS, ActiveActionContext.KEY_ACTIVE_MODEL}) {
            if (active.containsKey(key)) {
                context.put(key, active.get(key));
            }
        }
        try {
            WindowAction copy = (WindowAction) clone();
            copy.setContext(context);
            return copy;
        } catch (CloneNotSupportedException e) {
            Log.e("mERP", "Unable to copy action", e);
            return this;
        }
    }
}
