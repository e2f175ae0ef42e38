/*
 * Shared base for the commands that name one existing record: each subclass supplies only its
 * code, and toArray builds [code, id data]. For example, a link to a record whose id data is 7
 * gives [4, 7].
 */
package com.bririzo.merp.model.fields.fields2many.impl;

import com.bririzo.merp.model.fields.fields2many.OE2ManyOperation;
import com.bririzo.merp.remote.dto.response.model.ErpId;

import java.util.ArrayList;
import java.util.List;

/**
 * A command on one existing record, sent as [code, id]: link or cut link.
 */
abstract class OE2ManyIdOperation extends OE2ManyOperation {

    private final ErpId mModelId;

    OE2ManyIdOperation(ErpId modelId) {
        mModelId = modelId;
    }

    public ErpId getModelId() {
        return mModelId;
    }

    @Override
    public List<Object> toArray() {
        List<Object> result = new ArrayList<>(2);
        result.add(getCode());
        // A null id is written as a null element rather than dropped, so the tuple keeps two
        // elements.
        result.add(mModelId == null ? null : mModelId.getData());
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so a link and a cut link of the same record are
        // never equal.
        if (o == null || getClass() != o.getClass()) return false;
        OE2ManyIdOperation other = (OE2ManyIdOperation) o;
        return mModelId != null ? mModelId.equals(other.mModelId) : other.mModelId == null;
    }

    @Override
    public int hashCode() {
        return mModelId != null ? mModelId.hashCode() : 0;
    }
}
