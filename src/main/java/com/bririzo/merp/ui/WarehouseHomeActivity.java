/*
 * Builds the warehouse home grid and decides which menu entries the signed-in user may see.
 * onCreate creates every HomeMenuItem with a launch callback and then starts a chain of server
 * checks. checkModules leads to loadModules, which reads the installed modules and core user
 * groups. That leads to checkMerpModulesOdoo11, which reads access-right groups, and then to
 * setButtonVisibility. From there the chain either goes straight to loadStockTypes and
 * showHomeMenu on v15+, or first passes through checkOdooFields. Each stage changes the fields'
 * visibility, stores permission flags through ErpPreference, and keeps the grid hidden until the
 * second group check ends. showHomeMenu then copies the visible items, in saved priority order,
 * into the RecyclerView. The toolbar SearchView swaps the grid for a search fragment, and scans
 * are passed on with the loaded picking types.
 */
package com.bririzo.merp.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.bririzo.merp.R;
import com.bririzo.merp.emdk.MerpEMDKProvider;
import com.bririzo.merp.enterprise.DeviceUtil;
import com.bririzo.merp.enterprise.VentorLicensePreference;
import com.bririzo.merp.localnetwork.LocalNetworkPermissionGate;
import com.bririzo.merp.orm.DatabaseHelper;
import com.bririzo.merp.orm.DatabaseTools;
import com.bririzo.merp.orm.entity.UserAccountEntity;
import com.bririzo.merp.remote.ConnectionFailure;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.ErpStringListResponse;
import com.bririzo.merp.remote.dto.response.model.ErpVersionInfo;
import com.bririzo.merp.remote.tasks.CheckUserGroupTask;
import com.bririzo.merp.sync.UserStatisticWM;
import com.bririzo.merp.ui.about.AboutActivity;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.bririzo.merp.ui.settings.NewSettingsActivity;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.HomeActivityCodeHandlerUtil;
import com.bririzo.merp.ui.util.ScannerActivity;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.warehouse.CheckingModeActivity;
import com.bririzo.merp.ui.warehouse.ExternalTransferActivity;
import com.bririzo.merp.ui.warehouse.FeedbackActivity;
import com.bririzo.merp.ui.warehouse.HandlingUnitsActivity;
import com.bririzo.merp.ui.warehouse.InfoActivity;
import com.bririzo.merp.ui.warehouse.InstantInventoryActivity;
import com.bririzo.merp.ui.warehouse.InternalTransferActivity;
import com.bririzo.merp.ui.warehouse.ListActivity;
import com.bririzo.merp.ui.warehouse.OneLocationInventoriesActivity;
import com.bririzo.merp.ui.warehouse.PackingActivity;
import com.bririzo.merp.ui.warehouse.PalletTransfersActivity;
import com.bririzo.merp.ui.warehouse.ProcessingRFIDActivity;
import com.bririzo.merp.ui.warehouse.PutawayActivity;
import com.bririzo.merp.ui.warehouse.SalesOrdersListActivity;
import com.bririzo.merp.ui.warehouse.adapters.DragAndDropTouchHelperCallback;
import com.bririzo.merp.ui.warehouse.adapters.MainMenuAdapter;
import com.bririzo.merp.ui.warehouse.analytics.Events;
import com.bririzo.merp.ui.warehouse.analytics.ia.EntryPoint;
import com.bririzo.merp.ui.warehouse.framents.GlobalSearchListFragment;
import com.bririzo.merp.ui.warehouse.model.OrderType;
import com.bririzo.merp.ui.warehouse.model.StockPickingType;
import com.bririzo.merp.ui.warehouse.model.StockProductionLot;
import com.bririzo.merp.ui.warehouse.remote.WarehouseService;
import com.bririzo.merp.ui.warehouse.scan.cache.policy.ScanCachePolicyProvider;
import com.bririzo.merp.ui.warehouse.scan.cache.policy.ScanCacheUserProperties;
import com.bririzo.merp.ui.warehouse.util.DialogUtilKt;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.ui.warehouse.util.ListType;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.Config;
import com.bririzo.merp.util.ContextExtensionsKt;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.LoadHelper;
import com.bririzo.merp.util.NotificationUtil;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Inherits scanning from ScannerActivity, so hardware and camera scans arrive in onScan, and
 * camera scanning is started from the options menu through scanWithCamera.
 */
public class WarehouseHomeActivity extends ScannerActivity {

    /**
     * checkModules uses this gate to ask for local network access for the stored server URL before
     * any module request is made; if access is denied, the module chain does not start.
     */
    private final LocalNetworkPermissionGate localNetworkPermissionGate =
            new LocalNetworkPermissionGate(this);

    //region Properties
    public static final String MERP_MODULE = "merp_custom_access_rights";
    /**
     * Module names looked up in the installed-module list; if either MERP_MODULE or VENTOR_BASE is
     * present, checkMerpModulesOdoo11 sets isVentorBase, which moves setButtonVisibility onto its
     * per-access-right branch.
     */
    public static final String VENTOR_BASE = "ventor_base";
    public static final String PRINT_NODE_BASE = "printnode_base";
    protected static final String MERP_PICKING_WAVE_MODULE = "merp_picking_wave_access_rights";
    protected static final String MERP_RECEIVING_WAVE_MODULE = "merp_receiving_wave_access_rights";

    public static final String MERP_BASE = "merp_base";
    /**
     * loadModules needs this module in the server's list; without it the group checks are skipped,
     * the warning label is shown and the logout action appears in the options menu.
     */
    protected static final String MERP_STOCK = "stock";
    protected static final String MERP_PRODUCT = "product";

    /**
     * Access-right group names sent to CheckUserGroupTask; setButtonVisibility reads the answers
     * back from the result map under the same strings, so a renamed constant must match the
     * server's group name.
     */
    protected static final String ACCESS_SCRAP_MANAGEMENT = "merp_scrap_management";
    protected static final String ACCESS_CLUSTER_PICKING = "merp_cluster_picking_menu";
    protected static final String ACCESS_WAVE_PICKING = "merp_wave_picking_menu";
    protected static final String ACCESS_INFO = "merp_menu_info";
    protected static final String ACCESS_PUTAWAY = "merp_putaway";
    protected static final String ACCESS_PACKAGE_MANAGEMENT = "merp_package_management";
    protected static final String ACCESS_INSTANT_MOVE = "merp_menu_instant_move";
    protected static final String ACCESS_INSTANT_INVENTORY = "merp_menu_instant_inventory";
    protected static final String ACCESS_ADJUSTMENT = "merp_menu_inventory_adjustments";
    protected static final String MERP_RFID_MENU = "merp_rfid_menu";

    /**
     * These three flags only show their items together with the matching role flag from
     * loadModules, and only when the flag equals isVentorBase.
     */
    protected static final String ACCESS_SALES_ORDERS = "merp_menu_create_sales_order";
    protected static final String ACCESS_PURCHASE_ORDERS = "merp_menu_create_purchase_order";
    protected static final String ACCESS_MANUFACTURING = "merp_menu_manufacturing";

    protected static final String ACCESS_RECEIVING = "merp_menu_receiving_wave";
    protected static final String ACCESS_RECEIVING_DONE = "merp_receiving_wave_allow_done";
    protected static final String ACCESS_ORDER_RECHECK = "merp_order_recheck_menu";
    protected static final String ACCESS_PICKING_WAVE = "merp_menu_picking_wave";
    protected static final String ACCESS_OPERATIONS = "merp_menu_warehouse_operations";
    protected static final String ACCESS_EXTERNAL_MANAGEMENT = "merp_external_management";

    protected static final String QUALITY_MODULE = "quality";
    protected static final String QUALITY_CONTROL_MODULE = "quality_control";
    protected static final String MODULE_MULTIPLE_PACKAGES = "multiple_packages";

    /**
     * Sent along with the real groups so that its result key can tell a failed group check apart
     * from a user who simply lacks the stock groups.
     */
    public static final String SUCCESSFUL_RESPONSE = "successful_response";

    protected static final String PRODUCT_EXPIRY = "product_expiry";
    protected static final String HIDE_PRICE = "merp_hide_price";

    /**
     * Static, so it outlives this activity and is shared with every instance; loadStockTypes sets
     * it to the first picking type whose isManufacture is true, or null on a failed request, and
     * the manufacturing item and onScan both read it.
     */
    public static StockPickingType mStockPickingManufacturing;

    /**
     * Set only by checkExistUser when more than one stored account exists; onPrepareOptionsMenu
     * uses it to show the switch-user action.
     */
    private boolean hasExistUsers = false;
    /**
     * Role flags filled in by the first group check in loadModules and read in
     * setButtonVisibility, which runs only after that check has finished.
     */
    private boolean hasSalesRole = false;
    private boolean hasPurchaseRole = false;
    private boolean hasManufacturingRole = false;
    /**
     * True when the stock module is missing; the grid is never built then, so onPrepareOptionsMenu
     * exposes logout from the toolbar instead.
     */
    private boolean warehouseModuleMissing = false;

    /**
     * The grid stays hidden until checkMerpModulesOdoo11 finishes, and it is hidden again whenever
     * the search fragment or a warning takes its place.
     */
    private RecyclerView menuLayout;
    /**
     * Items are kept as fields so that each network stage can change their visibility before
     * showHomeMenu reads isVisible to build the list.
     */
    private HomeMenuItem mWarehouse;
    private HomeMenuItem mPacking;
    private HomeMenuItem mPutaway;
    private HomeMenuItem mBatchPicking;
    private HomeMenuItem mPickingWave;
    private HomeMenuItem mHandlingUnits;
    private HomeMenuItem mClusterPicking;
    private HomeMenuItem mRfidProcessing;
    private HomeMenuItem mScrap;
    private HomeMenuItem mInfo;
    private HomeMenuItem mLeaveFeedback;
    private HomeMenuItem mSettings;
    private HomeMenuItem mAbout;
    private HomeMenuItem mLogOut;
    private HomeMenuItem mInventoryAdjustments;
    private HomeMenuItem mManufacturing;
    private HomeMenuItem mInstantInventory;
    private HomeMenuItem mSalesOrders;
    private HomeMenuItem mPurchaseOrder;
    private HomeMenuItem mInternalTransfer;
    private HomeMenuItem mExternalTransfer;
    private HomeMenuItem mCheckingMode;
    private HomeMenuItem mPalletTransfers;
    private TextView mWarningLabel;
    private SearchView mSearchView;
    /**
     * Created lazily on the first search and then reused; later query text is passed through
     * setFilteredData instead of a new instance.
     */
    private GlobalSearchListFragment searchFragment;

    private FrameLayout fragmentContent;

    /**
     * Backing list for MainMenuAdapter; showHomeMenu appends titles and visible items in display
     * order, and the span lookup reads it by position.
     */
    private List<HomeMenuItem> mMenuButtons = new ArrayList<>();

    /**
     * Starts empty and is replaced by loadStockTypes, so a scan that arrives before that request
     * succeeds is handled with an empty list.
     */
    private List<StockPickingType> types = new ArrayList<>();
    private LoadingView loadingView;

    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_launcher);

        // Marks the analytics user as connected and stores the same fact in preferences before any
        // server checks run.
        AnalyticsUtil.shared().getFirebaseAnalytics().setUserProperty("connected_to_odoo", "Yes");
        ErpPreference.setConnectedToOdoo(this);
        AnalyticsUtil.shared().setOdooVersionKey();
        ScanCacheUserProperties.report(ScanCachePolicyProvider.create(this));

        // Schedules UserStatisticWM every two days under a unique name;
        // ExistingPeriodicWorkPolicy.KEEP leaves an existing schedule in place, so reopening this
        // screen does not restart the interval.
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(UserStatisticWM.class, 2, TimeUnit.DAYS).build();
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("com.bririzo.merp.sync.UserStatisticWorkerTag", ExistingPeriodicWorkPolicy.KEEP, workRequest);

        ErpService erp = ErpService.getInstance();

        // The POST_NOTIFICATIONS runtime permission exists only from Android 13 (TIRAMISU);
        // earlier versions do not ask for it at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            List<String> paidPlanVariants = Arrays.asList(
                    "google_play",
                    "warehouse_enterprise",
                    "warehouse_lifetime"
            );

            if (paidPlanVariants.contains("warehouse_lifetime")) {
                // Asks only when the permission is not yet granted, so an already granted or
                // permanently answered prompt is not shown again on every launch.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1234);
                }
            }
        }

        // Items built with a string key are movable, and showHomeMenu sorts them by their saved
        // priority; each callback logs a main-menu event and then opens its screen.
        mWarehouse = new HomeMenuItem(R.string.label_warehouse_main_menu, R.drawable.page_wh__state_default, "warehouse_operations", () -> {
            Events.eventMainMenu("Warehouse_Operation");
            Intent intent = WarehouseService.createWarehouseOperationsActivity(this);
            startActivity(intent);
        });
        mPacking = new HomeMenuItem(R.string.title_package_main_menu, R.drawable.page_packing__state_default, "package_management", () -> {
            Events.eventMainMenu("Packing_Process");
            startActivity(new Intent(this, PackingActivity.class));
        });
        mPutaway = new HomeMenuItem(R.string.title_putaway, R.drawable.page_putaway, "putaway", () -> {
            Events.eventMainMenu("Putaway_Process");
            startActivity(new Intent(this, PutawayActivity.class));
        });

        // Batch picking, picking wave and cluster picking all open ListActivity and differ only in
        // the ListType they pass.
        mBatchPicking = new HomeMenuItem(R.string.title_picking_waves_main_menu, R.drawable.page_batch_picking__state_default, "picking_wave", () -> {
            Events.eventMainMenu("Batch_Picking");
            startActivity(ListActivity.newInstance(this, ListType.BATCH_PICKING));
        });

        mPickingWave = new HomeMenuItem(R.string.title_picking_wave_main_menu, R.drawable.page_wave_picking__state_default, "wave_picking", () -> {
            Events.eventMainMenu("Picking_Wave");
            startActivity(ListActivity.newInstance(this, ListType.PICKING_WAVE));
        });

        //region Cluster Picking

        mClusterPicking = new HomeMenuItem(R.string.title_cluster_picking_main_menu, R.drawable.page_cluster_picking_1__state_default, "cluster_picking", () -> {
            Events.eventMainMenu("Cluster_picking");
            startActivity(ListActivity.newInstance(this, ListType.CLUSTER_PICKING));
        });
        //endregion

        //region Info
        mInfo = new HomeMenuItem(R.string.title_quick_info_main_menu, R.drawable.page_quick__state_default, "info", () -> {
            Events.eventMainMenu("Quick_Info");
            startActivity(new Intent(this, InfoActivity.class));
        });
        //endregion

        mLeaveFeedback = new HomeMenuItem(R.string.title_leave_feedback_main_menu, R.drawable.page_feedback__state_default, () -> {
            Events.eventMainMenu("feedback");
            startActivity(FeedbackActivity.Companion.newInstance(this, true));
        });

        mScrap = new HomeMenuItem(R.string.scrap_management, R.drawable.page_scrap, "scrap", () -> {
            Events.eventMainMenu("scrap_management");
            startActivity(InstantInventoryActivity.newInstance(this, true));
        });

        mRfidProcessing = new HomeMenuItem(R.string.title_rfid_processing, R.drawable.page_wh__state_default, "rfid", () -> {
            Events.eventMainMenu("RFID_Processing");
            startActivity(new Intent(this, ProcessingRFIDActivity.class));
        });

        //region Settings
        mSettings = new HomeMenuItem(
                R.string.menu_drawer_settings,
                R.drawable.page_setting__state_default,
                this::openSettingsDialog);
        //endregion

        //region About
        mAbout = new HomeMenuItem(
                R.string.menu_drawer_about,
                R.drawable.page_about__state_default,
                this::onAbout);
        //endregion

        //region LogOut
        mLogOut = new HomeMenuItem(
                R.string.menu_drawer_logout,
                R.drawable.page_logout__state_default,
                this::onLogoutWithConfirmation);
        //endregion

        mManufacturing = new HomeMenuItem(R.string.title_mo_and_work_orders_main_menu,
                R.drawable.page_manufacturing, "manufacturing", () -> {
            // If loadStockTypes found a manufacturing picking type, the list is opened filtered to
            // that type's id. Without one, only v8 servers open the unfiltered list; on other
            // versions the tap only logs the event.
            Events.eventMainMenu("Manufacturing");
            if (mStockPickingManufacturing != null) {
                startActivity(ListActivity.newInstance(this, ListType.MANUFACTURING, new ArrayList<>(Collections.singletonList(mStockPickingManufacturing.getId())), mStockPickingManufacturing));
            } else if (ErpService.getInstance().isV8()) {
                startActivity(ListActivity.newInstance(this, ListType.MANUFACTURING));
            }
        });
        // Manufacturing starts hidden, and only setButtonVisibility turns it visible, when the
        // user has an MRP role and the access flag matches isVentorBase.
        moVisible = View.GONE;
        mManufacturing.setVisibility(View.GONE);

        mInstantInventory = new HomeMenuItem(R.string.label_instant_inventory_main_menu, R.drawable.page_ii__state_default, "instant_inventory", () -> {
            Events.eventMainMenu("Instant_Inventory");
            startActivity(new Intent(this, InstantInventoryActivity.class));
        });
        mInventoryAdjustments = new HomeMenuItem(R.string.title_inventory_adjustments_main_menu, R.drawable.page_inventory__state_default, "inventory_adjustment", () -> {
            Events.eventMainMenu("Inventory_Adjustments");
            // From v15 onward inventory adjustments are shown as a ListActivity of inventories
            // with the home entry point; older servers use the one-location inventories screen.
            if (ErpService.getInstance().isV15AndHigher()) {
                startActivity(ListActivity.newInstance(this, ListType.INVENTORY_ODOO_15, EntryPoint.HOME_MAIN_MENU));
            } else {
                startActivity(new Intent(this, OneLocationInventoriesActivity.class));
            }
        });

        // Sales and purchase orders share SalesOrdersListActivity, and the OrderType stored under
        // the EXTRA_ORDER_TYPE key decides which kind of order it lists.
        mSalesOrders = new HomeMenuItem(R.string.create_SO, R.drawable.page_sales__state_default, "sales_order", () -> {
            Events.eventMainMenu("Sales_Orders");
            Intent SO = new Intent(this, SalesOrdersListActivity.class);
            SO.putExtra("SalesOrdersListActivity.EXTRA_ORDER_TYPE", OrderType.SALES);
            startActivity(SO);
        });
        mPurchaseOrder = new HomeMenuItem(R.string.create_PO, R.drawable.page_purchase__state_default, "purchase_order", () -> {
            Events.eventMainMenu("Purchase_Orders");
            Intent PO = new Intent(this, SalesOrdersListActivity.class);
            PO.putExtra("SalesOrdersListActivity.EXTRA_ORDER_TYPE", OrderType.PURCHASE);
            startActivity(PO);
        });

        mInternalTransfer = new HomeMenuItem(R.string.internal_transfer_main_menu, R.drawable.page_internal__state_default, "internal_transfer", () -> {
            Events.eventMainMenu("Internal_Transfer");
            startActivity(new Intent(this, InternalTransferActivity.class));
        });

        mExternalTransfer = new HomeMenuItem(R.string.external_transfer_main_menu, R.drawable.page_external__state_default, "external_transfer", () -> {
            Events.eventMainMenu("External_Transfer");
            startActivity(new Intent(this, ExternalTransferActivity.class));
        });

        mHandlingUnits = new HomeMenuItem(
                R.string.title_handling_units,
                R.drawable.page_wh__state_default,
                "handling_units",
                () -> {
                    Events.eventMainMenu("handling_units");
                    startActivity(new Intent(this, HandlingUnitsActivity.class));
                });

        mCheckingMode = new HomeMenuItem(R.string.checking_mode_menu, R.drawable.page_checking_mode, "checking_mode", () -> {
            Events.eventMainMenu("Checking_mode_menu");
            startActivity(new Intent(this, CheckingModeActivity.class));
        });

        mPalletTransfers = new HomeMenuItem(
                R.string.title_pallet_transfers,
                R.drawable.page_wh__state_default,
                "pallet_transfers",
                () -> {
                    Events.eventMainMenu("PalletTransfersActivity");
                    startActivity(new Intent(this, PalletTransfersActivity.class));
                });

        // View lookups come after setContentView, because findViewById returns views from the
        // layout that has just been inflated.
        mWarningLabel = findViewById(R.id.warning_label);
        fragmentContent = findViewById(R.id.id_fragment_content);
        menuLayout = findViewById(R.id.list);
        // The grid and the loading view start hidden; checkMerpModulesOdoo11 shows the grid and
        // stops the loader once the second permission check is done.
        menuLayout.setVisibility(View.GONE);
        menuLayout.setFocusable(false);

        // Core stock items start hidden, and loadModules reveals them only for users in the stock
        // manager or stock user group.
        mWarehouse.setVisibility(View.GONE);
        mPacking.setVisibility(View.GONE);
        mPutaway.setVisibility(View.GONE);
        mInventoryAdjustments.setVisibility(View.GONE);
        mInfo.setVisibility(View.GONE);

        loadingView = findViewById(R.id.loading_view);
        loadingView.setVisibility(View.GONE);

        // Internal and external transfer start visible; only the isVentorBase branch of
        // setButtonVisibility can hide them.
        mInternalTransfer.setVisibility(View.VISIBLE);
        mExternalTransfer.setVisibility(View.VISIBLE);

        // Servers at v8 or above start the module and permission chain; older servers only get a
        // version warning and no menu is built.
        if (erp.isV8AndHigher()) {
            checkModules();
        } else {
            showVersionError();
        }
        // Runs at once on the local database, independently of the network chain, and may refresh
        // the options menu.
        checkExistUser();

        // Stores a default of true; setButtonVisibility later overwrites this permission with the
        // server's answer when isVentorBase is true.
        setPermission("merp_menu_allow_update_product_on_hand", true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after each invalidateOptionsMenu call, so flags changed by checkExistUser or
        // loadModules are applied here.
        boolean res = super.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The billing action is hidden in every case here, even though onOptionsItemSelected
            // still routes it.
            if (item.getItemId() == R.id.action_billing) {
                item.setVisible(false);
            }
            if (item.getItemId() == R.id.action_switch_user) {
                // The switch-user action is shown only when checkExistUser found another stored
                // account.
                item.setVisible(hasExistUsers);
            }
            if (item.getItemId() == R.id.action_logout) {
                // Toolbar logout is shown only when the stock module is missing, because the grid,
                // which carries its own logout item, is not built then.
                item.setVisible(warehouseModuleMissing);
            }
            if (item.getItemId() == R.id.warehouse_settings_menu) {
                item.setVisible(false);
            }
            if (item.getItemId() == R.id.id_menu_scan) {
                // The camera scan action is offered only on devices that DeviceUtil reports as
                // having no hardware scanner.
                item.setVisible(!DeviceUtil.isHaveScanner(this));
            }
        }
        return res;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.wh_settings, menu);

        MenuItem searchViewMenuOption = menu.findItem(R.id.action_search);
        // The search item starts hidden; setSearchText can still drive the SearchView through
        // mSearchView.
        searchViewMenuOption.setVisible(false);

        // Returning true from both callbacks lets the action view expand and collapse; collapsing
        // closes the search fragment and brings back the grid.
        searchViewMenuOption.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                openSearchFragment(false, null);
                return true;
            }
        });

        // Kept so that setSearchText can fill the query from outside; before this runs,
        // mSearchView is null and setSearchText does nothing.
        mSearchView = (SearchView) searchViewMenuOption.getActionView();

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only non-empty text opens or filters the search; clearing the box leaves the
                // fragment open until the action view collapses.
                if (newText != null && newText.length() > 0) {
                    openSearchFragment(true, newText);
                }
                return true;
            }
        });

        // Tapping the search icon opens the fragment with null text, before any query has been
        // typed.
        mSearchView.setOnSearchClickListener(v -> openSearchFragment(true, null));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Calls setQuery with submit set to false, so only onQueryTextChange fires and the fragment is
     * filtered without a submit.
     */
    public void setSearchText(String text) {
        if (mSearchView != null) {
            mSearchView.setFocusable(true);
            mSearchView.requestFocusFromTouch();
            mSearchView.setQuery(text, false);
        }
    }

    private void showFieldsAccessErrorDialog() {
        // On v15+ servers, a missing stored access to the ir.model.fields model leads to an access
        // error dialog whose action logs the user out.
        boolean hasNoFieldsAccess = ErpService.getInstance().isV15AndHigher() &&
                !ErpPreference.hasOdoo15Access(mContext, "ir.model.fields");

        if (hasNoFieldsAccess) {
            // The callback has a Kotlin function type that needs a value, so the Java lambda
            // returns null after onLogout.
            DialogUtilKt.showUserAccessErrorDialog(this, () -> {
                onLogout();
                return null;
            });
        }
    }

    private void openSearchFragment(boolean isSearchOpen, String text) {
        // The close branch runs only for isSearchOpen false with empty text, as sent by a
        // collapse. It clears the fragment's search, pops the back stack and swaps the grid back
        // in, and does nothing if the fragment was never added.
        if (!isSearchOpen && (text == null || text.length() <= 0)) {
            if (searchFragment != null && searchFragment.isAdded()) {
                searchFragment.clearSearch();
                this.getSupportFragmentManager().popBackStack();
                menuLayout.setVisibility(View.VISIBLE);
                fragmentContent.setVisibility(View.GONE);
            }
        } else {
            // Opening hides the grid and shows the fragment container. For example, typing "ab"
            // calls this with (true, "ab"): on the first call this creates and adds the fragment
            // with "ab", and later calls pass the new text to setFilteredData.
            menuLayout.setVisibility(View.GONE);
            fragmentContent.setVisibility(View.VISIBLE);
            if (searchFragment == null) {
                searchFragment = GlobalSearchListFragment.newInstance(text);
            }
            if (!searchFragment.isAdded()) {
                // commitAllowingStateLoss does not throw when this runs after the activity's state
                // has been saved, at the cost of possibly losing this transaction.
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.id_fragment_content,
                                searchFragment,
                                "GlobalSearchListFragment")
                        .commitAllowingStateLoss();
            } else {
                searchFragment.setFilteredData(text);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_billing) {
            onPurchases();
        } else if (itemId == R.id.action_switch_user) {
            onSwitchUser();
        } else if (itemId == R.id.action_logout) {
            // The toolbar logout signs out without the confirmation dialog that the grid's logout
            // item shows.
            onLogout();
        } else if (itemId == R.id.id_menu_scan) {
            scanWithCamera();
        }

        return false;
    }

    @Override
    public void onScan(String scanResult) {
        Events.eventMainMenu("scan");
        // Passes the current picking types and the manufacturing type to the shared scan handler;
        // both are still empty or null if loadStockTypes has not succeeded yet.
        HomeActivityCodeHandlerUtil.INSTANCE.handleScannedCode(this, types, scanResult, mStockPickingManufacturing);
    }


    private void onPurchases() {
        Config.License.policyManager.showBillingScreen(this);
    }

    private void onAbout() {
        startActivity(new Intent(this, AboutActivity.class));
        Events.eventMainTopMenu("About");
    }

    private void onSwitchUser() {
        startActivity(new Intent(this, SwitchUserActivity.class));
        Events.eventMainTopMenu("Switch_User");
    }

    @Override
    protected void openSettingsDialog() {
        startActivity(new Intent(this, NewSettingsActivity.class));
        Events.eventMainTopMenu("Settings");
    }


    public void checkExistUser() {
        // The database helper is released right after reading the accounts, so the helper is not
        // kept open for the life of this activity.
        DatabaseHelper helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        List<UserAccountEntity> users = helper.getUserAccountDao().getAll();
        OpenHelperManager.releaseHelper();
        // Switching needs at least two stored accounts; the flag is only ever set to true here,
        // and invalidateOptionsMenu re-runs onPrepareOptionsMenu to show the action.
        if (users != null && users.size() > 1) {
            hasExistUsers = true;
            invalidateOptionsMenu();
        }
    }

    private void onLogoutWithConfirmation() {
        // Used by the grid's logout item; the confirm action runs onLogout, which still requires
        // network access.
        DialogUtil.confirmDialog(this)
                .setTitle(R.string.menu_drawer_logout)
                .setMessage(R.string.confirm_logout_message)
                .setOkAction(R.string.confirm, this::onLogout)
                .show();
    }

    private void onLogout() {
        // Without a network connection, a snackbar is shown and the session stays in place; logout
        // does not go ahead offline.
        if (!LoadHelper.isNetworkAvailable(this)) {
            ContextExtensionsKt.showSnackbar(this, getString(R.string.toast_no_internet_connection));
            return;
        }
        AnalyticsUtil.shared().logEvent(
                "BEHAVIOR",
                "Logout",
                "Home/Logout");

        final ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_logout, this);
        Events.eventMainTopMenu("Logout");
        // The progress dialog and local session cleanup are handled in onFinish rather than
        // onSuccess, so they do not depend on the content of the logout reply.
        ErpService.getInstance().getAuthService()
                .logout(new JsonResponseHandler<ErpBaseResponse>() {
                    @Override
                    public void onFinish() {
                        DialogUtil.hideDialog(dialog);
                        LoadHelper.cleanSessionAndLogout(WarehouseHomeActivity.this);
                        hideDemoNotification();
                    }

                    @Override
                    public void onSuccess(ErpBaseResponse response) {

                    }
                });
    }

    private void hideDemoNotification() {
        // Cancels the notification with id 1; onDestroy cancels a different id.
        NotificationUtil.cancelNotification(this, 1);
    }

    private void checkModules() {
        // Without a stored server URL there is nothing to check local network access for, so the
        // modules are loaded directly.
        String serverUrl = ErpPreference.getServerUrl(this);
        if (serverUrl == null) {
            loadModules();
            return;
        }

        // Denied access shows an error whose retry calls checkModules again, which asks the gate
        // once more before loading.
        localNetworkPermissionGate.withAccess(
                serverUrl,
                this::loadModules,
                () -> showConnectionError(
                        R.string.local_network_permission_denied,
                        this::checkModules
                )
        );
    }

    private void loadModules() {
        // The warning is cleared on every attempt, so a retry does not leave an earlier warning on
        // screen.
        mWarningLabel.setVisibility(View.GONE);
        ErpService.getInstance().getMenuService().loadModules(new JsonResponseHandler<ErpStringListResponse>(true) {
            @Override
            public void onSuccess(ErpStringListResponse response) {
                final List<String> modules = response.getResult();
                if (modules.contains(MERP_STOCK)) {
                    // Do not change sequence
                    String[] groups = {
                            "group_stock_manager",
                            "group_stock_user",
                            "group_sale_manager",
                            "group_sale_salesman",
                            "group_sale_salesman_all_leads",
                            "group_purchase_manager",
                            "group_purchase_user",
                            "group_expiry_date_on_delivery_slip",
                            "group_mrp_manager",
                            "group_mrp_user",
                            "group_hr_manager",
                            "group_hr_user",
                            SUCCESSFUL_RESPONSE,
                            "group_account_manager",
                            "group_pos_manager",
                            "group_product_manager",
                            "group_stock_picking_batch"
                    };

                    // The progress dialog is hidden on each exit path of onPostExecute: connection
                    // failure, the session-reload return, and the normal end.
                    final ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_check_permission, WarehouseHomeActivity.this);
                    // The task answers with a map from group name to boolean; names missing from
                    // the map read as false through getResultFromMap.
                    new CheckUserGroupTask(WarehouseHomeActivity.this,
                            new String[]{MERP_STOCK, "sales_team", "purchase", "mrp", "base", "product_expiry", "hr", "account", "point_of_sale", "product"},
                            groups) {
                        @Override
                        protected void onPostExecute(Map<String, Boolean> result) {
                            // A connection failure offers a retry that restarts from checkModules,
                            // so the module list is fetched again.
                            if (isConnectionFailed()) {
                                DialogUtil.hideDialog(dialog);
                                showConnectionError(() -> checkModules());
                                return;
                            }

                            // The role flags read the groups array by index (0 and 1 stock, 2 to 4
                            // sales, 5 and 6 purchase, 8 and 9 MRP, 10 and 11 HR), so inserting a
                            // name into the array would shift these lookups.
                            boolean isManager = getResultFromMap(result, groups[0]);
                            boolean isUser = getResultFromMap(result, groups[1]);

                            boolean isHrManager = getResultFromMap(result, groups[10]);
                            boolean isHrUser = getResultFromMap(result, groups[11]);

                            hasSalesRole = getResultFromMap(result, groups[2])
                                    || getResultFromMap(result, groups[3])
                                    || getResultFromMap(result, groups[4]);

                            hasPurchaseRole = getResultFromMap(result, groups[5])
                                    || getResultFromMap(result, groups[6]);

                            hasManufacturingRole = getResultFromMap(result, groups[8])
                                    || getResultFromMap(result, groups[9]);

                            // Sale-order access counts only the manager and all-leads groups,
                            // while hasSalesRole above also accepts the plain salesman group.
                            boolean orderAccess = getResultFromMap(result, "group_sale_manager")
                                    || getResultFromMap(result, "group_sale_salesman_all_leads");

                            ErpPreference.setHasAccessToSaleOrders(WarehouseHomeActivity.this, orderAccess);
                            ErpPreference.setWhManager(WarehouseHomeActivity.this, isManager);

                            // Users in neither HR group get the barcode field of res.users removed
                            // from the shared FieldsProvider, so later reads of that model leave
                            // it out.
                            if (!isHrManager && !isHrUser) {
                                FieldsProvider.getInstance().removeField("res.users", "barcode");
                            }

                            if (isManager || isUser) {
                                mWarehouse.setVisibility(View.VISIBLE);
                                mPacking.setVisibility(View.VISIBLE);
                                mPutaway.setVisibility(View.VISIBLE);
                                mInventoryAdjustments.setVisibility(View.VISIBLE);
                                mInfo.setVisibility(View.VISIBLE);
                            } else {
                                // A user in neither stock group is first tested for a failed
                                // check: if SUCCESSFUL_RESPONSE is false or missing, the session
                                // is treated as expired and the chain stops; if it is true, the
                                // permission warning is shown and the chain continues.
                                if (!getResultFromMap(result, SUCCESSFUL_RESPONSE)) {
                                    reloadUser();
                                    DialogUtil.hideDialog(dialog);
                                    return;
                                } else {
                                    showPermissionsError();
                                }
                            }

                            // The warehouse role is stored as the manager group's name, or as an
                            // empty string for non-managers.
                            ErpPreference.setWarehouseRole(WarehouseHomeActivity.this, isManager ? "group_stock_manager" : "");
                            ErpPreference.setExpireModuleEnable(WarehouseHomeActivity.this, modules.contains(PRODUCT_EXPIRY));
                            ErpPreference.setPrintNodeModuleEnable(WarehouseHomeActivity.this, modules.contains(PRINT_NODE_BASE));
                            ErpPreference.setAccountingEnable(WarehouseHomeActivity.this, modules.contains("stock_account"));
                            // Batch transfers count as enabled if either the module is installed
                            // or the user is in the batch group.
                            ErpPreference.setBatchEnable(WarehouseHomeActivity.this, modules.contains("stock_picking_batch") || getResultFromMap(result, "group_stock_picking_batch"));
                            ErpPreference.setHandlingUnitsEnable(WarehouseHomeActivity.this, modules.contains("handling_unit_transfer"));

                            // The user may edit products if they are in any one of these manager
                            // groups.
                            boolean allowEdit = getResultFromMap(result, "group_mrp_manager") ||
                                    getResultFromMap(result, "group_purchase_manager") ||
                                    getResultFromMap(result, "group_sale_manager") ||
                                    getResultFromMap(result, "group_stock_manager") ||
                                    getResultFromMap(result, "group_account_manager") ||
                                    getResultFromMap(result, "group_pos_manager") ||
                                    getResultFromMap(result, "group_product_manager");

                            ErpPreference.setAccessWriteProduct(WarehouseHomeActivity.this, allowEdit);
                            // Starts the second permission stage while this dialog is still up;
                            // that stage opens and hides its own progress dialog.
                            checkMerpModulesOdoo11(modules);

                            DialogUtil.hideDialog(dialog);

                            // On v15+ servers this may still force a logout through the fields
                            // access dialog after the menu chain has started.
                            showFieldsAccessErrorDialog();
                        }
                    }.execute();
                } else {
                    // Without the stock module, the toolbar logout is enabled, the loader is
                    // stopped and the missing-module warning replaces the grid.
                    warehouseModuleMissing = true;
                    invalidateOptionsMenu();
                    loadingView.stopLoading();
                    showModulesError();
                }
            }

            @Override
            public void onFail(ErpBaseResponse response) {
                super.onFail(response);
                // A server error reply (an expired session among them) is treated as an expired
                // session too.
                reloadUser();
            }

            @Override
            public void onFailure(Throwable t, String errorMessage) {
                super.onFailure(t, errorMessage);
                // Connection failures offer a retry of the whole chain; any other error shows its
                // message and is handled like an expired session.
                if (ConnectionFailure.isConnectionFailure(t)) {
                    showConnectionError(() -> checkModules());
                } else {
                    Toast.makeText(WarehouseHomeActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
                    reloadUser();
                }
            }
        });

    }

    private void checkOdooFields(boolean simpleWarehouse) {
        // Field checks need a session with a user context; without one, the user is logged out
        // instead of getting a menu.
        if (ErpService.getInstance().getSession() != null && ErpService.getInstance().getSession().getUserContext() != null) {
            FieldsProvider provider = FieldsProvider.getInstance();
            // The stock.picking field that marks wave support is batch_id on v11 and higher and
            // wave_id below v11.
            String fieldPrefix = ErpService.getInstance().isV11AndHigher() ? "batch_id" : "wave_id";

            // Lot use date field
            boolean isLotExpire = provider.isContainsField(StockProductionLot.getModel(), "use_date");
            boolean isWavePickingAvailable = provider.isContainsField("stock.picking", fieldPrefix);
            boolean isHandlingUnitEnabled = ErpPreference.handlingUnitsEnabled(this);
            boolean isAdditionalBarcodesEnabled = provider.isContainsField("barcode.multi", "name");

            // Lot expiry and multiple barcodes are stored as permissions based on whether
            // FieldsProvider knows the matching model fields.
            setPermission("expiration_date_for_lot", isLotExpire);
            setPermission("product_multiple_barcodes ", isAdditionalBarcodesEnabled);

            // simpleWarehouse is true when isVentorBase is set but batch picking access is not.
            // For example, a user with isVentorBase true and no batch picking access loses all
            // three picking items here, even if stock.picking has the wave field.
            if (simpleWarehouse || !isWavePickingAvailable) {
                mBatchPicking.setVisibility(View.GONE);
                mPickingWave.setVisibility(View.GONE);
                mClusterPicking.setVisibility(View.GONE);
            } else {
                mBatchPicking.setVisibility(View.VISIBLE);
                mPickingWave.setVisibility(ErpService.getInstance().isV15AndHigher() ? View.VISIBLE : View.GONE);
                mClusterPicking.setVisibility(View.VISIBLE);
            }

            // Handling units are shown here only on v12 servers with the handling-unit preference
            // set; this replaces the visibility that setButtonVisibility chose for these versions.
            if (isHandlingUnitEnabled && ErpService.getInstance().isV12()) {
                mHandlingUnits.setVisibility(View.VISIBLE);
                handlingUnitsVisible = (View.VISIBLE);
            } else {
                mHandlingUnits.setVisibility(View.GONE);
                handlingUnitsVisible = (View.GONE);
            }

            // loadStockTypes is asynchronous, so the menu is built before the picking types
            // arrive.
            loadStockTypes();
            showHomeMenu();
        } else {
            onLogout();
        }
    }

    private void showHomeMenu() {
        // Cluster picking is hidden on servers below v11, whatever the access checks decided.
        if (!ErpService.getInstance().isV11AndHigher()) {
            mClusterPicking.setVisibility(View.GONE);
        }

        // The applications title is added only when at least one of the listed operation items is
        // visible.
        if (getVisibility(mWarehouse, mPacking, mBatchPicking, mPickingWave, mClusterPicking, mInternalTransfer, mExternalTransfer, mPutaway)) {
            mMenuButtons.add(new HomeMenuItem(R.string.applications, R.drawable.ic_vector_21));
        }
        // All items in this call have keys and are sorted by saved priority before invisible ones
        // are dropped, so hidden items keep their saved rank for later.
        addItemsIfNeed(mMenuButtons, true, mWarehouse, mPacking, mBatchPicking, mClusterPicking, mPickingWave,
                mInternalTransfer, mExternalTransfer, mHandlingUnits, mPutaway, mInstantInventory, mInventoryAdjustments,
                mInfo, mManufacturing, mSalesOrders, mPurchaseOrder, mScrap, mRfidProcessing, mCheckingMode, mPalletTransfers);
        // The second title is always added, followed by feedback, settings, about and logout in
        // fixed order.
        mMenuButtons.add(new HomeMenuItem(R.string.title_other_warehouses, R.drawable.ic_products_main_menu));
        addItemsIfNeed(mMenuButtons, false, mLeaveFeedback);
        addItemsIfNeed(mMenuButtons, false, mSettings, mAbout, mLogOut);
        // Screens with a density above 1.5 get four columns, others three; for example, a density
        // of 2.0 gives 4 and a density of exactly 1.5 gives 3.
        int spanCount = getResources().getDisplayMetrics().density > 1.5 ? 4 : 3;
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, spanCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Titles and version labels take a whole row by using the full span count, while
                // action items take one cell each.
                HomeMenuItem item = mMenuButtons.get(position);
                return item.isTitle || item.isVersionLabel ? spanCount : 1;
            }
        });
        menuLayout.setLayoutManager(gridLayoutManager);
        MainMenuAdapter mainMenuAdapter = new MainMenuAdapter(this, mMenuButtons);
        // Drag-and-drop works through DragAndDropTouchHelperCallback, which is given the adapter
        // so that moves are applied to it.
        ItemTouchHelper.Callback callback = new DragAndDropTouchHelperCallback(mainMenuAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        menuLayout.setAdapter(mainMenuAdapter);
        touchHelper.attachToRecyclerView(menuLayout);

        // On v13+ servers, a FieldsProvider without stock.picking fields leads to an analytics log
        // and a logout after the grid is set up.
        if (ErpService.getInstance().isV13AndHigher() && !FieldsProvider.getInstance().isContains("stock.picking")) {
            AnalyticsUtil.shared().log("Missing stock.picking model fields");
            onLogout();
            return;
        }

        // A stored version code below 207 is raised to 207 and forces one logout; on later
        // launches the check passes and the GSM check runs.
        if (ErpPreference.getVersionCode(this) < 207) {
            ErpPreference.storeVersionCode(this, 207);
            onLogout();
            return;
        }

        checkGsmAvailable();
    }

    private void checkGsmAvailable() {
        // Runs only until the choose-scanner flag is set, so the scan mode is chosen once per
        // install rather than on every launch.
        if (!ErpPreference.getChooseScannerDialogFlag(this)) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Scan mode is on for devices with EMDK or N2 scanner support, for devices with no
            // TelephonyManager, and for any phone type other than GSM. For example, a GSM phone
            // without either scanner gets false.
            boolean isScanDialog = MerpEMDKProvider.isEMDKSupported() || DeviceUtil.isN2ScannerEnabled() || tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM;
            ErpPreference.setBarcodeScanMode(this, isScanDialog);
            // The same choice is written both through ErpPreference and to the default shared
            // preferences key that a settings screen can show.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("activate_barcode_scan_mode_key", isScanDialog).apply();
            ErpPreference.setChooseScannerDialogFlag(this, true);
        }
    }

    private void addItemsIfNeed(List<HomeMenuItem> menu, boolean canBeReOrdered, HomeMenuItem... items) {

        // Works on a copy, so sorting does not reorder the caller's varargs array.
        List<HomeMenuItem> itemList = new ArrayList<>(Arrays.asList(items));
        if (canBeReOrdered) {
            // Sorts ascending by saved priority: with priorities 2 and 5, 2 - 5 gives -3, so the
            // first item comes first. Collections.sort is stable, so items with equal priority
            // keep their argument order.
            Collections.sort(itemList, (item1, item2) -> ErpPreference.getPriority(this, item1.getKey()) - ErpPreference.getPriority(this, item2.getKey()));
        }

        for (HomeMenuItem item : itemList) {
            // Only visible items are added; invisible ones are skipped and do not take a place in
            // the grid.
            if (item.isVisible) {
                menu.add(item);
            }
        }
    }

    private boolean getVisibility(HomeMenuItem... items) {
        // Returns true as soon as one item is visible, and false for an empty argument list.
        boolean visible = false;
        for (HomeMenuItem item : items) {
            if (item.isVisible) {
                visible = true;
                break;
            }
        }
        return visible;
    }

    @Override
    public void onDestroy() {
        NotificationUtil.cancelNotification(this, 5);

        super.onDestroy();
    }

    private void checkMerpModulesOdoo11(List<String> installedModules) {
        // Either module name makes isVentorBase true; quality checks need both the quality and
        // quality-control modules.
        boolean isVentorBase = installedModules.contains(MERP_MODULE) ||
                installedModules.contains(VENTOR_BASE);
        boolean isQualityChecks = installedModules.contains(QUALITY_MODULE) &&
                installedModules.contains(QUALITY_CONTROL_MODULE);

        ErpPreference.setIsVentorBaseModuleInstalled(this, isVentorBase);
        ErpPreference.setIsQualityChecksAvailable(this, isQualityChecks);

        // do not change the order
        String[] groups = {ACCESS_ADJUSTMENT, ACCESS_INFO, ACCESS_OPERATIONS,
                ACCESS_PICKING_WAVE, ACCESS_WAVE_PICKING, ACCESS_CLUSTER_PICKING,
                ACCESS_SCRAP_MANAGEMENT, ACCESS_ORDER_RECHECK, ACCESS_RECEIVING,
                ACCESS_RECEIVING_DONE, ACCESS_INSTANT_MOVE, ACCESS_INSTANT_INVENTORY,
                ACCESS_SALES_ORDERS, ACCESS_PURCHASE_ORDERS, ACCESS_MANUFACTURING,
                "merp_menu_allow_changing_settings",
                "merp_menu_use_local_user_device_settings",
                "group_stock_packaging", "group_production_lot", "group_tracking_owner", "group_tracking_lot",
                "group_stock_sign_delivery", ACCESS_PUTAWAY, ACCESS_EXTERNAL_MANAGEMENT, ACCESS_PACKAGE_MANAGEMENT,
                "merp_picking_wave_allow_done", "merp_inventory_allow_ready_state",
                "merp_menu_allow_update_product_on_hand", "group_expiry_date_on_delivery_slip",
                "merp_allow_applying_all_qty_of_product", MERP_RFID_MENU, "group_stock_picking_wave",
                "merp_menu_prohibit_reassigning_transfers", "merp_allow_pallet_transfer",
                "merp_menu_multiple_packages", HIDE_PRICE};

        // This dialog is separate from the one in loadModules and is hidden on both exit paths
        // below.
        final ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_check_permission, this);

        boolean finalIsVentorBase = isVentorBase;
        new CheckUserGroupTask(this,
                new String[]{VENTOR_BASE, MERP_MODULE, MERP_PICKING_WAVE_MODULE,
                        MERP_RECEIVING_WAVE_MODULE, MERP_STOCK, MERP_PRODUCT, PRODUCT_EXPIRY,
                        MODULE_MULTIPLE_PACKAGES},
                groups) {
            @Override
            protected void onPostExecute(final Map<String, Boolean> result) {
                // A connection failure retries only this stage, with the module list already
                // fetched, instead of restarting from checkModules.
                if (isConnectionFailed()) {
                    DialogUtil.hideDialog(dialog);
                    showConnectionError(() -> {
                        checkMerpModulesOdoo11(installedModules);
                    });
                    return;
                }
                // setButtonVisibility runs before the grid is shown, so the menu list is filled
                // before it becomes visible.
                setButtonVisibility(result, finalIsVentorBase);
                DialogUtil.hideDialog(dialog);
                menuLayout.setVisibility(View.VISIBLE);
                loadingView.stopLoading();
            }
        }.execute();

    }

    private boolean getResultFromMap(Map<String, Boolean> result, String key) {
        return getResultFromMap(result, key, false);
    }

    private boolean getResultFromMap(Map<String, Boolean> result, String key, boolean defaultValue) {
        // A key missing from the result returns the caller's default, which lets each access right
        // choose its own fallback.
        return result.containsKey(key) ? result.get(key) : defaultValue;
    }

    private void setButtonVisibility(final Map<String, Boolean> result, boolean isVentorBase) {
        // Missing keys fall back differently for each right: cluster picking, scrap, recheck,
        // putaway, external transfers, package management, settings and RFID default to true, most
        // others to false, and picking wave defaults to the group_stock_picking_wave answer.
        boolean isInfo = getResultFromMap(result, ACCESS_INFO);
        boolean isWavePicking = getResultFromMap(result, "group_stock_picking_wave");
        boolean isBatchPicking = getResultFromMap(result, ACCESS_PICKING_WAVE);
        boolean isPickingWave = getResultFromMap(result, ACCESS_WAVE_PICKING, isWavePicking);
        boolean isClusterPicking = getResultFromMap(result, ACCESS_CLUSTER_PICKING, true);
        boolean isScrap = getResultFromMap(result, ACCESS_SCRAP_MANAGEMENT, true);
        boolean isOrderRecheck = getResultFromMap(result, ACCESS_ORDER_RECHECK, true);
        boolean isWarehouse = getResultFromMap(result, ACCESS_OPERATIONS);
        boolean isAdjustment = getResultFromMap(result, ACCESS_ADJUSTMENT);
        boolean isInstantMove = getResultFromMap(result, ACCESS_INSTANT_MOVE);
        boolean isInstantInventory = getResultFromMap(result, ACCESS_INSTANT_INVENTORY);
        boolean isSalesOrders = getResultFromMap(result, ACCESS_SALES_ORDERS);
        boolean isPurchaseOrders = getResultFromMap(result, ACCESS_PURCHASE_ORDERS);
        boolean isManufacturing = getResultFromMap(result, ACCESS_MANUFACTURING);
        boolean isPutaway = getResultFromMap(result, ACCESS_PUTAWAY, true);
        boolean isExternalTransfers = getResultFromMap(result, ACCESS_EXTERNAL_MANAGEMENT, true);
        boolean isPackageManagement = getResultFromMap(result, ACCESS_PACKAGE_MANAGEMENT, true);
        boolean allowChangingSettings = getResultFromMap(result, "merp_menu_allow_changing_settings", true);
        boolean useLocalUserDeviceSettings = getResultFromMap(result, "merp_menu_use_local_user_device_settings", true);
        boolean isRfidEnabled = getResultFromMap(result, MERP_RFID_MENU, true);
        boolean isEnabledPalletTransfers = getResultFromMap(result, "merp_allow_pallet_transfer", false);
        boolean hidePriceForUsers = getResultFromMap(result, HIDE_PRICE, false);

        // The pattern !isVentorBase || flag grants the permission outright when isVentorBase is
        // false, and follows the server's answer only when it is true.
        setPermission("merp_menu_allow_changing_settings", !isVentorBase || allowChangingSettings);
        setPermission("merp_menu_use_local_user_device_settings", !isVentorBase || useLocalUserDeviceSettings);
        setPermission("group_tracking_owner", getResultFromMap(result, "group_tracking_owner"));
        setPermission("group_production_lot", getResultFromMap(result, "group_production_lot"));
        setPermission("group_stock_packaging", getResultFromMap(result, "group_stock_packaging"));
        setPermission("group_stock_sign_delivery", getResultFromMap(result, "group_stock_sign_delivery"));
        setPermission("group_tracking_lot", getResultFromMap(result, "group_tracking_lot"));
        setPermission("group_expiry_date_on_delivery_slip", result.containsKey("group_expiry_date_on_delivery_slip"));
        setPermission("merp_picking_wave_allow_done", !isVentorBase || getResultFromMap(result, "merp_picking_wave_allow_done"));
        setPermission("merp_inventory_allow_ready_state", !isVentorBase || getResultFromMap(result, "merp_inventory_allow_ready_state"));
        setPermission("merp_menu_allow_update_product_on_hand", !isVentorBase || getResultFromMap(result, "merp_menu_allow_update_product_on_hand"));
        setPermission("merp_menu_prohibit_reassigning_transfers", !isVentorBase || getResultFromMap(result, "merp_menu_prohibit_reassigning_transfers"));
        setPermission("merp_allow_applying_all_qty_of_product", !isVentorBase || getResultFromMap(result, "merp_allow_applying_all_qty_of_product", true));
        setPermission(ACCESS_INSTANT_MOVE, getResultFromMap(result, ACCESS_INSTANT_MOVE, true));
        setPermission(ACCESS_INSTANT_INVENTORY, getResultFromMap(result, ACCESS_INSTANT_INVENTORY, true));
        setPermission("ErpPreference.EXTERNAL_TRANSFERS_MENU_ENABLED", isExternalTransfers);
        setPermission("merp_menu_multiple_packages", getResultFromMap(result, "merp_menu_multiple_packages", false));
        setPermission("ErpPreference.HAS_ACCESS_TO_PRICE", !hidePriceForUsers);

        // With isVentorBase true, each access flag turns its item off and records the same state
        // in its matching visibility field. Some branches, such as info, warehouse and putaway,
        // only hide, which leaves the state set by loadModules in place.
        if (isVentorBase) {
            if (!isInfo) {
                mInfo.setVisibility(View.GONE);
                infoVisible = (View.GONE);
            }
            if (!isBatchPicking) {
                mBatchPicking.setVisibility(View.GONE);
                pwVisible = (View.GONE);
            } else {
                mBatchPicking.setVisibility(View.VISIBLE);
                pwVisible = (View.VISIBLE);
            }
            if (!isPickingWave) {
                mPickingWave.setVisibility(View.GONE);
                wpVisible = (View.GONE);
            } else {
                // Even with picking-wave access, the picking wave item is shown only on v15 and
                // higher.
                boolean show = ErpService.getInstance().isV15AndHigher();
                mPickingWave.setVisibility(show ? View.VISIBLE : View.GONE);
                wpVisible = (show ? View.VISIBLE : View.GONE);
            }
            if (!isClusterPicking) {
                mClusterPicking.setVisibility(View.GONE);
                clpVisible = (View.GONE);
            } else {
                mClusterPicking.setVisibility(View.VISIBLE);
                clpVisible = (View.VISIBLE);
            }
            if (!isRfidEnabled) {
                mRfidProcessing.setVisibility(View.GONE);
                rfidVisible = (View.GONE);
            } else {
                mRfidProcessing.setVisibility(View.VISIBLE);
                rfidVisible = (View.VISIBLE);
            }
            if (!isEnabledPalletTransfers) {
                mPalletTransfers.setVisibility(View.GONE);
                palletTransfersVisible = (View.GONE);
            } else {
                mPalletTransfers.setVisibility(View.VISIBLE);
                palletTransfersVisible = (View.VISIBLE);
            }
            if (!isScrap) {
                mScrap.setVisibility(View.GONE);
                scrpMVisible = (View.GONE);
            } else {
                mScrap.setVisibility(View.VISIBLE);
                scrpMVisible = (View.VISIBLE);
            }
            if (!isOrderRecheck) {
                mCheckingMode.setVisibility(View.GONE);
                checkingModeVisible = (View.GONE);
            } else {
                mCheckingMode.setVisibility(View.VISIBLE);
                checkingModeVisible = (View.VISIBLE);
            }
            if (!isWarehouse) {
                mWarehouse.setVisibility(View.GONE);
                woVisible = (View.GONE);
            }
            if (!isPackageManagement) {
                mPacking.setVisibility(View.GONE);
                pmVisible = (View.GONE);
            }
            if (!isPutaway) {
                mPutaway.setVisibility(View.GONE);
                ptVisible = (View.GONE);
            }
            if (!isAdjustment) {
                mInventoryAdjustments.setVisibility(View.GONE);
                iaVisible = (View.GONE);
            }
            if (!isInstantMove) {
                mInternalTransfer.setVisibility(View.GONE);
                itVisible = (View.GONE);
            }
            if (!isExternalTransfers) {
                mExternalTransfer.setVisibility(View.GONE);
                exVisible = (View.GONE);
            }
            if (!isInstantInventory) {
                mInstantInventory.setVisibility(View.GONE);
                iiVisible = (View.GONE);
            }
        } else {
            // With isVentorBase false, batch and cluster picking follow the stored batch
            // preference; picking wave follows that preference on v18+, and below that needs the
            // wave group and v15+. Pallet transfers are always hidden on this branch.
            boolean batchingEnable = ErpPreference.batchEnabled(this);
            if (batchingEnable) {
                mBatchPicking.setVisibility(View.VISIBLE);
                mClusterPicking.setVisibility(View.VISIBLE);
                pwVisible = (View.VISIBLE);
                clpVisible = (View.VISIBLE);
            } else {
                mBatchPicking.setVisibility(View.GONE);
                mClusterPicking.setVisibility(View.GONE);
                pwVisible = (View.GONE);
                clpVisible = (View.GONE);
            }
            if (ErpService.getInstance().isV18andHigher()) {
                mPickingWave.setVisibility(ErpPreference.batchEnabled(this) ? View.VISIBLE : View.GONE);
                wpVisible = (ErpPreference.batchEnabled(this) ? View.VISIBLE : View.GONE);
            } else {
                if (isWavePicking) {
                    boolean show = ErpService.getInstance().isV15AndHigher();
                    mPickingWave.setVisibility(show ? View.VISIBLE : View.GONE);
                    wpVisible = (show ? View.VISIBLE : View.GONE);
                } else {
                    mPickingWave.setVisibility(View.GONE);
                    wpVisible = (View.GONE);
                }
            }
            mPalletTransfers.setVisibility(View.GONE);
            palletTransfersVisible = (View.GONE);
        }
        // An item is shown only when the role flag is set and the access flag equals isVentorBase.
        // For example, a non-ventor user with a sales role and no key gets false == false, so the
        // item shows; a ventor-base user whose flag is false has it hidden.
        if (hasSalesRole && isVentorBase == isSalesOrders) {
            mSalesOrders.setVisibility(View.VISIBLE);
            soVisible = (View.VISIBLE);
        } else {
            mSalesOrders.setVisibility(View.GONE);
            soVisible = (View.GONE);
        }
        if (hasPurchaseRole && isVentorBase == isPurchaseOrders) {
            mPurchaseOrder.setVisibility(View.VISIBLE);
            poVisible = (View.VISIBLE);
        } else {
            mPurchaseOrder.setVisibility(View.GONE);
            poVisible = (View.GONE);
        }
        // This is the only place where manufacturing is made visible; without a match it stays
        // hidden from onCreate.
        if (hasManufacturingRole && isVentorBase == isManufacturing) {
            mManufacturing.setVisibility(View.VISIBLE);
            moVisible = (View.VISIBLE);
        }

        // Packing is hidden whenever package tracking is off, which overrides the visibility
        // chosen above.
        if (!ErpPreference.isTrackingPackage(this)) {
            mPacking.setVisibility(View.GONE);
        }

        // Handling units are shown from v12 but hidden again below for v15+, so this branch leaves
        // them visible only on v12 to v14; checkOdooFields then re-decides for those versions.
        if (ErpService.getInstance().isV12AndHigher()) {
            mHandlingUnits.setVisibility(View.VISIBLE);
            handlingUnitsVisible = (View.VISIBLE);
        } else {
            mHandlingUnits.setVisibility(View.GONE);
            handlingUnitsVisible = (View.GONE);
        }

        // v15+ servers skip the field-based checks and build the menu directly; older servers go
        // through checkOdooFields, which also builds it.
        if (ErpService.getInstance().isV15AndHigher()) {
            mHandlingUnits.setVisibility(View.GONE);
            handlingUnitsVisible = (View.GONE);
            loadStockTypes();
            showHomeMenu();
        } else {
            // showSmart is true when isVentorBase is set but batch picking access is not, and
            // checkOdooFields then hides all picking items.
            boolean showSmart = isVentorBase && !isBatchPicking;
            checkOdooFields(showSmart);
        }
    }

    private void setPermission(String name, boolean result) {
        // Stores each permission as a boolean under its name, so other screens can read it later
        // through ErpPreference.
        ErpPreference.putBoolean(this, name, result);
    }

    private void loadStockTypes() {
        WarehouseService.shared().loadStockTypes(new JsonResponseHandler<ErpDataResponse>() {
            @Override
            public void onSuccess(ErpDataResponse response) {
                // The loaded list replaces types as a whole, and the first picking type marked as
                // manufacturing becomes the shared mStockPickingManufacturing.
                types = ValueHelper.convertRecords(response.getResult().getRecords(), StockPickingType.converter());
                for (StockPickingType type : types) {
                    if (type.isManufacture()) {
                        mStockPickingManufacturing = type;
                        break;
                    }
                }
            }

            @Override
            public void onFail(ErpBaseResponse response) {
                // A failed request clears the manufacturing type, so the manufacturing item falls
                // back to the unfiltered v8 path or only logs the tap.
                mStockPickingManufacturing = null;
            }

            @Override
            public void onFailure(Throwable t, String errorMessage) {
                mStockPickingManufacturing = null;
            }
        }, true);
    }

    private void showVersionError() {
        // Shows the server's pretty version name inside the version warning text.
        ErpVersionInfo versionInfo = ErpService.getInstance().getVersionInfoSilent();
        mWarningLabel.setVisibility(View.VISIBLE);
        mWarningLabel.setText(getString(R.string.waring_warehouse_odoo_version, versionInfo.getPrettyName()));
    }

    private void showModulesError() {
        // Both warnings hide the grid and show the label in its place, with a different message
        // for each.
        menuLayout.setVisibility(View.GONE);
        mWarningLabel.setVisibility(View.VISIBLE);
        mWarningLabel.setText(R.string.waring_warehouse_no_module);
    }

    private void showPermissionsError() {
        menuLayout.setVisibility(View.GONE);
        mWarningLabel.setVisibility(View.VISIBLE);
        mWarningLabel.setText(R.string.waring_warehouse_no_permissions);
    }

    private void showConnectionError(Runnable callback) {
        // Uses the generic network error text; checkModules passes its own text for a
        // local-network denial.
        showConnectionError(R.string.network_error_network, callback);
    }

    private void showConnectionError(int resId, Runnable callback) {
        // Does nothing once the activity is finishing or destroyed, so a late network callback
        // does not touch views that are going away.
        if (isFinishing() || isDestroyed()) return;

        // The retry restarts the loading animation before running the callback, so the screen
        // shows progress while the failed stage runs again.
        loadingView.showError(resId, () -> {
            loadingView.startLoading();
            callback.run();
        });
    }

    private void reloadUser() {
        try {
            // Looks up the active account by its stored hash; if it is found, the user sees a
            // session-expired toast and is signed out.
            UserAccountEntity activeUser = DatabaseTools.getHelper()
                    .getUserAccountDao()
                    .getActiveUser(ErpPreference.getActiveUserHash(this));

            if (activeUser != null) {
                Toast.makeText(this, R.string.session_has_expired, Toast.LENGTH_LONG).show();
                LoadHelper.cleanSessionAndLogout(this);
            } else {
                // With no active account, throwing sends control into the same catch as a database
                // error, so both cases are only logged and the screen stays as it is.
                throw new Throwable("Unable to reload existing instance");
            }
        } catch (Throwable e) {
            AnalyticsUtil.shared().logError("Unable to reload existing instance.", e);
        }
    }

    @SuppressWarnings("unused")
    private void checkExpireDate() {
        String expireDate = VentorLicensePreference.getExpireDate(mContext);
        if (!ValueHelper.isEmpty(expireDate)) {
            Snackbar snackbar = Snackbar.make(menuLayout, getString(R.string.license_will_expired, expireDate), Snackbar.LENGTH_INDEFINITE);
            TextView tv = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            tv.setTextColor(Color.WHITE);
            tv.setMaxLines(4);
            snackbar.setAction(R.string.ok, v -> {

            });
            snackbar.show();
        }
    }

    @Override
    public String getAnalyticsScreenKey() {
        // Screen key that the base activity can use for analytics.
        return "main_menu";
    }

    /**
     * Inner class with four kinds of entry: section titles using iconResId, plain actions using
     * itemIconResId, keyed movable actions, and version labels. The adapter reads these through
     * the getters.
     */
    public class HomeMenuItem {
        private String key;
        private Runnable listener;
        private int resId;
        private int iconResId;
        private boolean isTitle;
        private boolean isVisible;
        private int itemIconResId;
        private boolean isMovable = false;
        private boolean isVersionLabel;
        private String version = "";

        /**
         * Title constructor: the listener does nothing and isVisible stays false, but showHomeMenu
         * adds titles straight to the list without the visibility filter.
         */
        HomeMenuItem(int resId, int iconResId) {
            listener = () -> {
            };
            this.resId = resId;
            this.iconResId = iconResId;
            this.isTitle = true;
        }

        /**
         * Plain action items start visible and not movable; with no key, they are only passed to
         * addItemsIfNeed with sorting turned off.
         */
        HomeMenuItem(int resId, int itemIconResId, Runnable listener) {
            this.resId = resId;
            this.listener = listener;
            isVisible = true;
            this.itemIconResId = itemIconResId;
        }

        /**
         * A version label carries only its text and takes a full grid row through the span lookup
         * in showHomeMenu.
         */
        HomeMenuItem(String version) {
            listener = () -> {
            };
            this.version = version;
            this.isVersionLabel = true;
        }

        /**
         * A key makes the item movable and gives it the preference name that its saved sort
         * priority is read under.
         */
        HomeMenuItem(int resId, int itemIconResId, String key, Runnable listener) {
            this(resId, itemIconResId, listener);
            this.key = key;
            this.isMovable = true;
        }

        public void setVisibility(int visibility) {
            // Only VISIBLE counts as visible, while GONE and INVISIBLE both hide the item; the
            // flag is read only when showHomeMenu builds the list, so later changes do not update
            // a grid that is already shown.
            isVisible = visibility != View.GONE && visibility != View.INVISIBLE;
        }

        public void setResId(int resId) {
            this.resId = resId;
        }

        public boolean isVisible() {
            return isVisible;
        }

        public int getResId() {
            return resId;
        }

        public boolean isTitle() {
            return isTitle;
        }

        public boolean isVersionLabel() {
            return isVersionLabel;
        }

        public Runnable getListener() {
            return listener;
        }

        public int getIconResId() {
            return iconResId;
        }
        public String getVersion() {
            return version;
        }

        public int getItemIconResId() {
            return itemIconResId;
        }

        public boolean isMovable() {
            return isMovable;
        }

        public String getKey() {
            return key;
        }
    }

}
