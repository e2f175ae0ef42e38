package com.bririzo.merp.remote.dto.response.model;

import com.bririzo.merp.ui.util.ErpFieldType;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ErpField implements Serializable {

    private String type;
    private String relation;
    private Object domain;
    /**
     * The field's label.
     */
    private String string;
    private Object required;
    private Object readonly;
    private Object selectable;
    private Object size;
    /**
     * [precision, scale] of float fields, or a false/missing value.
     */
    private Object digits;
    /**
     * Raw [[key, label], ...] list of selection fields.
     */
    private Object selection;
    /**
     * Embedded sub-views of x2many fields, keyed by view type ("tree", "list", "form").
     */
    private HashMap<String, ErpDataset> views;
    @SerializedName("relation_field")
    private String relationField;

    public String getRelation() {
        return relation;
    }

    /**
     * Converts the raw type string on every call; ErpFieldType.getType decides unknown or null
     * types.
     */
    public ErpFieldType getFieldType() {
        return ErpFieldType.getType(type);
    }

    public Object getDomain() {
        return domain;
    }

    /**
     * The field's label ("string" in fields_get).
     */
    public String getName() {
        return string;
    }

    /**
     * The raw type name, e.g. "many2one".
     */
    public String getType() {
        return type;
    }

    public boolean isRequired() {
        return toBoolean(required);
    }

    public boolean isReadonly() {
        return toBoolean(readonly);
    }

    /**
     * False when the server does not say the field is selectable.
     */
    public boolean isSelectable() {
        return toBoolean(selectable);
    }

    /**
     * Maximum length of char fields; 0 for none.
     */
    public int getSize() {
        return size instanceof Number ? ((Number) size).intValue() : 0;
    }

    public Object getDigits() {
        return digits;
    }

    /**
     * The selection entries as pairs: mFirst the key as sent (text or number), mSecond the label.
     * Empty when the field has no selection.
     */
    public List<BasePair> getSelection() {
        List<BasePair> result = new ArrayList<>();
        if (!(selection instanceof List)) {
            return result;
        }
        for (Object item : (List<?>) selection) {
            if (item instanceof List && ((List<?>) item).size() >= 2) {
                List<?> entry = (List<?>) item;
                result.add(new BasePair<Object, Object>(normalizeKey(entry.get(0)), entry.get(1)));
            }
        }
        return result;
    }

    /**
     * The selection with keys and labels as text.
     */
    public List<StringPair> getStringSelection() {
        List<StringPair> result = new ArrayList<>();
        for (BasePair pair : getSelection()) {
            result.add(new StringPair(pair.mFirst == null ? null : String.valueOf(pair.mFirst),
                    pair.mSecond == null ? null : String.valueOf(pair.mSecond)));
        }
        return result;
    }

    /**
     * The selection with keys read as record ids (entries without an id are left out).
     */
    public List<ErpIdPair> getErpIdSelection() {
        List<ErpIdPair> result = new ArrayList<>();
        for (BasePair pair : getSelection()) {
            ErpId id = ErpId.erpIdWithData(pair.mFirst);
            if (id != null) {
                result.add(new ErpIdPair(id, pair.mSecond));
            }
        }
        return result;
    }

    /**
     * The embedded sub-views keyed by view type; empty when there are none.
     */
    public HashMap<String, ErpDataset> getViews() {
        if (views == null) {
            views = new HashMap<>();
        }
        return views;
    }

    /**
     * The inverse many2one field of a one2many field.
     */
    public String getRelationField() {
        return relationField;
    }

    private static Object normalizeKey(Object key) {
        if (key instanceof Double) {
            double value = (Double) key;
            if (value == Math.rint(value) && !Double.isInfinite(value)) {
                return (long) value;
            }
        }
        return key;
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        return false;
    }
}
