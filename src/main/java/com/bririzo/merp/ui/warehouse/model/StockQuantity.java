package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.util.ValueHelper;

import java.util.Date;

/**
 * A stock.quant record: a quantity of one product at one location, optionally with a lot, a
 * package and an owner. Up to version 10 the quantity is "qty" and a quant is reserved as a whole
 * by its "reservation_id" move; from version 11 the quantity is "quantity" with a
 * "reserved_quantity" beside it.
 */
public class StockQuantity extends ErpRecord {
    public static final String MODEL = "stock.quant";

    public static final String FIELD_PRODUCT = "product_id";
    public static final String FIELD_LOCATION = "location_id";
    public static final String FIELD_LOT = "lot_id";
    public static final String FIELD_PACKAGE = "package_id";
    public static final String FIELD_OWNER = "owner_id";
    public static final String FIELD_UOM = "product_uom_id";
    public static final String FIELD_QUANTITY = "quantity";
    public static final String FIELD_QTY = "qty";
    public static final String FIELD_RESERVED_QUANTITY = "reserved_quantity";
    public static final String FIELD_RESERVATION = "reservation_id";
    public static final String FIELD_IN_DATE = "in_date";
    public static final String FIELD_EXPIRATION_DATE = "expiration_date";
    public static final String FIELD_REMOVAL_DATE = "removal_date";
    public static final String FIELD_TRACKING = "tracking";
    public static final String FIELD_COMPANY = "company_id";

    /**
     * Every field the warehouse reads on a quant; those the server lacks are dropped by
     * {@link #getFields()}.
     */
    public static final String[] FIELDS = {"id", "display_name", FIELD_PRODUCT, FIELD_LOCATION, FIELD_LOT,
            FIELD_PACKAGE, FIELD_OWNER, FIELD_UOM, FIELD_QUANTITY, FIELD_QTY, FIELD_RESERVED_QUANTITY,
            FIELD_RESERVATION, FIELD_IN_DATE, FIELD_EXPIRATION_DATE, FIELD_REMOVAL_DATE, FIELD_TRACKING,
            FIELD_COMPANY};

    /**
     * The product record read separately for this quant; not one of the record's values.
     */
    private ProductVariant mProductVariant;

    private float mAllQuantForLocation;

    public StockQuantity(ErpRecord record) {
        super(record);
    }

    public static String getModel() {
        return MODEL;
    }

    /**
     * @return the fields to request, limited to those the server has; while the server's fields
     * are not known, the fields of its version
     */
    public static String[] getFields() {
        FieldsProvider provider = FieldsProvider.getInstance();
        if (provider.isContains(MODEL)) {
            return provider.filterFields(MODEL, FIELDS);
        }
        if (ErpService.getInstance().isV11AndHigher()) {
            return new String[]{"id", "display_name", FIELD_PRODUCT, FIELD_LOCATION, FIELD_LOT, FIELD_PACKAGE,
                    FIELD_OWNER, FIELD_UOM, FIELD_QUANTITY, FIELD_RESERVED_QUANTITY, FIELD_IN_DATE};
        }
        return new String[]{"id", "display_name", FIELD_PRODUCT, FIELD_LOCATION, FIELD_LOT, FIELD_PACKAGE,
                FIELD_OWNER, FIELD_QTY, FIELD_RESERVATION, FIELD_IN_DATE};
    }

    public static ValueHelper.ErpRecordConverter<StockQuantity> converter() {
        return StockQuantity::new;
    }

    public ErpIdPair getProduct() {
        return getErpIdPair(FIELD_PRODUCT);
    }

    public ErpIdPair getLocation() {
        return getErpIdPair(FIELD_LOCATION);
    }

    public ErpIdPair getLot() {
        return getErpIdPair(FIELD_LOT);
    }

    public ErpIdPair getPackage() {
        return getErpIdPair(FIELD_PACKAGE);
    }

    public ErpIdPair getOwner() {
        return getErpIdPair(FIELD_OWNER);
    }

    public ErpIdPair getProductUomId() {
        return getErpIdPair(FIELD_UOM);
    }

    /**
     * @return the quantity on hand: "quantity" from version 11, "qty" before
     */
    public float getQuantity() {
        return contains(FIELD_QUANTITY) ? getFloatValue(FIELD_QUANTITY) : getFloatValue(FIELD_QTY);
    }

    /**
     * @return the reserved quantity: "reserved_quantity" from version 11; before, the whole
     * quantity when the quant is reserved by a move, else 0
     */
    public float getReservedQuantity() {
        if (contains(FIELD_RESERVED_QUANTITY)) {
            return getFloatValue(FIELD_RESERVED_QUANTITY);
        }
        return getErpIdPair(FIELD_RESERVATION) != null ? getQuantity() : 0f;
    }

    /**
     * @return the date the quant came in, or null
     */
    public Date getIncomingDate() {
        return ValueHelper.dataToDate(get(FIELD_IN_DATE));
    }

    /**
     * @return the expiration date of the quant's lot (product_expiry), or null
     */
    public Date getExpirationDate() {
        Date date = ValueHelper.dataToDate(get(FIELD_EXPIRATION_DATE));
        return date != null ? date : ValueHelper.dataToDate(get(FIELD_REMOVAL_DATE));
    }

    /**
     * @return the product record kept with this quant, or null
     */
    public ProductVariant getProductVariant() {
        return mProductVariant;
    }

    public void setAllQuantForLocation(float allQuantForLocation) {
        mAllQuantForLocation = allQuantForLocation;
    }
}
