package com.bririzo.merp.remote.dto.response.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Identifier of a server record. Holds either a number (kept as a Long) or a string (an external
 * id such as "base.action_res_users_my"). Strings made only of digits are read as numbers. On the
 * wire the id is written as its raw value.
 */
@JsonAdapter(ErpId.GsonAdapter.class)
public class ErpId implements Serializable {

    private Object mData;

    public ErpId() {
    }

    public ErpId(long id) {
        mData = id;
    }

    public ErpId(Long id) {
        mData = id;
    }

    /**
     * Builds an id from a raw value: a number, a string, another ErpId (copied), an ErpIdPair (its
     * key) or a list whose first element is the id. Gives null for null, false and values that
     * carry no id.
     */
    public static ErpId erpIdWithData(Object data) {
        Object normalized = normalize(data);
        if (normalized == null) {
            return null;
        }
        ErpId id = new ErpId();
        id.mData = normalized;
        return id;
    }

    public static ErpId erpIdWithData(long data) {
        return new ErpId(data);
    }

    private static Object normalize(Object data) {
        if (data == null || data instanceof Boolean) {
            return null;
        }
        if (data instanceof ErpId) {
            return ((ErpId) data).mData;
        }
        if (data instanceof ErpIdPair) {
            ErpId key = ((ErpIdPair) data).getKey();
            return key == null ? null : key.mData;
        }
        if (data instanceof List) {
            List<?> list = (List<?>) data;
            return list.isEmpty() ? null : normalize(list.get(0));
        }
        if (data instanceof Object[]) {
            Object[] array = (Object[]) data;
            return array.length == 0 ? null : normalize(array[0]);
        }
        if (data instanceof Number) {
            Number number = (Number) data;
            double value = number.doubleValue();
            if (data instanceof Double || data instanceof Float) {
                if (value == Math.rint(value) && !Double.isInfinite(value)) {
                    return (long) value;
                }
                return number;
            }
            return number.longValue();
        }
        if (data instanceof String) {
            String text = ((String) data).trim();
            if (isDigits(text)) {
                try {
                    return Long.parseLong(text);
                } catch (NumberFormatException e) {
                    return data;
                }
            }
            return data;
        }
        return String.valueOf(data);
    }

    private static boolean isDigits(String text) {
        if (text.isEmpty()) {
            return false;
        }
        int start = text.charAt(0) == '-' ? 1 : 0;
        if (start == text.length()) {
            return false;
        }
        for (int i = start; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The raw value: a Long, a String, or null for an id that was never set.
     */
    public Object getData() {
        return mData;
    }

    /**
     * Accepts the same values as erpIdWithData. A value without an id clears the data.
     */
    public void setData(Object data) {
        mData = normalize(data);
    }

    public boolean isNumber() {
        return mData instanceof Number;
    }

    public boolean isString() {
        return mData instanceof String;
    }

    /**
     * True for no data, numbers below 1 and empty strings.
     */
    public boolean isEmptyId() {
        if (mData == null) {
            return true;
        }
        if (mData instanceof Number) {
            return ((Number) mData).longValue() < 1;
        }
        return String.valueOf(mData).trim().isEmpty();
    }

    /**
     * The numeric value; 0 when the id is not a number.
     */
    /**
     * Same as {@link #longValue()}, for Kotlin callers that convert ids like numbers.
     */
    public long toLong() {
        return longValue();
    }

    public long longValue() {
        if (mData instanceof Number) {
            return ((Number) mData).longValue();
        }
        return 0L;
    }

    public int intValue() {
        return (int) longValue();
    }

    /**
     * The id as text (numbers without a fraction), or null when not set.
     */
    public String stringValue() {
        return mData == null ? null : String.valueOf(mData);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ErpId)) return false;
        ErpId other = (ErpId) o;
        return mData != null ? mData.equals(other.mData) : other.mData == null;
    }

    @Override
    public int hashCode() {
        return mData != null ? mData.hashCode() : 0;
    }

    /**
     * The raw id text, e.g. "42".
     */
    @Override
    public String toString() {
        return String.valueOf(mData);
    }

    /**
     * Writes the raw value; reads a number, a string, an [id, name] list (its id) or false (null).
     */
    public static class GsonAdapter extends TypeAdapter<ErpId> {

        @Override
        public void write(JsonWriter out, ErpId value) throws IOException {
            if (value == null || value.mData == null) {
                out.nullValue();
            } else if (value.mData instanceof Number) {
                out.value((Number) value.mData);
            } else {
                out.value(String.valueOf(value.mData));
            }
        }

        @Override
        public ErpId read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            switch (token) {
                case NUMBER: {
                    String text = in.nextString();
                    try {
                        return erpIdWithData(Long.parseLong(text));
                    } catch (NumberFormatException e) {
                        return erpIdWithData(Double.parseDouble(text));
                    }
                }
                case STRING:
                    return erpIdWithData(in.nextString());
                case BEGIN_ARRAY: {
                    ErpId result = null;
                    in.beginArray();
                    if (in.hasNext()) {
                        result = read(in);
                    }
                    while (in.hasNext()) {
                        in.skipValue();
                    }
                    in.endArray();
                    return result;
                }
                case BOOLEAN:
                    in.nextBoolean();
                    return null;
                case NULL:
                    in.nextNull();
                    return null;
                default:
                    in.skipValue();
                    return null;
            }
        }
    }
}
