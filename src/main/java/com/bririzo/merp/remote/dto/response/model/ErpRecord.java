package com.bririzo.merp.remote.dto.response.model;

import com.bririzo.merp.model.fields.fields2many.OE2ManyOperation;
import com.bririzo.merp.ui.util.ErpFieldType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * One server record: field name to value, as the server sends it (many2one values as
 * [id, "name"] lists, x2many values as id lists, false for empty values, numbers as Double after
 * JSON parsing). The values live in the public map mModel. Gson reads and writes a record as a
 * plain JSON object (see GsonHelper).
 */
public class ErpRecord implements Serializable {

    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DISPLAY_NAME = "display_name";

    /**
     * The record's values. Never null.
     */
    public HashMap<String, Object> mModel = new HashMap<>();

    /**
     * Client-side id of an x2many line that is not saved yet; 0 when none was given.
     */
    private long mLocalId;

    public ErpRecord() {
    }

    /**
     * Copies the values (a shallow copy) and the local id of another record.
     */
    public ErpRecord(ErpRecord record) {
        if (record != null) {
            if (record.mModel != null) {
                mModel.putAll(record.mModel);
            }
            mLocalId = record.mLocalId;
        }
    }

    /**
     * Copies the given values.
     */
    public ErpRecord(Map<String, Object> values) {
        if (values != null) {
            mModel.putAll(values);
        }
    }

    /**
     * A record holding only the pair's id (as "id") and its name (as "name").
     */
    public ErpRecord(ErpIdPair pair) {
        if (pair != null) {
            if (pair.getKey() != null) {
                mModel.put(FIELD_ID, pair.getKey().getData());
            }
            mModel.put(FIELD_NAME, pair.getValue());
        }
    }

    /**
     * A set holding the given field names.
     */
    public static HashSet<String> fields(String... fields) {
        HashSet<String> result = new HashSet<>();
        if (fields != null) {
            result.addAll(Arrays.asList(fields));
        }
        return result;
    }

    public Object get(String key) {
        return mModel.get(key);
    }

    public void put(String key, Object value) {
        mModel.put(key, value);
    }

    public boolean contains(String key) {
        return mModel.containsKey(key);
    }

    public Object remove(String key) {
        return mModel.remove(key);
    }

    public void putAll(ErpRecord record) {
        if (record != null && record != this) {
            mModel.putAll(record.mModel);
        }
    }

    public void putAll(Map<String, Object> values) {
        if (values != null) {
            mModel.putAll(values);
        }
    }

    /**
     * The live value map: changes to it change the record.
     */
    public HashMap<String, Object> toMap() {
        return mModel;
    }

    public long getLocalId() {
        return mLocalId;
    }

    public void setLocalId(long localId) {
        mLocalId = localId;
    }

    /**
     * The "id" value, or null when the record has none (missing, null or false).
     */
    public ErpId getId() {
        return ErpId.erpIdWithData(mModel.get(FIELD_ID));
    }

    public String getName() {
        return getStringValue(FIELD_NAME);
    }

    /**
     * "display_name" when present, otherwise the name.
     */
    public String getDisplayName() {
        String displayName = getStringValue(FIELD_DISPLAY_NAME);
        return displayName != null ? displayName : getName();
    }

    /**
     * The value as text: null for missing, null or false values; the display name of a many2one
     * [id, "name"] value; whole numbers without a fraction.
     */
    public String getStringValue(String key) {
        return valueToString(mModel.get(key));
    }

    private static String valueToString(Object value) {
        if (value == null || Boolean.FALSE.equals(value)) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number) && !Double.isInfinite(number) && Math.abs(number) < 1e15) {
                return String.valueOf((long) number);
            }
            return String.valueOf(value);
        }
        if (value instanceof ErpIdPair) {
            return ((ErpIdPair) value).getValue();
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            if (list.size() == 2 && list.get(1) instanceof String && !(list.get(0) instanceof List)) {
                return (String) list.get(1);
            }
        }
        return String.valueOf(value);
    }

    private static Number valueToNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof ErpId) {
            return ((ErpId) value).isNumber() ? (Number) ((ErpId) value).getData() : null;
        }
        if (value instanceof ErpIdPair) {
            return valueToNumber(((ErpIdPair) value).getKey());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof List && !((List<?>) value).isEmpty()) {
            Object first = ((List<?>) value).get(0);
            return first instanceof Number ? (Number) first : null;
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The value as a long (the id of a many2one value); 0 when it is not a number.
     */
    public long getLongValue(String key) {
        Number number = valueToNumber(mModel.get(key));
        return number == null ? 0L : number.longValue();
    }

    /**
     * The value as an int; 0 when it is not a number.
     */
    public int getIntegerValue(String key) {
        Number number = valueToNumber(mModel.get(key));
        return number == null ? 0 : number.intValue();
    }

    /**
     * The value as a float; 0 when it is not a number.
     */
    public float getFloatValue(String key) {
        Number number = valueToNumber(mModel.get(key));
        return number == null ? 0f : number.floatValue();
    }

    /**
     * The value as a Float, or defaultValue when the value is missing or not a number (false
     * included).
     */
    public Float getFloatValue(String key, Float defaultValue) {
        Object value = mModel.get(key);
        if (value == null || value instanceof Boolean) {
            return defaultValue;
        }
        Number number = valueToNumber(value);
        return number == null ? defaultValue : Float.valueOf(number.floatValue());
    }

    /**
     * True for true, non-zero numbers and the text "true"; false otherwise.
     */
    public boolean getBooleanValue(String key) {
        Object value = mModel.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            return "true".equalsIgnoreCase(((String) value).trim()) || "1".equals(((String) value).trim());
        }
        return false;
    }

    /**
     * A many2one value ([id, "name"] list or ErpIdPair) as a pair; null for any other value.
     */
    public ErpIdPair getErpIdPair(String key) {
        return toErpIdPair(mModel.get(key));
    }

    private static ErpIdPair toErpIdPair(Object value) {
        if (value instanceof ErpIdPair) {
            return (ErpIdPair) value;
        }
        Object first = null;
        Object second = null;
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            if (list.size() != 2) {
                return null;
            }
            first = list.get(0);
            second = list.get(1);
        } else if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            if (array.length != 2) {
                return null;
            }
            first = array[0];
            second = array[1];
        } else {
            return null;
        }
        if (!(second instanceof String) || first instanceof List || first instanceof Map) {
            return null;
        }
        ErpId id = ErpId.erpIdWithData(first);
        if (id == null) {
            return null;
        }
        return new ErpIdPair(id, (String) second);
    }

    /**
     * The ids of an x2many value: a list of ids, or command lists ([6, 0, ids] replaces, [4, id]
     * links). Empty for missing or false values.
     */
    public List<ErpId> getToManyData(String key) {
        List<ErpId> result = new ArrayList<>();
        Object value = mModel.get(key);
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                addToManyItem(result, item);
            }
        } else if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                addToManyItem(result, item);
            }
        }
        return result;
    }

    private static void addToManyItem(List<ErpId> result, Object item) {
        if (item instanceof Number || item instanceof String || item instanceof ErpId) {
            ErpId id = ErpId.erpIdWithData(item);
            if (id != null) {
                result.add(id);
            }
            return;
        }
        List<?> command = null;
        if (item instanceof List) {
            command = (List<?>) item;
        } else if (item instanceof Object[]) {
            command = Arrays.asList((Object[]) item);
        }
        if (command == null || command.size() < 2 || !(command.get(0) instanceof Number)) {
            return;
        }
        int code = ((Number) command.get(0)).intValue();
        if (code == 6 && command.size() > 2) {
            Object ids = command.get(2);
            if (ids instanceof Collection) {
                for (Object id : (Collection<?>) ids) {
                    addToManyItem(result, id);
                }
            } else if (ids instanceof Object[]) {
                for (Object id : (Object[]) ids) {
                    addToManyItem(result, id);
                }
            }
        } else if (code == 4 || code == 1) {
            ErpId id = ErpId.erpIdWithData(command.get(1));
            if (id != null) {
                result.add(id);
            }
        }
    }

    /**
     * The values in the form the server takes for write and onchange: many2one values as ids,
     * x2many id lists as a [6, 0, ids] command, ids and pairs as raw ids (see rawValue).
     */
    public HashMap<String, Object> convertToRaw(Map<String, ErpField> definitions) {
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : mModel.entrySet()) {
            result.put(entry.getKey(), rawValue(entry.getKey(), definitions, entry.getValue()));
        }
        return result;
    }

    /**
     * One value in write form. The field definition (when known) decides how lists are read:
     * many2one [id, "name"] gives the id; an x2many list of ids gives [[6, 0, ids]], and lists of
     * commands or OE2ManyOperation are kept. ErpId and ErpIdPair give their raw id, records their
     * values.
     */
    public static Object rawValue(String name, Map<String, ErpField> definitions, Object value) {
        ErpField definition = (definitions == null || name == null) ? null : definitions.get(name);
        ErpFieldType type = definition == null ? ErpFieldType.UNKNOWN : definition.getFieldType();

        if (value == null) {
            return null;
        }
        if (value instanceof ErpId) {
            return ((ErpId) value).getData();
        }
        if (value instanceof ErpIdPair) {
            ErpId key = ((ErpIdPair) value).getKey();
            return key == null ? false : key.getData();
        }
        if (value instanceof ErpRecord) {
            return ((ErpRecord) value).toMap();
        }
        switch (type) {
            case MANY_2_ONE:
            case ONE_2_ONE: {
                ErpIdPair pair = toErpIdPair(value);
                if (pair != null) {
                    return pair.getKey().getData();
                }
                if (value instanceof List && ((List<?>) value).size() == 1) {
                    ErpId id = ErpId.erpIdWithData(value);
                    return id == null ? false : id.getData();
                }
                return value;
            }
            case ONE_2_MANY:
            case MANY_2_MANY: {
                if (value instanceof Collection) {
                    Collection<?> items = (Collection<?>) value;
                    boolean allIds = true;
                    for (Object item : items) {
                        if (!(item instanceof Number || item instanceof ErpId)) {
                            allIds = false;
                            break;
                        }
                    }
                    if (allIds) {
                        List<Object> ids = new ArrayList<>();
                        for (Object item : items) {
                            ErpId id = ErpId.erpIdWithData(item);
                            if (id != null) {
                                ids.add(id.getData());
                            }
                        }
                        List<Object> command = new ArrayList<>();
                        command.add(6);
                        command.add(0);
                        command.add(ids);
                        List<Object> commands = new ArrayList<>();
                        commands.add(command);
                        return commands;
                    }
                    List<Object> commands = new ArrayList<>();
                    for (Object item : items) {
                        commands.add(item instanceof OE2ManyOperation ? ((OE2ManyOperation) item).toArray() : item);
                    }
                    return commands;
                }
                return value;
            }
            default:
                return value;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ErpRecord)) return false;
        ErpRecord other = (ErpRecord) o;
        return mModel != null ? mModel.equals(other.mModel) : other.mModel == null;
    }

    @Override
    public int hashCode() {
        return mModel != null ? mModel.hashCode() : 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + mModel;
    }
}
