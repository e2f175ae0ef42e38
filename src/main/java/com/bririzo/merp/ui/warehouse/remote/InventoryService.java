package com.bririzo.merp.ui.warehouse.remote;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.warehouse.OneLocationInventoriesActivity;
import com.bririzo.merp.ui.warehouse.model.Inventory;

import java.util.Collection;
import java.util.Collections;

/**
 * The buttons of an inventory adjustment (stock.inventory, servers before 15): start, validate,
 * cancel and back to draft; from 15, applying the counted quantities of quants. Each runs the
 * button method on the server; the completion action, if any, runs on the main thread once the
 * server has done it. Server errors are shown by the reply handler.
 */
public final class InventoryService {

    private static final String BUTTON_START = "prepare_inventory";
    private static final String BUTTON_START_V11 = "action_start";
    private static final String BUTTON_VALIDATE = "action_done";
    private static final String BUTTON_VALIDATE_V12 = "action_validate";
    private static final String BUTTON_CANCEL = "action_cancel_inventory";
    private static final String BUTTON_CANCEL_TO_DRAFT = "action_cancel_draft";
    private static final String MODEL_QUANT = "stock.quant";
    private static final String BUTTON_APPLY_QUANTS = "action_apply_inventory";

    private InventoryService() {
    }

    /**
     * Starts counting: the server fills the lines of a draft inventory ("In progress").
     */
    public static void startInventory(Activity activity, Inventory inventory, @Nullable Runnable onDone) {
        String method = ErpService.getInstance().isV11AndHigher() ? BUTTON_START_V11 : BUTTON_START;
        // Without a callback the details screen shows the started inventory with its lines.
        callButton(activity, inventory, method, onDone != null || !(activity instanceof OneLocationInventoriesActivity) ? onDone
                : ((OneLocationInventoriesActivity) activity)::reloadInventory);
    }

    /**
     * Validates the counted quantities: the server moves the differences and marks it done.
     */
    public static void validateInventory(Activity activity, Inventory inventory, @Nullable Runnable onDone) {
        String method = ErpService.getInstance().isV12AndHigher() ? BUTTON_VALIDATE_V12 : BUTTON_VALIDATE;
        callButton(activity, inventory, method, onDone);
    }

    /**
     * Cancels an inventory in progress.
     */
    public static void cancelInventory(Activity activity, Inventory inventory, @Nullable Runnable onDone) {
        callButton(activity, inventory, BUTTON_CANCEL, onDone);
    }

    /**
     * Puts an inventory back to draft (its counted lines are dropped).
     */
    public static void cancelToDraftInventory(Activity activity, Inventory inventory, @Nullable Runnable onDone) {
        callButton(activity, inventory, BUTTON_CANCEL_TO_DRAFT, onDone);
    }

    /**
     * Applies the counted quantities of the quants (servers 15 and later): the server sets their
     * quantity on hand to the count.
     */
    public static void applyQuants(Activity activity, Collection<ErpId> quants, @Nullable Runnable onDone) {
        callButton(activity, MODEL_QUANT, quants, BUTTON_APPLY_QUANTS, onDone);
    }

    private static void callButton(Activity activity, Inventory inventory, String method, @Nullable Runnable onDone) {
        callButton(activity, Inventory.MODEL, Collections.singletonList(inventory.getId()), method, onDone);
    }

    private static void callButton(Activity activity, String model, Collection<ErpId> ids, String method, @Nullable Runnable onDone) {
        ErpService.getInstance().getDataService().callButton(model, ids, method, null,
                new JsonResponseHandler<ErpGenericResponse<BaseAction>>() {
                    @Override
                    public void onSuccess(ErpGenericResponse<BaseAction> response) {
                        if (onDone != null) {
                            activity.runOnUiThread(onDone);
                        }
                    }
                });
    }
}
