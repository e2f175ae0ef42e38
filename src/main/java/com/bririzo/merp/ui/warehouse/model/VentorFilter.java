package com.bririzo.merp.ui.warehouse.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The filter settings of the warehouse lists in their JSON form: one group per list (warehouse
 * operations, batch, cluster and wave picking). Each group names operation types (by id or by
 * type code) and picking states. ErpPreference reads it and turns it into
 * {@link VentorFilterSettings} with the operation types the server has.
 */
public class VentorFilter implements Serializable {

    @SerializedName("warehouse_operations_filters")
    private Group mWarehouseOperationsFilters;
    @SerializedName("batch_picking_filter")
    private Group mBatchPickingFilter;
    @SerializedName("cluster_picking_filter")
    private Group mClusterPickingFilter;
    @SerializedName("wave_picking_filter")
    private Group mWavePickingFilter;

    public Group getWarehouseOperationsFilters() {
        return mWarehouseOperationsFilters;
    }

    public Group getBatchPickingFilter() {
        return mBatchPickingFilter;
    }

    public Group getClusterPickingFilter() {
        return mClusterPickingFilter;
    }

    public Group getWavePickingFilter() {
        return mWavePickingFilter;
    }

    /**
     * The filter of one list. Empty or missing lists mean "no restriction".
     */
    public static class Group implements Serializable {
        @SerializedName("picking_type_ids")
        private List<Long> mPickingTypeIds;
        @SerializedName("picking_type_codes")
        private List<String> mPickingTypeCodes;
        @SerializedName("states")
        private List<String> mStates;

        /**
         * @return ids of the chosen stock.picking.type records, or null
         */
        public List<Long> getPickingTypeIds() {
            return mPickingTypeIds;
        }

        /**
         * @return chosen type codes (incoming, outgoing, internal, ...), or null
         */
        public List<String> getPickingTypeCodes() {
            return mPickingTypeCodes;
        }

        /**
         * @return chosen picking states (server values), or null
         */
        public List<String> getStates() {
            return mStates;
        }
    }
}
