/*
 * Caches a unit of measure in a local ORMLite table. The copying constructor takes id, rounding,
 * category, type and both factors from a UnitOfMeasure, and convertToUoM rebuilds a UnitOfMeasure
 * holding just those values.
 */
package com.bririzo.merp.orm.entity.cache;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bririzo.merp.orm.entity.BaseEntity;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.model.UnitOfMeasure;

@DatabaseTable(tableName = "cached_uom")
public class CachedUoM extends BaseEntity {

    public CachedUoM() {
    }

    public CachedUoM(UnitOfMeasure erpuom) {
        // Narrowed to int for setId; a null remote id throws NullPointerException.
        setId(erpuom.getId().intValue());
        this.rounding = erpuom.getRounding();
        this.categoryId = erpuom.getCategoryId();
        this.uomType = erpuom.getStringValue("uom_type");
        // Both factors are read as floats by their record keys and stored in fields whose names
        // differ from their columns.
        this.ration = erpuom.getFloatValue("factor");
        this.biggerRation = erpuom.getFloatValue("factor_inv");
    }

    @DatabaseField(columnName = "rounding")
    private float rounding;

    @DatabaseField(columnName = "category_id", dataType = DataType.SERIALIZABLE)
    private ErpIdPair categoryId;

    @DatabaseField(columnName = "uom_type")
    private String uomType;

    @DatabaseField(columnName = "factor")
    private float ration;

    @DatabaseField(columnName = "factor_inv")
    private float biggerRation;

    /**
     * Only the six cached keys are put, so the result lacks every other key the remote record had;
     * the id is wrapped in an ErpId as a long.
     */
    public UnitOfMeasure convertToUoM() {
        ErpRecord record = new ErpRecord();
        UnitOfMeasure uoM = new UnitOfMeasure(record);
        uoM.put("id", new ErpId(Long.valueOf(getId())));
        uoM.put("factor", ration);
        uoM.put("factor_inv", biggerRation);
        uoM.put("uom_type", uomType);
        uoM.put("category_id", categoryId);
        uoM.put("rounding", rounding);

        return uoM;
    }
}
