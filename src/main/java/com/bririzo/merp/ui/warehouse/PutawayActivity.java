package com.bririzo.merp.ui.warehouse;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.warehouse.util.StockPickingCode;

import java.util.Arrays;
import java.util.List;

/**
 * Putaway: puts received products away from the source location of the chosen internal operation type (the input location) to a scanned storage location, done and validated at once.
 */
public class PutawayActivity extends BaseInstantMoveActivity {

    @Override
    protected int getTitleRes() {
        return R.string.title_putaway;
    }

    @Override
    protected boolean isPackageMove() {
        return false;
    }

    @Override
    protected List<StockPickingCode> getAllowedTypeCodes() {
        return Arrays.asList(StockPickingCode.INTERNAL);
    }

    @Override
    protected boolean isSourceFromType() {
        return true;
    }
}
