package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.util.ValueHelper;

/**
 * One of the extra barcodes of a product (the products' "barcode_ids" lines): the barcode is the
 * record's name.
 */
public class ProductBarcodeMulti extends ErpRecord {
    public static final String MODEL = "barcode.multi";

    public static final String FIELD_PRODUCT = "product_id";

    public static final String[] FIELDS = {"id", "name", FIELD_PRODUCT};

    public ProductBarcodeMulti(ErpRecord record) {
        super(record);
    }

    public static String getModel() {
        return MODEL;
    }

    public static String[] getFields() {
        return FIELDS;
    }

    public static ValueHelper.ErpRecordConverter<ProductBarcodeMulti> converter() {
        return ProductBarcodeMulti::new;
    }

    /**
     * @return the barcode
     */
    public String getBarcode() {
        return getName();
    }

    public ErpIdPair getProduct() {
        return getErpIdPair(FIELD_PRODUCT);
    }
}
