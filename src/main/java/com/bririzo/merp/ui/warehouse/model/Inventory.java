/*
 * Wraps a stock.inventory record that was fetched as a generic ErpRecord and gives typed access to
 * its fields. Before fetching, getFields decides which columns to request: the FieldsProvider
 * singleton's filtered FIELDS list when it knows this model, otherwise the fixed BASE_FIELDS set.
 * converter then turns each fetched record into an Inventory. The getters read the copied values
 * through the base class helpers, and state and filter are mapped to enums.
 */
package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.ui.warehouse.util.InventoryFilter;
import com.bririzo.merp.ui.warehouse.util.InventoryState;
import com.bririzo.merp.util.ValueHelper;

import java.util.List;

/**
 * An inventory adjustment (stock.inventory, servers before 15): what it counts, where, and its
 * state.
 */
public class Inventory extends ErpRecord {
    public static final String MODEL = "stock.inventory";

    public static final String FIELD_STATE = "state";
    public static final String FIELD_FILTER = "filter";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_LOCATION = "location_id";
    public static final String FIELD_PRODUCT = "product_id";
    public static final String FIELD_PARTNER = "partner_id";
    public static final String FIELD_LOT = "lot_id";
    public static final String FIELD_PACKAGE = "package_id";
    public static final String FIELD_PERIOD = "period_id";
    public static final String FIELD_LINES = "line_ids";
    public static final String FIELD_MOVES = "move_ids";

    /**
     * Every field the screens read; those the server lacks are dropped by {@link #getFields()}.
     */
    public static final String[] FIELDS = {"id", "name", "display_name", FIELD_STATE, FIELD_FILTER,
            FIELD_DATE, FIELD_LOCATION, FIELD_PRODUCT, FIELD_PARTNER, FIELD_LOT, FIELD_PACKAGE,
            FIELD_PERIOD, FIELD_LINES, FIELD_MOVES};

    /**
     * Fields every server version before 15 has.
     */
    private static final String[] BASE_FIELDS = {"id", "name", "display_name", FIELD_STATE, FIELD_DATE,
            FIELD_LINES, FIELD_MOVES};

    public Inventory(ErpRecord record) {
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
        // When the provider holds no field list for stock.inventory, the smaller base set is sent,
        // so filter, location, product, partner, lot, package and period are left out of the
        // request.
        if (!provider.isContains(MODEL)) {
            return BASE_FIELDS;
        }
        return provider.filterFields(MODEL, FIELDS);
    }

    public static ValueHelper.ErpRecordConverter<Inventory> converter() {
        // The constructor reference fits ErpRecordConverter, so generic loading code can build an
        // Inventory from each ErpRecord it receives.
        return Inventory::new;
    }

    public InventoryState getState() {
        // The raw server value is passed untouched to InventoryState.get, which does the mapping
        // to the enum.
        return InventoryState.get(get(FIELD_STATE));
    }

    public InventoryFilter getFilter() {
        // Same pattern as the state: the raw filter value goes to InventoryFilter.get.
        return InventoryFilter.get(get(FIELD_FILTER));
    }

    /**
     * @return the inventory date as the server sent it
     */
    public Object getDate() {
        return get(FIELD_DATE);
    }

    public ErpIdPair getLocation() {
        return getErpIdPair(FIELD_LOCATION);
    }

    public ErpIdPair getProduct() {
        return getErpIdPair(FIELD_PRODUCT);
    }

    public ErpIdPair getPartner() {
        return getErpIdPair(FIELD_PARTNER);
    }

    public ErpIdPair getLot() {
        return getErpIdPair(FIELD_LOT);
    }

    public ErpIdPair getPack() {
        return getErpIdPair(FIELD_PACKAGE);
    }

    /**
     * @return the accounting period the valuation is forced to (version 8), or null
     */
    public ErpIdPair getForceValuationPeriod() {
        return getErpIdPair(FIELD_PERIOD);
    }

    public List<ErpId> getLineIds() {
        // Only the line ids of the relation are returned, not the line records themselves.
        return getToManyData(FIELD_LINES);
    }

    public List<ErpId> getMoveIds() {
        return getToManyData(FIELD_MOVES);
    }
}
