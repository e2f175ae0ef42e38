/*
 * Wraps an ErpRecord as an hr.employee record. It gives the model name and field list for queries,
 * and getBadgeId reads the badge from the barcode field.
 */
package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;

public class Employee extends ErpRecord {
    public static final String MODEL = "hr.employee";
    public static final String FIELD_USER_ID = "user_id";
    public static final String FIELD_BADGE_ID = "barcode";
    /**
     * Lists only the barcode and name fields; user_id is not in this list.
     */
    public static String[] FIELDS = {"barcode", "name"};

    public static String[] getFields() {
        return FIELDS;
    }

    public static String getModel() {
        return MODEL;
    }

    public Employee(ErpRecord erpUser) {
        super(erpUser);
    }

    public String getBadgeId() {
        return getStringValue(FIELD_BADGE_ID);
    }
}
