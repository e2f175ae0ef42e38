/*
 * Wraps a record of the handling.unit.location model and lists the fields to request for it. It
 * can be built either from a full record or from an id-name pair. Instances are ordered by their
 * numeric id.
 */
package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;

public class HandlingLocation extends ErpRecord implements Comparable {
    public static final String MODEL = "handling.unit.location";
    public static final String PARENT_LOCATION_FIELD = "parent_location_id";
    public static final String IS_EXIST_FIELD = "is_exist";
    public static final String HANDLING_UNIT_LOCATION_FIELD = "handling_unit_location_id";

    public static String[] FIELDS;
    /**
     * After static initialisation, FIELDS and FIELDS_COPY refer to the same array, so a change to
     * an element through one name shows through the other.
     */
    public static final String[] FIELDS_COPY = new String[] {PARENT_LOCATION_FIELD, IS_EXIST_FIELD, HANDLING_UNIT_LOCATION_FIELD};

    static {
        FIELDS = FIELDS_COPY;
    }

    public HandlingLocation(ErpRecord record) {
        super(record);
    }

    public HandlingLocation(ErpIdPair erpIdPair) {
        // The pair's key becomes the id, and its value fills both name and display_name.
        put("id", erpIdPair.getKey().longValue());
        put("name", erpIdPair.getValue());
        put("display_name", erpIdPair.getValue());
    }

    @Override
    public int compareTo(Object o) {
        HandlingLocation handlingLocation = (HandlingLocation) o;

        // The ids are compared as long values rather than as Long objects, so equal ids held in
        // different boxes give 0; id 5 against id 3 gives 1.
        if (this.getId().longValue() == handlingLocation.getId().longValue()) {
            return 0;
        } else if (this.getId().longValue() > handlingLocation.getId().longValue()){
            return 1;
        } else {
            return -1;
        }
    }
}
