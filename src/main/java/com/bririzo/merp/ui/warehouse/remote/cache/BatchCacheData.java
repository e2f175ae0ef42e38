package com.bririzo.merp.ui.warehouse.remote.cache;

import com.bririzo.merp.ui.warehouse.model.PackOperation;
import com.bririzo.merp.ui.warehouse.model.StockPicking;
import com.bririzo.merp.ui.warehouse.model.StockPickingWave;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a batch/wave walk knows of its batch while one of its lines is processed on the transfer
 * screen: the batch, its transfers and the lines still to do.
 */
public class BatchCacheData implements Serializable {
    private final StockPickingWave mWave;
    private final List<StockPicking> mPickings;
    private final List<PackOperation> mPackOperations;

    public BatchCacheData(StockPickingWave wave, List<StockPicking> pickings, List<PackOperation> packOperations) {
        mWave = wave;
        mPickings = pickings == null ? new ArrayList<>() : new ArrayList<>(pickings);
        mPackOperations = packOperations == null ? new ArrayList<>() : new ArrayList<>(packOperations);
    }

    public StockPickingWave getWave() {
        return mWave;
    }

    public List<StockPicking> getPickings() {
        return mPickings;
    }

    public List<PackOperation> getPackOperations() {
        return mPackOperations;
    }
}
