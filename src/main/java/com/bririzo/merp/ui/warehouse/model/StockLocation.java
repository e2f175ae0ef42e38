package com.bririzo.merp.ui.warehouse.model;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.util.ValueHelper;

/**
 * A stock.location record: name, full name, barcode, type ("usage") and parent location.
 */
public class StockLocation extends ErpRecord {
    public static final String MODEL = "stock.location";

    public static final String FIELD_COMPLETE_NAME = "complete_name";
    public static final String FIELD_BARCODE = "barcode";
    public static final String FIELD_USAGE = "usage";
    public static final String FIELD_PARENT = "location_id";
    public static final String FIELD_COMPANY = "company_id";

    public static final String[] FIELDS = {"id", "name", "display_name", FIELD_COMPLETE_NAME, FIELD_BARCODE,
            FIELD_USAGE, FIELD_PARENT, FIELD_COMPANY};

    /**
     * The location types of the server's "usage" field.
     */
    public enum LocationType {
        SUPPLIER("supplier", R.string.location_type_supplier),
        VIEW("view", R.string.location_type_view),
        INTERNAL("internal", R.string.location_type_internal),
        CUSTOMER("customer", R.string.location_type_customer),
        INVENTORY("inventory", R.string.location_type_inventory),
        PROCUREMENT("procurement", R.string.location_type_procurement),
        PRODUCTION("production", R.string.location_type_production),
        TRANSIT("transit", R.string.location_type_transit);

        private final String mValue;
        @StringRes
        private final int mTitle;

        LocationType(String value, @StringRes int title) {
            mValue = value;
            mTitle = title;
        }

        /**
         * @return the server value
         */
        public String getValue() {
            return mValue;
        }

        @StringRes
        public int getTitle() {
            return mTitle;
        }

        /**
         * @return the type of a server value, or null for other values
         */
        @Nullable
        public static LocationType get(Object value) {
            for (LocationType type : values()) {
                if (type.mValue.equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    public StockLocation(ErpRecord record) {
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
        return provider.isContains(MODEL) ? provider.filterFields(MODEL, FIELDS)
                : new String[]{"id", "name", "display_name", FIELD_USAGE, FIELD_PARENT};
    }

    public static ValueHelper.ErpRecordConverter<StockLocation> converter() {
        return StockLocation::new;
    }

    /**
     * @return the full name with the parents, e.g. "WH/Stock/Shelf 1"; the display name when the
     * record has no full name
     */
    public String getCompleteName() {
        String name = getStringValue(FIELD_COMPLETE_NAME);
        return name != null ? name : getDisplayName();
    }

    /**
     * @return the location type, or null when unknown
     */
    @Nullable
    public LocationType getLocationType() {
        return LocationType.get(get(FIELD_USAGE));
    }

    /**
     * @return the barcode, or null
     */
    @Nullable
    public String getLocationBarcode() {
        return getStringValue(FIELD_BARCODE);
    }

    /**
     * @return the parent location, or null
     */
    @Nullable
    public ErpIdPair getParentLocation() {
        return getErpIdPair(FIELD_PARENT);
    }

    public ErpIdPair getCompanyId() {
        return getErpIdPair(FIELD_COMPANY);
    }
}
