/*
 * Keeps one StockPickingFilter for each of the four warehouse lists. They are either read by Gson
 * under the serialized names below or built by fromVentorFilter, which passes each group through
 * toPickingFilter with the same list of server operation types. toPickingFilter first chooses the
 * types and then adds the group's states one by one. The getters return the stored filters as they
 * are, and any of them may be null.
 */
package com.bririzo.merp.ui.warehouse.model;

import com.google.gson.annotations.SerializedName;
import com.bririzo.merp.ui.warehouse.util.StockPickingState;
import com.bririzo.merp.ui.warehouse.views.StockPickingFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The picking filters of the warehouse lists (warehouse operations, batch, cluster and wave
 * picking). This is also the older stored JSON form of the settings, which ErpPreference still
 * reads; the newer form is {@link VentorFilter}.
 */
public class VentorFilterSettings {

    @SerializedName("warehouse_operations")
    private StockPickingFilter mWarehouseOperationsFilter;
    @SerializedName("batch_picking")
    private StockPickingFilter mBatchPickingFilter;
    @SerializedName("cluster_picking")
    private StockPickingFilter mClusterPickingFilter;
    @SerializedName("wave_picking")
    private StockPickingFilter mWavePickingFilter;

    /**
     * fromVentorFilter uses this constructor and then sets the fields directly; until then all
     * four filters are null.
     */
    public VentorFilterSettings() {
    }

    /**
     * Resolves the groups of a {@link VentorFilter} against the operation types the server has.
     * A group without types chooses every type; a group that is missing gives a null filter.
     */
    public static VentorFilterSettings fromVentorFilter(VentorFilter filter, List<StockPickingType> allPickingTypes) {
        VentorFilterSettings settings = new VentorFilterSettings();
        // A null filter gives settings whose four filters are all null, the same result as four
        // missing groups.
        if (filter == null) {
            return settings;
        }
        settings.mWarehouseOperationsFilter = toPickingFilter(filter.getWarehouseOperationsFilters(), allPickingTypes);
        settings.mBatchPickingFilter = toPickingFilter(filter.getBatchPickingFilter(), allPickingTypes);
        settings.mClusterPickingFilter = toPickingFilter(filter.getClusterPickingFilter(), allPickingTypes);
        settings.mWavePickingFilter = toPickingFilter(filter.getWavePickingFilter(), allPickingTypes);
        return settings;
    }

    private static StockPickingFilter toPickingFilter(VentorFilter.Group group, List<StockPickingType> allPickingTypes) {
        if (group == null) {
            return null;
        }
        List<StockPickingType> types = new ArrayList<>();
        // A null or empty list counts as not given; when neither ids nor codes are given, chosen
        // starts true below and every server type is taken.
        boolean byId = group.getPickingTypeIds() != null && !group.getPickingTypeIds().isEmpty();
        boolean byCode = group.getPickingTypeCodes() != null && !group.getPickingTypeCodes().isEmpty();
        // With no server types the filter gets an empty type list, even for a group that chooses
        // every type.
        if (allPickingTypes != null) {
            for (StockPickingType type : allPickingTypes) {
                boolean chosen = !byId && !byCode;
                // A type with a null id can never match by id.
                if (byId && type.getId() != null && group.getPickingTypeIds().contains(type.getId().longValue())) {
                    chosen = true;
                }
                // Either list is enough to choose a type, so the lists add up rather than narrow:
                // ids [3] with codes ["incoming"] keeps type 3 and also every incoming type.
                if (byCode && group.getPickingTypeCodes().contains(type.getPickingTypeCode().getValue())) {
                    chosen = true;
                }
                if (chosen) {
                    types.add(type);
                }
            }
        }
        StockPickingFilter pickingFilter = new StockPickingFilter(types);
        // State values that StockPickingState.get maps to null are skipped; a null states list
        // adds no states to the filter.
        if (group.getStates() != null) {
            for (String value : group.getStates()) {
                StockPickingState state = StockPickingState.get(value);
                if (state != null) {
                    pickingFilter.addOneState(state);
                }
            }
        }
        return pickingFilter;
    }

    public StockPickingFilter getWarehouseOperationsFilter() {
        return mWarehouseOperationsFilter;
    }

    public StockPickingFilter getBatchPickingFilter() {
        return mBatchPickingFilter;
    }

    public StockPickingFilter getClusterPickingFilter() {
        return mClusterPickingFilter;
    }

    public StockPickingFilter getWavePickingFilter() {
        return mWavePickingFilter;
    }
}
