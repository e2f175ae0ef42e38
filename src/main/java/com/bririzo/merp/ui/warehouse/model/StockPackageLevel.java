package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;

/**
 * A stock.package_level record (servers 12 and later): a whole package moved by a transfer.
 */
public class StockPackageLevel extends ErpRecord {
    public static final String MODEL = "stock.package_level";

    public static final String FIELD_PACKAGE = "package_id";
    public static final String FIELD_PICKING = "picking_id";
    public static final String FIELD_LOCATION = "location_id";
    public static final String FIELD_DESTINATION = "location_dest_id";
    public static final String FIELD_IS_DONE = "is_done";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_MOVE_LINE_IDS = "move_line_ids";
    public static final String FIELD_COMPANY = "company_id";

    public static final String[] FIELDS = {"id", "display_name", FIELD_PACKAGE, FIELD_PICKING,
            FIELD_LOCATION, FIELD_DESTINATION, FIELD_IS_DONE, FIELD_STATE, FIELD_MOVE_LINE_IDS, FIELD_COMPANY};

    public StockPackageLevel(ErpRecord record) {
        super(record);
    }

    public static String getModel() {
        return MODEL;
    }

    /**
     * @return the fields to request, limited to those the server has
     */
    public static String[] getFields() {
        FieldsProvider provider = FieldsProvider.getInstance();
        if (provider.isContains(MODEL)) {
            return provider.filterFields(MODEL, FIELDS);
        }
        return FIELDS;
    }

    /**
     * @return the fields that are in both lists, in the order of the first
     */
    public static String[] getIntersectionFields(String[] fields, String[] others) {
        return StockPicking.getIntersectionFields(fields, others);
    }

    public ErpIdPair getPackage() {
        return getErpIdPair(FIELD_PACKAGE);
    }

    public ErpIdPair getPicking() {
        return getErpIdPair(FIELD_PICKING);
    }

    /**
     * @return the location the package is taken from
     */
    public ErpIdPair getSource() {
        return getErpIdPair(FIELD_LOCATION);
    }

    public ErpIdPair getDestination() {
        return getErpIdPair(FIELD_DESTINATION);
    }

    public boolean isDone() {
        return getBooleanValue(FIELD_IS_DONE);
    }

    /**
     * @return the server value of the state (see PackageLevelState)
     */
    public String getState() {
        return getStringValue(FIELD_STATE);
    }
}
