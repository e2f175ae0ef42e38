package com.bririzo.merp.ui.warehouse;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.warehouse.util.StockPickingCode;

import java.util.Arrays;
import java.util.List;

/**
 * Pallet transfers: moves a whole scanned package (pallet) from its location to a scanned destination with an internal operation type, done and validated at once.
 */
public class PalletTransfersActivity extends BaseInstantMoveActivity {

    @Override
    protected int getTitleRes() {
        return R.string.title_pallet_transfers;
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
