/*
 * Builds the command that sets the field's links to exactly the listed records, [6, 0, [ids]]. The
 * list is held as given, not copied, so later changes to the caller's list show up in toArray,
 * equals and hashCode.
 */
package com.bririzo.merp.model.fields.fields2many.impl;

import com.bririzo.merp.model.fields.fields2many.OE2ManyOperation;
import com.bririzo.merp.remote.dto.response.model.ErpId;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces all links by the given records: [6, 0, [ids]].
 */
public class OE2ManyReplaceLinksOperation extends OE2ManyOperation {

    private final ArrayList<ErpId> mModelIdList;

    public OE2ManyReplaceLinksOperation(ArrayList<ErpId> modelIdList) {
        // A null list becomes an empty one, so the other methods never see null and toArray then
        // gives [6, 0, []].
        mModelIdList = modelIdList == null ? new ArrayList<ErpId>() : modelIdList;
    }

    public ArrayList<ErpId> getModelIdList() {
        return mModelIdList;
    }

    @Override
    public int getCode() {
        return CODE_REPLACE_LINKS;
    }

    @Override
    public List<Object> toArray() {
        List<Object> ids = new ArrayList<>(mModelIdList.size());
        for (ErpId id : mModelIdList) {
            // Null ids and ids without data are skipped, so a list of {7, null} gives [6, 0, [7]].
            if (id != null && id.getData() != null) {
                ids.add(id.getData());
            }
        }
        List<Object> result = new ArrayList<>(3);
        result.add(CODE_REPLACE_LINKS);
        result.add(0);
        result.add(ids);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Compares the raw lists, including any null entries that toArray leaves out.
        return mModelIdList.equals(((OE2ManyReplaceLinksOperation) o).mModelIdList);
    }

    @Override
    public int hashCode() {
        return mModelIdList.hashCode();
    }
}
