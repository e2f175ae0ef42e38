package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * One line of a transfer: a stock.move.line on servers 11 and later, a stock.pack.operation
 * before. The quantity fields differ between server versions; {@link #getFieldDoneQty()} and
 * {@link #getReservedQtyField()} name the ones of the connected server.
 * <p>
 * Besides the server values, a line carries values the screens join to it locally (demand and
 * contact of its move, quantity on hand of its product, the ids of the lines grouped into it).
 */
public class PackOperation extends ErpRecord {
    public static final String MODEL_MOVE_LINE = "stock.move.line";
    public static final String MODEL_PACK_OPERATION = "stock.pack.operation";

    public static final String FIELD_PICKING = "picking_id";
    public static final String FIELD_PRODUCT = "product_id";
    public static final String FIELD_PRODUCT_UOM = "product_uom_id";
    public static final String FIELD_LOCATION = "location_id";
    public static final String FIELD_DESTINATION = "location_dest_id";
    public static final String FIELD_LOT = "lot_id";
    public static final String FIELD_LOT_NAME = "lot_name";
    public static final String FIELD_PACK_LOTS = "pack_lot_ids";
    public static final String FIELD_OWNER = "owner_id";
    public static final String FIELD_PACKAGE = "package_id";
    public static final String FIELD_RESULT_PACKAGE = "result_package_id";
    public static final String FIELD_MOVE = "move_id";
    public static final String FIELD_PACKAGE_LEVEL = "package_level_id";
    public static final String FIELD_PICKED = "picked";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_QTY_DONE = "qty_done";
    public static final String FIELD_QUANTITY = "quantity";
    public static final String FIELD_PRODUCT_QTY = "product_qty";
    public static final String FIELD_PRODUCT_UOM_QTY = "product_uom_qty";
    public static final String FIELD_RESERVED_UOM_QTY = "reserved_uom_qty";

    private static final String[] COMMON_FIELDS = {"id", "display_name", FIELD_PICKING, FIELD_PRODUCT,
            FIELD_PRODUCT_UOM, FIELD_LOCATION, FIELD_DESTINATION, FIELD_LOT, FIELD_OWNER, FIELD_PACKAGE,
            FIELD_RESULT_PACKAGE};

    /**
     * Every field a line may have on any supported server; {@link #getFields()} keeps those the
     * server has.
     */
    public static final String[] FIELDS = {"id", "display_name", FIELD_PICKING, FIELD_PRODUCT,
            FIELD_PRODUCT_UOM, FIELD_LOCATION, FIELD_DESTINATION, FIELD_LOT, FIELD_LOT_NAME, FIELD_PACK_LOTS,
            FIELD_OWNER, FIELD_PACKAGE, FIELD_RESULT_PACKAGE, FIELD_MOVE, FIELD_PACKAGE_LEVEL, FIELD_PICKED,
            FIELD_STATE, FIELD_QTY_DONE, FIELD_QUANTITY, FIELD_PRODUCT_QTY, FIELD_PRODUCT_UOM_QTY,
            FIELD_RESERVED_UOM_QTY};

    private float mInitialDemandOfMove;
    private ErpIdPair mContact;
    private float mAvailableQty;
    private float mQtyProductOnHand;
    private ArrayList<ErpId> mPackOperationIdsOdoo11;

    public PackOperation(ErpRecord record) {
        super(record);
        if (record instanceof PackOperation) {
            PackOperation other = (PackOperation) record;
            mInitialDemandOfMove = other.mInitialDemandOfMove;
            mContact = other.mContact;
            mAvailableQty = other.mAvailableQty;
            mQtyProductOnHand = other.mQtyProductOnHand;
            mPackOperationIdsOdoo11 = other.mPackOperationIdsOdoo11 == null ? null
                    : new ArrayList<>(other.mPackOperationIdsOdoo11);
        }
    }

    public static ValueHelper.ErpRecordConverter<PackOperation> converter() {
        return PackOperation::new;
    }

    private static ErpService service() {
        return ErpService.getInstance();
    }

    /**
     * @return stock.move.line on servers 11 and later, stock.pack.operation before
     */
    public static String getModel() {
        return service().isV11AndHigher() ? MODEL_MOVE_LINE : MODEL_PACK_OPERATION;
    }

    /**
     * @return the field with the done quantity: quantity on 17 and later, qty_done before
     */
    public static String getFieldDoneQty() {
        return service().isV17() ? FIELD_QUANTITY : FIELD_QTY_DONE;
    }

    /**
     * @return the field with the quantity to do (reserved): product_qty before 11,
     * product_uom_qty from 11 to 15, reserved_uom_qty on 16, quantity from 17
     */
    public static String getReservedQtyField() {
        ErpService service = service();
        if (service.isV17()) {
            return FIELD_QUANTITY;
        }
        if (service.getMajorVersion() == 16) {
            return FIELD_RESERVED_UOM_QTY;
        }
        if (service.isV11AndHigher()) {
            return FIELD_PRODUCT_UOM_QTY;
        }
        return FIELD_PRODUCT_QTY;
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
        List<String> fields = new ArrayList<>();
        for (String field : COMMON_FIELDS) {
            fields.add(field);
        }
        ErpService service = service();
        fields.add(getReservedQtyField());
        String done = getFieldDoneQty();
        if (!fields.contains(done)) {
            fields.add(done);
        }
        if (service.isV11AndHigher()) {
            fields.add(FIELD_MOVE);
            fields.add(FIELD_LOT_NAME);
            fields.add(FIELD_STATE);
        } else if (service.isV9AndHigher()) {
            fields.add(FIELD_PACK_LOTS);
        }
        if (service.isV12AndHigher()) {
            fields.add(FIELD_PACKAGE_LEVEL);
        }
        if (service.isV17()) {
            fields.add(FIELD_PICKED);
        }
        return fields.toArray(new String[0]);
    }

    public ErpIdPair getPicking() {
        return getErpIdPair(FIELD_PICKING);
    }

    public ErpIdPair getProduct() {
        return getErpIdPair(FIELD_PRODUCT);
    }

    public ErpIdPair getProductUOM() {
        return getErpIdPair(FIELD_PRODUCT_UOM);
    }

    /**
     * @return the source location
     */
    public ErpIdPair getLocation() {
        return getErpIdPair(FIELD_LOCATION);
    }

    public ErpIdPair getDestination() {
        return getErpIdPair(FIELD_DESTINATION);
    }

    public ErpIdPair getLot() {
        return getErpIdPair(FIELD_LOT);
    }

    /**
     * @return the name of a lot still to be created (servers 11 and later), or null
     */
    public String getLotName() {
        return getStringValue(FIELD_LOT_NAME);
    }

    public ErpIdPair getOwner() {
        return getErpIdPair(FIELD_OWNER);
    }

    /**
     * @return the package the goods are taken from
     */
    public ErpIdPair getSourcePackage() {
        return getErpIdPair(FIELD_PACKAGE);
    }

    /**
     * @return the package the goods are put in
     */
    public ErpIdPair getDestinationPackage() {
        return getErpIdPair(FIELD_RESULT_PACKAGE);
    }

    /**
     * @return the stock move of the line (servers 11 and later)
     */
    public ErpIdPair getMoveId() {
        return getErpIdPair(FIELD_MOVE);
    }

    /**
     * @return the package level the line belongs to (servers 12 and later)
     */
    public ErpIdPair getPackageLevel() {
        return getErpIdPair(FIELD_PACKAGE_LEVEL);
    }

    /**
     * The lots of a line of servers 9 and 10 (pack_lot_ids), when the line holds them as
     * records; null when it holds none or only their ids.
     */
    public List<StockPackOperationLot> getLots() {
        Object value = get(FIELD_PACK_LOTS);
        if (!(value instanceof Collection)) {
            return null;
        }
        List<StockPackOperationLot> lots = new ArrayList<>();
        for (Object item : (Collection<?>) value) {
            if (item instanceof ErpRecord) {
                lots.add(new StockPackOperationLot((ErpRecord) item));
            } else if (item instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> values = (Map<String, Object>) item;
                lots.add(new StockPackOperationLot(new ErpRecord(values)));
            }
        }
        return lots.isEmpty() ? null : lots;
    }

    /**
     * @return the done quantity
     */
    public float getDoneQTY() {
        return getFloatValue(getFieldDoneQty());
    }

    /**
     * @return the quantity to do (the reserved quantity of the line)
     */
    public float getProductQTY() {
        return getFloatValue(getReservedQtyField());
    }

    /**
     * @return the reserved quantity in the line's unit, the value written back to
     * {@link #getReservedQtyField()}
     */
    public float getProductUomQTY() {
        return getFloatValue(getReservedQtyField());
    }

    /**
     * @return true when the line is marked picked (servers 17 and later)
     */
    public boolean isPicked() {
        return getBooleanValue(FIELD_PICKED);
    }

    /**
     * A line is processed when its whole quantity is done (on 17 and later: when it is
     * picked); a line without a quantity to do is processed once anything is done.
     */
    public boolean isProcessed() {
        if (service().isV17()) {
            return isPicked();
        }
        float todo = getProductQTY();
        float done = getDoneQTY();
        return todo > 0 ? done >= todo : done > 0;
    }

    /**
     * @return the demand of the line's move, as joined by the screen; 0 when unknown
     */
    public float getInitialDemandOfMove() {
        return mInitialDemandOfMove;
    }

    public void setInitialDemandOfMove(float initialDemandOfMove) {
        mInitialDemandOfMove = initialDemandOfMove;
    }

    /**
     * Sets the partner of the line's move.
     */
    public void setContact(ErpIdPair contact) {
        mContact = contact;
    }

    /**
     * Sets the quantity of the product that is free to take (on hand minus reserved).
     */
    public void setAvailableQty(float availableQty) {
        mAvailableQty = availableQty;
    }

    /**
     * @return the quantity on hand of the line's product, as joined by the screen
     */
    public float getQtyProductOnHand() {
        return mQtyProductOnHand;
    }

    public void setQtyProductOnHand(float qtyProductOnHand) {
        mQtyProductOnHand = qtyProductOnHand;
    }

    /**
     * @return the ids of the move lines grouped into this line (servers 11 and later, see
     * StockPickingProcessingUtil.groupForOdoo11), or null when the line was not grouped
     */
    public ArrayList<ErpId> getPackOperationIdsOdoo11() {
        return mPackOperationIdsOdoo11;
    }

    /**
     * Sets the ids of the move lines grouped into this line.
     */
    public void setPackOperationIdsOdoo11(List<ErpId> ids) {
        mPackOperationIdsOdoo11 = ids == null ? null : new ArrayList<>(ids);
    }
}
