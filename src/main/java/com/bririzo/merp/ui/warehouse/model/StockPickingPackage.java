/*
 * Wraps a stock.picking.package.list row that describes one package on a picking: its package
 * reference, dimensions, weight and quantity. Width, length, height and weight are read as
 * strings, while quantity is an integer. Quantity and weight also have setters that write back
 * into the record through put. FIELDS and FIELDS_COPY refer to the same array, which does not
 * include "id".
 */
package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.util.ValueHelper;

public class StockPickingPackage extends ErpRecord {
    public static final String MODEL = "stock.picking.package.list";
    public static final String FIELD_PACKAGE_WIDTH = "package_wdt";
    public static final String FIELD_PACKAGE_LENGTH = "package_len";
    public static final String FIELD_PACKAGE_HEIGHT = "package_hgt";
    public static final String FIELD_PACKAGE_WEIGHT = "package_wei";
    public static final String FIELD_PACKAGE_ID = "package_id";
    public static final String FIELD_QTY= "package_qty";

    public static String[] FIELDS;
    public static final String[] FIELDS_COPY = new String[] {"name", "display_name", FIELD_PACKAGE_ID,
            FIELD_PACKAGE_WIDTH, FIELD_PACKAGE_LENGTH, FIELD_PACKAGE_HEIGHT, FIELD_PACKAGE_WEIGHT, FIELD_QTY};

    static {
        FIELDS = FIELDS_COPY;
    }

    public StockPickingPackage(ErpRecord erpRecord) {
        super(erpRecord);
    }

    /**
     * Quantity is read with getIntegerValue and written as an int under package_qty, so a read
     * after setQty(3) returns 3.
     */
    public int getQty(){ return getIntegerValue(FIELD_QTY); }

    public void setQty(int qty) { put(FIELD_QTY, qty); }

    public String getWeight(){
        return getStringValue(FIELD_PACKAGE_WEIGHT);
    }

    /**
     * Weight is stored as a string, so callers pass the text to send rather than a number.
     */
    public void setWeight(String weight){
        put(FIELD_PACKAGE_WEIGHT, weight);
    }

    public String getWidth(){ return getStringValue(FIELD_PACKAGE_WIDTH); }

    /**
     * package_id is read as an id-name pair instead of a plain id.
     */
    public ErpIdPair getPackage(){ return getErpIdPair(FIELD_PACKAGE_ID); }

    public String getLength() {
        return getStringValue(FIELD_PACKAGE_LENGTH);
    }

    public String getHeight() {
        return getStringValue(FIELD_PACKAGE_HEIGHT);
    }

    public static ValueHelper.ErpRecordConverter<StockPickingPackage> converter(){
        return StockPickingPackage::new;
    }
}
