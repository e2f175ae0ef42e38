package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.util.ValueHelper;

/**
 * A stock.pack.operation.lot record (versions 9 and 10): one lot of a pack operation with its
 * quantity to do and done.
 */
public class StockPackOperationLot extends ErpRecord {
    public static final String MODEL = "stock.pack.operation.lot";

    public static final String FIELD_OPERATION = "operation_id";
    public static final String FIELD_LOT = "lot_id";
    public static final String FIELD_LOT_NAME = "lot_name";
    public static final String FIELD_QTY = "qty";
    public static final String FIELD_QTY_TODO = "qty_todo";

    public static final String[] FIELDS = {"id", FIELD_OPERATION, FIELD_LOT, FIELD_LOT_NAME, FIELD_QTY,
            FIELD_QTY_TODO};

    public StockPackOperationLot(ErpRecord record) {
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

    public static ValueHelper.ErpRecordConverter<StockPackOperationLot> converter() {
        return StockPackOperationLot::new;
    }

    public ErpIdPair getOperation() {
        return getErpIdPair(FIELD_OPERATION);
    }

    /**
     * @return the lot; a lot that is not created yet gives a pair without id holding the lot name
     */
    public ErpIdPair getLotId() {
        ErpIdPair lot = getErpIdPair(FIELD_LOT);
        if (lot == null) {
            lot = new ErpIdPair(null, getLotName());
        }
        return lot;
    }

    public String getLotName() {
        return getStringValue(FIELD_LOT_NAME);
    }

    /**
     * @return the quantity done of this lot
     */
    public float getQTYDone() {
        return getFloatValue(FIELD_QTY);
    }

    public float getQTYTodo() {
        return getFloatValue(FIELD_QTY_TODO);
    }
}
