package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.ui.warehouse.util.StockPickingCode;
import com.bririzo.merp.ui.warehouse.util.StockPickingState;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A stock.picking record: a transfer with its state, operation type, moves and lines.
 */
public class StockPicking extends ErpRecord {
    public static final String MODEL = "stock.picking";

    public static final String FIELD_ORIGIN = "origin";
    public static final String FIELD_NOTE = "note";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_PICKING_TYPE = "picking_type_id";
    public static final String FIELD_PICKING_TYPE_CODE = "picking_type_code";
    public static final String FIELD_PARTNER = "partner_id";
    public static final String FIELD_LOCATION = "location_id";
    public static final String FIELD_DESTINATION = "location_dest_id";
    public static final String FIELD_CARRIER = "carrier_id";
    public static final String FIELD_TRACKING_REF = "carrier_tracking_ref";
    public static final String FIELD_GROUP = "group_id";
    public static final String FIELD_USER = "user_id";
    public static final String FIELD_SALE = "sale_id";
    public static final String FIELD_MOVE_LINES = "move_lines";
    public static final String FIELD_MOVE_IDS = "move_ids";
    public static final String FIELD_MOVE_LINE_IDS = "move_line_ids";
    public static final String FIELD_PACK_OPERATION_IDS = "pack_operation_ids";
    public static final String FIELD_PACK_OPERATION_EXIST = "pack_operation_exist";
    public static final String FIELD_PACKAGE_LEVEL_IDS = "package_level_ids";
    public static final String FIELD_IMMEDIATE_TRANSFER = "immediate_transfer";
    public static final String FIELD_SCHEDULED_DATE = "scheduled_date";
    public static final String FIELD_MIN_DATE = "min_date";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_PRIORITY = "priority";
    public static final String FIELD_BACKORDER = "backorder_id";
    public static final String FIELD_OWNER = "owner_id";
    public static final String FIELD_COMPANY = "company_id";
    public static final String FIELD_BATCH = "batch_id";
    public static final String FIELD_WAVE = "wave_id";

    /**
     * Every field a transfer may have on any supported server; {@link #getFields()} keeps those
     * the server has.
     */
    public static final String[] FIELDS = {"id", "name", "display_name", FIELD_ORIGIN, FIELD_NOTE,
            FIELD_STATE, FIELD_PICKING_TYPE, FIELD_PICKING_TYPE_CODE, FIELD_PARTNER, FIELD_LOCATION,
            FIELD_DESTINATION, FIELD_CARRIER, FIELD_TRACKING_REF, FIELD_GROUP, FIELD_USER, FIELD_SALE,
            FIELD_MOVE_LINES, FIELD_MOVE_IDS, FIELD_MOVE_LINE_IDS, FIELD_PACK_OPERATION_IDS,
            FIELD_PACK_OPERATION_EXIST, FIELD_PACKAGE_LEVEL_IDS, FIELD_IMMEDIATE_TRANSFER,
            FIELD_SCHEDULED_DATE, FIELD_MIN_DATE, FIELD_DATE, FIELD_PRIORITY, FIELD_BACKORDER,
            FIELD_OWNER, FIELD_COMPANY, FIELD_BATCH, FIELD_WAVE};

    public StockPicking(ErpRecord record) {
        super(record);
    }

    public static ValueHelper.ErpRecordConverter<StockPicking> converter() {
        return StockPicking::new;
    }

    /**
     * @return the fields to request, limited to those the server has
     */
    public static String[] getFields() {
        FieldsProvider provider = FieldsProvider.getInstance();
        if (provider.isContains(MODEL)) {
            return provider.filterFields(MODEL, FIELDS);
        }
        ErpService service = ErpService.getInstance();
        List<String> fields = new ArrayList<>(Arrays.asList("id", "name", "display_name", FIELD_ORIGIN,
                FIELD_NOTE, FIELD_STATE, FIELD_PICKING_TYPE, FIELD_PARTNER, FIELD_LOCATION, FIELD_DESTINATION,
                FIELD_GROUP, FIELD_DATE, FIELD_PRIORITY, FIELD_BACKORDER, FIELD_OWNER, FIELD_COMPANY));
        int major = service.getMajorVersion();
        fields.add(service.isV11AndHigher() ? FIELD_SCHEDULED_DATE : FIELD_MIN_DATE);
        fields.add(service.isV11AndHigher() ? FIELD_MOVE_LINE_IDS : FIELD_PACK_OPERATION_IDS);
        fields.add(major >= 16 ? FIELD_MOVE_IDS : FIELD_MOVE_LINES);
        if (service.isV9AndHigher()) {
            fields.add(FIELD_PICKING_TYPE_CODE);
        }
        if (service.isV11AndHigher()) {
            fields.add(FIELD_USER);
        } else {
            fields.add(FIELD_PACK_OPERATION_EXIST);
        }
        if (service.isV12AndHigher()) {
            fields.add(FIELD_PACKAGE_LEVEL_IDS);
        }
        if (major >= 12 && major <= 16) {
            fields.add(FIELD_IMMEDIATE_TRANSFER);
        }
        return fields.toArray(new String[0]);
    }

    /**
     * @return the fields that are in both lists, in the order of the first
     */
    public static String[] getIntersectionFields(String[] fields, String[] others) {
        Set<String> wanted = new LinkedHashSet<>();
        if (others != null) {
            wanted.addAll(Arrays.asList(others));
        }
        List<String> result = new ArrayList<>();
        if (fields != null) {
            for (String field : fields) {
                if (wanted.contains(field) && !result.contains(field)) {
                    result.add(field);
                }
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * @return the field with the lines of a transfer: move_line_ids on servers 11 and later,
     * pack_operation_ids before
     */
    public static String getLinesIDField() {
        return ErpService.getInstance().isV11AndHigher() ? FIELD_MOVE_LINE_IDS : FIELD_PACK_OPERATION_IDS;
    }

    /**
     * @return true when the transfer can be processed: it is ready (reserved), fully or in part
     */
    public static boolean isReady(StockPicking picking) {
        if (picking == null) {
            return false;
        }
        StockPickingState state = picking.getState();
        return state == StockPickingState.ASSIGNED || state == StockPickingState.PARTIALLY_AVAILABLE;
    }

    /**
     * @return the state, or null when the value is not a known state
     */
    public StockPickingState getState() {
        return StockPickingState.get(get(FIELD_STATE));
    }

    public String getNote() {
        return getStringValue(FIELD_NOTE);
    }

    /**
     * @return the source document (origin)
     */
    public String getSourceDocument() {
        return getStringValue(FIELD_ORIGIN);
    }

    public ErpIdPair getPickingType() {
        return getErpIdPair(FIELD_PICKING_TYPE);
    }

    /**
     * @return the type of operation of the transfer's operation type
     */
    public StockPickingCode getPickingCode() {
        return StockPickingCode.get(get(FIELD_PICKING_TYPE_CODE));
    }

    public ErpIdPair getCarrier() {
        return getErpIdPair(FIELD_CARRIER);
    }

    public String getTrackingRef() {
        return getStringValue(FIELD_TRACKING_REF);
    }

    /**
     * @return the procurement group of the transfer
     */
    public ErpIdPair getProcurements() {
        return getErpIdPair(FIELD_GROUP);
    }

    public ErpIdPair getResponsibleUser() {
        return getErpIdPair(FIELD_USER);
    }

    public ErpIdPair getSaleOrder() {
        return getErpIdPair(FIELD_SALE);
    }

    /**
     * @return the ids of the transfer's stock moves (move_ids on 16 and later, move_lines before)
     */
    public List<ErpId> getMoveLinesIds() {
        return contains(FIELD_MOVE_IDS) ? getToManyData(FIELD_MOVE_IDS) : getToManyData(FIELD_MOVE_LINES);
    }

    /**
     * @return the ids of the transfer's package levels (servers 12 and later); never null
     */
    public List<ErpId> getPackageLevelIds() {
        return getToManyData(FIELD_PACKAGE_LEVEL_IDS);
    }

    /**
     * @return true when the transfer has lines (move lines or pack operations)
     */
    public boolean packOperationExist() {
        if (contains(FIELD_PACK_OPERATION_EXIST)) {
            return getBooleanValue(FIELD_PACK_OPERATION_EXIST);
        }
        return !getToManyData(getLinesIDField()).isEmpty();
    }

    public boolean isDone() {
        return getState() == StockPickingState.DONE;
    }

    public boolean isCanceled() {
        return getState() == StockPickingState.CANCEL;
    }

    /**
     * @return true when the transfer waits for availability (state confirmed); a transfer
     * waiting for another operation (state waiting) is not meant
     */
    public boolean isWaiting() {
        return getState() == StockPickingState.CONFIRMED;
    }

    /**
     * @return true for a transfer processed without reservation (servers 12 to 16)
     */
    public boolean isImmediateTransfer() {
        return getBooleanValue(FIELD_IMMEDIATE_TRANSFER);
    }
}
