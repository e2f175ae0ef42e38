/*
 * Caches a warehouse locally through ORMLite. The copying constructor reads its stock locations,
 * operation types, company and names from a Warehouse, and convertToErpWarehouse rebuilds a
 * Warehouse by putting each stored value back under its record key. Location and type references
 * are ErpIdPair values stored as serialized bytes, so that class must stay Serializable and
 * compatible for cached rows to load.
 */
package com.bririzo.merp.orm.entity.cache;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bririzo.merp.orm.entity.BaseEntity;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.ui.warehouse.model.Warehouse;

@DatabaseTable(tableName = "cached_warehouse")
public class CachedWarehouse extends BaseEntity{

   /**
    * Stock location reference, kept in column lot_stock_id and written back under the same key.
    */
   @DatabaseField(columnName = "lot_stock_id", dataType = DataType.SERIALIZABLE)
    private ErpIdPair lockStockId;
    @DatabaseField(columnName = "wh_input_stock_loc_id", dataType = DataType.SERIALIZABLE)
    private ErpIdPair whInputStockLocId;
    @DatabaseField(columnName = "wh_qc_stock_loc_id", dataType = DataType.SERIALIZABLE)
    private ErpIdPair whQcStockLocId;
    @DatabaseField(columnName = "wh_pack_stock_loc_id", dataType = DataType.SERIALIZABLE)
    private ErpIdPair whPackStockLocId;
    @DatabaseField(columnName = "wh_output_stock_loc_id", dataType = DataType.SERIALIZABLE)
    private ErpIdPair whOutputStockLocId;
    /**
     * Read by its raw record key as a string and returned unchanged.
     */
    @DatabaseField(columnName = "delivery_steps")
    private String deliverySteps;
    @DatabaseField(columnName = "in_type_id", dataType = DataType.SERIALIZABLE)
    private ErpIdPair inTypeId;
    @DatabaseField(columnName = "pack_type_id", dataType = DataType.SERIALIZABLE)
    private ErpIdPair packTypeId;
    @DatabaseField(columnName = "int_type_id", dataType = DataType.SERIALIZABLE)
    private ErpIdPair intTypeId;
    @DatabaseField(columnName = "pick_type_id", dataType = DataType.SERIALIZABLE)
    private ErpIdPair pickTypeId;
    @DatabaseField(columnName = "out_type_id", dataType = DataType.SERIALIZABLE)
    private ErpIdPair outTypeId;
    @DatabaseField(columnName = "company_id", dataType = DataType.SERIALIZABLE)
    private ErpIdPair companyId;
    /**
     * Names cross over between columns: warehouseName lives in column warehouse_name but goes back
     * under key name, while displayName lives in column name and goes back under display_name.
     */
    @DatabaseField(columnName = "warehouse_name")
    private String warehouseName;
    @DatabaseField(columnName = "name")
    private String displayName;


    public CachedWarehouse() {
    }

    public CachedWarehouse(Warehouse erp_warehouse) {
        // Id narrowed to int; a null remote id throws NullPointerException.
        setId(erp_warehouse.getId().intValue());
        this.lockStockId = erp_warehouse.getStockLocation();
        this.whInputStockLocId = erp_warehouse.getInputLocation();
        this.whQcStockLocId = erp_warehouse.getQualityControlLocation();
        this.whPackStockLocId = erp_warehouse.getPackLocation();
        this.whOutputStockLocId = erp_warehouse.getOutputLocation();
        this.deliverySteps = erp_warehouse.getStringValue("delivery_steps");
        this.inTypeId = erp_warehouse.getInputType();
        this.packTypeId = erp_warehouse.getPackType();
        this.intTypeId = erp_warehouse.getInternalType();
        this.pickTypeId = erp_warehouse.getPickType();
        this.outTypeId = erp_warehouse.getOutputType();
        this.companyId = erp_warehouse.getCompanyId();
        this.warehouseName = erp_warehouse.getName();
        this.displayName = erp_warehouse.getDisplayName();


    }

    public Warehouse convertToErpWarehouse() {
        // Starts from an empty Warehouse, so the result carries only the keys put below.
        Warehouse erpWarehouse = new Warehouse();
        // The id goes in as the value getId returns, not wrapped in an ErpId.
        erpWarehouse.put("id", getId());
        erpWarehouse.put("lot_stock_id", lockStockId);
        erpWarehouse.put("wh_input_stock_loc_id", whInputStockLocId);
        erpWarehouse.put("wh_qc_stock_loc_id", whQcStockLocId);
        erpWarehouse.put("wh_pack_stock_loc_id", whPackStockLocId);
        erpWarehouse.put("wh_output_stock_loc_id", whOutputStockLocId);
        erpWarehouse.put("delivery_steps", deliverySteps);
        erpWarehouse.put("in_type_id", inTypeId);
        erpWarehouse.put("pack_type_id", packTypeId);
        erpWarehouse.put("int_type_id", intTypeId);
        erpWarehouse.put("pick_type_id", pickTypeId);
        erpWarehouse.put("out_type_id", outTypeId);
        erpWarehouse.put("company_id", companyId);
        erpWarehouse.put("name", warehouseName);
        erpWarehouse.put("display_name", displayName);

        return erpWarehouse;
    }

}
