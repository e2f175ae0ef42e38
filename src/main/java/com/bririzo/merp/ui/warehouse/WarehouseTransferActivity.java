package com.bririzo.merp.ui.warehouse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.util.NewBaseFragment;
import com.bririzo.merp.ui.util.ScannerActivity;
import com.bririzo.merp.ui.warehouse.framents.WarehouseTransferFragment;
import com.bririzo.merp.ui.warehouse.model.StockPackageLevel;
import com.bririzo.merp.ui.warehouse.model.StockPicking;
import com.bririzo.merp.ui.warehouse.model.StockPickingType;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Processes one operation of a transfer by scanning: source location, product, lot, quantity and
 * destination ({@link WarehouseTransferFragment} in {@code id_content}). Started for result: the
 * result code is {@link WarehouseTransferFragment#RESULT_STOPPED} when the user stopped, else the
 * code of the finished operation, with the extras of {@link WarehouseTransferFragment}.
 */
public class WarehouseTransferActivity extends ScannerActivity {

    /**
     * Input-zone form: the operations to do are those cached for the wave
     * ({@code BatchCacheService}) whose transfer has the given operation type; the product scanned
     * first chooses the operation.
     *
     * @param isImmediate        true for a transfer without reservation
     * @param isFromBatch        true when a batch, wave or cluster walk started the screen
     * @param isPickingWave      the walk is a picking wave
     * @param isCluster          the walk is a cluster picking
     * @param returnAfterLine    the screen closes once the operation is done
     * @param isInputZone        the operations are chosen by scanning (input zone)
     * @param isManufacturing    the transfer belongs to a manufacturing order
     * @param waveId             the wave or batch, null if none
     * @param position           1-based position of the operation in the walk, 0 if unknown
     * @param count              number of operations of the walk, 0 if unknown
     */
    public static Intent newInstance11(Context context, StockPickingType pickingType, boolean isImmediate, boolean isFromBatch,
                                       boolean isPickingWave, boolean isCluster, boolean returnAfterLine, boolean isInputZone,
                                       boolean isManufacturing, ErpId waveId, int position, int count) {
        Bundle args = WarehouseTransferFragment.createArguments(pickingType, null, null, null, null,
                isImmediate, isFromBatch, isPickingWave, isCluster, returnAfterLine, isInputZone, isManufacturing,
                waveId, position, count);
        return intent(context, args);
    }

    /**
     * Form for the move lines of one product (servers 11 and later): the lines with the given ids.
     *
     * @param packOperationIds ids of the move lines processed together
     * @param completeIds      ids of the lines already done in this walk (left out), may be null
     */
    public static Intent newInstance11(Context context, StockPickingType pickingType, StockPicking picking,
                                       Collection<?> packOperationIds, ArrayList<Long> completeIds,
                                       boolean isImmediate, boolean isFromBatch, boolean isPickingWave, boolean isCluster,
                                       boolean returnAfterLine, boolean isInputZone, ErpId waveId, int position, int count) {
        ArrayList<ErpId> ids = new ArrayList<>();
        if (packOperationIds != null) {
            for (Object id : packOperationIds) {
                ErpId erpId = id instanceof ErpId ? (ErpId) id : ErpId.erpIdWithData(id);
                if (completeIds == null || !completeIds.contains(erpId.longValue())) {
                    ids.add(erpId);
                }
            }
        }
        Bundle args = WarehouseTransferFragment.createArguments(pickingType, picking, ids, null, completeIds,
                isImmediate, isFromBatch, isPickingWave, isCluster, returnAfterLine, isInputZone, false,
                waveId, position, count);
        return intent(context, args);
    }

    /**
     * Form for a whole package (package level) of a transfer.
     */
    public static Intent newInstance11(Context context, StockPickingType pickingType, StockPicking picking,
                                       StockPackageLevel packageLevel, boolean isImmediate, boolean isFromBatch,
                                       boolean isPickingWave, boolean isCluster, boolean returnAfterLine, boolean isInputZone,
                                       ErpId waveId, int position, int count) {
        Bundle args = WarehouseTransferFragment.createArguments(pickingType, picking, null, packageLevel, null,
                isImmediate, isFromBatch, isPickingWave, isCluster, returnAfterLine, isInputZone, false,
                waveId, position, count);
        return intent(context, args);
    }

    /**
     * Form for one operation given by its id.
     */
    public static Intent newInstance(Context context, StockPickingType pickingType, StockPicking picking,
                                     ErpId packOperationId, boolean isImmediate, boolean isFromBatch,
                                     boolean isPickingWave, boolean isCluster, boolean returnAfterLine, boolean isInputZone,
                                     ErpId waveId, int position, int count) {
        ArrayList<ErpId> ids = new ArrayList<>();
        if (packOperationId != null) {
            ids.add(packOperationId);
        }
        Bundle args = WarehouseTransferFragment.createArguments(pickingType, picking, ids, null, null,
                isImmediate, isFromBatch, isPickingWave, isCluster, returnAfterLine, isInputZone, false,
                waveId, position, count);
        return intent(context, args);
    }

    private static Intent intent(Context context, Bundle args) {
        Intent intent = new Intent(context, WarehouseTransferActivity.class);
        intent.putExtras(args);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.WarehouseTransferTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_packing);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setDisplayHomeEnabled(true);
        toolbar.setTitle(R.string.title_transfer_line);
        if (savedInstanceState == null) {
            WarehouseTransferFragment fragment = new WarehouseTransferFragment();
            fragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.id_content, fragment)
                    .commit();
        }
    }

    @Override
    public void onScan(String scanResult) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.id_content);
        if (fragment instanceof NewBaseFragment && fragment.isAdded()) {
            ((NewBaseFragment) fragment).onScan(scanResult);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.id_content);
        if (fragment instanceof WarehouseTransferFragment) {
            ((WarehouseTransferFragment) fragment).stop();
            return;
        }
        super.onBackPressed();
    }
}
