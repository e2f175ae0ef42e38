package com.bririzo.merp.ui.warehouse.util;

/**
 * Type of operation of a picking type (stock.picking.type "code", stock.picking
 * "picking_type_code").
 */
public enum StockPickingCode {
    INCOMING("incoming"),
    OUTGOING("outgoing"),
    INTERNAL("internal"),
    MRP_OPERATION("mrp_operation"),
    UNKNOWN("");

    private final String mValue;

    StockPickingCode(String value) {
        mValue = value;
    }

    /**
     * @return the value the server uses for this code
     */
    public String getValue() {
        return mValue;
    }

    /**
     * Maps a server value to its constant. Null, false and unknown values give UNKNOWN.
     */
    public static StockPickingCode get(Object value) {
        if (value instanceof String) {
            for (StockPickingCode code : values()) {
                if (code != UNKNOWN && code.mValue.equals(value)) {
                    return code;
                }
            }
        }
        return UNKNOWN;
    }
}
