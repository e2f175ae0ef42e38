package com.bririzo.merp.ui.warehouse.util;

/**
 * The warehouse screens whose transfer settings are kept apart (see {@link WHTransferSettings}).
 * Note the crossed names: the batch picking list uses PICKING_WAVE, the wave picking list uses
 * WAVE_PICKING.
 */
public enum StockPickingZone {
    PACKING("package_management"),
    PICKING_WAVE("batch_picking"),
    WAVE_PICKING("wave_picking"),
    CLUSTER_PICKING("cluster_picking");

    private final String mKey;

    StockPickingZone(String key) {
        mKey = key;
    }

    /**
     * @return the key of this zone's settings in the stored warehouse settings
     */
    public String getKey() {
        return mKey;
    }
}
