/*
 * Wraps a quality.check.line record with typed getters. Product, lot and location are returned as
 * id-name pairs, and quantity and reserved amount as floats. FIELDS lists what to fetch, including
 * package_id, which has no getter here. converter() uses the constructor reference as its factory.
 */
package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.util.ValueHelper;

public class QualityCheckLine extends ErpRecord {
    public static final String FIELD_PRODUCT = "product_id";
    public static final String FIELD_LOT = "lot_id";
    public static final String FIELD_LOCATION = "location_id";
    public static final String FIELD_QTY = "qty";
    public static final String FIELD_RESERVED = "reserved";
    public static final String FIELD_PACKAGE = "package_id";

    public static final String MODEL = "quality.check.line";
    public static String FIELDS[] = {"id", "name", FIELD_PRODUCT, FIELD_LOT, FIELD_LOCATION,
            FIELD_QTY, FIELD_RESERVED, FIELD_PACKAGE};

    public QualityCheckLine(ErpRecord proxy) {
        super(proxy);
    }

    /**
     * Reads the raw "name" value as a string, replacing the inherited getName.
     */
    @Override
    public String getName() {
        return getStringValue("name");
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

    /**
     * Both numeric fields go through getFloatValue, so quantities come back as float rather than
     * integer counts.
     */
    public float getQty() {
        return getFloatValue(FIELD_QTY);
    }

    public float getReserved() {
        return getFloatValue(FIELD_RESERVED);
    }

    public static ValueHelper.ErpRecordConverter<QualityCheckLine> converter() {
        return QualityCheckLine::new;
    }
}
