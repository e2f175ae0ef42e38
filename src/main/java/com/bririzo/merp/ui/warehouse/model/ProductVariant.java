package com.bririzo.merp.ui.warehouse.model;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.ui.warehouse.util.ProductType;
import com.bririzo.merp.util.ValueHelper;

/**
 * A product.product record as the quick info and packing screens show it: category, type,
 * barcode, price, weight, volume, unit, quantities on hand and forecasted, and the image.
 */
public class ProductVariant extends ErpRecord {
    public static final String MODEL = "product.product";

    public static final String FIELD_DEFAULT_CODE = "default_code";
    public static final String FIELD_BARCODE = "barcode";
    public static final String FIELD_EAN13 = "ean13";
    public static final String FIELD_CATEGORY = "categ_id";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_IS_STORABLE = "is_storable";
    public static final String FIELD_TRACKING = "tracking";
    public static final String FIELD_PRICE = "lst_price";
    public static final String FIELD_CURRENCY = "currency_id";
    public static final String FIELD_WEIGHT = "weight";
    public static final String FIELD_WEIGHT_UOM_NAME = "weight_uom_name";
    public static final String FIELD_VOLUME = "volume";
    public static final String FIELD_VOLUME_UOM_NAME = "volume_uom_name";
    public static final String FIELD_UOM = "uom_id";
    public static final String FIELD_QTY_AVAILABLE = "qty_available";
    public static final String FIELD_VIRTUAL_AVAILABLE = "virtual_available";
    public static final String FIELD_TEMPLATE = "product_tmpl_id";
    public static final String FIELD_IMAGE_SMALL = "image_small";
    public static final String FIELD_IMAGE_128 = "image_128";
    public static final String FIELD_IMAGE_MEDIUM = "image_medium";
    public static final String FIELD_IMAGE_512 = "image_512";
    public static final String FIELD_PICKING_BIN_MAX = "picking_bin_max";
    public static final String FIELD_REPLENISHMENT_POINT = "replenishment_point";
    public static final String FIELD_TLS_CATEGORY = "tls_category";
    public static final String FIELD_CUSTOM_MINISCH = "custom_minisch";

    /**
     * Every field the warehouse reads on a product. Fields the server lacks (other versions,
     * modules not installed) are dropped by {@link #getFields()}.
     */
    public static final String[] FIELDS = {"id", "name", "display_name", FIELD_DEFAULT_CODE, FIELD_BARCODE,
            FIELD_EAN13, FIELD_CATEGORY, FIELD_TYPE, FIELD_IS_STORABLE, FIELD_TRACKING, FIELD_PRICE,
            FIELD_CURRENCY, FIELD_WEIGHT, FIELD_WEIGHT_UOM_NAME, FIELD_VOLUME, FIELD_VOLUME_UOM_NAME, FIELD_UOM,
            FIELD_QTY_AVAILABLE, FIELD_VIRTUAL_AVAILABLE, FIELD_TEMPLATE, FIELD_IMAGE_SMALL, FIELD_IMAGE_128,
            FIELD_PICKING_BIN_MAX, FIELD_REPLENISHMENT_POINT, FIELD_TLS_CATEGORY, FIELD_CUSTOM_MINISCH};

    private static final String DEFAULT_WEIGHT_UNIT = "kg";
    private static final String DEFAULT_VOLUME_UNIT = "m³";

    /**
     * Tracking of a product by lot or serial number; the names are the server's values.
     */
    public enum TrackingState {
        serial, lot, none;
    }

    public ProductVariant(ErpRecord record) {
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
        ErpService service = ErpService.getInstance();
        if (!service.isV9AndHigher()) {
            return new String[]{"id", "name", "display_name", FIELD_DEFAULT_CODE, FIELD_EAN13, FIELD_CATEGORY,
                    FIELD_TYPE, FIELD_PRICE, FIELD_WEIGHT, FIELD_VOLUME, FIELD_UOM, FIELD_QTY_AVAILABLE,
                    FIELD_VIRTUAL_AVAILABLE, FIELD_TEMPLATE, FIELD_IMAGE_SMALL};
        }
        return new String[]{"id", "name", "display_name", FIELD_DEFAULT_CODE, FIELD_BARCODE, FIELD_CATEGORY,
                FIELD_TYPE, FIELD_TRACKING, FIELD_PRICE, FIELD_WEIGHT, FIELD_VOLUME, FIELD_UOM,
                FIELD_QTY_AVAILABLE, FIELD_VIRTUAL_AVAILABLE, FIELD_TEMPLATE,
                service.isV13AndHigher() ? FIELD_IMAGE_128 : FIELD_IMAGE_SMALL};
    }

    public static ValueHelper.ErpRecordConverter<ProductVariant> converter() {
        return ProductVariant::new;
    }

    public ErpIdPair getProductCategoryId() {
        return getErpIdPair(FIELD_CATEGORY);
    }

    public ErpIdPair getProductTemplate() {
        return getErpIdPair(FIELD_TEMPLATE);
    }

    /**
     * @return the product type; a storable product of version 18 ("consu" with is_storable) is
     * {@link ProductType#PRODUCT}. Null for an unknown type.
     */
    @Nullable
    public ProductType getType() {
        String type = getStringValue(FIELD_TYPE);
        if (type == null) {
            return null;
        }
        if ("consu".equals(type) && getBooleanValue(FIELD_IS_STORABLE)) {
            type = "product";
        }
        for (ProductType productType : ProductType.values()) {
            if (productType.name().equalsIgnoreCase(type)) {
                return productType;
            }
        }
        return null;
    }

    /**
     * @return the EAN-13 code: the "ean13" field of version 8, the barcode later; null when none
     */
    public String getEan13() {
        String ean13 = getStringValue(FIELD_EAN13);
        return ean13 != null ? ean13 : getStringValue(FIELD_BARCODE);
    }

    /**
     * @return the barcode ("ean13" on version 8), or null
     */
    public String getBarcode() {
        String barcode = getStringValue(FIELD_BARCODE);
        return barcode != null ? barcode : getStringValue(FIELD_EAN13);
    }

    /**
     * @return the sale price
     */
    public Float getPrice() {
        return getFloatValue(FIELD_PRICE, 0f);
    }

    /**
     * @return the name of the price's currency, "" when unknown
     */
    public String getCurrencySymbol() {
        ErpIdPair currency = getErpIdPair(FIELD_CURRENCY);
        return currency != null && currency.getValue() != null ? currency.getValue() : "";
    }

    public Float getProductWeight() {
        return getFloatValue(FIELD_WEIGHT, 0f);
    }

    /**
     * @return the weight unit; kilograms on servers without weight units
     */
    public String getProductWeightUnits() {
        String unit = getStringValue(FIELD_WEIGHT_UOM_NAME);
        return unit != null ? unit : DEFAULT_WEIGHT_UNIT;
    }

    public Float getProductVolume() {
        return getFloatValue(FIELD_VOLUME, 0f);
    }

    /**
     * @return the volume unit; cubic metres on servers without volume units
     */
    public String getProductVolumeUnits() {
        String unit = getStringValue(FIELD_VOLUME_UOM_NAME);
        return unit != null ? unit : DEFAULT_VOLUME_UNIT;
    }

    public ErpIdPair getUnitOfMeasure() {
        return getErpIdPair(FIELD_UOM);
    }

    /**
     * @return the quantity on hand
     */
    public float getQTYAvailable() {
        return getFloatValue(FIELD_QTY_AVAILABLE);
    }

    /**
     * @return the forecasted quantity
     */
    public float getQtyVirtualAvailable() {
        return getFloatValue(FIELD_VIRTUAL_AVAILABLE);
    }

    /**
     * @return the name of the medium image field to download (image_512 from version 13,
     * image_medium before), or null when the product has no image
     */
    @Nullable
    public String getImageMedium() {
        if (!ValueHelper.isEmpty(getStringValue(FIELD_IMAGE_128))) {
            return FIELD_IMAGE_512;
        }
        if (!ValueHelper.isEmpty(getStringValue(FIELD_IMAGE_SMALL))) {
            return FIELD_IMAGE_MEDIUM;
        }
        return null;
    }

    /**
     * @return the most stock the product's picking bin holds, or null when not set
     */
    @Nullable
    public Float getPickingBinMax() {
        return getFloatValue(FIELD_PICKING_BIN_MAX, null);
    }

    /**
     * @return the stock level at which the product is replenished, or null when not set
     */
    @Nullable
    public Float getReplenishmentPoint() {
        return getFloatValue(FIELD_REPLENISHMENT_POINT, null);
    }

    /**
     * @return the marker drawable of the product's traffic-light category ("green", "yellow",
     * "red"); 0 when it has none
     */
    @DrawableRes
    public Integer getTlsCategory() {
        String category = getStringValue(FIELD_TLS_CATEGORY);
        if (category == null) {
            return 0;
        }
        switch (category.toLowerCase(java.util.Locale.ROOT)) {
            case "green":
                return R.drawable.tls_category_green;
            case "yellow":
                return R.drawable.tls_category_yellow;
            case "red":
                return R.drawable.tls_category_red;
            default:
                return 0;
        }
    }

    /**
     * @return the customer-specific additional text, "" when none
     */
    public String getCustomMinisch() {
        String text = getStringValue(FIELD_CUSTOM_MINISCH);
        return text != null ? text : "";
    }
}
