/*
 * An immutable key and label pair whose equality and hash both cover the key and the label, so two
 * pairs with the same key but different labels are unequal.
 */
package com.bririzo.merp.remote.dto.response.model;

import java.io.Serializable;

/**
 * A key with its label, e.g. one entry of a selection field. toString gives the label, as
 * spinner adapters show it.
 */
public class StringPair implements Serializable {

    private final String mKey;
    private final String mValue;

    public StringPair(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means an instance of a subclass is never equal to a plain
        // StringPair.
        if (o == null || getClass() != o.getClass()) return false;
        StringPair other = (StringPair) o;
        if (mKey != null ? !mKey.equals(other.mKey) : other.mKey != null) return false;
        return mValue != null ? mValue.equals(other.mValue) : other.mValue == null;
    }

    @Override
    public int hashCode() {
        // A null field counts as 0, consistent with equals, where two nulls match.
        int result = mKey != null ? mKey.hashCode() : 0;
        result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A null label shows as empty text rather than "null".
        return mValue == null ? "" : mValue;
    }
}
