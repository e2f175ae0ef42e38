/*
 * Builds the update command [1, id, values] for one existing line, pairing its id with the values
 * to write. Either part may be null: toArray writes a null id as a null element and a null record
 * as a new empty ErpRecord, so the tuple always has three elements.
 */
package com.bririzo.merp.model.fields.fields2many.impl;

import com.bririzo.merp.model.fields.fields2many.OE2ManyOperation;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the given values on an existing line: [1, id, {values}].
 */
public class OE2ManyUpdateOperation extends OE2ManyOperation {

    private final ErpId mModelId;
    private final ErpRecord mModel;

    public OE2ManyUpdateOperation(ErpId modelId, ErpRecord model) {
        mModelId = modelId;
        mModel = model;
    }

    public ErpId getModelId() {
        return mModelId;
    }

    public ErpRecord getModel() {
        return mModel;
    }

    @Override
    public int getCode() {
        return CODE_UPDATE;
    }

    @Override
    public List<Object> toArray() {
        List<Object> result = new ArrayList<>(3);
        result.add(CODE_UPDATE);
        result.add(mModelId == null ? null : mModelId.getData());
        result.add(mModel == null ? new ErpRecord() : mModel);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OE2ManyUpdateOperation other = (OE2ManyUpdateOperation) o;
        // The id is compared first and the values only when the ids match. Each comparison is
        // null-safe, and two nulls count as equal.
        if (mModelId != null ? !mModelId.equals(other.mModelId) : other.mModelId != null) return false;
        return mModel != null ? mModel.equals(other.mModel) : other.mModel == null;
    }

    @Override
    public int hashCode() {
        int result = mModelId != null ? mModelId.hashCode() : 0;
        // Mixes both hashes with the factor 31 to stay consistent with equals. For example, an id
        // hash of 3 and a record hash of 5 give 31 * 3 + 5 = 98.
        return 31 * result + (mModel != null ? mModel.hashCode() : 0);
    }
}
