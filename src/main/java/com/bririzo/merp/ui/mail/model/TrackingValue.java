/*
 * Gives typed access to one field-tracking entry of a mail message, whose values sit in the
 * inherited record under string keys. Each getter reads one key through getStringValue, and
 * getType also maps the type string to an OEMessageType.
 */
package com.bririzo.merp.ui.mail.model;

import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.mail.util.OEMessageType;

import java.util.Map;

public class TrackingValue extends ErpRecord {

    public static final String FIELD_NEW_VALUE = "new_value";
    public static final String FIELD_CHANGED_FIELD = "changed_field";
    public static final String FIELD_OLD_VALUE = "old_value";
    public static final String FIELD_TYPE = "field_type";
    public static final String FIELD_ID = "id";
    /**
     * Unlike the other constants, this is not read by any getter here.
     */
    public static final String MODEL_NAME = "tracking_value_ids";

    public TrackingValue() {}

    public TrackingValue(ErpIdPair row) {
        super(row);
    }

    public TrackingValue(Map<String, Object> row) {
        super(row);
    }

    public TrackingValue(ErpRecord row) {
        super(row);
    }

    public String getNewValue() {
        return getStringValue(FIELD_NEW_VALUE);
    }

    public String getChangedField() {
        return getStringValue(FIELD_CHANGED_FIELD);
    }

    public String getOldValue() {
        return getStringValue(FIELD_OLD_VALUE);
    }

    /**
     * Returns the raw string stored under field_type, which is the same key getType reads before
     * mapping it.
     */
    public String getFielType() {
        return getStringValue(FIELD_TYPE);
    }

    /**
     * Passes the field_type string to OEMessageType.get.
     */
    public OEMessageType getType() {
        return OEMessageType.get(getStringValue(FIELD_TYPE));
    }
}
