/*
 * Builds the create command [0, 0, values] from one record of field values. toArray puts a new
 * empty ErpRecord in place of a null record, so the tuple always has three elements. Since the
 * code and the middle 0 are fixed, equality and hash depend on the record alone.
 */
package com.bririzo.merp.model.fields.fields2many.impl;

import com.bririzo.merp.model.fields.fields2many.OE2ManyOperation;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a new line from the given values: [0, 0, {values}].
 */
public class OE2ManyCreateOperation extends OE2ManyOperation {

    private final ErpRecord mModel;

    public OE2ManyCreateOperation(ErpRecord model) {
        mModel = model;
    }

    public ErpRecord getModel() {
        return mModel;
    }

    @Override
    public int getCode() {
        return CODE_CREATE;
    }

    @Override
    public List<Object> toArray() {
        List<Object> result = new ArrayList<>(3);
        result.add(CODE_CREATE);
        // The id slot is a fixed 0, so two creates differ only in their values.
        result.add(0);
        result.add(mModel == null ? new ErpRecord() : mModel);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OE2ManyCreateOperation other = (OE2ManyCreateOperation) o;
        return mModel != null ? mModel.equals(other.mModel) : other.mModel == null;
    }

    @Override
    public int hashCode() {
        return mModel != null ? mModel.hashCode() : 0;
    }
}
