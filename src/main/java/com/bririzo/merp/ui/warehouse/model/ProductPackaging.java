package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.util.ValueHelper;

/**
 * A packaging: a product.packaging record (a product with its quantity per package, or up to
 * version 14 also a delivery package type without product) or, from version 15, a
 * stock.package.type record (a delivery package type).
 */
public class ProductPackaging extends ErpRecord {
    public static final String MODEL = "product.packaging";
    public static final String MODEL_PACKAGE_TYPE = "stock.package.type";

    public static final String FIELD_PRODUCT = "product_id";
    public static final String FIELD_QTY = "qty";
    public static final String FIELD_BARCODE = "barcode";
    public static final String FIELD_PACKAGE_CARRIER_TYPE = "package_carrier_type";

    public static final String[] FIELDS = {"id", "name", "display_name", FIELD_PRODUCT, FIELD_QTY, FIELD_BARCODE,
            FIELD_PACKAGE_CARRIER_TYPE};

    /**
     * Value of {@link #FIELD_PACKAGE_CARRIER_TYPE} for a package type tied to no carrier.
     */
    public static final String CARRIER_TYPE_NONE = "none";

    public ProductPackaging(ErpRecord record) {
        super(record);
    }

    public static String getModel() {
        return MODEL;
    }

    /**
     * @return the model of delivery package types: stock.package.type from version 15,
     * product.packaging before
     */
    public static String getModelForDeliveryPackage() {
        return ErpService.getInstance().isV15AndHigher() ? MODEL_PACKAGE_TYPE : MODEL;
    }

    /**
     * @return the fields to request, limited to those the server has
     */
    public static String[] getFields() {
        return FieldsProvider.getInstance().filterFields(MODEL, FIELDS);
    }

    public static ValueHelper.ErpRecordConverter<ProductPackaging> converter() {
        return ProductPackaging::new;
    }

    /**
     * @return the packaged product; null for a package type
     */
    public ErpIdPair getProduct() {
        return getErpIdPair(FIELD_PRODUCT);
    }

    /**
     * @return the quantity of the product in one package, or null when the record has none
     */
    public Float getQuantityByPackage() {
        return getFloatValue(FIELD_QTY, null);
    }

    public String getBarcode() {
        return getStringValue(FIELD_BARCODE);
    }

    /**
     * @return the carrier type ("none", "fixed", "base_on_rule" or a shipping provider) the
     * package type belongs to; "none" when not set
     */
    public String getFieldPackageCarrierType() {
        String type = getStringValue(FIELD_PACKAGE_CARRIER_TYPE);
        return type != null ? type : CARRIER_TYPE_NONE;
    }
}
