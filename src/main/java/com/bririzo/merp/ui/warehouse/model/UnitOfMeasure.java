package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.util.ValueHelper;

/**
 * A unit of measure (product.uom up to version 10, uom.uom from 11): its category, rounding and
 * ratio to the category's reference unit.
 */
public class UnitOfMeasure extends ErpRecord {
    public static final String MODEL = "uom.uom";
    public static final String MODEL_OLD = "product.uom";

    public static final String FIELD_CATEGORY = "category_id";
    public static final String FIELD_ROUNDING = "rounding";
    public static final String FIELD_UOM_TYPE = "uom_type";
    public static final String FIELD_FACTOR = "factor";
    public static final String FIELD_FACTOR_INV = "factor_inv";

    public static final String[] FIELDS = {"id", "name", "display_name", FIELD_CATEGORY, FIELD_ROUNDING,
            FIELD_UOM_TYPE, FIELD_FACTOR, FIELD_FACTOR_INV};

    public UnitOfMeasure(ErpRecord record) {
        super(record);
    }

    /**
     * @return the unit model of the connected server
     */
    public static String getModel() {
        return ErpService.getInstance().isV11AndHigher() ? MODEL : MODEL_OLD;
    }

    /**
     * @return the fields to request, limited to those the server has
     */
    public static String[] getFields() {
        return FieldsProvider.getInstance().filterFields(getModel(), FIELDS);
    }

    public static ValueHelper.ErpRecordConverter<UnitOfMeasure> converter() {
        return UnitOfMeasure::new;
    }

    public ErpIdPair getCategoryId() {
        return getErpIdPair(FIELD_CATEGORY);
    }

    /**
     * @return the rounding precision of quantities in this unit, e.g. 0.01
     */
    public float getRounding() {
        return getFloatValue(FIELD_ROUNDING);
    }

    /**
     * @return "reference", "bigger" or "smaller", or null
     */
    public String getUomType() {
        return getStringValue(FIELD_UOM_TYPE);
    }
}
