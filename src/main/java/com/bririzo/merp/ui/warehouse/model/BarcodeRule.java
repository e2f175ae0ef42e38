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

    public static ValueHelper.ErpRecordConverter<BarcodeRule> converter() {
        return BarcodeRule::new;
    }
}
