package com.bririzo.merp.ui.warehouse.util;

/**
 * Types of a product (product.template "type"; "detailed_type" on 15 and 16). The constant names
 * are the server values in upper case.
 */
public enum ProductType {
    /**
     * A storable product (stock is kept).
     */
    PRODUCT,
    /**
     * A consumable (no stock is kept).
     */
    CONSU,
    /**
     * A service.
     */
    SERVICE
}
