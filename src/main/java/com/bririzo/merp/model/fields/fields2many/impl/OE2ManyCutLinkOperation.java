package com.bririzo.merp.model.fields.fields2many.impl;

import com.bririzo.merp.remote.dto.response.model.ErpId;

/**
 * Removes the link to a record without deleting it
 */
public class OE2ManyCutLinkOperation extends OE2ManyIdOperation {

    public OE2ManyCutLinkOperation(ErpId modelId) {
        super(modelId);
    }

    @Override
    public int getCode() {
        return CODE_CUT_LINK;
    }
}
