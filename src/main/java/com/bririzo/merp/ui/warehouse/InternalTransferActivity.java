package com.bririzo.merp.ui.warehouse;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.warehouse.util.StockPickingCode;

import java.util.Arrays;
import java.util.List;

/**
 * Internal transfer: moves a product (lot, quantity) from a scanned location to another one with an internal operation type, done and validated at once.
 */
public class InternalTransferActivity extends BaseInstantMoveActivity {

    @Override
    protected int getTitleRes() {
        return R.string.internal_transfer_main_menu;
    }

    @Override
    protected boolean isPackageMove() {
        return false;
    }

    @Override
    protected List<StockPickingCode> getAllowedTypeCodes() {
        return Arrays.asList(StockPickingCode.INTERNAL);
    }
}
