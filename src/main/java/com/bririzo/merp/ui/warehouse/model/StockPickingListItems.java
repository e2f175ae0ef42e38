package com.bririzo.merp.ui.warehouse.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The pickings of a list screen together with their operation types, as loaded with a picking's
 * details.
 */
public class StockPickingListItems implements Serializable {
    private final List<StockPicking> mPickings;
    private final List<StockPickingType> mPickingTypes;

    public StockPickingListItems(List<StockPicking> pickings, List<StockPickingType> pickingTypes) {
        mPickings = pickings != null ? pickings : new ArrayList<>();
        mPickingTypes = pickingTypes != null ? pickingTypes : new ArrayList<>();
    }

    public List<StockPicking> getPickings() {
        return mPickings;
    }

    public List<StockPickingType> getPickingTypes() {
        return mPickingTypes;
    }
}
