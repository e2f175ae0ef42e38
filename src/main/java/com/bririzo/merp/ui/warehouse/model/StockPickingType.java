package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.ui.warehouse.util.StockPickingCode;
import com.bririzo.merp.util.ValueHelper;

/**
 * A stock.picking.type record: an operation type with its counters, default locations and lot
 * settings.
 */
public class StockPickingType extends ErpRecord {
    public static final String MODEL = "stock.picking.type";

    public static final String FIELD_CODE = "code";
    public static final String FIELD_WAREHOUSE = "warehouse_id";
    public static final String FIELD_DEFAULT_SOURCE = "default_location_src_id";
    public static final String FIELD_DEFAULT_DESTINATION = "default_location_dest_id";
    public static final String FIELD_USE_CREATE_LOTS = "use_create_lots";
    public static final String FIELD_USE_EXISTING_LOTS = "use_existing_lots";
    public static final String FIELD_SHOW_RESERVED = "show_reserved";
    public static final String FIELD_COMPANY = "company_id";
    public static final String FIELD_COUNT_READY = "count_picking_ready";
    public static final String FIELD_COUNT_WAITING = "count_picking_waiting";
    public static final String FIELD_COUNT_LATE = "count_picking_late";
    public static final String FIELD_COUNT_DRAFT = "count_picking_draft";
    public static final String FIELD_COUNT_BACKORDERS = "count_picking_backorders";
    public static final String FIELD_RATE_LATE = "rate_picking_late";
    public static final String FIELD_RATE_BACKORDERS = "rate_picking_backorders";
    public static final String FIELD_COUNT_MO_TODO = "count_mo_todo";

    /**
     * Every field the warehouse reads on a picking type. Fields the server lacks (older or newer
     * versions, mrp not installed) are dropped by {@link #getFields()}.
     */
    public static final String[] FIELDS = {"id", "name", "display_name", FIELD_CODE, FIELD_WAREHOUSE,
            FIELD_DEFAULT_SOURCE, FIELD_DEFAULT_DESTINATION, FIELD_USE_CREATE_LOTS,
            FIELD_USE_EXISTING_LOTS, FIELD_SHOW_RESERVED, FIELD_COMPANY, FIELD_COUNT_READY,
            FIELD_COUNT_WAITING, FIELD_COUNT_LATE, FIELD_COUNT_DRAFT, FIELD_COUNT_BACKORDERS,
            FIELD_RATE_LATE, FIELD_RATE_BACKORDERS, FIELD_COUNT_MO_TODO};

    /**
     * Fields every supported server version has; requested when the server's field list is not
     * known yet.
     */
    private static final String[] BASE_FIELDS = {"id", "name", "display_name", FIELD_CODE,
            FIELD_WAREHOUSE, FIELD_DEFAULT_SOURCE, FIELD_DEFAULT_DESTINATION, FIELD_USE_CREATE_LOTS,
            FIELD_USE_EXISTING_LOTS, FIELD_COUNT_READY, FIELD_COUNT_WAITING, FIELD_COUNT_LATE,
            FIELD_COUNT_DRAFT, FIELD_COUNT_BACKORDERS};

    public StockPickingType(ErpRecord record) {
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
        if (!provider.isContains(MODEL)) {
            return BASE_FIELDS;
        }
        return provider.filterFields(MODEL, FIELDS);
    }

    public static ValueHelper.ErpRecordConverter<StockPickingType> converter() {
        return StockPickingType::new;
    }

    /**
     * @return true for the manufacturing operation type
     */
    public boolean isManufacture() {
        return getPickingTypeCode() == StockPickingCode.MRP_OPERATION;
    }

    public StockPickingCode getPickingTypeCode() {
        return StockPickingCode.get(get(FIELD_CODE));
    }

    public ErpIdPair getWarehouse() {
        return getErpIdPair(FIELD_WAREHOUSE);
    }

    public ErpIdPair getDefaultSource() {
        return getErpIdPair(FIELD_DEFAULT_SOURCE);
    }

    public ErpIdPair getDefaultDestination() {
        return getErpIdPair(FIELD_DEFAULT_DESTINATION);
    }

    public ErpIdPair getCompanyId() {
        return getErpIdPair(FIELD_COMPANY);
    }

    /**
     * @return true when new lots may be created in operations of this type
     */
    public boolean getCreateLotSetting() {
        return Boolean.TRUE.equals(get(FIELD_USE_CREATE_LOTS));
    }

    /**
     * @return true when existing lots may be used in operations of this type
     */
    public boolean getExistLotSetting() {
        return Boolean.TRUE.equals(get(FIELD_USE_EXISTING_LOTS));
    }

    public boolean isShowReserved() {
        return Boolean.TRUE.equals(get(FIELD_SHOW_RESERVED));
    }

    public int getReadyCount() {
        return intValue(FIELD_COUNT_READY);
    }

    public int getWaitingCount() {
        return intValue(FIELD_COUNT_WAITING);
    }

    public int getLateCount() {
        return intValue(FIELD_COUNT_LATE);
    }

    public int getDraftCount() {
        return intValue(FIELD_COUNT_DRAFT);
    }

    public int getBackOrdersCount() {
        return intValue(FIELD_COUNT_BACKORDERS);
    }

    public int getLateRate() {
        return intValue(FIELD_RATE_LATE);
    }

    public int getBackOrdersRate() {
        return intValue(FIELD_RATE_BACKORDERS);
    }

    public int getMOtoDoCount() {
        return intValue(FIELD_COUNT_MO_TODO);
    }

    /**
     * Numbers arrive as Double from JSON and as Integer from the local cache; false or a missing
     * value gives 0.
     */
    private int intValue(String field) {
        Object value = get(field);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
