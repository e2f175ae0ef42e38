package com.bririzo.merp.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.warehouse.model.StockPicking;

import java.util.Collections;

/**
 * Customer actions of the packing screen: the number of packages of a transfer and reserving
 * (assigning) the transfer's stock.
 */
public class SantKamHelper {

    private static final String FIELD_NUMBER_OF_PACKAGES = "number_of_packages";

    private final Activity mActivity;
    private final StockPicking mPicking;

    public SantKamHelper(Activity activity, StockPicking picking) {
        mActivity = activity;
        mPicking = picking;
    }

    /**
     * Asks for the number of packages and writes it on the transfer; onDone runs after the write.
     */
    public void setNumberOfPackages(Runnable onDone) {
        if (mPicking == null) {
            return;
        }
        final EditText input = new EditText(mActivity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        int current = mPicking.getIntegerValue(FIELD_NUMBER_OF_PACKAGES);
        if (current > 0) {
            input.setText(String.valueOf(current));
            input.selectAll();
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.number_of_packages)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    Integer packages = ValueHelper.dataToInt(input.getText().toString().trim());
                    if (packages == null || packages < 0) {
                        DialogUtil.showWrongToast(mActivity, mActivity.getString(R.string.please_input_correct_qty));
                        return;
                    }
                    ErpRecord values = new ErpRecord();
                    values.put(FIELD_NUMBER_OF_PACKAGES, packages);
                    ProgressDialog progress = DialogUtil.showProgress(R.string.progress_loading, mActivity);
                    ErpService.getInstance().getDataService().updateModel(values, mPicking.getId(), "stock.picking",
                            new JsonResponseHandler<ErpBooleanResponse>() {
                                @Override
                                public void onSuccess(ErpBooleanResponse response) {
                                    mPicking.put(FIELD_NUMBER_OF_PACKAGES, packages);
                                    if (onDone != null) {
                                        onDone.run();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    DialogUtil.hideDialog(progress);
                                }
                            });
                })
                .show();
    }

    /**
     * Reserves the stock of the transfer ("Check availability"); onDone runs once the server
     * answered.
     */
    public void assignPackOperation(Runnable onDone) {
        if (mPicking == null) {
            return;
        }
        ProgressDialog progress = DialogUtil.showProgress(R.string.progress_loading, mActivity);
        ErpService.getInstance().getDataService().callButton("stock.picking", Collections.singletonList(mPicking.getId()),
                "action_assign", null, new JsonResponseHandler<ErpGenericResponse<BaseAction>>() {
                    @Override
                    public void onSuccess(ErpGenericResponse<BaseAction> response) {
                        if (onDone != null) {
                            onDone.run();
                        }
                    }

                    @Override
                    public void onFinish() {
                        DialogUtil.hideDialog(progress);
                    }
                }, true);
    }
}
