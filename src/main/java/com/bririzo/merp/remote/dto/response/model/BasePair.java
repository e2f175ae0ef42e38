/*
 * Generic serializable pair of two public, mutable values, compared and hashed by both values with
 * null-safe checks, and printed as BasePair(first, second).
 */
package com.bririzo.merp.remote.dto.response.model;

import java.io.Serializable;

public class BasePair<T, K> implements Serializable {
    public T mFirst;
    public K mSecond;

    public BasePair() {

    }

    public BasePair(T mFirst, K mSecond) {
        this.mFirst = mFirst;
        this.mSecond = mSecond;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BasePair<?, ?> basePair = (BasePair<?, ?>) o;

        // Two pairs are equal only when their classes match exactly and each slot is equal or both
        // null, so a subclass instance never equals a plain BasePair.
        if (mFirst != null ? !mFirst.equals(basePair.mFirst) : basePair.mFirst != null) return false;
        return mSecond != null ? mSecond.equals(basePair.mSecond) : basePair.mSecond == null;

    }

    @Override
    public int hashCode() {
        // Example: a first value hashing to 3 and a second hashing to 5 give 31*3+5 = 98, and a
        // null slot counts as 0.
        int result = mFirst != null ? mFirst.hashCode() : 0;
        result = 31 * result + (mSecond != null ? mSecond.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BasePair(" + mFirst + ", " + mSecond + ")";
    }
}
