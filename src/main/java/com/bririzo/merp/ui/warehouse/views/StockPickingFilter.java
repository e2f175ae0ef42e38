package com.bririzo.merp.ui.warehouse.views;

import com.bririzo.merp.ui.warehouse.model.StockPickingType;
import com.bririzo.merp.ui.warehouse.util.StockPickingState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Which pickings a list shows: the chosen operation types and states. Stored as JSON by
 * ErpPreference (plain Gson), so it only holds plain values: type ids as numbers and the states.
 */
public class StockPickingFilter {

    private List<Long> mPickingTypeIds = new ArrayList<>();
    private List<StockPickingState> mStates = new ArrayList<>();

    /**
     * An empty filter; used by Gson.
     */
    public StockPickingFilter() {
    }

    /**
     * A filter showing the given operation types in any state.
     */
    public StockPickingFilter(List<StockPickingType> pickingTypes) {
        if (pickingTypes != null) {
            for (StockPickingType type : pickingTypes) {
                setSelected(type, true);
            }
        }
    }

    /**
     * Adds a state to the shown states.
     */
    public void addOneState(StockPickingState state) {
        if (state != null && !getStates().contains(state)) {
            getStates().add(state);
        }
    }

    public void removeState(StockPickingState state) {
        getStates().remove(state);
    }

    public boolean hasState(StockPickingState state) {
        return getStates().contains(state);
    }

    public List<StockPickingState> getStates() {
        if (mStates == null) {
            mStates = new ArrayList<>();
        }
        return mStates;
    }

    public void setStates(Collection<StockPickingState> states) {
        mStates = states == null ? new ArrayList<>() : new ArrayList<>(states);
    }

    public List<Long> getPickingTypeIds() {
        if (mPickingTypeIds == null) {
            mPickingTypeIds = new ArrayList<>();
        }
        return mPickingTypeIds;
    }

    /**
     * @return true when the operation type is chosen
     */
    public boolean isSelected(StockPickingType type) {
        return type != null && type.getId() != null && getPickingTypeIds().contains(type.getId().longValue());
    }

    public void setSelected(StockPickingType type, boolean selected) {
        if (type == null || type.getId() == null) return;
        Long id = type.getId().longValue();
        if (selected && !getPickingTypeIds().contains(id)) {
            getPickingTypeIds().add(id);
        } else if (!selected) {
            getPickingTypeIds().remove(id);
        }
    }

    /**
     * Builds the stock.picking domain terms of this filter. Chosen types that are not among the
     * given (currently known) types are left out; when none of the chosen types is known, or no
     * type is chosen, types are not restricted. No chosen state means any state.
     *
     * @param pickingTypes the operation types known now; may be null or empty
     * @return the terms, to be ANDed with other terms
     */
    public Collection<Object> getDomain(List<StockPickingType> pickingTypes) {
        List<Object> domain = new ArrayList<>();

        List<Object> typeIds = new ArrayList<>();
        if (pickingTypes == null || pickingTypes.isEmpty()) {
            typeIds.addAll(getPickingTypeIds());
        } else {
            for (StockPickingType type : pickingTypes) {
                if (isSelected(type)) {
                    typeIds.add(type.getId().longValue());
                }
            }
        }
        if (!typeIds.isEmpty()) {
            domain.add(new Object[]{"picking_type_id", "in", typeIds});
        }

        List<Object> states = new ArrayList<>();
        for (StockPickingState state : getStates()) {
            states.add(state.getValue());
        }
        if (!states.isEmpty()) {
            domain.add(new Object[]{"state", "in", states});
        }
        return domain;
    }
}
