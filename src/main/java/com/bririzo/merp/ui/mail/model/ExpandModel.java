/*
 * Wraps a mail record of the expandable type and reads its message count, parent id, domain and
 * max limit from fixed keys of the record.
 */
package com.bririzo.merp.ui.mail.model;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.mail.util.OEMessageType;

public class ExpandModel extends ErpRecord {

    private static final String RECORD_COUNT = "nb_messages";
    private static final String PARENT_RECORD = "parent_id";
    private static final String MODEL_DOMAIN = "domain";
    private static final String MAX_LIMIT = "max_limit";

    /**
     * The record counts as expandable only when its "type" string is exactly "expandable"; any
     * other or missing type maps to DEFAULT or NOTIFICATION.
     */
    public static boolean isExpandModel(ErpRecord record) {
        return OEMessageType.EXPANDABLE == OEMessageType.get(record.getStringValue("type"));
    }

    public ExpandModel(ErpRecord record) {
        super(record);
    }

    public long getRecordCount() {
        return getLongValue(RECORD_COUNT);
    }

    public long getParentRecord() {
        return getLongValue(PARENT_RECORD);
    }

    public Object getDomain() {
        return get(MODEL_DOMAIN);
    }

    public long getMaxLimit() {
        return getLongValue(MAX_LIMIT);
    }
}
