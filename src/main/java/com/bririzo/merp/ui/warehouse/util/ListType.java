package com.bririzo.merp.ui.warehouse.util;

/**
 * The kinds of operation lists the warehouse screens show. Passed between screens as a
 * Serializable extra, so the constant names must stay stable.
 */
public enum ListType {
    BATCH_PICKING,
    PICKING_WAVE,
    CLUSTER_PICKING,
    MANUFACTURING,
    INVENTORY_ODOO_15,
    PACKAGE_MANAGEMENT
}
