/*
 * Wraps a stock.warehouse record. getModel, getFields and converter tell the data service what to
 * read and how to wrap each returned record. The getters read id/name pairs for the warehouse's
 * locations, operation types and company from the record's values. getFields asks only for the
 * fields FieldsProvider keeps for the server, so a getter whose field was not requested reads a
 * value the record was never given.
 */
package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.util.ValueHelper;

/**
 * A stock.warehouse record: its stock, input, quality control, packing and output locations and
 * its operation types.
 */
public class Warehouse extends ErpRecord {
    public static final String MODEL = "stock.warehouse";

    public static final String FIELD_CODE = "code";
    public static final String FIELD_STOCK_LOCATION = "lot_stock_id";
    public static final String FIELD_INPUT_LOCATION = "wh_input_stock_loc_id";
    public static final String FIELD_QC_LOCATION = "wh_qc_stock_loc_id";
    public static final String FIELD_PACK_LOCATION = "wh_pack_stock_loc_id";
    public static final String FIELD_OUTPUT_LOCATION = "wh_output_stock_loc_id";
    public static final String FIELD_DELIVERY_STEPS = "delivery_steps";
    public static final String FIELD_RECEPTION_STEPS = "reception_steps";
    public static final String FIELD_IN_TYPE = "in_type_id";
    public static final String FIELD_PACK_TYPE = "pack_type_id";
    public static final String FIELD_INT_TYPE = "int_type_id";
    public static final String FIELD_PICK_TYPE = "pick_type_id";
    public static final String FIELD_OUT_TYPE = "out_type_id";
    public static final String FIELD_COMPANY = "company_id";

    /**
     * The full list of wanted fields; the server never receives it as is, only after getFields has
     * filtered it.
     */
    public static final String[] FIELDS = {"id", "name", "display_name", FIELD_CODE, FIELD_STOCK_LOCATION,
            FIELD_INPUT_LOCATION, FIELD_QC_LOCATION, FIELD_PACK_LOCATION, FIELD_OUTPUT_LOCATION,
            FIELD_DELIVERY_STEPS, FIELD_RECEPTION_STEPS, FIELD_IN_TYPE, FIELD_PACK_TYPE, FIELD_INT_TYPE,
            FIELD_PICK_TYPE, FIELD_OUT_TYPE, FIELD_COMPANY};

    /**
     * Gives an empty record with no values; the constructor below takes the values of a record
     * read from the server.
     */
    public Warehouse() {
    }

    public Warehouse(ErpRecord record) {
        super(record);
    }

    public static String getModel() {
        return MODEL;
    }

    /**
     * @return the fields to request, limited to those the server has
     */
    public static String[] getFields() {
        // There is no version fallback here, unlike in StockQuantity: which fields are sent
        // depends only on FieldsProvider.
        return FieldsProvider.getInstance().filterFields(MODEL, FIELDS);
    }

    /**
     * Passed to data reads so that each returned record becomes a Warehouse through the record
     * constructor.
     */
    public static ValueHelper.ErpRecordConverter<Warehouse> converter() {
        return Warehouse::new;
    }

    /**
     * Read from lot_stock_id; the field name differs from the getter's name.
     */
    public ErpIdPair getStockLocation() {
        return getErpIdPair(FIELD_STOCK_LOCATION);
    }

    public ErpIdPair getInputLocation() {
        return getErpIdPair(FIELD_INPUT_LOCATION);
    }

    public ErpIdPair getQualityControlLocation() {
        return getErpIdPair(FIELD_QC_LOCATION);
    }

    public ErpIdPair getPackLocation() {
        return getErpIdPair(FIELD_PACK_LOCATION);
    }

    public ErpIdPair getOutputLocation() {
        return getErpIdPair(FIELD_OUTPUT_LOCATION);
    }

    /**
     * @return the receipt operation type
     */
    public ErpIdPair getInputType() {
        return getErpIdPair(FIELD_IN_TYPE);
    }

    /**
     * The pack, internal and pick type getters each return the id/name pair of that operation
     * type, like the receipt and delivery getters.
     */
    public ErpIdPair getPackType() {
        return getErpIdPair(FIELD_PACK_TYPE);
    }

    public ErpIdPair getInternalType() {
        return getErpIdPair(FIELD_INT_TYPE);
    }

    public ErpIdPair getPickType() {
        return getErpIdPair(FIELD_PICK_TYPE);
    }

    /**
     * @return the delivery operation type
     */
    public ErpIdPair getOutputType() {
        return getErpIdPair(FIELD_OUT_TYPE);
    }

    /**
     * The owning company, as an id/name pair read from company_id.
     */
    public ErpIdPair getCompanyId() {
        return getErpIdPair(FIELD_COMPANY);
    }
}
