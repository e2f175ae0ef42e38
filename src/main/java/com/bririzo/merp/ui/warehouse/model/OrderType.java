package com.bririzo.merp.ui.warehouse.model;

/**
 * Which kind of orders the order list shows. Passed as a Serializable extra.
 */
public enum OrderType {
    SALES("sale.order"),
    PURCHASE("purchase.order");

    private final String mModel;

    OrderType(String model) {
        mModel = model;
    }

    /**
     * @return the server model of the orders of this type
     */
    public String getModel() {
        return mModel;
    }
}
