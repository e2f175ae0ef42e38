package com.bririzo.merp.ui.warehouse.remote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bririzo.merp.R;
import com.bririzo.merp.emdk.MerpEMDKProvider;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.model.action.window.WindowAction;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.ErpSession;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.ResponseHandlerDecorator;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.ErpNewRecordResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpAction;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.warehouse.WarehouseOperationsActivity;
import com.bririzo.merp.ui.warehouse.WarehouseOperationsEMDKActivity;
import com.bririzo.merp.ui.warehouse.framents.QualityCheckDialogFragment;
import com.bririzo.merp.ui.warehouse.model.ProductPackaging;
import com.bririzo.merp.ui.warehouse.model.StockPackageLevel;
import com.bririzo.merp.ui.warehouse.model.StockPicking;
import com.bririzo.merp.ui.warehouse.model.StockPickingType;
import com.bririzo.merp.ui.warehouse.model.StockPickingWave;
import com.bririzo.merp.ui.warehouse.util.WHTransferSettings;
import com.bririzo.merp.util.ErpPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The warehouse screens' server calls that are more than one plain read: operation types,
 * packagings, put in pack and unpack, validating a transfer with the wizards the server answers
 * with, and taking over a batch/wave.
 */
public class WarehouseService {

    private static final String MODEL_PICKING = "stock.picking";
    private static final String MODEL_PICKING_TYPE = "stock.picking.type";
    private static final String WIZARD_IMMEDIATE_TRANSFER = "stock.immediate.transfer";
    private static final String WIZARD_BACKORDER = "stock.backorder.confirmation";
    private static final String WIZARD_OVERPROCESSED = "stock.overprocessed.transfer";
    private static final String WIZARD_DELIVERY_PACKAGE = "choose.delivery.package";
    private static final String WIZARD_QUALITY_CHECK = "quality.check.wizard";
    private static final String MODEL_QUALITY_CHECK = "quality.check";

    private static WarehouseService sInstance;

    /**
     * @return the shared service
     */
    public static synchronized WarehouseService shared() {
        if (sInstance == null) {
            sInstance = new WarehouseService();
        }
        return sInstance;
    }

    /**
     * @return the intent of the warehouse operations screen; on Zebra devices the variant that
     * drives the EMDK scanner
     */
    public static Intent createWarehouseOperationsActivity(Context context) {
        Class<?> screen = MerpEMDKProvider.isEMDKSupported()
                ? WarehouseOperationsEMDKActivity.class : WarehouseOperationsActivity.class;
        return new Intent(context, screen);
    }

    private ErpDataService ds() {
        return ErpService.getInstance().getDataService();
    }

    //region Reads

    /**
     * Reads every operation type (stock.picking.type) the user may see. From version 13 the
     * types are limited to the companies allowed in the session.
     *
     * @param async false to run the call before this method returns
     */
    public void loadStockTypes(JsonResponseHandler<ErpDataResponse> handler, boolean async) {
        List<Object> domain = new ArrayList<>();
        ErpSession session = ErpService.getInstance().getSession();
        List<ErpId> companies = session != null ? session.getAllowedCompaniesIds() : null;
        if (ErpService.getInstance().isV13AndHigher() && companies != null && !companies.isEmpty()) {
            domain.add(new Object[]{"company_id", "in", companies});
        }
        ds().loadData(MODEL_PICKING_TYPE, StockPickingType.fields(StockPickingType.getFields()), null, domain,
                ErpPageController.unlimitedUnsorted(), handler, async);
    }

    /**
     * Searches the delivery packagings (product.packaging, package types from version 16)
     * matching a domain.
     */
    public void loadPackagings(Object[] domain, JsonResponseHandler<ErpDataResponse> handler, boolean async) {
        ds().loadData(ProductPackaging.getModelForDeliveryPackage(), null, null,
                domain != null ? Arrays.asList(domain) : new ArrayList<>(),
                ErpPageController.unlimitedUnsorted(), handler, async);
    }

    //endregion

    //region Actions

    /**
     * Calls a method without arguments on one record ({@code call_kw model.method([id])}), e.g.
     * "action_assign".
     */
    public void performAction(String model, ErpId id, String method, JsonResponseHandler<ErpBaseResponse> handler,
                              boolean async) {
        List<Object> args = new ArrayList<>();
        args.add(Collections.singletonList(id));
        ds().callKW(model, method, args, new HashMap<String, Object>(),
                new ResponseHandlerDecorator<>(handler, ErpBaseResponse.class), async);
    }

    /**
     * Makes the server (re)build the operations of a picking. Up to version 10 this is
     * do_prepare_partial (the pack operations); from 11 the move lines come from reserving,
     * action_assign. With checkAvailability the reservation is run on every version.
     *
     * @param async false to run the call before this method returns
     */
    public void recomputePackOperations(ErpId pickingId, JsonResponseHandler<ErpBaseResponse> handler,
                                        boolean async, boolean checkAvailability) {
        String method = checkAvailability || ErpService.getInstance().isV11AndHigher()
                ? "action_assign" : "do_prepare_partial";
        performAction(MODEL_PICKING, pickingId, method, handler, async);
    }

    /**
     * Puts the done items of a picking into a new package. When a packaging is given and the
     * server asks for a delivery package, the packaging is chosen in that wizard.
     *
     * @see #putInPack(Activity, ErpId, ProductPackaging, boolean, boolean, ProgressDialog, Runnable, Runnable)
     */
    public void putInPack(Activity activity, ErpId pickingId, ProductPackaging packaging, boolean pickingNotDone,
                          ProgressDialog dialog, Runnable onOk) {
        putInPack(activity, pickingId, packaging, pickingNotDone, false, dialog, onOk, null);
    }

    /**
     * Puts the done items of a picking into a new package.
     *
     * @param pickingNotDone false for a done picking, which cannot be packed any more
     * @param addOperations  true to first set the done quantity of every unpacked line that has
     *                       none to its reserved quantity, so all items go into the package
     * @param dialog         progress shown meanwhile; hidden on failure
     * @param onFail         run on failure; may be null
     */
    public void putInPack(Activity activity, ErpId pickingId, ProductPackaging packaging, boolean pickingNotDone,
                          boolean addOperations, ProgressDialog dialog, Runnable onOk, Runnable onFail) {
        final Runnable fail = () -> {
            DialogUtil.hideDialog(dialog);
            if (onFail != null) onFail.run();
        };
        if (!pickingNotDone) {
            Toast.makeText(activity, R.string.wh_put_in_pack_picking_done, Toast.LENGTH_LONG).show();
            fail.run();
            return;
        }
        Runnable pack = () -> ds().callButton(MODEL_PICKING, Collections.singletonList(pickingId), putInPackMethod(),
                null, new FailHandler<ErpGenericResponse<BaseAction>>(fail) {
                    @Override
                    public void onSuccess(ErpGenericResponse<BaseAction> response) {
                        BaseAction action = response.result;
                        if (WIZARD_DELIVERY_PACKAGE.equals(resourceModel(action))) {
                            chooseDeliveryPackage((ErpAction) action, pickingId, packaging, onOk, fail);
                        } else {
                            onOk.run();
                        }
                    }
                });
        if (addOperations) {
            fillDoneQuantities(pickingId, pack, fail);
        } else {
            pack.run();
        }
    }

    private static String putInPackMethod() {
        if (ErpService.getInstance().isV12AndHigher()) return "action_put_in_pack";
        return "put_in_pack";
    }

    /**
     * Fills the delivery package wizard with the packaging and runs it.
     */
    private void chooseDeliveryPackage(ErpAction action, ErpId pickingId, ProductPackaging packaging,
                                       Runnable onOk, Runnable onFail) {
        HashMap<String, Object> context = actionContext(action);
        ErpRecord values = new ErpRecord();
        values.put("picking_id", pickingId);
        if (packaging != null) {
            values.put(ErpService.getInstance().getMajorVersion() >= 16
                    ? "delivery_package_type_id" : "delivery_packaging_id", packaging.getId());
        }
        ds().createModel(values, WIZARD_DELIVERY_PACKAGE, context, new FailHandler<ErpNewRecordResponse>(onFail) {
            @Override
            public void onSuccess(ErpNewRecordResponse response) {
                ds().callButton(WIZARD_DELIVERY_PACKAGE, Collections.singletonList(response.getResult()),
                        "action_put_in_pack", context, new FailHandler<ErpGenericResponse<BaseAction>>(onFail) {
                            @Override
                            public void onSuccess(ErpGenericResponse<BaseAction> reply) {
                                onOk.run();
                            }
                        });
            }
        });
    }

    /**
     * Sets the done quantity of the unpacked lines of a picking that have none to their reserved
     * quantity (from version 17: marks them picked), then runs next.
     */
    private void fillDoneQuantities(ErpId pickingId, Runnable next, Runnable onFail) {
        final boolean v11 = ErpService.getInstance().isV11AndHigher();
        final boolean v17 = ErpService.getInstance().isV17();
        final String model = v11 ? "stock.move.line" : "stock.pack.operation";
        final String doneField = v17 ? "quantity" : "qty_done";
        final String reservedField = v11 && !v17 ? "product_uom_qty" : v17 ? "quantity" : "product_qty";
        List<Object> domain = new ArrayList<>();
        domain.add(new Object[]{"picking_id", "=", pickingId});
        domain.add(new Object[]{"result_package_id", "=", false});
        String[] fields = v17 ? new String[]{"id", doneField, "picked"} : new String[]{"id", doneField, reservedField};
        ds().loadData(model, ErpRecord.fields(fields), null, domain, ErpPageController.unlimitedUnsorted(),
                new FailHandler<ErpDataResponse>(onFail) {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        List<ErpRecord> toWrite = new ArrayList<>();
                        for (ErpRecord line : response.getResult().getRecords()) {
                            if (v17 ? !Boolean.TRUE.equals(line.get("picked")) : number(line.get(doneField)) <= 0) {
                                toWrite.add(line);
                            }
                        }
                        writeNext(toWrite, 0);
                    }

                    private void writeNext(List<ErpRecord> lines, int index) {
                        if (index >= lines.size()) {
                            next.run();
                            return;
                        }
                        ErpRecord line = lines.get(index);
                        ErpRecord values = new ErpRecord();
                        if (v17) {
                            values.put("picked", true);
                        } else {
                            values.put(doneField, number(line.get(reservedField)));
                        }
                        ds().updateModel(values, line.getId(), model, new FailHandler<ErpBooleanResponse>(onFail) {
                            @Override
                            public void onSuccess(ErpBooleanResponse reply) {
                                writeNext(lines, index + 1);
                            }
                        });
                    }
                });
    }

    /**
     * Takes the items of a picking out of the package they were put in: the picking's lines
     * whose destination package is the package level's package lose it, then onDone runs.
     */
    public void unpackPackage(StockPackageLevel packageLevel, Runnable onDone) {
        ErpIdPair pack = packageLevel != null ? packageLevel.getPackage() : null;
        ErpIdPair picking = packageLevel != null ? packageLevel.getPicking() : null;
        if (packageLevel == null || packageLevel.getId() == null) {
            return;
        }
        final String model = ErpService.getInstance().isV11AndHigher() ? "stock.move.line" : "stock.pack.operation";
        List<Object> domain = new ArrayList<>();
        if (picking != null && picking.getKey() != null) {
            domain.add(new Object[]{"picking_id", "=", picking.getKey()});
        }
        // The packing screen reads its package levels with their ids only: their lines are found
        // by the level when its package is not known.
        if (pack != null && pack.getKey() != null) {
            domain.add(new Object[]{"result_package_id", "=", pack.getKey()});
        } else {
            domain.add(new Object[]{"package_level_id", "=", packageLevel.getId()});
        }
        ds().loadData(model, ErpRecord.fields(new String[]{"id"}), null, domain, ErpPageController.unlimitedUnsorted(),
                new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        List<ErpId> ids = new ArrayList<>();
                        for (ErpRecord line : response.getResult().getRecords()) {
                            ids.add(line.getId());
                        }
                        if (ids.isEmpty()) {
                            onDone.run();
                            return;
                        }
                        List<Object> args = new ArrayList<>();
                        args.add(ids);
                        HashMap<String, Object> values = new HashMap<>();
                        values.put("result_package_id", false);
                        args.add(values);
                        ds().callKW(model, "write", args, new HashMap<String, Object>(),
                                new ResponseHandlerDecorator<>(new JsonResponseHandler<ErpBaseResponse>() {
                                    @Override
                                    public void onSuccess(ErpBaseResponse reply) {
                                        onDone.run();
                                    }
                                }, ErpBaseResponse.class), true);
                    }
                });
    }

    //endregion

    //region Validation

    /**
     * Validates a picking with a progress dialog of its own; the server's wizards are answered
     * as in {@link #getValidateTransferHandler}.
     *
     * @param settings the transfer settings of the caller's list (the caller has checked them)
     * @param onDone   run when the picking is validated
     * @param onOther  run when validation stops (refused by the user or the server)
     */
    public void validateTransferStatus(Activity activity, StockPicking picking, WHTransferSettings settings,
                                       Runnable onDone, Runnable onOther) {
        ProgressDialog dialog = DialogUtil.showProgress(R.string.wh_validating_transfer, activity);
        validateTransferStatus(activity, picking, dialog, onDone, onOther);
    }

    /**
     * Validates a picking ({@code button_validate}; do_new_transfer on 9 and 10, do_transfer on
     * 8) and answers the wizards the server returns.
     *
     * @param dialog progress shown meanwhile; hidden when done
     */
    public void validateTransferStatus(Activity activity, StockPicking picking, ProgressDialog dialog,
                                       Runnable onOk, Runnable onFail) {
        validate(activity, picking.getId(), getValidateTransferHandler(activity, onOk, onFail, dialog, null));
    }

    /**
     * Validates a picking. Before 15 the server refuses a picking whose quality checks are still
     * to do, so where the quality modules are installed check_quality comes first: its action
     * (the first check to do) goes to handler, which opens the checks; no action means none is
     * left.
     */
    private void validate(Activity activity, ErpId pickingId, JsonResponseHandler<ErpGenericResponse<BaseAction>> handler) {
        List<ErpId> ids = Collections.singletonList(pickingId);
        if (ErpService.getInstance().isV15AndHigher() || !ErpPreference.getIsQualityChecksAvailable(activity)) {
            ds().callButton(MODEL_PICKING, ids, validateMethod(), null, handler);
            return;
        }
        HashMap<String, Object> context = new HashMap<>();
        context.put("button_validate_picking_ids", ids);
        ds().callButton(MODEL_PICKING, ids, "check_quality", context, new JsonResponseHandler<ErpGenericResponse<BaseAction>>() {
            @Override
            public void onSuccess(ErpGenericResponse<BaseAction> response) {
                if (resourceModel(response.result) == null) {
                    ds().callButton(MODEL_PICKING, ids, validateMethod(), null, handler);
                } else {
                    handler.onSuccess(response);
                }
            }

            @Override
            public void onFail(ErpBaseResponse response) {
                handler.onFail(response);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                handler.onFailure(error, content);
            }
        });
    }

    private static String validateMethod() {
        ErpService service = ErpService.getInstance();
        if (service.isV11AndHigher()) return "button_validate";
        if (service.isV9AndHigher()) return "do_new_transfer";
        return "do_transfer";
    }

    /**
     * A handler for the reply of a validate call. The reply is either nothing (validated) or an
     * action opening a wizard, which is answered here: an immediate transfer is confirmed, an
     * over-processed transfer and a backorder are asked for, and the wizard's own reply is
     * handled the same way until nothing is left.
     *
     * @param onOk     run when the transfer is validated
     * @param onCancel run when the user or the server stops it
     * @param dialog   progress dialog to hide at the end; may be null
     * @param settings settings of the caller's list; not needed by the questions asked here
     */
    public JsonResponseHandler<ErpGenericResponse<BaseAction>> getValidateTransferHandler(
            Activity activity, Runnable onOk, Runnable onCancel, ProgressDialog dialog, Object settings) {
        final Runnable ok = () -> {
            DialogUtil.hideDialog(dialog);
            if (onOk != null) onOk.run();
        };
        final Runnable cancel = () -> {
            DialogUtil.hideDialog(dialog);
            if (onCancel != null) onCancel.run();
        };
        return new FailHandler<ErpGenericResponse<BaseAction>>(cancel) {
            @Override
            public void onSuccess(ErpGenericResponse<BaseAction> response) {
                BaseAction action = response != null ? response.result : null;
                String wizard = resourceModel(action);
                if (wizard == null) {
                    ok.run();
                } else if (WIZARD_IMMEDIATE_TRANSFER.equals(wizard)) {
                    runWizard((ErpAction) action, "process", this, cancel);
                } else if (WIZARD_OVERPROCESSED.equals(wizard)) {
                    DialogUtil.confirmDialog(activity)
                            .setTitle(R.string.wh_validate_title)
                            .setMessage(R.string.wh_overprocessed_message)
                            .setOkAction(R.string.wh_answer_yes, () -> runWizard((ErpAction) action, "action_confirm", this, cancel))
                            .setNegativeAction(R.string.wh_answer_no, cancel)
                            .show();
                } else if (WIZARD_BACKORDER.equals(wizard)) {
                    DialogUtil.confirmDialog(activity)
                            .setTitle(R.string.wh_validate_title)
                            .setMessage(R.string.wh_backorder_message)
                            .setOkAction(R.string.wh_backorder_create, () -> runWizard((ErpAction) action, "process", this, cancel))
                            .setNegativeAction(R.string.wh_backorder_no, () -> runWizard((ErpAction) action,
                                    ErpService.getInstance().isV9AndHigher() ? "process_cancel_backorder" : "process", this, cancel))
                            .show();
                } else if ((WIZARD_QUALITY_CHECK.equals(wizard) || MODEL_QUALITY_CHECK.equals(wizard))
                        && activity instanceof FragmentActivity) {
                    openQualityChecks((FragmentActivity) activity, (ErpAction) action, dialog, this, cancel);
                } else {
                    // Any other window (e.g. a form the app does not handle): the picking is
                    // not validated yet.
                    cancel.run();
                }
            }
        };
    }

    /**
     * Opens the quality checks of the picking the server is validating (button_validate_picking_ids
     * of the action's context); once they are done the picking is validated again and the reply
     * goes to handler.
     */
    private void openQualityChecks(FragmentActivity activity, ErpAction action, ProgressDialog dialog,
                                   JsonResponseHandler<ErpGenericResponse<BaseAction>> handler, Runnable onCancel) {
        Object ids = actionContext(action).get("button_validate_picking_ids");
        if (!(ids instanceof List) || ((List<?>) ids).isEmpty()) {
            onCancel.run();
            return;
        }
        ErpId pickingId = ErpId.erpIdWithData(((List<?>) ids).get(0));
        DialogUtil.hideDialog(dialog);
        QualityCheckDialogFragment checks = QualityCheckDialogFragment.newInstance(pickingId);
        checks.setCallback(new QualityCheckDialogFragment.CalbackListener() {
            @Override
            public void onCancelAction() {
                onCancel.run();
            }

            @Override
            public void onUpdatePicking(boolean validate) {
                validate(activity, pickingId, handler);
            }

            @Override
            public void onFail() {
                validate(activity, pickingId, handler);
            }
        });
        checks.show(activity.getSupportFragmentManager(), QualityCheckDialogFragment.class.getSimpleName());
    }

    /**
     * Runs a button of the wizard an action opens: the wizard the server made (res_id) or a new
     * one made with the action's context. The reply goes to handler.
     */
    private void runWizard(ErpAction action, String method, JsonResponseHandler<ErpGenericResponse<BaseAction>> handler,
                           Runnable onFail) {
        final String model = action.getResourceModel();
        final HashMap<String, Object> context = actionContext(action);
        ErpId resId = action instanceof WindowAction ? ((WindowAction) action).getResId() : null;
        if (resId != null && !resId.isEmptyId()) {
            ds().callButton(model, Collections.singletonList(resId), method, context, handler);
            return;
        }
        ds().createModel(new ErpRecord(), model, context, new FailHandler<ErpNewRecordResponse>(onFail) {
            @Override
            public void onSuccess(ErpNewRecordResponse response) {
                ds().callButton(model, Collections.singletonList(response.getResult()), method, context, handler);
            }
        });
    }

    //endregion

    //region Batch / wave user

    /**
     * Runs onDone once the current user is the responsible of the batch/wave.
     *
     * @see #assignWaveUserIfNeeded(Context, ErpId, Runnable, Runnable)
     */
    public void assignWaveUserIfNeeded(Context context, ErpId waveId, Runnable onDone) {
        assignWaveUserIfNeeded(context, waveId, onDone, () -> {
        });
    }

    /**
     * Makes the current user the responsible of a batch/wave before work on it: an unassigned
     * one is assigned at once; one of another user is taken over after the user confirms, unless
     * reassigning is prohibited. onFail runs when it is not taken over or a call fails.
     */
    public void assignWaveUserIfNeeded(Context context, ErpId waveId, Runnable onDone, Runnable onFail) {
        final String model = StockPickingWave.getModel();
        final ErpId userId = ErpId.erpIdWithData(ErpService.getInstance().getSession().getUserId());
        ds().loadFormData(model, waveId, ErpRecord.fields(new String[]{"id", "user_id"}),
                new FailHandler<FormDataResponse>(onFail) {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        List<ErpRecord> records = response.getResult();
                        ErpIdPair user = records == null || records.isEmpty() ? null
                                : records.get(0).getErpIdPair("user_id");
                        if (user == null || user.getKey() == null || user.getKey().isEmptyId()) {
                            assignWaveUser(model, waveId, userId, onDone, onFail);
                        } else if (user.getKey().longValue() == userId.longValue()) {
                            onDone.run();
                        } else if (ErpPreference.isProhibitReassigningTransfers(context)) {
                            Toast.makeText(context, context.getString(R.string.wh_wave_taken_by_other, user.getValue()),
                                    Toast.LENGTH_LONG).show();
                            onFail.run();
                        } else {
                            DialogUtil.confirmDialog(context)
                                    .setTitle(R.string.wh_wave_takeover_title)
                                    .setMessage(context.getString(R.string.wh_wave_takeover_message, user.getValue()))
                                    .setOkAction(R.string.wh_answer_yes, () -> assignWaveUser(model, waveId, userId, onDone, onFail))
                                    .setNegativeAction(R.string.wh_answer_no, onFail)
                                    .show();
                        }
                    }
                });
    }

    private void assignWaveUser(String model, ErpId waveId, ErpId userId, Runnable onDone, Runnable onFail) {
        ErpRecord values = new ErpRecord();
        values.put("user_id", userId);
        ds().updateModel(values, waveId, model, new FailHandler<ErpBooleanResponse>(onFail) {
            @Override
            public void onSuccess(ErpBooleanResponse response) {
                onDone.run();
            }
        });
    }

    //endregion

    //region Helpers

    /**
     * @return the model of the window an action opens, or null for no action, a closing action
     * or an action that is not a window
     */
    private static String resourceModel(BaseAction action) {
        if (!(action instanceof ErpAction)) {
            return null;
        }
        return ((ErpAction) action).getResourceModel();
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> actionContext(ErpAction action) {
        Object context = action != null ? action.getContext() : null;
        HashMap<String, Object> result = new HashMap<>();
        if (context instanceof Map) {
            result.putAll((Map<String, Object>) context);
        }
        return result;
    }

    private static float number(Object value) {
        return value instanceof Number ? ((Number) value).floatValue() : 0f;
    }

    //endregion
}
