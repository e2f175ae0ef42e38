package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.ui.warehouse.util.StockPickingWaveState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A batch of transfers picked together: stock.picking.batch on servers 11 and later,
 * stock.picking.wave before.
 */
public class StockPickingWave extends ErpRecord {
    public static final String MODEL_BATCH = "stock.picking.batch";
    public static final String MODEL_WAVE = "stock.picking.wave";

    public static final String FIELD_STATE = "state";
    public static final String FIELD_USER = "user_id";
    public static final String FIELD_PICKINGS = "picking_ids";
    public static final String FIELD_MOVE_LINES = "move_line_ids";
    public static final String FIELD_MOVES = "move_ids";
    public static final String FIELD_PICKING_TYPE = "picking_type_id";
    public static final String FIELD_SCHEDULED_DATE = "scheduled_date";
    public static final String FIELD_SHOW_CHECK_AVAILABILITY = "show_check_availability";
    public static final String FIELD_IS_WAVE = "is_wave";
    public static final String FIELD_COMPANY = "company_id";
    /**
     * Field the warehouse routing module adds to batches; its presence on the server tells that
     * the batch serves its lines in routing order (get_outgoing_records).
     */
    public static final String FIELD_ROUTING = "outgoing_routing_strategy";

    public static final String[] FIELDS = {"id", "name", "display_name", FIELD_STATE, FIELD_USER,
            FIELD_PICKINGS, FIELD_MOVE_LINES, FIELD_MOVES, FIELD_PICKING_TYPE, FIELD_SCHEDULED_DATE,
            FIELD_SHOW_CHECK_AVAILABILITY, FIELD_IS_WAVE, FIELD_COMPANY};

    public StockPickingWave(ErpRecord record) {
        super(record);
    }

    /**
     * @return stock.picking.batch on servers 11 and later, stock.picking.wave before
     */
    public static String getModel() {
        return ErpService.getInstance().isV11AndHigher() ? MODEL_BATCH : MODEL_WAVE;
    }

    /**
     * @return the fields to request, limited to those the server has
     */
    public static String[] getFields() {
        String model = getModel();
        FieldsProvider provider = FieldsProvider.getInstance();
        if (provider.isContains(model)) {
            return provider.filterFields(model, FIELDS);
        }
        ErpService service = ErpService.getInstance();
        List<String> fields = new ArrayList<>(Arrays.asList("id", "name", "display_name", FIELD_STATE,
                FIELD_USER, FIELD_PICKINGS));
        if (service.isV13AndHigher()) {
            fields.add(FIELD_MOVE_LINES);
        }
        if (service.isV14AndHigher()) {
            fields.add(FIELD_MOVES);
            fields.add(FIELD_PICKING_TYPE);
            fields.add(FIELD_SCHEDULED_DATE);
            fields.add(FIELD_SHOW_CHECK_AVAILABILITY);
            fields.add(FIELD_COMPANY);
        }
        if (service.isV15AndHigher()) {
            fields.add(FIELD_IS_WAVE);
        }
        return fields.toArray(new String[0]);
    }

    /**
     * @return the method that marks the batch done: action_done on 14 and later, done before
     */
    public static String getActionDone() {
        return ErpService.getInstance().isV14AndHigher() ? "action_done" : "done";
    }

    /**
     * @return the state; never null (an unknown value gives DRAFT)
     */
    public StockPickingWaveState getState() {
        return StockPickingWaveState.get(get(FIELD_STATE));
    }

    /**
     * @return the ids of the batch's transfers
     */
    public List<ErpId> getFieldPickings() {
        return getToManyData(FIELD_PICKINGS);
    }

    /**
     * @return the ids of the batch's move lines (servers 13 and later); empty when the server
     * does not list them on the batch
     */
    public List<ErpId> getOperationsToPick() {
        return getToManyData(FIELD_MOVE_LINES);
    }

    /**
     * @return the ids of the batch's stock moves (servers 14 and later)
     */
    public List<ErpId> getMoveLines() {
        return getToManyData(FIELD_MOVES);
    }

    /**
     * @return true when the server's batches are served by the warehouse routing module
     */
    public boolean isNewRoutingModuleInstalled() {
        return contains(FIELD_ROUTING)
                || FieldsProvider.getInstance().isContainsField(getModel(), FIELD_ROUTING);
    }

    /**
     * @return the name of the responsible user, or "" when nobody is responsible
     */
    public String getResponsibleString() {
        ErpIdPair user = getErpIdPair(FIELD_USER);
        return user == null || user.getValue() == null ? "" : user.getValue();
    }

    /**
     * @return the operation type of the batch (servers 14 and later), or null
     */
    public ErpIdPair getPickingWaveType() {
        return getErpIdPair(FIELD_PICKING_TYPE);
    }

    /**
     * @return true when checking availability may reserve something: the server's flag when it
     * sends one (14 and later), true otherwise
     */
    public boolean isShowCheckAvailability() {
        if (contains(FIELD_SHOW_CHECK_AVAILABILITY)) {
            return getBooleanValue(FIELD_SHOW_CHECK_AVAILABILITY);
        }
        return true;
    }
}
