/*
 * Shows one page of a picking's move lines, either those still to process or those already done,
 * and lets the user act on them. Data comes from the host activity through mListener: update
 * checks that the list for the current mode exists, and displayData hands it to a StockMoveAdapter
 * whose callbacks route taps. In to-do mode taps open the item in the host; in done mode they
 * reset a line's quantity or unpack a package. A scanned barcode is looked up as a product
 * packaging and the picking is put into that pack. Every server write ends by asking the host
 * activity to reload.
 */
package com.bririzo.merp.ui.warehouse.framents;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.model.fields.fields2many.impl.OE2ManyUpdateOperation;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.BaseFragment;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.warehouse.InfoActivity;
import com.bririzo.merp.ui.warehouse.PickingWavesDetailActivity;
import com.bririzo.merp.ui.warehouse.StockPickingDetailsActivity;
import com.bririzo.merp.ui.warehouse.adapters.PackOperationsPageAdapter;
import com.bririzo.merp.ui.warehouse.adapters.StockMoveAdapter;
import com.bririzo.merp.ui.warehouse.analytics.Events;
import com.bririzo.merp.ui.warehouse.model.PackOperation;
import com.bririzo.merp.ui.warehouse.model.ProductPackaging;
import com.bririzo.merp.ui.warehouse.model.StockPackageLevel;
import com.bririzo.merp.ui.warehouse.model.StockPicking;
import com.bririzo.merp.ui.warehouse.remote.WarehouseService;
import com.bririzo.merp.ui.warehouse.util.StockPickingCode;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.List;

public class PackOperationsFragment extends BaseFragment {
    /**
     * Bundle key for the mode flag; true selects the to-do list, false the done list.
     */
    private static final String ARG_SHOW_AS_TODO = "PackOperationsFragment.ARG_SHOW_AS_TODO";
    private RecyclerView recyclerView;
    private ProgressBar mLoadingView;
    /**
     * Host that owns the operation lists and picking data; it is assigned only through
     * newInstance, so most callbacks below assume it is non-null.
     */
    private PackOperationsPageAdapter.PagerActivity mListener;
    private boolean mShowNotProcessed;
    private View.OnClickListener onReloadListener = view -> update();

    /**
     * Stores the mode in the arguments bundle so onCreate can read it back, and keeps the host
     * reference directly on the instance.
     */
    public static PackOperationsFragment newInstance(PackOperationsPageAdapter.PagerActivity activity, boolean showAsTodo) {
        PackOperationsFragment f = new PackOperationsFragment();
        Bundle b = new Bundle();
        b.putBoolean(ARG_SHOW_AS_TODO, showAsTodo);
        f.setArguments(b);
        f.setListener(activity);
        return f;
    }

    private void setListener(PackOperationsPageAdapter.PagerActivity activity) {
        mListener = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Relies on newInstance having set arguments; getArguments would be null for a fragment
        // built another way.
        mShowNotProcessed = arguments.getBoolean(ARG_SHOW_AS_TODO);
    }

    /**
     * Does nothing while detached or until the host has produced the list for this mode, so the
     * loading view stays visible until data arrives; refreshList and onActivityCreated both come
     * through here.
     */
    public void update() {
        if (getActivity() == null) {
            return;
        }
        if (mShowNotProcessed) {
            if (mListener != null && mListener.getOperationsToPick() != null) {
                displayData();
            }
        } else {
            if (mListener != null && mListener.getDoneOperations() != null) {
                displayData();
            }
        }
    }

    @Override
    public void onScan(String barcode) {
        // Posts to the UI thread because the lookup ends in dialogs and toasts.
        mActivity.runOnUiThread(() -> searchPackaging(barcode));
    }

    private void searchPackaging(String barcode) {
        // Matches a packaging whose name or barcode equals the scanned text.
        final Object[] domain = OEDomain.or(OEDomain.eq("name", barcode), OEDomain.eq("barcode", barcode));
        final WarehouseService service = WarehouseService.shared();
        service.loadPackagings(domain, new JsonResponseHandler<ErpDataResponse>() {
            @Override
            public void onSuccess(ErpDataResponse response) {
                // Only the first match is used; an empty result and a failed request both show the
                // same not-found toast.
                if (!ValueHelper.isEmpty(response.getResult().getRecords())) {
                    ErpRecord item = response.getResult().getRecords().get(0);
                    applyProductPackaging(new ProductPackaging(item));
                } else {
                    showWrongToast(
                            getString(R.string.toast_format_no_items_found_for_barcode, barcode));
                }
            }

            @Override
            public void onFail(ErpBaseResponse response) {
                showWrongToast(
                        getString(R.string.toast_format_no_items_found_for_barcode, barcode));
            }
        }, true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_operation_pack_operations, container, false);
        recyclerView = view.findViewById(R.id.picking_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mLoadingView = view.findViewById(R.id.loading_view);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        update();
    }

    private void displayData() {
        // In done mode a tap resets the line; in to-do mode it opens the item in the host. Lines
        // of a picking that is done or cancelled only get a toast naming the state.
        StockMoveAdapter.ClickListener listener = new StockMoveAdapter.ClickListener() {
            @Override
            public void onItemClick(PackOperation item) {
                if (item != null && item.getPicking() != null) {
                    StockPicking picking = mListener.getPicking(item.getPicking().getKey());
                    if (picking != null && (picking.isDone() || picking.isCanceled())) {
                        Toast.makeText(mActivity, getString(R.string.process_cancelled_transfer_msg, getString(picking.getState().getResource())), Toast.LENGTH_SHORT).show();
                    } else {
                        if (mShowNotProcessed) {
                            mListener.openItem(item, null);
                        } else {
                            // Resetting is offered only on server v11 or later and for pickings
                            // that are not immediate transfers; if the picking cannot be found in
                            // done mode, the tap does nothing.
                            if (ErpService.getInstance().isV11AndHigher() && picking != null && !picking.isImmediateTransfer()) {
                                resetQtyLine(item);
                            }
                        }
                    }
                }
            }

            @Override
            public void onPackageClick(StockPackageLevel packageLevel) {
                // Package rows mirror line rows: open in to-do mode, offer unpacking in done mode.
                if (mShowNotProcessed) {
                    mListener.openItem(null, packageLevel);
                } else {
                    askToUnpackPackage(packageLevel);
                }
            }

            @Override
            public void onTransferToQuickInfoBtnClick(PackOperation item) {
                mActivity.startActivityForResult(InfoActivity.newInstance(mActivity, item.getProduct().getKey()), 1);
            }

            @Override
            public void onReservationInfoClick(ErpId moveId) {
                openForecastedReport(moveId);
            }
        };

        // Hides the spinner before attaching the adapter; the last constructor flag tells the
        // adapter whether the host is a picking wave screen.
        mLoadingView.setVisibility(View.GONE);
        if (mShowNotProcessed) {
            List<StockMoveAdapter.ListItem> pack = mListener.getOperationsToPick();
            recyclerView.setAdapter(new StockMoveAdapter(mActivity, pack, mShowNotProcessed, mListener instanceof PickingWavesDetailActivity, listener));
        } else {
            List<StockMoveAdapter.ListItem> pack = mListener.getDoneOperations();
            recyclerView.setAdapter(new StockMoveAdapter(mActivity, pack, mShowNotProcessed, mListener instanceof PickingWavesDetailActivity, listener));
        }
    }

    private void applyProductPackaging(ProductPackaging item) {
        putInPack(item);
    }

    /**
     * Puts the current picking into the scanned packaging; the success callback hides the progress
     * dialog and reloads the host so the new package appears.
     */
    private void putInPack(ProductPackaging packaging) {
        if (mListener == null) {
            return;
        }
        Events.eventPickingDetails("put_in_pack");
        final ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_loading, mActivity);
        WarehouseService.shared().putInPack(mActivity, mListener.getPicking(null).getId(), packaging, true, dialog, () -> {
            Toast.makeText(mActivity, mActivity.getString(R.string.put_in_pack_successfully), Toast.LENGTH_SHORT).show();
            DialogUtil.hideDialog(dialog);
            mListener.reloadData();
        });
    }

    private void openForecastedReport(ErpId moveId) {
        Intent intent = InfoActivity.newInstance(mActivity, moveId, true);
        mActivity.startActivityForResult(intent, 14);
    }

    /**
     * Lines with a lot or lot name get a yes/no confirmation that resets the done quantity to
     * zero; other lines get a number picker. When the host has a wave id, the chosen action runs
     * only after assignWaveUserIfNeeded, and resetQty checks the wave again before writing.
     */
    private void resetQtyLine(PackOperation packOperation) {
        if (packOperation == null) {
            return;
        }
        Runnable undoneAction = () -> {
            if (packOperation.getLot() != null || packOperation.getLotName() != null) {
                undoneAction(packOperation).run();
            } else {
                resetAction(packOperation).run();
            }
        };
        ErpId waveId = mListener.getWaveId();
        if (!ValueHelper.isEmpty(waveId)) {
            WarehouseService.shared().assignWaveUserIfNeeded(requireContext(), waveId, undoneAction);
        } else {
            undoneAction.run();
        }
    }

    private Runnable undoneAction(PackOperation packOperation) {
        return () -> {
            // Incoming pickings use a different message, since clearing such a line also clears
            // its lot, as resetQty shows.
            String message = getString(R.string.reset_qty_line);
            if (mListener.getPickingType() != null && mListener.getPickingType().getPickingTypeCode().equals(StockPickingCode.INCOMING)) {
                message = getString(R.string.reset_qty_line_serial);
            }
            DialogUtil.confirmDialog(getActivity()).
                    setTitle(R.string.undone_product).
                    setMessage(message).
                    setOkAction(getString(R.string.undone), () -> resetQty(packOperation, 0)).
                    setNegativeAction(getString(R.string.cancel), () -> {}).show();
        };
    }

    private Runnable resetAction(PackOperation packOperation) {
        return () -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            LayoutInflater inflater = mActivity.getLayoutInflater();
            View inflate = inflater.inflate(R.layout.qty_input, null);
            builder.setView(inflate);

            NumberPicker numberPicker = inflate.findViewById(R.id.numberPicker);
            builder.setTitle(packOperation.getProduct().getValue());
            // The picker runs from zero to the planned quantity, truncated to int, and starts at
            // the current done quantity; for example a planned 5.7 with 3 done gives a range 0 to
            // 5 starting at 3.
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue((int) packOperation.getProductQTY());
            numberPicker.setWrapSelectorWheel(true);
            numberPicker.setValue((int) packOperation.getDoneQTY());
            // OK writes the picked value and the neutral button writes zero; the builder sets no
            // cancel button, so closing the dialog another way changes nothing.
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                resetQty(packOperation, numberPicker.getValue());
            });

            builder.setNeutralButton(getString(R.string.reset_to_zero), (dialog, which) -> {
                resetQty(packOperation, 0);
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        };
    }

    /**
     * Unpacking is offered only when the host is StockPickingDetailsActivity; on other hosts a
     * done package tap has no effect.
     */
    private void askToUnpackPackage(final StockPackageLevel stockPackageLevel) {
        if (getActivity() instanceof StockPickingDetailsActivity) {
            StockPickingDetailsActivity activity = (StockPickingDetailsActivity) getActivity();
            DialogUtil.confirmDialog(mActivity)
                    .setTitle(R.string.unpack_items)
                    .setMessage(R.string.unpack_items_message)
                    .setNegativeAction(R.string.cancel, () -> {})
                    .setOkAction(R.string.unpack_label, () -> unpackPackage(stockPackageLevel))
                    .show();
        }
    }

    private void unpackPackage(final StockPackageLevel stockPackageLevel) {
        // After the server unpacks, the picking is reloaded through the same host type that
        // askToUnpackPackage checked for.
        WarehouseService.shared().unpackPackage(stockPackageLevel, () -> ((StockPickingDetailsActivity) mActivity).loadPicking());
    }

    /**
     * Builds the write for one line and picks its target by server version. On v17 the record
     * marks the line as not picked and ignores qty; otherwise it sets the done quantity field to
     * qty.
     */
    private void resetQty(PackOperation packOperation, int qty) {
        Runnable update = () -> {
            ErpRecord record = new ErpRecord();
            if (ErpService.getInstance().isV17()) {
                record.put("picked", false);
            } else {
                record.put(PackOperation.getFieldDoneQty(), qty);
            }

            // Only incoming pickings clear lots, and only when resetting to zero; for example qty
            // 0 on a line with a lot gives a record with the done quantity set to 0 and lot_id set
            // to false.
            if (mListener.getPickingType() != null && mListener.getPickingType().getPickingTypeCode().equals(StockPickingCode.INCOMING)) {
                if (qty == 0 && packOperation.getLot() != null) {
                    record.put("lot_id", false);
                }
                if (qty == 0 && packOperation.getLotName() != null) {
                    record.put("lot_name", false);
                }
            }
            // On v11 the line is updated through its parent stock.move as a one2many update
            // command inside move_line_ids, so the line itself is not written directly.
            if (ErpService.getInstance().isV11()) {
                ErpRecord shell = new ErpRecord();
                List<OE2ManyUpdateOperation> op = new ArrayList<>();
                OE2ManyUpdateOperation updateCommand = new OE2ManyUpdateOperation(packOperation.getId(), record);
                op.add(updateCommand);
                shell.put("move_line_ids", op);
                updateModel(shell, packOperation.getMoveId().getKey(), "stock.move", this::resetFinishOperationIndex);
            } else if (ErpService.getInstance().isV17()) {
                // On v17 the same record is written on the parent stock.move id rather than on the
                // line.
                updateModel(record, packOperation.getMoveId().getKey(), "stock.move", this::resetFinishOperationIndex);
            } else {
                // Other versions write the line record on its own model using the line id.
                updateModel(record, packOperation.getId(), PackOperation.getModel(), this::resetFinishOperationIndex);
            }
        };

        ErpId waveId = mListener.getWaveId();
        // Uses a null check, while resetQtyLine uses ValueHelper.isEmpty, so the two can route
        // differently when the wave id is present but empty.
        if (waveId != null) {
            WarehouseService.shared().assignWaveUserIfNeeded(mActivity, waveId, update);
        } else {
            update.run();
        }
    }

    private void resetFinishOperationIndex() {
        if (getActivity() instanceof StockPickingDetailsActivity) {
        }
    }

    /**
     * Shows a progress dialog for the write and hides it in onFinish. Only onSuccess and onFinish
     * are overridden here, so a failed write just closes the dialog without reloading.
     */
    private void updateModel(ErpRecord record, ErpId id, String model, Runnable onSuccess) {
        final ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_loading, getActivity());
        ErpService.getInstance().getDataService().updateModel(record, id, model, new JsonResponseHandler<ErpBooleanResponse>() {
            @Override
            public void onSuccess(ErpBooleanResponse result) {
                // Refreshes whichever host type is showing before running the caller's success
                // action, so the lists shown here are rebuilt from server data.
                if (mActivity instanceof StockPickingDetailsActivity) {
                    ((StockPickingDetailsActivity) mActivity).reloadWithCheckAvailability();
                } else if (mActivity instanceof PickingWavesDetailActivity) {
                    ((PickingWavesDetailActivity) mActivity).loadWave();
                }
                onSuccess.run();
            }

            @Override
            public void onFinish() {
                DialogUtil.hideDialog(dialog);
            }
        });
    }

    public void refreshList() {
        update();
    }

    @Override
    public boolean shouldRewriteTitle() {
        return false;
    }
}
