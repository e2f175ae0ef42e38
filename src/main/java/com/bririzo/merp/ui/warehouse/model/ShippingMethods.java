package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;

/**
 * A delivery.carrier record: a shipping method with its provider (delivery type).
 */
public class ShippingMethods extends ErpRecord {
    public static final String MODEL = "delivery.carrier";
    public static final String FIELD_PROVIDER = "delivery_type";

    public static final String[] FIELDS = {"id", "name", "display_name", FIELD_PROVIDER};

    public ShippingMethods(ErpRecord record) {
        super(record);
    }

    /**
     * @return the provider of the carrier (e.g. "fixed", "base_on_rule" or a shipper's code)
     */
    public String getProvider() {
        return getStringValue(FIELD_PROVIDER);
    }
}
