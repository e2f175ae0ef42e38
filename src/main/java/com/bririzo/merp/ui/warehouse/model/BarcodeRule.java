package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.util.ValueHelper;

/**
 * A barcode.rule of the server's barcode nomenclature: what a barcode pattern stands for and
 * how it is encoded. The list is kept in the preferences (ErpPreference.setBarcodeRules).
 */
public class BarcodeRule extends ErpRecord {
    public static final String MODEL = "barcode.rule";

    public static final String FIELD_TYPE = "type";
    public static final String FIELD_ENCODING = "encoding";
    public static final String FIELD_PATTERN = "pattern";
    public static final String FIELD_SEQUENCE = "sequence";
    public static final String FIELD_ALIAS = "alias";

    public static final String[] FIELDS = {"id", "name", FIELD_TYPE, FIELD_ENCODING, FIELD_PATTERN,
            FIELD_SEQUENCE, FIELD_ALIAS};

    /**
     * Used by Gson when the stored list is read back.
     */
    public BarcodeRule() {
        super();
    }

    public BarcodeRule(ErpRecord record) {
        super(record);
    }

    public static String getModel() {
        return MODEL;
    }

    public static String[] getFields() {
        return FIELDS;
    }

    public static ValueHelper.ErpRecordConverter<BarcodeRule> converter() {
        return BarcodeRule::new;
    }

    /**
     * @return what the barcode stands for (product, weight, price, lot, location, ...)
     */
    public String getType() {
        return getStringValue(FIELD_TYPE);
    }

    /**
     * @return the barcode encoding (ean13, ean8, upca or any)
     */
    public String getEncoding() {
        return getStringValue(FIELD_ENCODING);
    }

    public String getPattern() {
        return getStringValue(FIELD_PATTERN);
    }

    public int getSequence() {
        Object value = get(FIELD_SEQUENCE);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public String getAlias() {
        return getStringValue(FIELD_ALIAS);
    }
}
