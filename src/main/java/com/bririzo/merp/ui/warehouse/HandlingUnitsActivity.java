package com.bririzo.merp.ui.warehouse;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.warehouse.util.StockPickingCode;

import java.util.Arrays;
import java.util.List;

/**
 * Handling units: moves a handling unit (a package with its content) to a scanned location with an internal operation type, done and validated at once.
 */
public class HandlingUnitsActivity extends BaseInstantMoveActivity {

    @Override
    protected int getTitleRes() {
        return R.string.title_handling_units;
    }

    @Override
    protected boolean isPackageMove() {
        return true;
    }

    @Override
    protected List<StockPickingCode> getAllowedTypeCodes() {
        return Arrays.asList(StockPickingCode.INTERNAL);
    }
}
