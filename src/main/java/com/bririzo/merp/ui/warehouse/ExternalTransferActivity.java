package com.bririzo.merp.ui.warehouse;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.warehouse.util.StockPickingCode;

import java.util.Arrays;
import java.util.List;

/**
 * External transfer: moves a product (lot, quantity) between a scanned location and a location outside the warehouse with a receipt or delivery operation type, done and validated at once.
 */
public class ExternalTransferActivity extends BaseInstantMoveActivity {

    @Override
    protected int getTitleRes() {
        return R.string.external_transfer_main_menu;
    }

    @Override
    protected boolean isPackageMove() {
        return false;
    }

    @Override
    protected List<StockPickingCode> getAllowedTypeCodes() {
        return Arrays.asList(StockPickingCode.INCOMING, StockPickingCode.OUTGOING);
    }
}
