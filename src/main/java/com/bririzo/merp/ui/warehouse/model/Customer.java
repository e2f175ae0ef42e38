package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.util.ValueHelper;

/**
 * A res.partner record, e.g. the owner of stock found by a scan.
 */
public class Customer extends ErpRecord {
    public static final String MODEL = "res.partner";

    public static final String FIELD_REF = "ref";
    public static final String FIELD_BARCODE = "barcode";

    public static final String[] FIELDS = {"id", "name", "display_name", FIELD_REF, FIELD_BARCODE};

    public Customer(ErpRecord record) {
        super(record);
    }

    public static String getModel() {
        return MODEL;
    }

    /**
     * @return the fields to request, limited to those the server has
     */
    public static String[] getFields() {
        FieldsProvider provider = FieldsProvider.getInstance();
        return provider.isContains(MODEL) ? provider.filterFields(MODEL, FIELDS)
                : new String[]{"id", "name", "display_name", FIELD_REF};
    }

    public static ValueHelper.ErpRecordConverter<Customer> converter() {
        return Customer::new;
    }

    /**
     * @return the internal reference, or null
     */
    public String getRef() {
        return getStringValue(FIELD_REF);
    }

    /**
     * @return the partner's barcode, or null
     */
    public String getBarcode() {
        return getStringValue(FIELD_BARCODE);
    }
}
