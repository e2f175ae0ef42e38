/*
 * Shows one transfer on three pages: details, lines to do and lines done. loadPicking reads the
 * transfer, then its warehouse (once) and its move lines. The move lines lead to the package
 * levels, and both are split into the to-do and done lists. The fragments read that state back
 * through the PagerActivity methods, and the adapter is created on the first load and refreshed on
 * later ones. Reserving, confirming, validating and returning from the transfer screen each end in
 * loadPicking, and a failed load step puts the loading view into its stopLoading(true) state.
 */
package com.bririzo.merp.ui.warehouse;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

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
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.NewBaseFragment;
import com.bririzo.merp.ui.util.ScannerActivity;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.warehouse.adapters.PackOperationsPageAdapter;
import com.bririzo.merp.ui.warehouse.adapters.StockMoveAdapter.ListItem;
import com.bririzo.merp.ui.warehouse.framents.PackOperationsFragment;
import com.bririzo.merp.ui.warehouse.framents.StockPickingDetailsFragment;
import com.bririzo.merp.ui.warehouse.model.PackOperation;
import com.bririzo.merp.ui.warehouse.model.StockPackageLevel;
import com.bririzo.merp.ui.warehouse.model.StockPicking;
import com.bririzo.merp.ui.warehouse.model.StockPickingType;
import com.bririzo.merp.ui.warehouse.model.Warehouse;
import com.bririzo.merp.ui.warehouse.remote.FailHandler;
import com.bririzo.merp.ui.warehouse.remote.WarehouseService;
import com.bririzo.merp.util.StockPickingProcessingUtilKt;
import com.bririzo.merp.util.ValueHelper;

import kotlin.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One transfer: its details page ({@link StockPickingDetailsFragment}: check availability,
 * process, validate) and its move lines to do and done ({@link PackOperationsFragment}). A line
 * opens in {@link WarehouseTransferActivity}; coming back reloads the transfer.
 */
public class StockPickingDetailsActivity extends ScannerActivity implements PackOperationsPageAdapter.PagerActivity {
    /**
     * Holds a serialized StockPickingType used for the title, the warehouse lookup and the line
     * screens.
     */
    public static final String EXTRA_PICKING_TYPE = "StockPickingDetailsActivity.EXTRA_PICKING_TYPE";
    /**
     * Holds the serialized ErpId of the transfer that every load and action uses.
     */
    public static final String EXTRA_PICKING_ID = "StockPickingDetailsActivity.EXTRA_PICKING_ID";

    /**
     * Model name for reading the transfer and for calling its server actions.
     */
    private static final String MODEL_PICKING = "stock.picking";
    /**
     * Result from the line screen; onActivityResult also reloads for codes 1 and 14.
     */
    private static final int REQUEST_TRANSFER = 2;

    /**
     * May be null, in which case the title keeps its default, no warehouse is read and
     * getOperationTypeString returns an empty string.
     */
    private StockPickingType mPickingType;
    private ErpId mPickingId;

    private LoadingView mLoadingView;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private PagesAdapter mPagesAdapter;

    /**
     * Null until the first read succeeds; several getters return empty values while it is null.
     */
    private StockPicking mPicking;
    private Warehouse mWarehouse;
    /**
     * Both lists are null until the first split; getToDoQty and getIsLastLineToProcess allow for
     * that.
     */
    private List<ListItem> mOperationsToPick;
    private List<ListItem> mDoneOperations;

    /**
     * The screen of the transfer with that id, of that operation type.
     */
    public static Intent newInstance(Context context, StockPickingType type, ErpId pickingId) {
        // Both extras are Serializable and are read back in onCreate.
        Intent intent = new Intent(context, StockPickingDetailsActivity.class);
        intent.putExtra(EXTRA_PICKING_TYPE, type);
        intent.putExtra(EXTRA_PICKING_ID, pickingId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_waves_detail);
        setDisplayHomeEnabled(true);

        mPickingType = (StockPickingType) getIntent().getSerializableExtra(EXTRA_PICKING_TYPE);
        mPickingId = (ErpId) getIntent().getSerializableExtra(EXTRA_PICKING_ID);

        mLoadingView = findViewById(R.id.loading_view);
        mLoadingView.setOnReloadClickListener(v -> loadPicking());
        mViewPager = findViewById(R.id.pager);
        mTabLayout = findViewById(R.id.tabs);
        if (mPickingType != null) {
            setActionBarTitle(mPickingType.getDisplayName());
        }
        loadPicking();
    }

    private ErpDataService ds() {
        return ErpService.getInstance().getDataService();
    }

    /**
     * Reads the transfer, its move lines and package levels again.
     */
    public void loadPicking() {
        // Each reload, including the reloads after actions, shows the loading view again.
        mLoadingView.startLoading();
        ds().loadFormData(MODEL_PICKING, mPickingId, StockPicking.fields(StockPicking.getFields()),
                new StepHandler<FormDataResponse>() {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        // An empty result ends the chain in the failed state and keeps the last
                        // loaded transfer.
                        if (ValueHelper.isEmpty(response.getResult())) {
                            mLoadingView.stopLoading(true);
                            return;
                        }
                        // The title changes to the transfer's name.
                        mPicking = new StockPicking(response.getResult().get(0));
                        setActionBarTitle(mPicking.getName());
                        // The warehouse read runs alongside the line reads, and the pages may
                        // appear before it finishes.
                        loadWarehouse();
                        loadOperations();
                    }
                }, true);
    }

    /**
     * Asks the server to reserve the transfer again, then reads it.
     */
    public void reloadWithCheckAvailability() {
        // When the transfer is not loaded yet, is done or is cancelled, it is only read again and
        // no reservation is asked for.
        if (mPicking == null || mPicking.isDone() || mPicking.isCanceled()) {
            loadPicking();
            return;
        }
        checkAvailability();
    }

    /**
     * Reserves the products of the transfer ({@code action_assign}) and reads it again.
     */
    public void checkAvailability() {
        final ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_recompute_pack_ops, this);
        // The transfer is read again whether the reservation succeeds or fails, and the progress
        // dialog closes in onFinish.
        WarehouseService.shared().performAction(MODEL_PICKING, mPickingId, "action_assign",
                new JsonResponseHandler<ErpBaseResponse>() {
                    @Override
                    public void onSuccess(ErpBaseResponse response) {
                        loadPicking();
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        super.onFail(response);
                        loadPicking();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        DialogUtil.hideDialog(dialog);
                    }
                }, true);
    }

    /**
     * Validates the transfer, answering the wizards the server returns.
     */
    public void validatePicking() {
        if (mPicking == null) {
            return;
        }
        ProgressDialog dialog = DialogUtil.showProgress(R.string.validate_transfer, this);
        // Both callbacks reload the transfer, so the screen is read again after validation in
        // either case.
        WarehouseService.shared().validateTransferStatus(this, mPicking, dialog, this::loadPicking, this::loadPicking);
    }

    /**
     * Marks a draft transfer as to do ({@code action_confirm}).
     */
    public void confirmPicking() {
        final ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_loading, this);
        // Only a successful confirm reloads the transfer; the progress dialog closes in every
        // case.
        WarehouseService.shared().performAction(MODEL_PICKING, mPickingId, "action_confirm",
                new JsonResponseHandler<ErpBaseResponse>() {
                    @Override
                    public void onSuccess(ErpBaseResponse response) {
                        loadPicking();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        DialogUtil.hideDialog(dialog);
                    }
                }, true);
    }

    private void loadWarehouse() {
        // Read at most once for each screen, and only when the operation type names a warehouse;
        // later reloads skip it.
        if (mWarehouse != null || mPickingType == null || mPickingType.getWarehouse() == null) {
            return;
        }
        ds().loadModelData("stock.warehouse", Collections.singletonList(mPickingType.getWarehouse().getKey()),
                Warehouse.fields(Warehouse.getFields()), new JsonResponseHandler<FormDataResponse>() {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        if (!ValueHelper.isEmpty(response.getResult())) {
                            mWarehouse = new Warehouse(response.getResult().get(0));
                        }
                    }
                }, true);
    }

    private void loadOperations() {
        // Reads every move line of this transfer, ordered by source location, before package
        // levels are read.
        ds().loadSearchData(PackOperation.getModel(), PackOperation.fields(PackOperation.getFields()), null,
                new ErpPageController(0, 0, "location_id ASC"), OEDomain.create(OEDomain.eq("picking_id", mPickingId)),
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

    private void loadPackageLevels(final List<PackOperation> operations) {
        // Package levels are read only from servers that are version 12 or higher; otherwise, or
        // when there are none, an empty list is used.
        List<ErpId> levelIds = ErpService.getInstance().isV12AndHigher() ? mPicking.getPackageLevelIds() : null;
        if (ValueHelper.isEmpty(levelIds)) {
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
        // The split decides which items the to-do and done pages show.
        Pair<List<ListItem>, List<ListItem>> pages = StockPickingProcessingUtilKt.splitToPickAndDone(operations, levels);
        mOperationsToPick = pages.getFirst();
        mDoneOperations = pages.getSecond();
        mLoadingView.stopLoading();
        showPages();
    }

    private void showPages() {
        // On the first load, the offscreen limit equals the page count (3), so all pages stay
        // created, which refreshData relies on when it calls each one.
        if (mPagesAdapter == null) {
            mPagesAdapter = new PagesAdapter(getSupportFragmentManager());
            mViewPager.setOffscreenPageLimit(mPagesAdapter.getCount());
            mViewPager.setAdapter(mPagesAdapter);
            mTabLayout.setupWithViewPager(mViewPager);
        } else {
            mPagesAdapter.refreshData();
        }
    }

    /**
     * Failure handler for the steps of the load chain: a failed step calls
     * mLoadingView.stopLoading(true), the same call as for an empty transfer result.
     */
    private abstract class StepHandler<T> extends FailHandler<T> {
        StepHandler() {
            super(() -> mLoadingView.stopLoading(true));
        }
    }

    /**
     * The pages: details, to do, done.
     */
    private class PagesAdapter extends FragmentPagerAdapter {
        /**
         * Starts with new fragments. instantiateItem swaps in the instance the FragmentManager
         * returns, so refreshData and onScan reach the fragments on screen.
         */
        private final List<NewBaseFragment> mPages = new ArrayList<>();
        private final List<String> mTitles = new ArrayList<>();

        PagesAdapter(FragmentManager manager) {
            // Only the page being viewed is resumed.
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            mPages.add(StockPickingDetailsFragment.newInstance());
            mTitles.add(getString(R.string.title_details));
            mPages.add(PackOperationsFragment.newInstance(StockPickingDetailsActivity.this, true));
            mTitles.add(getString(R.string.title_todo_move));
            mPages.add(PackOperationsFragment.newInstance(StockPickingDetailsActivity.this, false));
            mTitles.add(getString(R.string.done));
        }

        @NonNull
        @Override
        public NewBaseFragment getItem(int position) {
            return mPages.get(position);
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles.get(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            NewBaseFragment page = (NewBaseFragment) super.instantiateItem(container, position);
            mPages.set(position, page);
            return page;
        }

        /**
         * Indexes follow the constructor order: 0 details, 1 to do, 2 done.
         */
        void refreshData() {
            ((StockPickingDetailsFragment) mPages.get(0)).refreshUI();
            ((PackOperationsFragment) mPages.get(1)).refreshList();
            ((PackOperationsFragment) mPages.get(2)).refreshList();
        }

        void onScan(String code) {
            // The details page looks the product up; the other pages take packagings.
            NewBaseFragment page = mPages.get(mViewPager.getCurrentItem());
            // A page not attached to the activity ignores the scan.
            if (page.isAdded()) {
                page.onScan(code);
            }
        }
    }

    @Override
    public void onScan(String code) {
        // Scans that arrive before the pages exist are dropped.
        if (mPagesAdapter != null) {
            mPagesAdapter.onScan(code);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from any of these screens reads the transfer again, whatever the result code.
        if (requestCode == REQUEST_TRANSFER || requestCode == 1 || requestCode == 14) {
            loadPicking();
        }
    }

    //region PagerActivity

    @Override
    public Warehouse getWarehouse() {
        return mWarehouse;
    }

    /**
     * Opens a line or a package of the transfer in the transfer screen.
     */
    @Override
    public void openItem(PackOperation move, StockPackageLevel packageLevel) {
        if (mPicking == null) {
            return;
        }
        // The transfer's immediate flag is passed to the line screen.
        boolean immediate = mPicking.isImmediateTransfer();
        Intent intent = null;
        // On version 11 or higher, a line with pack operation ids opens by those ids, and
        // otherwise a package level opens by level. Failing both, or on older servers, a line
        // opens by its id, and when nothing matches no screen opens.
        if (ErpService.getInstance().isV11AndHigher() && move != null && move.getPackOperationIdsOdoo11() != null) {
            intent = WarehouseTransferActivity.newInstance11(this, mPickingType, mPicking, move.getPackOperationIdsOdoo11(),
                    null, immediate, false, false, false, true, false, null, 0, 0);
        } else if (ErpService.getInstance().isV11AndHigher() && packageLevel != null) {
            intent = WarehouseTransferActivity.newInstance11(this, mPickingType, mPicking, packageLevel, immediate,
                    false, false, false, true, false, null, 0, 0);
        } else if (move != null) {
            intent = WarehouseTransferActivity.newInstance(this, mPickingType, mPicking, move.getId(), immediate,
                    false, false, false, true, false, null, 0, 0);
        }
        if (intent != null) {
            startActivityForResult(intent, REQUEST_TRANSFER);
        }
    }

    @Override
    public StockPickingType getPickingType() {
        return mPickingType;
    }

    /**
     * This screen's transfer; any id other than its own gives null.
     */
    @Override
    public StockPicking getPicking(ErpId pickingId) {
        // A null id or an unloaded transfer also returns mPicking, which may be null; only an id
        // of another transfer gives null.
        if (pickingId == null || mPicking == null || ValueHelper.eq(mPicking.getId(), pickingId)) {
            return mPicking;
        }
        return null;
    }

    @Override
    public int getToDoQty() {
        // Number of items on the to-do page, and 0 before the first load.
        return mOperationsToPick == null ? 0 : mOperationsToPick.size();
    }

    @Override
    public String getReferencesString() {
        return mPicking == null ? "" : ValueHelper.dataToString(mPicking.getSourceDocument(), "");
    }

    @Override
    public List<ListItem> getOperationsToPick() {
        return mOperationsToPick;
    }

    @Override
    public String getScheduledDateString() {
        return "";
    }

    @Override
    public boolean transferFragmentPickingNoteWasClosed() {
        return false;
    }

    /**
     * Opens the first line still to do.
     */
    @Override
    public void startTransfer() {
        // Does nothing when nothing is left to do.
        if (!ValueHelper.isEmpty(mOperationsToPick)) {
            ListItem first = mOperationsToPick.get(0);
            openItem(first.getPackOperation(), first.getPackageLevel());
        }
    }

    @Override
    public List<ListItem> getDoneOperations() {
        return mDoneOperations;
    }

    @Override
    public String getOperationTypeString() {
        return mPickingType == null ? "" : mPickingType.getDisplayName();
    }

    @Override
    public String getDocumentsString() {
        return mPicking == null ? "" : mPicking.getName();
    }

    @Override
    public void reloadData() {
        loadPicking();
    }

    @Override
    public void setPicking(StockPicking picking) {
        // Replaces the shown transfer without reading it again.
        mPicking = picking;
    }

    @Override
    public ErpId getWaveId() {
        return null;
    }

    @Override
    public boolean isEnableOverFlow() {
        return false;
    }

    @Override
    public boolean getIsLastLineToProcess() {
        // True only when exactly one item remains to do.
        return mOperationsToPick != null && mOperationsToPick.size() == 1;
    }

    //endregion
}
