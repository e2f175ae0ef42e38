package com.bririzo.merp.ui.warehouse.config;

import com.bririzo.merp.model.domain.OEDomain;

/**
 * Warehouse defaults of this build.
 */
public final class DefaultWarehouseConfig {

    private DefaultWarehouseConfig() {
    }

    /**
     * @return the domain term that keeps quants in internal (stock) locations, those counted as
     * on hand
     */
    public static Object getLocationTypeForSearchQuants() {
        return OEDomain.eq("location_id.usage", "internal");
    }
}
