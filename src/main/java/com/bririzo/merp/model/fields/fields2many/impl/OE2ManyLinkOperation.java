/*
 * Supplies code 4 to the shared [code, id] tuple, so linking a record whose id data is 7 gives [4,
 * 7].
 */
package com.bririzo.merp.model.fields.fields2many.impl;

import com.bririzo.merp.remote.dto.response.model.ErpId;

/**
 * Links an existing record
 */
public class OE2ManyLinkOperation extends OE2ManyIdOperation {

    public OE2ManyLinkOperation(ErpId modelId) {
        super(modelId);
    }

    @Override
    public int getCode() {
        return CODE_LINK;
    }
}
