/*
 * Keeps a warehouse picking type in a local ORMLite table so it can be read back as a
 * StockPickingType later. The copying constructor pulls each value out of a StockPickingType
 * through its getters, and convertToPickingType goes the other way, building a fresh
 * StockPickingType and putting each stored value under its record key. ORMLite needs the
 * no-argument constructor to create the objects it loads from rows. The copying constructor is the
 * path for filling a row from remote data.
 */
package com.bririzo.merp.orm.entity.cache;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bririzo.merp.orm.entity.BaseEntity;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.model.StockPickingType;

/**
 * Cached version of StockPickingType
 */
@DatabaseTable(tableName = "cached_picking_type")
public class CachedPickingType extends BaseEntity {

    /**
     * Per-state picking counts, copied as ints from the remote record and written back under the
     * same keys as their column names.
     */
    @DatabaseField(columnName = "count_picking_ready")
    private int countReady;
   @DatabaseField(columnName = "count_picking_waiting")
    private int countWaiting;
   @DatabaseField(columnName = "count_picking_late")
    private int countLate;
   @DatabaseField(columnName = "count_picking_draft")
    private int countDraft;
   @DatabaseField(columnName = "count_picking_backorders")
    private int countBackorder;
   /**
    * Rates are held as ints, just as the StockPickingType getters hand them over.
    */
   @DatabaseField(columnName = "rate_picking_late")
    private int rateLate;
   @DatabaseField(columnName = "rate_picking_backorders")
    private int rateBackorder;

   /**
    * ErpIdPair references use DataType.SERIALIZABLE, which ORMLite stores as Java-serialized
    * bytes, so ErpIdPair must stay Serializable and a change to its shape can make already cached
    * rows fail to load.
    */
   @DatabaseField(columnName = "warehouse_id", dataType = DataType.SERIALIZABLE)
    private ErpIdPair warehouseId;
 @DatabaseField(columnName = "default_location_dest_id",
            dataType = DataType.SERIALIZABLE)
    private ErpIdPair defLocDestId;
    @DatabaseField(columnName = "default_location_src_id",
            dataType = DataType.SERIALIZABLE)
    private ErpIdPair defLocSrcId;
    @DatabaseField(columnName = "use_create_lots")
    private boolean useCreateLots;
    @DatabaseField(columnName = "use_existing_lots")
    private boolean useExistingLots;
    /**
     * The column name differs from the record key: convertToPickingType writes this value back
     * under count_mo_todo.
     */
    @DatabaseField(columnName = "FIELD_COUNT_MO_TODO")
    private int countMOtodo;
    @DatabaseField(columnName = "show_reserved")
    private boolean showReserved;
    @DatabaseField(columnName = "company_id_erp", dataType = DataType.SERIALIZABLE)
    private ErpIdPair companyId;
    @DatabaseField(columnName = "code")
    private String pickingTypeCode;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "display_name")
    private String displayName;

    /**
     * Plain int copy of the key inside companyId, in a column a query can compare directly, unlike
     * the serialized pair; it stays 0 when the source has no company and convertToPickingType does
     * not write it out.
     */
    @DatabaseField(columnName = "company_id")
    private int companyIdInt;



    public CachedPickingType() {
    }

    public CachedPickingType(StockPickingType erpPickingType){
        // The remote id is narrowed to int, so a value above Integer.MAX_VALUE would wrap, and a
        // null id throws NullPointerException here.
        setId(erpPickingType.getId().intValue());
        this.countReady = erpPickingType.getReadyCount();
        this.countWaiting = erpPickingType.getWaitingCount();
        this.countLate = erpPickingType.getLateCount();
        this.countDraft = erpPickingType.getDraftCount();
        this.countBackorder = erpPickingType.getBackOrdersCount();
        this.rateLate = erpPickingType.getLateRate();
        this.rateBackorder = erpPickingType.getBackOrdersRate();
        this.warehouseId = erpPickingType.getWarehouse();
        this.defLocDestId =  erpPickingType.getDefaultDestination();
        this.defLocSrcId =  erpPickingType.getDefaultSource();
        this.useCreateLots =  erpPickingType.getCreateLotSetting();
        this.useExistingLots = erpPickingType.getExistLotSetting();
        this.countMOtodo = erpPickingType.getMOtoDoCount();
        this.showReserved = erpPickingType.isShowReserved();
        this.companyId = erpPickingType.getCompanyId();
        // Read by the raw record key "code", the same key convertToPickingType writes it back
        // under.
        this.pickingTypeCode = erpPickingType.getStringValue("code");
        this.name = erpPickingType.getName();
        this.displayName = erpPickingType.getDisplayName();
        // Guard keeps a picking type without a company from throwing; companyIdInt then keeps its
        // default 0.
        if (erpPickingType.getCompanyId()!=null) {
            this.companyIdInt = erpPickingType.getCompanyId().getKey().intValue();
        }


    }

    /**
     * Builds a new StockPickingType on an empty ErpRecord and fills it key by key, so the result
     * holds only the keys put here; the int id is widened back to long and wrapped in an ErpId.
     */
    public StockPickingType convertToPickingType() {
        ErpRecord record = new ErpRecord();
        StockPickingType pickingType = new StockPickingType(record);
        pickingType.put("id", new ErpId(Long.valueOf(getId())));
        pickingType.put("name",name);
        pickingType.put("count_picking_ready", countReady);
        pickingType.put("count_picking_waiting", countWaiting);
        pickingType.put("count_picking_late", countLate);
        pickingType.put("rate_picking_late", rateLate);
        pickingType.put("count_picking_backorders", countBackorder);
        pickingType.put("rate_picking_backorders", rateBackorder);
        pickingType.put("display_name",displayName);
        pickingType.put("warehouse_id",warehouseId);
        pickingType.put("default_location_dest_id", defLocDestId);
        pickingType.put("show_reserved", showReserved);
        pickingType.put("default_location_src_id",defLocSrcId);
        pickingType.put("use_create_lots",useCreateLots);
        pickingType.put("use_existing_lots",useExistingLots);
        pickingType.put("code", pickingTypeCode);
        pickingType.put("count_mo_todo", countMOtodo);
        pickingType.put("count_picking_draft", countDraft);
        // The serialized company pair goes back under company_id; the separate int copy is not
        // needed for the rebuilt record.
        pickingType.put("company_id", companyId);


        return pickingType;
    }

}
