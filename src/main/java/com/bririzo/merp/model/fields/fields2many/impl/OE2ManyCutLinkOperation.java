package com.bririzo.merp.model.fields.fields2many.impl;

import com.bririzo.merp.model.fields.fields2many.OE2ManyOperation;
import com.bririzo.merp.remote.dto.response.model.ErpId;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes the link to a record without deleting it
 */
public class OE2ManyCutLinkOperation extends OE2ManyOperation {

    private final ErpId mModelId;

    public OE2ManyCutLinkOperation(ErpId modelId) {
        mModelId = modelId;
    }

    public ErpId getModelId() {
        return mModelId;
    }

    @Override
    public int getCode() {
        return CODE_CUT_LINK;
    }

    @Override
    public List<Object> toArray() {
        List<Object> result = new ArrayList<>(2);
        result.add(CODE_CUT_LINK);
        result.add(mModelId == null ? null : mModelId.getData());
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OE2ManyCutLinkOperation other = (OE2ManyCutLinkOperation) o;
        return mModelId != null ? mModelId.equals(other.mModelId) : other.mModelId == null;
    }

    @Override
    public int hashCode() {
        return mModelId != null ? mModelId.hashCode() : 0;
    }
}
