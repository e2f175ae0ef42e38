package com.bririzo.merp.model.action;

import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.util.ValueHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The record an action runs on (active id and model) together with the context of its caller.
 * {@link #createContext()} gives the context sent with the action: the caller's context plus
 * {@code active_id}, {@code active_ids} and {@code active_model}.
 */
public class ActiveActionContext implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String KEY_ACTIVE_ID = "active_id";
    public static final String KEY_ACTIVE_IDS = "active_ids";
    public static final String KEY_ACTIVE_MODEL = "active_model";

    private final ErpId mActiveId;
    private final String mActiveModel;
    private final Object mContext;

    /**
     * A context with no active record and no caller context.
     */
    public ActiveActionContext() {
        this(null, null, null);
    }

    /**
     * @param activeId    the record the action runs on; may be null
     * @param activeModel the model of that record; may be null
     * @param context     the caller's context: a map, a context text, or an action whose context
     *                    is used; may be null
     */
    public ActiveActionContext(ErpId activeId, String activeModel, Object context) {
        mActiveId = activeId;
        mActiveModel = activeModel;
        mContext = context;
    }

    public String getActiveModel() {
        return mActiveModel;
    }

    /**
     * True when a record is set.
     */
    public boolean hasActiveId() {
        return !ValueHelper.isEmpty(mActiveId) && !mActiveId.isEmptyId();
    }

    /**
     * The caller's context merged into a new map, with {@code active_id},
     * {@code active_ids} ([active_id]) and {@code active_model} set when known. A context text is
     * evaluated with the active id in place of its {@code active_id} names.
     */
    public HashMap<String, Object> createContext() {
        Object context = mContext;
        if (context instanceof BaseAction) {
            context = ActionUtil.getContext((BaseAction) context);
        }
        if (context instanceof CharSequence) {
            context = ValueHelper.replaceContextPlaceholders(context.toString(), mActiveId);
        }
        ErpRecord record = new ErpRecord();
        if (hasActiveId()) {
            record.put(ErpRecord.FIELD_ID, mActiveId.getData());
        }
        HashMap<String, Object> result = ValueHelper.processDomains(record, new ErpRecord(), context);
        if (hasActiveId()) {
            Object id = mActiveId.getData();
            result.put(KEY_ACTIVE_ID, id);
            List<Object> ids = new ArrayList<>();
            ids.add(id);
            result.put(KEY_ACTIVE_IDS, ids);
        }
        if (!ValueHelper.isEmpty(mActiveModel)) {
            result.put(KEY_ACTIVE_MODEL, mActiveModel);
        }
        return result;
    }
}
