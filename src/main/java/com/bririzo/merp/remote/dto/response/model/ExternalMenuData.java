/*
 * Typed view over a generic ErpRecord for menu data, which reads res_id as an ErpId and
 * complete_name as a string through the base record's accessors.
 */
package com.bririzo.merp.remote.dto.response.model;

import java.util.HashSet;
import java.util.Set;

public class ExternalMenuData extends ErpRecord {

    public static final String COMPLETE_NAME = "complete_name";
    public static final String RES_ID = "res_id";

    /**
     * Holds five field names, including the two read by the getters below, and is built as an
     * anonymous HashSet subclass.
     */
    public static final Set<String> FIELDS = new HashSet<String>() {{
        add("id");
        add("name");
        add(COMPLETE_NAME);
        add(RES_ID);
        add("display_name");
    }};

    public ExternalMenuData(ErpRecord erpRecord) {
        super(erpRecord);
    }

    public ErpId getResId() {
        return ErpId.erpIdWithData(get(RES_ID));
    }

    public String getCompleteName() {
        return getStringValue(COMPLETE_NAME);
    }
}
