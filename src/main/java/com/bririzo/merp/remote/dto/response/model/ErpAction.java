package com.bririzo.merp.remote.dto.response.model;

import android.util.Log;

import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.model.action.ClientActionType;
import com.bririzo.merp.util.ValueHelper;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data of an action the server sends: the model it works on, its views, domain, context and
 * target. Window actions are read as {@link com.bririzo.merp.model.action.window.WindowAction};
 * kinds the client cannot run (wizards, custom reports) are read as this class, whose kind then
 * comes from its {@code type}.
 */
public class ErpAction extends BaseAction {

    private static final long serialVersionUID = 1L;

    /**
     * Where an action's view opens.
     */
    public enum ActionTarget {
        CURRENT("current"),
        NEW("new"),
        INLINE("inline");

        private final String mValue;

        ActionTarget(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    @SerializedName("type")
    private String mType;
    @SerializedName("name")
    private String mName;
    @SerializedName("res_model")
    private String mResourceModel;
    @SerializedName("views")
    private ArrayList<ErpIdPair> mViews;
    @SerializedName("view_mode")
    private String mViewMode;
    @SerializedName("view_id")
    private ErpIdPair mViewId;
    @SerializedName("search_view_id")
    private ErpIdPair mSearchView;
    @SerializedName("domain")
    private Object mDomain;
    @SerializedName("context")
    private Object mContext;
    @SerializedName("target")
    private String mTarget;
    @SerializedName("help")
    private String mHelp;
    @SerializedName("params")
    private HashMap<String, Object> mParams;

    public ErpAction() {
    }

    @Override
    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    /**
     * The kind named by the action's type; UNKNOWN when it has none.
     */
    @Override
    public ClientActionType getClientActionType() {
        return ClientActionType.get(mType);
    }

    public ErpId getId() {
        return id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the model the action works on ({@code res_model})
     */
    public String getResourceModel() {
        return mResourceModel;
    }

    public void setResourceModel(String resourceModel) {
        mResourceModel = resourceModel;
    }

    /**
     * The action's views as (view id or null, view type) pairs in the server's order. Without a
     * {@code views} list they come from {@code view_mode} ("tree,form"), the first one with
     * {@code view_id}. Never null.
     */
    public List<ErpIdPair> getViews() {
        if (mViews != null && !mViews.isEmpty()) {
            return mViews;
        }
        ArrayList<ErpIdPair> views = new ArrayList<>();
        if (!ValueHelper.isEmpty(mViewMode)) {
            for (String mode : mViewMode.split(",")) {
                String type = mode.trim();
                if (type.isEmpty()) {
                    continue;
                }
                ErpId viewId = views.isEmpty() && mViewId != null ? mViewId.getKey() : null;
                views.add(new ErpIdPair(viewId, type));
            }
        }
        return views;
    }

    public void setViews(List<ErpIdPair> views) {
        mViews = views != null ? new ArrayList<>(views) : null;
    }

    public String getViewMode() {
        return mViewMode;
    }

    /**
     * @return the search view of the action ({@code search_view_id}); null for the model's
     * default one
     */
    public ErpIdPair getSearchView() {
        return mSearchView;
    }

    /**
     * The form view of the action; (null, "form") for the model's default form when the action
     * names none.
     */
    public ErpIdPair getFormPair() {
        for (ErpIdPair pair : getViews()) {
            if (pair != null && "form".equals(pair.getValue())) {
                return pair;
            }
        }
        return new ErpIdPair((ErpId) null, "form");
    }

    /**
     * @return "current", "new" or "inline"; null when the server gives none
     */
    public String getTarget() {
        return mTarget;
    }

    public void setTarget(String target) {
        mTarget = target;
    }

    /**
     * @return the help text (HTML) shown when the view is empty
     */
    public String getHelp() {
        return mHelp;
    }

    /**
     * @return the domain: a list of terms, or a text to evaluate; null for none
     */
    public Object getDomain() {
        if (mDomain instanceof Boolean) {
            // false: no domain
            mDomain = null;
        }
        mDomain = normalize(mDomain);
        return mDomain;
    }

    public void setDomain(Object domain) {
        mDomain = domain;
    }

    /**
     * The action's context as a map: the JSON object the server sent, as Gson reads it (a
     * LinkedTreeMap). A context text (older servers) is evaluated once into such a map; an
     * unreadable or missing one gives an empty map. Changes made to the map are kept.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getContext() {
        if (mContext instanceof LinkedTreeMap) {
            return (Map<String, Object>) mContext;
        }
        LinkedTreeMap<String, Object> context = new LinkedTreeMap<>();
        if (mContext instanceof CharSequence) {
            try {
                String text = ValueHelper.replaceContextPlaceholders(mContext.toString(), null);
                context.putAll(ValueHelper.processDomains(new ErpRecord(), new ErpRecord(), text));
            } catch (RuntimeException e) {
                Log.e("mERP", "Unreadable action context: " + mContext, e);
            }
        } else if (mContext instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) mContext).entrySet()) {
                if (entry.getKey() != null) {
                    context.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
        }
        mContext = context;
        return context;
    }

    public void setContext(Object context) {
        mContext = context;
    }

    /**
     * @return the action's {@code params}; never null
     */
    public HashMap<String, Object> getParams() {
        if (mParams == null) {
            mParams = new HashMap<>();
        }
        return mParams;
    }

    /**
     * Numbers read from JSON come as doubles; whole ones are turned into longs (ids), and maps
     * and lists are copied into HashMap and ArrayList so they stay serializable.
     */
    @SuppressWarnings("unchecked")
    protected static Object normalize(Object value) {
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number) && !Double.isInfinite(number)
                    && Math.abs(number) < Long.MAX_VALUE) {
                return (long) number;
            }
            return value;
        }
        if (value instanceof Map) {
            HashMap<String, Object> map = value instanceof HashMap
                    ? (HashMap<String, Object>) value : new HashMap<String, Object>();
            if (map != value) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    map.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                entry.setValue(normalize(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(normalize(item));
            }
            return list;
        }
        return value;
    }
}
