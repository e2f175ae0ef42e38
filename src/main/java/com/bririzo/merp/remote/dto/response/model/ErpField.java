package com.bririzo.merp.remote.dto.response.model;

import com.bririzo.merp.ui.util.ErpFieldType;

import java.io.Serializable;

public class ErpField implements Serializable {

    private String type;
    private String relation;
    private Object domain;

    public String getRelation() {
        return relation;
    }

    /**
     * Converts the raw type string on every call; ErpFieldType.getType decides unknown or null
     * types.
     */
    public ErpFieldType getFieldType() {
        return ErpFieldType.getType(type);
    }

    public Object getDomain() {
        return domain;
    }
}
