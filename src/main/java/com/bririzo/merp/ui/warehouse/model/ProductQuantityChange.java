/*
 * Wraps a stock.change.product.qty record and names the fields read for a product quantity change.
 * Its location and lot are exposed as id-name pairs. converter() returns a factory that wraps each
 * fetched ErpRecord in this type.
 */
package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.util.ValueHelper;

public class ProductQuantityChange extends ErpRecord {
    public static final String MODEL = "stock.change.product.qty";
    public static final String FIELD_PRODUCT = "product_id";
    public static final String FIELD_NEW_QUANTITY = "new_quantity";
    public static final String FIELD_LOCATION = "location_id";
    public static final String FIELD_SERIAL_NUMBER = "lot_id";

    /**
     * FIELDS also requests product_id and new_quantity, which have no typed getters here and are
     * reached only through the inherited record accessors.
     */
    public static String FIELDS[] = {"id", "name", FIELD_PRODUCT, FIELD_NEW_QUANTITY,
            FIELD_LOCATION, FIELD_SERIAL_NUMBER};

    public static ValueHelper.ErpRecordConverter<ProductQuantityChange> converter() {
        return new ValueHelper.ErpRecordConverter<ProductQuantityChange>() {
            @Override
            public ProductQuantityChange convert(ErpRecord erpRecord) {
                return new ProductQuantityChange(erpRecord);
            }
        };
    }

    public ProductQuantityChange(ErpRecord proxy) {
        super(proxy);
    }

    public ErpIdPair getLocation() {
        return getErpIdPair(FIELD_LOCATION);
    }

    /**
     * The serial number is stored under lot_id and is read as an id-name pair like the location.
     */
    public ErpIdPair getSerialNumber() {
        return getErpIdPair(FIELD_SERIAL_NUMBER);
    }
}
