package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.util.ValueHelper;

/**
 * A product.template record with the storage place of the stock module: rack, row and case.
 */
public class ProductTemplate extends ErpRecord {
    public static final String MODEL = "product.template";

    public static final String FIELD_RACK = "loc_rack";
    public static final String FIELD_ROW = "loc_row";
    public static final String FIELD_CASE = "loc_case";

    public static final String[] FIELDS = {"id", "name", "display_name", FIELD_RACK, FIELD_ROW, FIELD_CASE};

    public ProductTemplate(ErpRecord record) {
        super(record);
    }

    public static String getModel() {
        return MODEL;
    }

    /**
     * @return the fields to request, limited to those the server has
     */
    public static String[] getFields() {
        return FieldsProvider.getInstance().filterFields(MODEL, FIELDS);
    }

    public static ValueHelper.ErpRecordConverter<ProductTemplate> converter() {
        return ProductTemplate::new;
    }

    /**
     * @return the rack, or null when not set
     */
    public String getRack() {
        return getStringValue(FIELD_RACK);
    }

    /**
     * @return the row, or null when not set
     */
    public String getRow() {
        return getStringValue(FIELD_ROW);
    }

    /**
     * @return the case, or null when not set
     */
    public String getCase() {
        return getStringValue(FIELD_CASE);
    }
}
