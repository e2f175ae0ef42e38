/*
 * Gives typed access to a stock.move record: its product, source and destination locations, state,
 * units, demand quantity, partner and picking. The field-name constants serve both as the list of
 * fields to request in getFields and as the keys each getter reads, so a new field needs a
 * constant, an entry in FIELDS and a getter. converter() wraps each raw record as a StockMove by
 * calling the constructor. getFields uses the server's known field list when FieldsProvider has
 * one, and otherwise requests FIELDS, dropping product_uos except on version 8.
 */
package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.ui.warehouse.util.StockMoveState;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A stock.move record: the demand of one product in a transfer or an inventory.
 */
public class StockMove extends ErpRecord {
    public static final String MODEL = "stock.move";

    public static final String FIELD_PRODUCT = "product_id";
    public static final String FIELD_LOCATION = "location_id";
    public static final String FIELD_DESTINATION = "location_dest_id";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_PRODUCT_UOS = "product_uos";
    public static final String FIELD_PRODUCT_UOM = "product_uom";
    public static final String FIELD_PRODUCT_UOM_QTY = "product_uom_qty";
    public static final String FIELD_PARTNER = "partner_id";
    public static final String FIELD_PICKING = "picking_id";

    public static final String[] FIELDS = {"id", "name", "display_name", FIELD_PRODUCT, FIELD_LOCATION,
            FIELD_DESTINATION, FIELD_STATE, FIELD_PRODUCT_UOS, FIELD_PRODUCT_UOM, FIELD_PRODUCT_UOM_QTY,
            FIELD_PARTNER, FIELD_PICKING};

    public StockMove(ErpRecord record) {
        super(record);
    }

    public static ValueHelper.ErpRecordConverter<StockMove> converter() {
        return StockMove::new;
    }

    /**
     * @return the fields to request, limited to those the server has (product_uos only on 8)
     */
    public static String[] getFields() {
        FieldsProvider provider = FieldsProvider.getInstance();
        // When the server's fields for stock.move are already known, they alone filter FIELDS, and
        // the version check below is skipped.
        if (provider.isContains(MODEL)) {
            return provider.filterFields(MODEL, FIELDS);
        }
        // Arrays.asList gives a fixed-size list whose remove would throw
        // UnsupportedOperationException, so the fields are copied into an ArrayList first.
        List<String> fields = new ArrayList<>(Arrays.asList(FIELDS));
        if (!ErpService.getInstance().isV8()) {
            // Removes by value, so only the product_uos entry goes and the other fields keep their
            // order.
            fields.remove(FIELD_PRODUCT_UOS);
        }
        return fields.toArray(new String[0]);
    }

    public ErpIdPair getProduct() {
        return getErpIdPair(FIELD_PRODUCT);
    }

    public ErpIdPair getSourceLocation() {
        return getErpIdPair(FIELD_LOCATION);
    }

    public ErpIdPair getDestinationLocation() {
        return getErpIdPair(FIELD_DESTINATION);
    }

    /**
     * @return the state of the move; never null (an unknown value gives DRAFT)
     */
    public StockMoveState getStatus() {
        return StockMoveState.get(get(FIELD_STATE));
    }

    /**
     * @return the unit of sale (servers 8), or null
     */
    public ErpIdPair getProductUos() {
        return getErpIdPair(FIELD_PRODUCT_UOS);
    }

    public ErpIdPair getProductUom() {
        return getErpIdPair(FIELD_PRODUCT_UOM);
    }

    /**
     * @return the demand in the move's unit
     */
    public float getProductUomQty() {
        return getFloatValue(FIELD_PRODUCT_UOM_QTY);
    }

    public ErpIdPair getPartner() {
        return getErpIdPair(FIELD_PARTNER);
    }
}
