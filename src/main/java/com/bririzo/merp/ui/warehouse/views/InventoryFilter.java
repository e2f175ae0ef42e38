package com.bririzo.merp.ui.warehouse.views;

import com.bririzo.merp.remote.ErpService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Which inventory adjustments a list shows: chosen states (server values of stock.inventory
 * "state") and locations. Stored as JSON by ErpPreference (plain Gson), so it only holds plain
 * values.
 */
public class InventoryFilter {

    private List<String> mStates = new ArrayList<>();
    private List<Long> mLocationIds = new ArrayList<>();

    /**
     * An empty filter (all inventories); used by Gson.
     */
    public InventoryFilter() {
    }

    public List<String> getStates() {
        if (mStates == null) {
            mStates = new ArrayList<>();
        }
        return mStates;
    }

    public void setStates(Collection<String> states) {
        mStates = states == null ? new ArrayList<>() : new ArrayList<>(states);
    }

    public List<Long> getLocationIds() {
        if (mLocationIds == null) {
            mLocationIds = new ArrayList<>();
        }
        return mLocationIds;
    }

    public void setLocationIds(Collection<Long> locationIds) {
        mLocationIds = locationIds == null ? new ArrayList<>() : new ArrayList<>(locationIds);
    }

    /**
     * Builds the domain terms of this filter. Nothing chosen means no restriction.
     *
     * @return the terms, to be ANDed with other terms
     */
    public Collection<Object> getDomain() {
        List<Object> domain = new ArrayList<>();
        if (!getStates().isEmpty()) {
            domain.add(new Object[]{"state", "in", new ArrayList<Object>(getStates())});
        }
        if (!getLocationIds().isEmpty()) {
            // From version 14 an inventory covers several locations (location_ids).
            String field = ErpService.getInstance().isV14AndHigher() ? "location_ids" : "location_id";
            domain.add(new Object[]{field, "in", new ArrayList<Object>(getLocationIds())});
        }
        return domain;
    }
}
