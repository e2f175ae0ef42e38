/*
 * Handles the reply to a form-data request made for a stock picking. On success it copies the
 * shipping partner of the first returned sale order into the picking and gives the picking to the
 * packing fragment. It then loads the picking's pack operations, fills the adapter, hides the
 * dialog and runs the optional callback. On failure it only hides the progress dialog.
 */
package com.bririzo.merp.ui.warehouse.framents;

import android.app.ProgressDialog;

import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.warehouse.model.SaleOrder;
import com.bririzo.merp.ui.warehouse.model.StockPicking;
import com.bririzo.merp.util.ValueHelper;

class PackingPickingResponseHandler extends JsonResponseHandler<FormDataResponse> {

    final PackingFragment packingFragment;
    final StockPicking stockPicking;
    final Runnable onFinish;
    final ProgressDialog progressDialog;

    PackingPickingResponseHandler(PackingFragment packingFragment, StockPicking stockPicking, Runnable onFinish, ProgressDialog progressDialog) {
        this.packingFragment = packingFragment;
        this.stockPicking = stockPicking;
        this.onFinish = onFinish;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onSuccess(FormDataResponse response) {
        // An empty result leaves partner_shipping_id unchanged, and only the first order is read.
        if (!ValueHelper.isEmpty(response.getResult())) {
            SaleOrder order = new SaleOrder(response.getResult().get(0));
            this.stockPicking.put("partner_shipping_id", order.getPartnerShippingId());
        }
        this.packingFragment.setPackData(stockPicking);
        // The progress dialog is passed on so that it can be used while the pack operations load.
        this.packingFragment.loadPackOperationsWithDialog(stockPicking.getId(), (packItems, dialog) -> {
                    this.packingFragment.setAdapter(packItems);
                    DialogUtil.hideDialog(dialog);
                    if (onFinish != null) onFinish.run();
                },
                progressDialog);
    }

    @Override
    public void onFail(ErpBaseResponse response) {
        // onFinish is not run here.
        DialogUtil.hideDialog(progressDialog);
    }
}
