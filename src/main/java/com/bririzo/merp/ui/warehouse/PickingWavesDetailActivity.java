/*
 * Loads one wave through a chain of server reads (wave, its transfers, their operation types,
 * their warehouses, the move lines, then package levels), each started from the previous step's
 * onSuccess. Steps with nothing to read skip ahead, and any failure ends in the loading view's
 * error state with a reload button. The results stay in fields, the lines are split into "to do"
 * and "done", and the pager's fragments read all of it back through the PagerActivity getters. The
 * current transfer is kept across reloads by id. Returning from the processing or transfer screen,
 * or a new intent, runs the whole chain again.
 */
package com.bririzo.merp.ui.warehouse;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.annimon.stream.Stream;
import com.google.android.material.tabs.TabLayout;
import com.bririzo.merp.R;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.util.ScannerActivity;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.warehouse.adapters.PackOperationsPageAdapter;
import com.bririzo.merp.ui.warehouse.adapters.StockMoveAdapter.ListItem;
import com.bririzo.merp.ui.warehouse.model.PackOperation;
import com.bririzo.merp.ui.warehouse.model.StockPackageLevel;
import com.bririzo.merp.ui.warehouse.model.StockPicking;
import com.bririzo.merp.ui.warehouse.model.StockPickingType;
import com.bririzo.merp.ui.warehouse.model.StockPickingWave;
import com.bririzo.merp.ui.warehouse.model.Warehouse;
import com.bririzo.merp.ui.warehouse.util.ListType;
import com.bririzo.merp.ui.warehouse.util.StockPickingWaveState;
import com.bririzo.merp.ui.warehouse.remote.FailHandler;
import com.bririzo.merp.util.StockPickingProcessingUtilKt;
import com.bririzo.merp.util.ValueHelper;

import kotlin.Pair;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A batch, wave or cluster: its details page (start or continue, check availability, close),
 * and its move lines to do and done. Start walks the wave operation by operation in
 * {@link PickingWaveProcessingActivity}; a line tapped on the "To do" page opens alone.
 * <p>
 * Extras: {@link #EXTRA_PICKING_WAVE_ID_PARAM} (long), {@link #EXTRA_LIST_TYPE} ({@link ListType}).
 */
public class PickingWavesDetailActivity extends ScannerActivity implements PackOperationsPageAdapter.PagerActivity {
    public static final String EXTRA_PICKING_WAVE_ID_PARAM = "EXTRA_PICKING_WAVE_ID_PARAM";
    public static final String EXTRA_LIST_TYPE = "PickingWavesDetailActivity.LIST_TYPE";

    /**
     * The request codes share the reload in onActivityResult, whatever result code comes back.
     */
    private static final int REQUEST_PROCESSING = 1;
    private static final String MODEL_PICKING = "stock.picking";
    private static final int REQUEST_TRANSFER = 2;

    /**
     * 0 when the extra is missing.
     */
    private long mWaveId;
    private ListType mListType;

    private LoadingView mLoadingView;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private PackOperationsPageAdapter mPagerAdapter;

    private StockPickingWave mWave;
    /**
     * Start as empty lists, so the getters work before the first load completes.
     */
    private List<StockPicking> mPickings = new ArrayList<>();
    private List<StockPickingType> mPickingTypes = new ArrayList<>();
    private List<Warehouse> mWarehouses = new ArrayList<>();
    /**
     * Null until the first load; getToDoQty counts null as 0.
     */
    private List<ListItem> mOperationsToPick;
    private List<ListItem> mDoneOperations;
    /**
     * Survives reloads: onOperationsLoaded swaps in the freshly loaded transfer with the same id.
     */
    private StockPicking mCurrentPicking;
    /**
     * Whether the current pages were built for a done wave; a change forces a recreate.
     */
    private boolean mPagesDone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_waves_detail);
        setDisplayHomeEnabled(true);

        mLoadingView = findViewById(R.id.loading_view);
        // The reload button restarts the whole chain from the wave.
        mLoadingView.setOnReloadClickListener(v -> loadWave());
        mViewPager = findViewById(R.id.pager);
        mTabLayout = findViewById(R.id.tabs);

        readExtras(getIntent());
        loadWave();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Coming back from the processing screen (CLEAR_TOP) shows the wave again.
        setIntent(intent);
        long previousWaveId = mWaveId;
        readExtras(intent);
        // A different wave with pages already built needs a fresh screen; the same wave only
        // reloads.
        if (previousWaveId != mWaveId && mPagerAdapter != null) {
            recreate();
        } else {
            loadWave();
        }
    }

    private void readExtras(Intent intent) {
        mWaveId = intent.getLongExtra(EXTRA_PICKING_WAVE_ID_PARAM, 0);
        mListType = (ListType) intent.getSerializableExtra(EXTRA_LIST_TYPE);
        // A missing list type is treated as batch picking.
        if (mListType == null) {
            mListType = ListType.BATCH_PICKING;
        }
    }

    public StockPickingWave getWave() {
        return mWave;
    }

    public ListType getListType() {
        return mListType;
    }

    private ErpDataService ds() {
        return ErpService.getInstance().getDataService();
    }

    /**
     * Reads the wave, then its transfers, their operation types, warehouses and move lines.
     */
    public void loadWave() {
        mLoadingView.startLoading();
        ds().loadFormData(StockPickingWave.getModel(), ErpId.erpIdWithData(mWaveId),
                StockPickingWave.fields(StockPickingWave.getFields()), new StepHandler<FormDataResponse>() {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        // A wave that cannot be read shows the same error state as a failed step.
                        if (ValueHelper.isEmpty(response.getResult())) {
                            mLoadingView.stopLoading(true);
                            return;
                        }
                        mWave = new StockPickingWave(response.getResult().get(0));
                        setActionBarTitle(mWave.getName());
                        loadPickings();
                    }
                }, true);
    }

    private void loadPickings() {
        // A wave without transfers goes straight to empty pages and skips every further read.
        if (ValueHelper.isEmpty(mWave.getFieldPickings())) {
            mPickings = new ArrayList<>();
            onOperationsLoaded(new ArrayList<>(), new ArrayList<>());
            return;
        }
        ds().loadModelData(MODEL_PICKING, mWave.getFieldPickings(),
                StockPicking.fields(StockPicking.getFields()), new StepHandler<FormDataResponse>() {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        // Replaced, not appended, so a reload does not duplicate transfers.
                        mPickings = new ArrayList<>();
                        for (ErpRecord record : response.getResult()) {
                            mPickings.add(new StockPicking(record));
                        }
                        loadPickingTypes();
                    }
                }, true);
    }

    private void loadPickingTypes() {
        // The set removes repeats: three transfers of one type give one id, in first-seen order.
        Set<ErpId> typeIds = new LinkedHashSet<>();
        for (StockPicking picking : mPickings) {
            if (picking.getPickingType() != null) {
                typeIds.add(picking.getPickingType().getKey());
            }
        }
        // Without any type there is nothing to look up, so warehouses are skipped as well.
        if (typeIds.isEmpty()) {
            loadOperations();
            return;
        }
        ds().loadModelData(StockPickingType.getModel(), typeIds,
                StockPickingType.fields(StockPickingType.getFields()), new StepHandler<FormDataResponse>() {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        mPickingTypes = ValueHelper.convertRecords(response.getResult(), StockPickingType.converter());
                        loadWarehouses();
                    }
                }, true);
    }

    private void loadWarehouses() {
        Set<ErpId> warehouseIds = new LinkedHashSet<>();
        for (StockPickingType type : mPickingTypes) {
            if (type.getWarehouse() != null) {
                warehouseIds.add(type.getWarehouse().getKey());
            }
        }
        // With no warehouse ids the warehouse read is skipped and the move lines load next.
        if (warehouseIds.isEmpty()) {
            loadOperations();
            return;
        }
        ds().loadModelData("stock.warehouse", warehouseIds, Warehouse.fields(Warehouse.getFields()),
                new StepHandler<FormDataResponse>() {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        mWarehouses = ValueHelper.convertRecords(response.getResult(), Warehouse.converter());
                        loadOperations();
                    }
                }, true);
    }

    /**
     * Move lines of every transfer of the wave, ordered by source location.
     */
    private void loadOperations() {
        List<Object> pickingTerms = new ArrayList<>();
        for (StockPicking picking : mPickings) {
            // One term per transfer, joined with OR below: transfers 5 and 7 give picking_id = 5
            // OR picking_id = 7.
            pickingTerms.add(OEDomain.eq("picking_id", picking.getId()));
        }
        // Also covers a transfer read that returned no records.
        if (pickingTerms.isEmpty()) {
            onOperationsLoaded(new ArrayList<>(), new ArrayList<>());
            return;
        }
        ds().loadSearchData(PackOperation.getModel(), PackOperation.fields(PackOperation.getFields()), null,
                new ErpPageController(0, 0, "location_id ASC"), OEDomain.or(pickingTerms),
                new StepHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        List<PackOperation> operations = new ArrayList<>();
                        for (ErpRecord record : response.getResult().getRecords()) {
                            operations.add(new PackOperation(record));
                        }
                        loadPackageLevels(operations);
                    }
                }, true);
    }

    /**
     * Package levels of the transfers (servers with stock.package_level).
     */
    private void loadPackageLevels(final List<PackOperation> operations) {
        List<ErpId> levelIds = new ArrayList<>();
        // Only servers at version 12 or higher read package levels; older ones go on with an empty
        // list.
        if (ErpService.getInstance().isV12AndHigher()) {
            for (StockPicking picking : mPickings) {
                if (picking.getPackageLevelIds() != null) {
                    levelIds.addAll(picking.getPackageLevelIds());
                }
            }
        }
        if (levelIds.isEmpty()) {
            onOperationsLoaded(operations, new ArrayList<>());
            return;
        }
        ds().loadModelData(StockPackageLevel.getModel(), levelIds,
                StockPackageLevel.fields(StockPackageLevel.getFields()), new StepHandler<FormDataResponse>() {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        onOperationsLoaded(operations, ValueHelper.convertRecords(response.getResult(), StockPackageLevel::new));
                    }
                }, true);
    }

    private void onOperationsLoaded(List<PackOperation> operations, List<StockPackageLevel> levels) {
        // The shared helper splits lines and packages into the "to do" and "done" pages.
        Pair<List<ListItem>, List<ListItem>> pages = StockPickingProcessingUtilKt.splitToPickAndDone(operations, levels);
        mOperationsToPick = pages.getFirst();
        mDoneOperations = pages.getSecond();
        StockPicking current = null;
        // Finds the reloaded object of the previous current transfer, so its data is up to date.
        for (StockPicking picking : mPickings) {
            if (mCurrentPicking != null && ValueHelper.eq(picking.getId(), mCurrentPicking.getId())) {
                current = picking;
            }
        }
        // When the previous transfer is no longer in the wave, or none was set, the first transfer
        // becomes current; with no transfers it stays null.
        mCurrentPicking = current != null || mPickings.isEmpty() ? current : mPickings.get(0);
        mLoadingView.stopLoading();
        showPages();
    }

    private void showPages() {
        // Whether the pager was built for a done wave decides whether it can be refreshed in
        // place.
        boolean done = StockPickingWaveState.DONE.equals(mWave.getState());
        if (mPagerAdapter != null) {
            // Same mode: the adapter refreshes its pages with the new fields.
            if (done == mPagesDone) {
                mPagerAdapter.refreshData();
            } else {
                // The pages differ between a running and a finished wave.
                recreate();
            }
            return;
        }
        // Recorded so a later reload can tell whether the wave changed between running and done.
        mPagesDone = done;
        mPagerAdapter = new PackOperationsPageAdapter(this, done, getSupportFragmentManager(), mWave, this, mListType);
        // Every page stays created, so a reload refreshes each of them.
        mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * A step of the load chain: a failure shows the error with a reload button.
     */
    private abstract class StepHandler<T> extends FailHandler<T> {
        StepHandler() {
            // Any failed step ends the chain here with the error state and a reload button.
            super(() -> mLoadingView.stopLoading(true));
        }
    }

    @Override
    public void onScan(String code) {
        // Scans that arrive before the pages exist are ignored.
        if (mPagerAdapter == null) {
            return;
        }
        // A scanned packaging puts the lines of the "To do" page in a pack.
        boolean done = mWave != null && StockPickingWaveState.DONE.equals(mWave.getState());
        // The flag is true while the wave is not done.
        mPagerAdapter.onScan(code, !done);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A return from either screen reloads the wave, whether it finished or was cancelled.
        if (requestCode == REQUEST_PROCESSING || requestCode == REQUEST_TRANSFER || requestCode == 1 || requestCode == 14) {
            loadWave();
        }
    }

    //region PagerActivity

    @Override
    public Warehouse getWarehouse() {
        // No current type, or a type without warehouse, falls back to the first loaded warehouse
        // (or null); a type whose warehouse was not loaded gives null.
        StockPickingType type = getPickingType();
        if (type == null || type.getWarehouse() == null) {
            return mWarehouses.isEmpty() ? null : mWarehouses.get(0);
        }
        for (Warehouse warehouse : mWarehouses) {
            if (ValueHelper.eq(warehouse.getId(), type.getWarehouse().getKey())) {
                return warehouse;
            }
        }
        return null;
    }

    /**
     * Opens one line or package of the wave in the transfer screen.
     */
    @Override
    public void openItem(PackOperation move, StockPackageLevel packageLevel) {
        // The transfer comes from the line, else from the package level; with neither there is
        // nothing to open.
        ErpIdPair pickingPair = move != null ? move.getPicking() : packageLevel != null ? packageLevel.getPicking() : null;
        if (pickingPair == null) {
            return;
        }
        StockPicking picking = getPicking(pickingPair.getKey());
        if (picking == null) {
            return;
        }
        // The opened transfer becomes current, so getPickingType and getWarehouse follow it.
        mCurrentPicking = picking;
        StockPickingType type = findType(picking);
        boolean isWave = ListType.PICKING_WAVE.equals(mListType);
        boolean isCluster = ListType.CLUSTER_PICKING.equals(mListType);
        ErpId waveId = ErpId.erpIdWithData(mWaveId);
        Intent intent = null;
        // One line opened from the details is no walk: a line done in part is not split.
        if (ErpService.getInstance().isV11AndHigher() && move != null && move.getPackOperationIdsOdoo11() != null) {
            // Servers at version 11 or higher open a line by its pack operation ids, a package by
            // its level, and anything else by the move id.
            intent = WarehouseTransferActivity.newInstance11(this, type, picking, move.getPackOperationIdsOdoo11(),
                    null, false, false, isWave, isCluster, true, false, waveId, 0, 0);
        } else if (ErpService.getInstance().isV11AndHigher() && packageLevel != null) {
            intent = WarehouseTransferActivity.newInstance11(this, type, picking, packageLevel, false, false,
                    isWave, isCluster, true, false, waveId, 0, 0);
        } else if (move != null) {
            intent = WarehouseTransferActivity.newInstance(this, type, picking, move.getId(), false, false,
                    isWave, isCluster, true, false, waveId, 0, 0);
        }
        if (intent != null) {
            // Only one of the three branches builds an intent; when none applies, nothing opens.
            startActivityForResult(intent, REQUEST_TRANSFER);
        }
    }

    private StockPickingType findType(StockPicking picking) {
        if (picking == null || picking.getPickingType() == null) {
            return null;
        }
        // Linear match of the transfer's type id against the loaded types; a type not loaded gives
        // null.
        for (StockPickingType type : mPickingTypes) {
            if (ValueHelper.eq(type.getId(), picking.getPickingType().getKey())) {
                return type;
            }
        }
        return null;
    }

    @Override
    public StockPickingType getPickingType() {
        // Without a type for the current transfer, the first loaded type is used.
        StockPickingType type = findType(mCurrentPicking);
        if (type == null && !mPickingTypes.isEmpty()) {
            type = mPickingTypes.get(0);
        }
        return type;
    }

    /**
     * The wave's transfer with that id; null asks for the current one.
     */
    @Override
    public StockPicking getPicking(ErpId pickingId) {
        // The pager asks with null for the current transfer.
        if (pickingId == null) {
            return mCurrentPicking;
        }
        for (StockPicking picking : mPickings) {
            if (ValueHelper.eq(picking.getId(), pickingId)) {
                return picking;
            }
        }
        return null;
    }

    @Override
    public int getToDoQty() {
        return mOperationsToPick == null ? 0 : mOperationsToPick.size();
    }

    /**
     * The source documents of the transfers.
     */
    @Override
    public String getReferencesString() {
        // Documents shared by several transfers appear once, in transfer order.
        Set<String> references = new LinkedHashSet<>();
        for (StockPicking picking : mPickings) {
            if (!ValueHelper.isEmpty(picking.getSourceDocument())) {
                references.add(picking.getSourceDocument());
            }
        }
        return join(references);
    }

    @Override
    public List<ListItem> getOperationsToPick() {
        return mOperationsToPick;
    }

    @Override
    public String getScheduledDateString() {
        if (mWave == null) {
            return "";
        }
        Object date = ValueHelper.applyDateTimeTranslation(this, mWave.get("scheduled_date"), ErpFieldType.DATE_TIME);
        // A date that does not translate to text shows as "".
        return date instanceof String ? (String) date : "";
    }

    @Override
    public boolean transferFragmentPickingNoteWasClosed() {
        return false;
    }

    /**
     * Walks the wave's operations one by one.
     */
    @Override
    public void startTransfer() {
        // The walk gets the wave id and list type; its result reloads this screen.
        Intent intent = new Intent(this, PickingWaveProcessingActivity.class);
        intent.putExtra(PickingWaveProcessingActivity.EXTRA_PICKING_WAVE_ID_PARAM, mWaveId);
        intent.putExtra(PickingWaveProcessingActivity.EXTRA_LIST_TYPE, mListType);
        startActivityForResult(intent, REQUEST_PROCESSING);
    }

    @Override
    public List<ListItem> getDoneOperations() {
        return mDoneOperations;
    }

    /**
     * The wave's operation type, else the types of its transfers.
     */
    @Override
    public String getOperationTypeString() {
        // The wave's own type wins; otherwise the distinct type names of its transfers are joined.
        if (mWave != null && mWave.getPickingWaveType() != null) {
            return mWave.getPickingWaveType().getValue();
        }
        Set<String> names = new LinkedHashSet<>();
        for (StockPicking picking : mPickings) {
            if (picking.getPickingType() != null && picking.getPickingType().getValue() != null) {
                names.add(picking.getPickingType().getValue());
            }
        }
        return join(names);
    }

    /**
     * The names of the transfers.
     */
    @Override
    public String getDocumentsString() {
        // Transfers without a name are left out.
        return join(Stream.of(mPickings).map(StockPicking::getName).withoutNulls().toList());
    }

    @Override
    public void reloadData() {
        loadWave();
    }

    @Override
    public void setPicking(StockPicking picking) {
        mCurrentPicking = picking;
    }

    @Override
    public ErpId getWaveId() {
        return ErpId.erpIdWithData(mWaveId);
    }

    @Override
    public boolean isEnableOverFlow() {
        return false;
    }

    @Override
    public boolean getIsLastLineToProcess() {
        // True when exactly one to-do item is left.
        return mOperationsToPick != null && mOperationsToPick.size() == 1;
    }

    //endregion

    private static String join(Iterable<String> parts) {
        // Joins with ", ": ["A", "B"] gives "A, B", and no parts give "".
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(part);
        }
        return text.toString();
    }
}
