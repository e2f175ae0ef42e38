/*
 * Pairs a record id with its display name and converts it to and from the JSON array [id, "name"].
 * Gson uses the nested GsonAdapter, which hands the id slot to ErpId.GsonAdapter and reads only
 * the first two array elements. toArray gives the same shape as a plain list. Equality and hashing
 * use both key and name, while toString shows only the name.
 */
package com.bririzo.merp.remote.dto.response.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A record id with its display name: the wire form of many2one values and of name_get and
 * name_search results, [id, "name"]. A false value on the wire reads as null.
 */
@JsonAdapter(ErpIdPair.GsonAdapter.class)
public class ErpIdPair implements Serializable {

    private ErpId mKey;
    private String mValue;

    public ErpIdPair() {
    }

    public ErpIdPair(ErpId key, String value) {
        mKey = key;
        mValue = value;
    }

    /**
     * The value is kept as text; null and false give a null name.
     */
    public ErpIdPair(ErpId key, Object value) {
        mKey = key;
        // True is a Boolean as well, so it also gives a null name; any other value goes through
        // String.valueOf, so 5 becomes "5".
        mValue = (value == null || value instanceof Boolean) ? null : String.valueOf(value);
    }

    public ErpId getKey() {
        return mKey;
    }

    public void setKey(ErpId key) {
        mKey = key;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    /**
     * The wire form [id, name] as a mutable list.
     */
    public List<Object> toArray() {
        List<Object> result = new ArrayList<>(2);
        // A missing key is added as a null element, so the list always has two slots.
        result.add(mKey == null ? null : mKey.getData());
        result.add(mValue);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because classes are compared exactly, an instance of a subclass never equals a plain
        // pair.
        if (o == null || getClass() != o.getClass()) return false;
        ErpIdPair other = (ErpIdPair) o;
        if (mKey != null ? !mKey.equals(other.mKey) : other.mKey != null) return false;
        return mValue != null ? mValue.equals(other.mValue) : other.mValue == null;
    }

    @Override
    public int hashCode() {
        int result = mKey != null ? mKey.hashCode() : 0;
        result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
        return result;
    }

    /**
     * The display name, as spinners and adapters show it.
     */
    @Override
    public String toString() {
        return mValue == null ? "" : mValue;
    }

    /**
     * Reads [id, "name"] (or [id] / a bare id); false and null read as null. Writes [id, name].
     */
    public static class GsonAdapter extends TypeAdapter<ErpIdPair> {

        private final ErpId.GsonAdapter mIdAdapter = new ErpId.GsonAdapter();

        @Override
        public void write(JsonWriter out, ErpIdPair value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.beginArray();
            mIdAdapter.write(out, value.mKey);
            if (value.mValue == null) {
                // A missing name is written as false, which read skips, so a pair written and read
                // back keeps its null name.
                out.value(false);
            } else {
                out.value(value.mValue);
            }
            out.endArray();
        }

        @Override
        public ErpIdPair read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            switch (token) {
                case BEGIN_ARRAY: {
                    in.beginArray();
                    ErpIdPair pair = new ErpIdPair();
                    if (in.hasNext()) {
                        // The id slot goes through the ErpId adapter, so 7, "7" and a nested [7,
                        // ...] all give the numeric key 7, and false gives null.
                        pair.mKey = mIdAdapter.read(in);
                    }
                    if (in.hasNext()) {
                        JsonToken valueToken = in.peek();
                        // Only text or number names are kept, and a number 3 is read as the text
                        // "3"; false or an object is skipped and the name stays null.
                        if (valueToken == JsonToken.STRING || valueToken == JsonToken.NUMBER) {
                            pair.mValue = in.nextString();
                        } else {
                            in.skipValue();
                        }
                    }
                    // Elements after the second are skipped so that endArray meets the closing
                    // bracket.
                    while (in.hasNext()) {
                        in.skipValue();
                    }
                    in.endArray();
                    // [] and [false, false] both read as null rather than as an empty pair.
                    return pair.mKey == null && pair.mValue == null ? null : pair;
                }
                case NUMBER:
                case STRING: {
                    ErpId id = mIdAdapter.read(in);
                    // A bare id such as 42 gives a pair without a name.
                    return id == null ? null : new ErpIdPair(id, (String) null);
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
