/*
 * Drives a scanner-based packing screen for stock.picking transfers. In search mode (no picking
 * open), scans, the search screen or the filter find pickings by product, package, location or
 * name, and a tapped picking opens in a new instance of this fragment on the back stack. Opening a
 * picking runs a chain of callbacks: loadPicking, applyStockPicking, loadSalesOrder,
 * loadPackOperationsWithDialog, loadStockMoves, loadProducts, loadQuants. That chain hands one
 * ProgressDialog along and fills stockPicking and packingItems, which every later quantity check
 * reads. Scans and manual entry then raise done quantities, put lines in packs, and lead to
 * validation, which can run automatically through tryValidate.
 */
package com.bririzo.merp.ui.warehouse.framents;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.IntPair;
import com.annimon.stream.Stream;
import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Consumer;
import com.google.android.material.textfield.TextInputLayout;
import com.bririzo.merp.R;
import com.bririzo.merp.emdk.MerpEMDKProvider;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.model.fields.fields2many.impl.OE2ManyCreateOperation;
import com.bririzo.merp.model.fields.fields2many.impl.OE2ManyUpdateOperation;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.ErpBaseUserActivity;
import com.bririzo.merp.ui.scan.ApplicationIdentifier;
import com.bririzo.merp.ui.scan.ElementStrings;
import com.bririzo.merp.ui.scan.util.ItemSearchTask;
import com.bririzo.merp.ui.util.BaseScannerFragment;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.components.ModelPickerDialogFragment;
import com.bririzo.merp.ui.warehouse.PackingActivity;
import com.bririzo.merp.ui.warehouse.adapters.PackingLineRecyclerAdapter;
import com.bririzo.merp.ui.warehouse.adapters.StockPickingNewRecyclerAdapter;
import com.bririzo.merp.ui.warehouse.adapters.TransferPickingListener;
import com.bririzo.merp.ui.warehouse.config.DefaultWarehouseConfig;
import com.bririzo.merp.ui.warehouse.model.PackOperation;
import com.bririzo.merp.ui.warehouse.model.ProductBarcodeMulti;
import com.bririzo.merp.ui.warehouse.model.ProductPackaging;
import com.bririzo.merp.ui.warehouse.model.ProductVariant;
import com.bririzo.merp.ui.warehouse.model.ShippingMethods;
import com.bririzo.merp.ui.warehouse.model.StockMove;
import com.bririzo.merp.ui.warehouse.model.StockPackageLevel;
import com.bririzo.merp.ui.warehouse.model.StockPicking;
import com.bririzo.merp.ui.warehouse.model.StockPickingType;
import com.bririzo.merp.ui.warehouse.model.StockQuantPackage;
import com.bririzo.merp.ui.warehouse.model.StockQuantity;
import com.bririzo.merp.ui.warehouse.remote.WarehouseService;
import com.bririzo.merp.ui.warehouse.repositories.BaseRepositoryImp;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.ui.warehouse.util.ListType;
import com.bririzo.merp.ui.warehouse.util.StockPickingCode;
import com.bririzo.merp.ui.warehouse.util.StockPickingState;
import com.bririzo.merp.ui.warehouse.util.StockPickingZone;
import com.bririzo.merp.ui.warehouse.util.WHTransferSettings;
import com.bririzo.merp.ui.warehouse.views.SimpleTextWatcher;
import com.bririzo.merp.ui.warehouse.views.StockPickingFilter;
import com.bririzo.merp.util.Config;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.PrintHelper;
import com.bririzo.merp.util.PrintUtils;
import com.bririzo.merp.util.SantKamHelper;
import com.bririzo.merp.util.ValueHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.apache.http.Header;

/**
 * Works in two modes chosen by whether stockPicking is null. In search mode the list shows
 * pickings. In detail mode it shows the picking's move lines grouped by destination package.
 */
public class PackingFragment extends BaseScannerFragment {

    /**
     * Back-stack name shared by the search screen and every opened picking, so
     * returnToSearchScreen can pop all of them in one inclusive pop.
     */
    private static final String SEARCH_SCREEN_TRANSACTION = "search_screen";
    private static final String ARG_RESULT = "ARG_RESULT";
    /**
     * Argument keys that newInstance writes and that checkArgs reads once, after the picking types
     * have loaded.
     */
    private static final String ARG_RECORD = "arg_record";
    private static final String ARG_MODEL = "arg_model";

    /**
     * The open transfer, or null in search mode. Menu visibility, scan routing in applyProduct and
     * applyProductPackage, and every server write use it.
     */
    private StockPicking stockPicking;
    private Button validateButton;
    private ConstraintLayout rootLayout;
    private StockPickingFilter stockPickingFilter;
    private MenuItem menuFilter;
    /**
     * Once set, the product id narrows every later getDomainForPickings result, including the
     * domains that onScan puts on the picking scanner profiles.
     */
    private ErpId selectedProductId;
    private RecyclerView recyclerView;
    /**
     * Packaging from the last packaging scan. putInPack passes it to the server, and it is reset
     * to null when its type does not suit the picking's carrier.
     */
    private ProductPackaging packaging;
    /**
     * Picking ids found through a scanned package. When set, getDomainForPickings restricts
     * results to these ids.
     */
    private List<ErpId> pickingIdsFromPackage;
    /**
     * Rows of the current line adapter, as built by preparePackOperations. Header rows carry no
     * operation and are skipped by isHeader checks. Every quantity and packing check walks this
     * list.
     */
    private List<PackingLineRecyclerAdapter.PackingItem> packingItems;
    /**
     * While a package-name dialog is open, onScan sends scans here instead of looking them up. The
     * dialog's dismiss listener sets it back to null.
     */
    private Consumer<String> passScan;

    private View noteLayout;
    private TextView noteText;
    private ImageView closeNoteBtn;

    /**
     * Set only while the shipping information dialog is open, so a scan fills the tracking
     * reference field.
     */
    private Consumer<String> scanTrackingRefListener = null;

    protected boolean isSearchThreadBusy = false;
    protected ItemSearchTask mSearchTask;
    private BaseRepositoryImp repository = new BaseRepositoryImp();
    private PackingLineRecyclerAdapter lineRecyclerAdapter;
    // Name to give the package created by the next put in pack
    private String newNameForPackage = "";
    private List<StockPickingType> pickingTypes = new ArrayList<>();
    private Button mBtnReserve;
    private Button mBtnRedjepacket;
    /**
     * Records that the filter dialog's apply was pressed, so the filter icon stays filled even
     * without a saved favourite filter.
     */
    private boolean filterWasApplied = false;
    /**
     * Once the user closes the note, refreshNoteInfo keeps it hidden for this fragment instance,
     * even for other pickings.
     */
    private boolean noteLayoutWasClosed = false;
    private TextView detailsPicking;
    /**
     * Package levels of the open picking. They are loaded before its lines so
     * preparePackOperations can attach a level to each package header, which the adapter's unpack
     * action needs.
     */
    private List<StockPackageLevel> stockPackageLevelList;
    /**
     * The last picking search result. The field survives view re-creation, so onViewCreated can
     * show the list again.
     */
    private List<StockPicking> currentPickings;
    private boolean needToClearScreen = false;



    /**
     * Inflates the packing layout and wires its buttons. The scan button only takes a camera click
     * listener when the EMDK provider reports no support; otherwise the hardware-scanner button is
     * just made visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_packing, container, false);
        setHasOptionsMenu(true);

        recyclerView = (RecyclerView) view.findViewById(R.id.packing_list);
        detailsPicking = (TextView)  view.findViewById(R.id.details_picking);

        validateButton = (Button) view.findViewById(R.id.btn_validate_picking);
        validateButton.setOnClickListener((v) -> dialogValidate());

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        recyclerView.setFocusable(false);

        rootLayout = (ConstraintLayout) view.findViewById(R.id.relativeLayout);

        ImageView scan;
        if (MerpEMDKProvider.isEMDKSupported()) {
            scan = (ImageView) view.findViewById(R.id.zebra_scanner_button);
        } else {
            scan = (ImageView) view.findViewById(R.id.scan_button);
            scan.setOnClickListener(v -> scanWithCamera());
        }
        scan.setVisibility(View.VISIBLE);

        mBtnRedjepacket = view.findViewById(R.id.btn_redjepacket);
        // First writes all done quantities through updateStockMoveLine. Then SantKamHelper sets
        // the number of packages, and after that the picking is reloaded and PrintHelper checks
        // whether to print a label.
        mBtnRedjepacket.setOnClickListener(v ->
            updateStockMoveLine(progressDialog -> {
                DialogUtil.hideDialog(progressDialog);

                SantKamHelper helper = new SantKamHelper(getActivity(), stockPicking);
                helper.setNumberOfPackages(() -> {
                    reloadPicking(null);
                    PrintHelper printHelper = new PrintHelper(mActivity);
                    printHelper.checkPrintLabel(stockPicking);
                });
            })
        );

        mBtnReserve = (Button) view.findViewById(R.id.btn_reserve);
        // SantKamHelper assigns the pack operations of the open picking, then the picking is
        // reloaded so the list shows the new reservations.
        mBtnReserve.setOnClickListener(v -> {
            SantKamHelper helper = new SantKamHelper(getActivity(), stockPicking);
            helper.assignPackOperation(() -> reloadPicking(null));
        });

        noteLayout = view.findViewById(R.id.note_layout);
        noteText = view.findViewById(R.id.tv_picking_note);
        closeNoteBtn = view.findViewById(R.id.iv_close_note);
        closeNoteBtn.setOnClickListener(v -> {
            noteLayout.setVisibility(View.GONE);
            noteLayoutWasClosed = true;
        });

        return view;
    }

    /**
     * Restores search mode. A saved favourite filter replaces the current one. A clear request
     * left by finishValidate wipes the picking and the old results. Old results are shown again if
     * present; otherwise the empty search layout is hidden while arguments point to a record to
     * open. Picking types load last, and their callback handles the arguments.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In search mode, scans are looked up only through the two picking profiles and
        // mSourceProfile.
        setSearchProfile(mStockPickingProfileByName, mStockPickingProfile, mSourceProfile);
        StockPickingFilter filter = ErpPreference.getFavoriteFilterPackaging(mActivity);
        if (filter != null) {
            stockPickingFilter = filter;
        }
        setListVisibility(false);
        // finishValidate sets this flag on PackingActivity. It is reset here, so the wipe happens
        // once after each validation.
        if (getActivity() instanceof PackingActivity) {
            if (((PackingActivity) getActivity()).isNeedToClearScreen()) {
                clearData();

                if (currentPickings != null) {
                    currentPickings.clear();
                }

                ((PackingActivity) getActivity()).setNeedToClearScreen(false);
            }
        }
        if (!ValueHelper.isEmpty(currentPickings)) {
            showPickings(currentPickings);
        } else {
            rootLayout.setVisibility(getArguments() != null ? View.GONE : View.VISIBLE);
        }
        loadPickingTypes();
    }

    /**
     * Builds a filter from all picking types when none exists yet. This differs from the default
     * in loadPickingTypes, which leaves out incoming types. After the dialog is dismissed, the
     * icon shows whether a filter is active, and the activity toolbar and navigation view are set
     * up again.
     */
    private void openFilter() {
        if (stockPickingFilter == null) {
            stockPickingFilter = new StockPickingFilter(pickingTypes);
        }
        List<StockPickingType> pickingTypesTemp = ValueHelper.isEmpty(pickingTypes) ? new ArrayList<>() : pickingTypes;
        StockPickingFilterDialogFragment fragment = StockPickingFilterDialogFragment.newInstance(true, pickingTypesTemp);
        fragment.setStockPickingFilter(stockPickingFilter);
        fragment.setApplyFilterListener(() -> filterWasApplied = true);
        fragment.setDismissListener(() -> {
            if (menuFilter != null) {
                StockPickingFilter favoriteFilter = ErpPreference.getFavoriteFilterPackaging(mActivity);
                int imageId = filterWasApplied || favoriteFilter != null ? R.drawable.ic_filter_white_filled : R.drawable.ic_filter_white;
                menuFilter.setIcon(imageId);
            }
            mActivity.setSupportActionBar(mActivity.findViewById(R.id.toolbar));
            if (mActivity instanceof ErpBaseUserActivity) {
                ((ErpBaseUserActivity) mActivity).initNavigationView();
            }
        });
        fragment.show(mActivity.getSupportFragmentManager(), "dialog");
    }


    /**
     * Storing the id first means this search, and every later one, is limited to pickings that
     * contain the product.
     */
    private void searchPickingsByProduct (ErpId selectedProductId) {
        this.selectedProductId = selectedProductId;
        setPickings();
    }


    /**
     * When the package record lists no pickings, move lines are searched where the package is
     * either source or result. Their picking ids are then collected, and duplicates are harmless
     * inside the later in-domain. For package 7 the domain is ["|", package_id = 7,
     * result_package_id = 7]. The progress dialog shown here is handed on to setPickings, which
     * hides it.
     */
    private void searchPickingsByPackage(StockQuantPackage quantPackage) {
        ProgressDialog progressDialog = DialogUtil.showProgress(R.string.progress_loading);
        if (ValueHelper.isEmpty(quantPackage.getPickingIds())) {
            List<Object> domain = new ArrayList<>();
            // Prefix notation: "|" joins the next two terms with OR.
            domain.add("|");
            domain.add(OEDomain.eq("package_id", quantPackage.getId()));
            domain.add(OEDomain.eq("result_package_id", quantPackage.getId()));
            loadPackOperations( domain,
                    operations -> {
                        pickingIdsFromPackage = Stream.of(operations).filter(packOperation -> !ValueHelper.isEmpty(packOperation.getPicking()))
                                .map(packOperation -> packOperation.getPicking().getKey()).toList();
                        setPickings(progressDialog);
                    },
                    () -> DialogUtil.hideDialog(progressDialog));
        } else {
            pickingIdsFromPackage = quantPackage.getPickingIds();
            setPickings(progressDialog);
        }
    }

    /**
     * Searches move lines with the given domain. Both failure paths run the same failure callback,
     * so the caller can hide its dialog either way.
     */
    private void loadPackOperations(Object domain, Consumer<List<PackOperation>> consumer,Runnable failure){
        ErpService.getInstance().getDataService()
                .loadSearchData(PackOperation.getModel(), PackOperation.fields(PackOperation.getFields()), null, domain, new JsonResponseHandler<ErpDataResponse>() {
                            @Override
                            public void onSuccess(ErpDataResponse response) {
                                consumer.accept(ValueHelper.convertRecords(response.getResult().getRecords(), PackOperation.converter()));
                            }

                            @Override
                            public void onFailure(Throwable e, String errorMessage) {
                                failure.run();
                            }


                            @Override
                            public void onFail(ErpBaseResponse response) {
                                failure.run();
                            }
                        },true
                );
    }

    /**
     * Loads every picking type. The domain limits them to the session's allowed companies only
     * when isV13 holds and that company list is non-empty; otherwise it is empty and returns all
     * types.
     */
    private void loadPickingTypes() {
        List<ErpId> companiesIds = ErpService.getInstance().getSession().getAllowedCompaniesIds();

        List<Object> domain =  ErpService.getInstance().isV13() && !ValueHelper.isEmpty(companiesIds) ?
                Collections.singletonList(Arrays.asList(OEDomain.in("company_id", companiesIds))) :
                Collections.emptyList();

        ErpService.getInstance().getDataService()
                .loadData("stock.picking.type", StockPickingType.fields(StockPickingType.getFields())
                        , null, domain, ErpPageController.unlimitedUnsorted(),

                new JsonResponseHandler<ErpDataResponse>(){
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        // The default filter, used only when no saved or earlier filter exists,
                        // covers every non-incoming picking type and only the ASSIGNED state.
                        pickingTypes = ValueHelper.convertRecords(response.getResult().getRecords(), StockPickingType.converter());
                        if (stockPickingFilter == null) {
                            stockPickingFilter = new StockPickingFilter(Stream.of(pickingTypes).filter(o -> !StockPickingCode.INCOMING.equals(o.getPickingTypeCode())).toList());
                            stockPickingFilter.addOneState(StockPickingState.ASSIGNED);
                        }
                        // A filter dialog restored after the screen was re-created has lost the
                        // filter and its listener; the filter is given once the types are known.
                        Fragment dialog = mActivity.getSupportFragmentManager().findFragmentByTag("dialog");
                        if (dialog instanceof StockPickingFilterDialogFragment) {
                            ((StockPickingFilterDialogFragment) dialog).setStockPickingFilter(stockPickingFilter);
                            ((StockPickingFilterDialogFragment) dialog).setApplyFilterListener(() -> filterWasApplied = true);
                        }
                        // Arguments are handled once the picking types are loaded
                        checkArgs();
                    }
                });
    }

    private void setPickings() {
        setPickings(null);
    }


    /**
     * A caller's dialog is reused so only one spinner shows. The result is stored even when empty,
     * and an empty result only shows a toast.
     */
    private void setPickings(ProgressDialog progressDialog) {
        ProgressDialog dialog = progressDialog == null ? DialogUtil.showProgress(R.string.progress_loading) : progressDialog;
        loadPickings(getDomainForPickings(), (result) -> {
            currentPickings = result;
            DialogUtil.hideDialog(dialog);
            if (!ValueHelper.isEmpty(currentPickings)) {
                showPickings(result);
            } else {
                showToast(getString(R.string.search_result_empty));
            }
        }, () -> DialogUtil.hideDialog(dialog));
    }

    /**
     * Shows found pickings with the picking list adapter. A tap opens that picking in a new
     * fragment instead of loading it here.
     */
    private void showPickings(List<StockPicking> result) {
        recyclerView.setAdapter(new StockPickingNewRecyclerAdapter(ListType.PACKAGE_MANAGEMENT, mActivity, result, new TransferPickingListener<StockPicking>() {
            @Override
            public void onItemClick(StockPicking stockPicking, boolean longClick) {
                openPackingFragment(stockPicking, "stock.picking");
            }

            @Override
            public void onPerformAction(StockPicking entity, int actionId) {

            }
        }));
        mActivity.invalidateOptionsMenu();
        setListVisibility(true);
        // setListVisibility just made the validate button visible for a non-done picking, but list
        // rows here are pickings, so it is hidden again.
        validateButton.setVisibility(View.GONE);
    }

    /**
     * Appends product, package-picking and filter terms one after another, and each term narrows
     * the search. With product 42 and no package ids the result is [product_id = 42, filter
     * terms...]. An empty array puts no limit on the search.
     */
    private Object[] getDomainForPickings() {
        List<Object> domain = new ArrayList<>();
        if (selectedProductId != null) {
            domain.add(OEDomain.eq("product_id", selectedProductId));
        }
        if (pickingIdsFromPackage != null) {
            domain.add(OEDomain.in("id", pickingIdsFromPackage));
        }
        if (stockPickingFilter != null) {
            domain.addAll(stockPickingFilter.getDomain(pickingTypes));
        }
        return domain.toArray();
    }

    /**
     * Loads every matching picking unsorted and unpaged. Both failure paths run the same failure
     * callback.
     */
    private void loadPickings( Object[] domain, Consumer<List<StockPicking>> result, Runnable failure) {
        ErpService.getInstance().getDataService().loadData("stock.picking",
                StockPicking.fields(StockPicking.getFields()),
                null,
                domain,
                ErpPageController.unlimitedUnsorted(),
                new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        result.accept(ValueHelper.convertRecords(response.getResult().getRecords(), StockPicking.converter()));
                    }

                    @Override
                    public void onFailure(Throwable error, String content){
                        failure.run();
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        failure.run();
                    }
                }
        );
    }

    /**
     * Keeps the current filter terms and adds an OR of two case-insensitive matches, so typing
     * "WH/OUT" finds pickings whose origin or name contains it.
     */
    private Object[] getDomainForPickingSearch(String value) {
        ArrayList<Object> domain = new ArrayList<>();
        if (stockPickingFilter != null) {
            domain.addAll(stockPickingFilter.getDomain(pickingTypes));
        }
        domain.add("|");
        domain.add(OEDomain.iLike("origin", value));
        domain.add(OEDomain.iLike("name", value));
        return domain.toArray();
    }

    /**
     * Builds a prefix-notation domain: "&" joins the type restriction with an OR chain. An OR
     * chain of n terms needs n-1 "|" operators, so each optional term is added together with its
     * own "|". With both optional terms the result is ["&", type in, "|", "|", "|", barcode_ids,
     * name, default_code, barcode].
     */
    private Object[] getDomainForProduct(String searchText) {
        List<Object> domain = new ArrayList<>(Arrays.asList(
                "&", OEDomain.in("type", Arrays.asList("product", "consu")), "|"));
        if (ErpService.getInstance().isV9AndHigher()) {
            domain.add("|");
        }

        // barcode_ids is searched only when FieldsProvider reports a name field on the
        // multi-barcode model.
        if (FieldsProvider.getInstance().isContainsField(ProductBarcodeMulti.getModel(), "name")) {
            domain.add("|");
            domain.add(OEDomain.iLike("barcode_ids", searchText));
        }

        domain.add(OEDomain.iLike("name", searchText));
        domain.add(OEDomain.iLike("default_code", searchText));
        if(ErpService.getInstance().isV9AndHigher()){
            domain.add(OEDomain.iLike("barcode", searchText));
        }
        return domain.toArray();
    }

    private Object[] getDomainForStockQuantPackage(String value) {
        List<Object> domain = new ArrayList<>();
        domain.add(OEDomain.iLike("name", value));
        return domain.toArray();
    }

    /**
     * Newer servers store the note as HTML, so it is turned into plain text first. One trailing
     * newline is dropped. If nothing is left, or the user closed the note earlier, the layout
     * stays hidden.
     */
    public void refreshNoteInfo(String note) {
        if (noteLayoutWasClosed || ValueHelper.isEmpty(note)) {
            noteLayout.setVisibility(View.GONE);
            return;
        }
        if (ErpService.getInstance().isV15AndHigher()) {
            note = HtmlCompat.fromHtml(note, HtmlCompat.FROM_HTML_MODE_COMPACT).toString();
        }
        if (note.endsWith("\n")) {
            note = note.substring(0, note.length() - 1);
        }

        if (!ValueHelper.isEmpty(note)) {
            noteText.setText(note);
            noteLayout.setVisibility(View.VISIBLE);
        } else {
            noteLayout.setVisibility(View.GONE);
        }
    }


    /**
     * The toolbar shows the source document as title and the picking name as subtitle, or the
     * package-management title when no picking is open. Only ErpBaseUserActivity hosts have a
     * toolbar to change. onResume calls this again, so the title comes back after returning to the
     * screen.
     */
    final void setPackData(final StockPicking stockPicking) {

        if (getActivity() instanceof ErpBaseUserActivity) {
            Toolbar toolBar = ((ErpBaseUserActivity) getActivity()).getToolBar();

            if (stockPicking != null) {
                toolBar.setSubtitle(stockPicking.getName());
                toolBar.setTitle((stockPicking.getSourceDocument() != null) ? stockPicking.getSourceDocument() : "");
            } else {
                toolBar.setTitle(R.string.title_package_management);
                toolBar.setSubtitle(null);
            }
        }
        detailsPicking.setVisibility(View.GONE);
    }


    private void searchProductInOperation(ErpId productId, Float weightValue, Float actualQTY) {
        for (int i = 0; i < packingItems.size(); i++) {
            if (!packingItems.get(i).isHeader()) {
                PackOperation operation = packingItems.get(i).getPackOperation();
                if (ValueHelper.eq(operation.getProduct(), productId)) {
                    if (operation.getDoneQTY() < operation.getProductQTY()) {
                        int index = i;
                        assignUserIfNeeded(stockPicking, () -> incrementQty(operation, index, weightValue, actualQTY));
                        return;
                    }
                }
            }
        }

        // Over-delivery: add to the first matching line even if it is already complete
        if (isMoveMore()) {
            for (int i = 0; i < packingItems.size(); i++) {
                if (!packingItems.get(i).isHeader()) {
                    PackOperation operation = packingItems.get(i).getPackOperation();
                    if (ValueHelper.eq(operation.getProduct(), productId)) {
                        int index = i;
                        assignUserIfNeeded(stockPicking, () -> incrementQty(operation, index, weightValue, actualQTY));
                        return;
                    }
                }
            }
        }
        showWrongScan(getString(R.string.product_not_part_order));
    }

    /**
     * The picking is marked as still open when its state is not DONE. After the pack is made, the
     * picking reloads with user assignment, and tryValidate runs.
     */
    private void putInPack(ProgressDialog progressDialog, boolean addOperations) {
        WarehouseService warehouseService = WarehouseService.shared();
        warehouseService.putInPack(mActivity, stockPicking.getId(), packaging, stockPicking != null && stockPicking.getState() != StockPickingState.DONE, addOperations, progressDialog, () -> reloadPicking(progressDialog, true, this::tryValidate), null);
    }

    private void setPackOperationQty(PackOperation operation, int productQTY) {
        operation.put(PackOperation.getFieldDoneQty(), productQTY);
        lineRecyclerAdapter.resetFocusOperation();
    }

    /**
     * Changes the local line first so the adapter shows the value at once, clears the highlighted
     * line, then writes the line's done quantity to the server.
     */
    private void setPackOperationQty(PackOperation operation, float qty, int index) {
        operation.put(PackOperation.getFieldDoneQty(), qty);
        lineRecyclerAdapter.resetFocusOperation();
        updatePackOperationQty(operation.getId(), qty);
    }

    /**
     * The increment is the scanned weight, else the given quantity (from a packaging or a GS1
     * quantity), else 1. The sum is rounded to 3 decimals HALF_UP, so 1.2 plus a weight of 0.35 is
     * stored as 1.55 without a binary-float tail. Past demand, it is refused unless overflow is
     * allowed. tryValidate runs in both cases.
     */
    private void incrementQty(PackOperation operation, int index, Float weightValue, Float actualQTY) {
        if (operation.getDoneQTY() < operation.getProductQTY() || isMoveMore()) {
            float increment = weightValue != null ? weightValue : actualQTY != null ? actualQTY : 1;
            double qty = BigDecimal.valueOf(operation.getDoneQTY() + increment).setScale(3, RoundingMode.HALF_UP).doubleValue();
            operation.put(PackOperation.getFieldDoneQty(), qty);
            lineRecyclerAdapter.setFocusOperation(operation, index);
            recyclerView.scrollToPosition(0);
            updatePackOperationQty(operation.getId(), (float) qty);
        } else {
            showToast(getString(R.string.cannot_ship_more_items));
        }
        tryValidate();
    }

    /**
     * Writes one line's done quantity to the server. On V17 servers the picking is reloaded after
     * the write; on other versions the local value already shown is kept.
     */
    private void updatePackOperationQty(ErpId operationId, float qtyDone) {
        ErpRecord erpRecord = new ErpRecord();
        erpRecord.put(PackOperation.getFieldDoneQty(), qtyDone);
        ErpService.getInstance().getDataService().updateModel(erpRecord, operationId, PackOperation.getModel(), new JsonResponseHandler<ErpBooleanResponse>() {
            @Override
            public void onSuccess(ErpBooleanResponse response) {
                if (ErpService.getInstance().isV17())
                    reloadPicking(null);
            }
        });
    }

    /**
     * Since && binds tighter than ||, a line counts as packed if it has a destination package, has
     * nothing done, or is unpicked on a V17 server. Example: a line with 3 done and no package
     * fails on older servers. Rows without an operation are skipped, and an empty list passes.
     */
    private boolean isAllItemsPacked() {
        Predicate<PackingLineRecyclerAdapter.PackingItem> isAllItemsPackedSatisfy = item -> item.getPackOperation().getDestinationPackage() != null
                || item.getPackOperation().getDoneQTY() == 0
                || !item.getPackOperation().isPicked() && ErpService.getInstance().isV17();
        return packingItems.stream()
                .filter(packingItem -> ValueHelper.notNull(packingItem.getPackOperation()))
                .allMatch(isAllItemsPackedSatisfy);
    }

    /**
     * On V17 servers every line must be picked. On older servers each line's done quantity must
     * equal its demand exactly, so 2/4 and 5/4 both fail. Header rows are skipped, and an empty
     * list counts as processed.
     */
    private boolean checkAllIsProcessed() {
        for (int j = 0, packOperationsSize = packingItems.size(); j < packOperationsSize; j++) {
            if (!packingItems.get(j).isHeader()) {
                if (ErpService.getInstance().isV17()) {
                    if (!packingItems.get(j).getPackOperation().isPicked()) {
                        return false;
                    }
                } else {
                    if (packingItems.get(j).getPackOperation().getDoneQTY() != packingItems.get(j).getPackOperation().getProductQTY()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }


    /**
     * True as soon as any line's done quantity is above its demand, for example 5 done on a line
     * asking 4.
     */
    private boolean isScannedMoreProducts() {
        for (int j = 0, packOperationsSize = packingItems.size(); j < packOperationsSize; j++) {
            if (!packingItems.get(j).isHeader()) {
                if (packingItems.get(j).getPackOperation().getDoneQTY() > packingItems.get(j).getPackOperation().getProductQTY()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * After the checks pass, the user confirms. Then all line quantities are written, and
     * validation runs with the progress dialog from that write.
     */
    private void dialogValidate() {
        checkValidatePossible(() -> {
            String message = getString(R.string.dialog_mess_do_you_want_validate_picking);
            DialogUtil.confirmDialog(mActivity)
                    .setTitle(R.string.validate_picking)
                    .setMessage(message)
                    .setOkAction(R.string.validate, () -> updateStockMoveLine(this::performValidateAction))
                    .show();
        });
    }


    private void checkValidatePossible(Runnable run) {
        if (isPackAllItemsSetting() && !isAllItemsPacked()) {
            showToast(getString(R.string.pack_all_items_toast));
            return;
        }
        if (!checkAllIsProcessed()) {
            if (isScannedMoreProducts()) {
                if (!isMoveMore()) {
                    showToast(getString(R.string.cannot_ship_more_items));
                    return;
                }
            } else if(!isValidateLess()) {
                showToast(getString(R.string.you_cannot_validate_if_less));
                return;
            }
        }

        if (Stream.of(packingItems).filterNot(PackingLineRecyclerAdapter.PackingItem::isHeader)
                .map(PackingLineRecyclerAdapter.PackingItem::getPackOperation).withoutNulls().allMatch((value) -> value.getDoneQTY() == 0F)) {
            assignUserIfNeeded(stockPicking, run);
        } else {
            run.run();
        }
    }

    /**
     * Does nothing for pickings that are not ready. For ready ones it needs the manual-editing
     * setting, and it may ask about the responsible user before running.
     */
    private void checkManualInputPossible(Runnable  run) {
        if (StockPicking.isReady(stockPicking)) {
            if (!isManualEditing()) {
                showToast(getString(R.string.you_cannot_change_qty_manually));
            } else {
                assignUserIfNeeded(stockPicking, run);
            }
        }
    }

    /**
     * Opens a dialog to type a done quantity for one line and, optionally, an existing package to
     * put it in. It repeats the ready and manual-editing checks so that no caller can open it on
     * its own for a picking that is not ready.
     */
    private void enterNumberDialog(PackOperation operation, int pos) {
        if (!StockPicking.isReady(stockPicking))
            return;

        if (!isManualEditing()) {
            showToast(getString(R.string.you_cannot_change_qty_manually));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        LayoutInflater layoutInflater = LayoutInflater.from(requireContext());
        View view = layoutInflater.inflate(R.layout.edit_packing_item_dialog, null);
        builder.setView(view);

        TextView title = (TextView) view.findViewById(R.id.tv_title);
        EditText editQty = (EditText) view.findViewById(R.id.et_qty);
        EditText editPackage = (EditText) view.findViewById(R.id.et_package);
        View laySelectPackage = view.findViewById(R.id.package_layout);
        TextInputLayout etQtyInputLayout = (TextInputLayout) view.findViewById(R.id.et_qty_input_layout);

        // The package field is hidden when the list shows no package headers or the line is
        // already in a package.
        if (getPackageNames().isEmpty() || operation.getDestinationPackage() != null) {
            laySelectPackage.setVisibility(View.GONE);
        }

        title.setText(operation.getProduct().getValue());

        // A null listener here and the real one set in the show listener keeps the dialog open
        // when the entered quantity is rejected.
        builder.setPositiveButton(R.string.ok, null);

        editQty.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the error once a positive quantity is typed; zero or an empty field
                // leaves it as is.
                float qty = !ValueHelper.isEmpty(s) ? ValueHelper.dataToFloat(s.toString()) : 0;
                if (qty > 0) {
                    etQtyInputLayout.setError("");
                }
            }
        });

        // Sets done to the line's full demand through the direct line write, then tries
        // auto-validation.
        builder.setNeutralButton(R.string.initial_qty, (dialogInterface, i) -> {
            setPackOperationQty(operation, operation.getProductQTY(), pos);
            tryValidate();
        });

        builder.setOnDismissListener(dialogInterface -> passScan = null);

        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(dialogInterface -> {
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view1 -> {
                float qty = 0;
                if (!ValueHelper.isEmpty(editQty.getText())) {
                    qty = ValueHelper.dataToFloat(editQty.getText().toString());
                }
                if (qty > 0) {
                    // V17 servers take the quantity as picking line commands, which may split the
                    // line, and then reload. Older servers get a direct write to the line.
                    if (ErpService.getInstance().isV17()) {
                        ErpRecord mergeRecord = getErpRecordOdoo17(operation, qty);
                        writePicking(mergeRecord,
                                this::reloadPicking
                                );
                    } else {
                        setPackOperationQty(operation, qty, pos);
                    }

                    // A typed package name is matched exactly against the destination packages of
                    // the current lines. On a match, a second picking write sets the done quantity
                    // and result package, then the picking reloads and tryValidate runs. An
                    // unmatched name writes nothing more.
                    if (!editPackage.getText().toString().isEmpty()) {
                        ErpIdPair packageId = getPackageIdByName(editPackage.getText().toString());
                        ErpRecord mergeRecord = new ErpRecord();
                        if (packageId != null) {
                            List<Object> lineCommands = new ArrayList<>();
                            PackOperation packOperation = new PackOperation(new ErpRecord());
                            packOperation.put(PackOperation.getFieldDoneQty(), qty);
                            packOperation.put("result_package_id", packageId.getKey());
                            lineCommands.add(new OE2ManyUpdateOperation(operation.getId(), packOperation));
                            mergeRecord.put(StockPicking.getLinesIDField(), lineCommands);
                            writePicking(mergeRecord,
                                            progressDialog -> loadPicking(stockPicking.getId(), progressDialog,
                                                    picking ->
                                                            applyStockPicking(picking, progressDialog, true, () -> tryValidate())
                                            )
                            );
                        }
                    } else {
                        tryValidate();
                    }
                    alertDialog.dismiss();
                } else {
                    etQtyInputLayout.setError(getString(R.string.please_input_correct_qty));
                }
            });
        });
        // Opens the soft keyboard with the dialog so the quantity can be typed at once.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
        // The current done quantity is filled in after show, and the field gets focus ready for
        // editing.
        editQty.setText(ValueHelper.floatToString(operation.getDoneQTY()));
        editQty.setFocusable(true);
        editQty.setFocusableInTouchMode(true);
        editQty.requestFocus();
        editQty.setSelectAllOnFocus(true);

        editPackage.setOnClickListener(view1 -> showChoosePackageDialog(editPackage));
    }

    /**
     * Builds picking line commands for V17 servers. When less than the reserved quantity is
     * entered, the line's reservation is reduced and a new done line is split off: reserved 10 and
     * 4 entered gives a line reserving 6 plus a new line with 4 done. An exact quantity marks the
     * line itself, through qty_done when the model has it, else through picked. A larger quantity
     * leaves the update empty.
     */
    private ErpRecord getErpRecordOdoo17(PackOperation packOperation, float qty) {
        ErpRecord mergeRecord = new ErpRecord();
        List<Object> operations17 = new ArrayList<>();

        ErpRecord moveRecord = new ErpRecord();
        // Partial quantity: reduce the reserved line and split the done part into a new line
        if (packOperation.getProductUomQTY() - qty > 0) {
            moveRecord.put(PackOperation.getReservedQtyField(), packOperation.getProductUomQTY() - qty);
            operations17.add(splitOperation(packOperation, qty));

        } else if (packOperation.getProductUomQTY() - qty == 0) {
            if (FieldsProvider.getInstance().isContainsField(PackOperation.getModel(), "qty_done")) {
                moveRecord.put(PackOperation.getFieldDoneQty(), qty);
            } else {
                moveRecord.put("picked", true);
            }
        }

        operations17.add(new OE2ManyUpdateOperation(packOperation.getId(), moveRecord));
        mergeRecord.put(StockPicking.getLinesIDField(), operations17);
        return mergeRecord;
    }

    private void updateStockMoveLine(Consumer<ProgressDialog> action) {
        updateStockMoveLine(null, action);
    }

    /**
     * V17 servers write nothing here, and the action gets a fresh progress dialog. Otherwise each
     * non-header line's done quantity goes into one picking write as update commands. With a
     * record that has an id, lines with no package and done above zero also get it as result
     * package. The action receives the write's dialog and must hide it.
     */
    private void updateStockMoveLine(ErpRecord record, Consumer<ProgressDialog> action) {
        if (ErpService.getInstance().isV17()) {
            action.accept(DialogUtil.showProgress(R.string.progress_loading, getActivity()));
            return;
        }

        List<Object> operations = new ArrayList<>();
        for (int i = 0, packOperationsSize = packingItems.size(); i < packOperationsSize; i++) {
            if (packingItems.get(i).isHeader()) {
                continue;
            }
            ErpRecord operationRecord = new ErpRecord();
            PackOperation po = packingItems.get(i).getPackOperation();
            operationRecord.put(PackOperation.getFieldDoneQty(), po.getDoneQTY());
            if (record != null && record.getId() != null) {
                if (po.getDestinationPackage() == null && po.getDoneQTY() > 0) {
                    operationRecord.put("result_package_id", record.getId());
                }
            }

            operations.add(new OE2ManyUpdateOperation(po.getId(), operationRecord));
        }

        ErpRecord mergeRecord = new ErpRecord();
        mergeRecord.put(StockPicking.getLinesIDField(), operations);
        writePicking(mergeRecord, action);


    }

    /**
     * The new line copies picking, product, unit and both locations, whose keys are read without
     * null checks, so the source line must have them. Owner, source package and lot are copied
     * only when present. Models without qty_done also need picked set, or the split quantity would
     * not count as done.
     */
    static OE2ManyCreateOperation splitOperation(PackOperation operation, float qty) {
        PackOperation splitLine = new PackOperation(new ErpRecord());
        splitLine.put("picking_id", operation.getPicking().getKey());
        splitLine.put("product_id", operation.getProduct().getKey());
        splitLine.put("product_uom_id", operation.getProductUOM().getKey());
        if (operation.getOwner() != null)
            splitLine.put("owner_id", operation.getOwner().getKey());
        if (operation.getSourcePackage() != null)
            splitLine.put("package_id", operation.getSourcePackage().getKey());
        if (operation.getLot() != null)
            splitLine.put("lot_id", operation.getLot().getKey());
        splitLine.put("location_dest_id", operation.getDestination().getKey());
        splitLine.put("location_id", operation.getLocation().getKey());
        splitLine.put(PackOperation.getFieldDoneQty(), qty);
        if (!FieldsProvider.getInstance().isContainsField(PackOperation.getModel(), "qty_done")) {
            splitLine.put("picked", true);
        }
        return new OE2ManyCreateOperation(splitLine);
    }

    /**
     * Shows its own progress dialog. On success the action owns that dialog and must hide it; each
     * failure path hides it after the default handling.
     */
    private void writePicking(ErpRecord mergeRecord, Consumer<ProgressDialog> action) {
        ProgressDialog progressDialog = DialogUtil.showProgress(R.string.progress_loading, getActivity());
        ErpService.getInstance().getDataService().updateModel(mergeRecord, stockPicking.getId(), "stock.picking", new JsonResponseHandler<ErpBooleanResponse>() {
            @Override
            public void onSuccess(ErpBooleanResponse response) {
                action.accept(progressDialog);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                DialogUtil.hideDialog(progressDialog);
            }


            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                DialogUtil.hideDialog(progressDialog);
            }


            @Override
            public void onFail(ErpBaseResponse response) {
                super.onFail(response);
                DialogUtil.hideDialog(progressDialog);
            }
        }, true);
    }

    /**
     * The dialog cannot be cancelled, so validation continues only through OK. The carrier comes
     * from a picker of delivery carriers, and the tracking reference comes from typing or a scan.
     */
    private void showShippingInformationDialog(StockPicking stockPicking, Runnable action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        LayoutInflater layoutInflater = LayoutInflater.from(requireContext());
        View view = layoutInflater.inflate(R.layout.edit_shipping_information_dialog, null);
        builder.setView(view);
        builder.setCancelable(false);


        EditText carrier = (EditText) view.findViewById(R.id.et_1);
        EditText trackingReference = (EditText) view.findViewById(R.id.et_2);

        // Holders that the listener lambdas can update, since locals captured by lambdas must be
        // effectively final.
        AtomicReference<ErpId> carrierId = new AtomicReference<>();
        AtomicReference<String> editedTrackingReference = new AtomicReference<>();

        if (stockPicking.getCarrier() != null) {
            carrier.setText(stockPicking.getCarrier().getValue());
        }

        // Filled in before the text watcher is added, so the existing reference does not count as
        // an edit.
        trackingReference.setText(stockPicking.getTrackingRef());
        carrier.setOnClickListener((v) -> {
            ModelPickerDialogFragment
                    .newInstance("delivery.carrier")
                    .setSinglePickerListener((entity) -> {
                        carrierId.set(entity.getId());
                        carrier.setText(entity.getDisplayName());
                    }).show(
                            mActivity.getSupportFragmentManager(),
                            "Dialog"
                    );
        });

        trackingReference.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                editedTrackingReference.set(s.toString());
            }
        });

        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Values are written only if the carrier was picked or the tracking reference edited.
            // The untouched one is left out of the record.
            if (carrierId.get() != null || editedTrackingReference.get() != null) {
                ErpRecord newValues = new ErpRecord();
                if (editedTrackingReference.get() != null) {
                    newValues.put("carrier_tracking_ref", editedTrackingReference.get());
                }
                if (carrierId.get() != null) {
                    newValues.put("carrier_id", carrierId.get());
                }
                updateShippingInfo(stockPicking.getId(), newValues, action);
            } else {
                action.run();
            }
        });

        // Scans go to the tracking reference field while this dialog is shown
        scanTrackingRefListener = trackingReference::setText;
        // Forwards hardware key events to the tracking field, so key-based scanner input ends up
        // there as well.
        builder.setOnKeyListener((dialog, keyCode, event) -> trackingReference.dispatchKeyEvent(event));
        builder.setOnDismissListener(dialogInterface -> scanTrackingRefListener = null);
        builder.show();
    }

    /**
     * The action, here the validation, runs only after a successful write.
     */
    private void updateShippingInfo(ErpId id, ErpRecord newValues, Runnable action) {
        ErpService.getInstance().getDataService().updateModel(newValues, id, "stock.picking", new JsonResponseHandler<ErpBooleanResponse>() {
            @Override
            public void onSuccess(ErpBooleanResponse response) {
                action.run();
            }
        });
    }

    private void performValidateAction(ProgressDialog progressDialog) {
        performValidateAction(progressDialog, false);
    }

    private void performValidateAction(ProgressDialog progressDialog, boolean startSibling) {
        checkingValidate(stockPicking, progressDialog, startSibling);
    }

    /**
     * When the shipping-information setting is on and the picking is outgoing, the current spinner
     * is hidden while the dialog asks for carrier and tracking reference. Validation then starts
     * with a new spinner. Otherwise validation starts at once with the given dialog.
     */
    private void checkingValidate(StockPicking stockPicking, ProgressDialog progressDialog, boolean startSibling) {
        if (checkShippingInformation() && StockPickingCode.OUTGOING.equals(stockPicking.getPickingCode())) {
            if (progressDialog != null) {
                DialogUtil.hideDialog(progressDialog);
            }
            showShippingInformationDialog(stockPicking, () ->
                    performValidate(stockPicking, DialogUtil.showProgress(R.string.progress_loading), startSibling)
            );
        } else {
            performValidate(stockPicking, progressDialog, startSibling);
        }
    }

    /**
     * startSibling is true when a related picking was offered from checkOperation. Success then
     * reloads the open picking instead of leaving it. Failure always reloads without user
     * assignment.
     */
    private void performValidate(StockPicking stockPicking, ProgressDialog progressDialog, boolean startSibling) {
        Runnable success = startSibling ? () -> reloadPicking(progressDialog, false, null) : this::finishValidate;
        WarehouseService.shared().validateTransferStatus(mActivity, stockPicking, progressDialog, success, () -> reloadPicking(progressDialog, false, null));
    }

    /**
     * Outside PackingActivity only the toast shows. Inside it, the clear flag is set and the back
     * stack returns to the search screen, where onViewCreated clears data.
     */
    private void finishValidate() {
        Toast.makeText(mActivity, getString(R.string.transfer_has_been_validated, stockPicking.getName()), Toast.LENGTH_SHORT).show();
        if (getActivity() instanceof PackingActivity) {
            ((PackingActivity) getActivity()).setNeedToClearScreen(true);
            returnToSearchScreen();
        }
    }

    private void reloadPicking(ProgressDialog progressDialog) {
        reloadPicking(progressDialog, true, null);
    }

    /**
     * A given dialog is reused with its message reset, so one spinner covers the whole reload and
     * apply chain.
     */
    private void reloadPicking(ProgressDialog progressDialog, boolean assignUserIfNeeded, Runnable successAction) {
        if (progressDialog == null) {
            progressDialog = DialogUtil.showProgress(R.string.progress_loading, getActivity());
        } else {
            progressDialog.setMessage(getString(R.string.progress_loading));
        }
        ProgressDialog finalProgressDialog = progressDialog;
        loadPicking(stockPicking.getId(), finalProgressDialog, pickingRecord -> applyStockPicking(pickingRecord,
                finalProgressDialog, assignUserIfNeeded, successAction));
    }

    /**
     * Returns to search mode: default title, picking scanner profiles, no open picking,
     * empty-search layout and refreshed menu.
     */
    private void clearData() {
        if (getActivity() instanceof ErpBaseUserActivity) {
            ((ErpBaseUserActivity) getActivity()).getToolBar().setTitle(R.string.title_package_management);
            ((ErpBaseUserActivity) getActivity()).getToolBar().setSubtitle("");
        }
        setSearchProfile(mStockPickingProfileByName, mStockPickingProfile, mSourceProfile);
        stockPicking = null;
        detailsPicking.setText("");
        recyclerView.setAdapter(lineRecyclerAdapter);
        setListVisibility(false);
        mActivity.invalidateOptionsMenu();
    }

    /**
     * visibility 0 is View.VISIBLE, so the validate button shows with the list unless the picking
     * is done. Hiding the list always hides the button.
     */
    private void setListVisibility(boolean recyclerVisible) {
        int visibility = 0;
        if (recyclerVisible) {
            rootLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            validateButton.setVisibility(stockPicking != null && stockPicking.isDone() ? View.GONE : visibility);
        } else {
            rootLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            validateButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void processScanResult(String barcode, int contentType, ErpRecord record) {
        processScanResult(barcode, contentType, record, null);
    }

    /**
     * A scan arriving after the fragment was detached is consumed without action, and an unknown
     * barcode shows a wrong-scan toast. Each handled content type goes to its own path: product
     * matching, a location search of lines, a package lookup, packaging handling or opening a
     * picking. Other types are ignored. True is returned in every case.
     */
    @Override
    protected boolean processScanResult(String barcode, int contentType, ErpRecord record, Float data) {
        if (!isAdded()) return true;
        if (record == null) {
            showWrongScan(getString(R.string.toast_format_no_items_found_for_barcode, barcode));
            return true;
        }

        switch (contentType) {
            case 10:
                applyProduct(record, data, null);
                break;
            case 11:
                callSearchPackOperation(record, true);
                break;
            case 16:
                applyStockQuantPackage(new StockQuantPackage(record));
                break;
            case 18:
            case 181:
                applyProductPackage(new ProductPackaging(record));
                break;
            case 20:
                openPackingFragment(record, "stock.picking");
                break;
        }
        return true;
    }

    /**
     * A GS1 quantity takes priority over a weight, so a barcode with both adds the quantity.
     * Packaging is used only when no product was found.
     */
    @Override
    protected void processGS1BarcodeResult(String originalBarcode, GS1BarcodeWrapper fields) {
        GS1BarcodeResult productResult = fields.getProduct();
        GS1BarcodeResult packagingResult = fields.getPackaging();
        GS1BarcodeResult qty = fields.getQty();
        BigDecimal weight = fields.getWeight();

        if (productResult != null) {
            if (qty != null) {
                applyProduct(productResult.record, null, qty.qty);
            } else if (weight != null) {
                applyProduct(productResult.record, weight.floatValue(), null);
            } else {
                applyProduct(productResult.record, null, null);
            }
        } else if (packagingResult != null) {
            applyProductPackage(new ProductPackaging(packagingResult.record));
        } else {
            showWrongScan(getString(R.string.toast_format_no_items_found_for_barcode, originalBarcode));
        }
    }

    /**
     * Only the first inflated filter item is kept. The print item's view is looked up in a posted
     * runnable, after the menu is laid out. A long press on it opens PrintUtils, whose callbacks
     * run printAction.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.packing_menu, menu);
        MenuItem filterItem = menu.findItem(R.id.menu_filter);
        if (menuFilter == null) {
            menuFilter = filterItem;
        }
        requireView().post(() -> {
            View printView = mActivity.findViewById(R.id.menu_print);
            if (printView != null) {
                printView.setOnLongClickListener(view -> {
                    new PrintUtils(mActivity).onLongClick(runnable -> () -> printAction(runnable));
                    return true;
                });
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Put in pack shows only for an open picking that is not done and only when package tracking
     * is enabled. Filter and search show only in search mode, print only with a picking, and clear
     * is always hidden.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem putInPackItem = menu.findItem(R.id.menu_put_in_pack);
        if (putInPackItem != null) {
            if (stockPicking != null && stockPicking.isDone() || !ErpPreference.isTrackingPackage(getActivity()) || stockPicking == null) {
                putInPackItem.setVisible(false);
            }
        }

        MenuItem clearItem = menu.findItem(R.id.menu_clear);
        if (clearItem != null) {
            clearItem.setVisible(false);
        }

        MenuItem printItem = menu.findItem(R.id.menu_print);
        if (printItem != null) {

            printItem.setVisible(stockPicking != null);
        }
        MenuItem filterItem = menu.findItem(R.id.menu_filter);
        if (filterItem != null) {
            filterItem.setVisible(stockPicking == null);
            StockPickingFilter favoriteFilter = ErpPreference.getFavoriteFilterPackaging(mActivity);
            int imageId = filterWasApplied || favoriteFilter != null ? R.drawable.ic_filter_white_filled : R.drawable.ic_filter_white;
            filterItem.setIcon(imageId);
        }
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem != null) {
            searchItem.setVisible(stockPicking == null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The menu path passes false for adding operations, while the hardware put-in-pack
            // action passes true.
            case R.id.menu_put_in_pack:
                if (stockPicking != null && !ValueHelper.isEmpty(packingItems)) {
                    createPackage(false);
                }
                return true;
            case R.id.menu_clear:
                clearData();
                return true;
            case R.id.menu_search:
                openSearchFragment();
                return true;
            case R.id.menu_filter:
                openFilter();
                return true;
            case R.id.menu_print:
                printAction(null);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    private void printAction(Runnable runnable) {
        PrintHelper printHelper = new PrintHelper(mActivity);
        printHelper.choosePrintDialog(stockPicking, runnable);
    }

    /**
     * Opens a three-tab search whose domains come from this fragment. A chosen result opens a new
     * PackingFragment, which routes the record by model in checkArgs.
     */
    private void openSearchFragment() {
        mActivity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.id_content, SelectionSearchFragment.newInstance(
                        (model, result) -> {
                            if (result != null && !ValueHelper.isEmpty(model)) {
                                openPackingFragment(result, model);
                            }
                        },
                        new SelectionSearchFragment.SearchData(R.string.transfers, "stock.picking",  this::getDomainForPickingSearch),
                        new SelectionSearchFragment.SearchData(R.string.products, "product.product", this::getDomainForProduct),
                        new SelectionSearchFragment.SearchData(R.string.packages_title, "stock.quant.package", this::getDomainForStockQuantPackage)
                ))
                .addToBackStack(SEARCH_SCREEN_TRANSACTION)
                .commitAllowingStateLoss();
    }

    private void openPackingFragment(ErpRecord result, String model) {
        mActivity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.id_content, newInstance(result, model))
                .addToBackStack(SEARCH_SCREEN_TRANSACTION)
                .commitAllowingStateLoss();
    }

    /**
     * Arguments are cleared after use so a re-created view does not repeat the search or open the
     * picking again. A record without a model, or with another model, is dropped.
     */
    private void checkArgs() {
        if (getArguments() != null) {
            ErpRecord argResult = (ErpRecord) getArguments().getSerializable(ARG_RECORD);
            String argModel = getArguments().getString(ARG_MODEL);

            if (argResult != null && !ValueHelper.isEmpty(argModel)) {
                switch (argModel) {
                    case "product.product":
                        searchPickingsByProduct(argResult.getId());
                        break;
                    case "stock.quant.package":
                        applyStockQuantPackage(new StockQuantPackage(argResult));
                        break;
                    case "stock.picking":
                        applyStockPicking(argResult);
                        break;
                }
            }
            getArguments().clear();
        }
    }

    /**
     * In search mode the packaging's product starts a picking search, and a done picking ignores
     * the scan. Packaging tied to a product adds its per-package quantity to that product's line.
     * Packaging without a product is a package type: it makes a package when it suits the carrier,
     * else it is discarded with a toast naming the carrier.
     */
    private void applyProductPackage(ProductPackaging record) {
        if (stockPicking == null) {
            if (!ValueHelper.isEmpty(record.getProduct())) {
                searchPickingsByProduct(record.getProduct().getKey());
            }
            return;
        }

        if (stockPicking.getState() == StockPickingState.DONE) return;

        packaging = record;

        if (record.getProduct() != null) {
            searchProductInOperation(record.getProduct().getKey(), null, record.getQuantityByPackage());
        } else {
            isPackageTypeRelatedToCarrier(isRelated -> {
                if (isRelated) {
                    createPackage(true);
                } else {
                    packaging = null;
                    Toast.makeText(mActivity, getString(R.string.error_package_type_message,
                            stockPicking.getCarrier().getValue()), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Package scans only start a search; with a picking open they are ignored.
     */
    private void applyStockQuantPackage(StockQuantPackage record) {
        if (stockPicking == null)
            searchPickingsByPackage(record);
    }

    /**
     * Without a carrier any package type fits. Otherwise, since && binds tighter than ||, the type
     * fits when its carrier type equals the carrier's provider. It also fits when the type is the
     * lower-cased none string and the provider equals the fixed or base-on-rule string.
     */
    private void isPackageTypeRelatedToCarrier(Consumer<Boolean> resultListener) {
        if (stockPicking.getCarrier() != null) {
            getDeliveryCarrier((carrier) -> getCarrierPackageTypes(carrier, (packageList) -> {
                if (packaging.getFieldPackageCarrierType().equals(carrier.getProvider()) ||
                        packaging.getFieldPackageCarrierType().equals(getString(R.string.title_state_none).toLowerCase(Locale.ROOT)) &&
                                (carrier.getProvider().equals(getString(R.string.fixed)) || carrier.getProvider().equals(getString(R.string.base_on_rule)))) {
                    resultListener.accept(true);
                } else {
                    resultListener.accept(false);
                }
            }));
        } else {
            resultListener.accept(true);
        }
    }

    /**
     * Searches by name with an empty text, so every delivery package with the carrier's provider
     * type is returned.
     */
    private void getCarrierPackageTypes(ShippingMethods carrier, Consumer<List<ErpIdPair>> resultListener) {
        Object[] domain = {
                OEDomain.eq("package_carrier_type", carrier.getProvider())
        };
        ErpService.getInstance()
                .getDataService()
                .nameSearch("", ProductPackaging.getModelForDeliveryPackage(), domain, null, new JsonResponseHandler<ErpGenericResponse<ArrayList<ErpIdPair>>>() {
                    @Override
                    public void onSuccess(ErpGenericResponse<ArrayList<ErpIdPair>> response) {
                        resultListener.accept(response.result);
                    }
                }, true);
    }

    /**
     * Loads the open picking's carrier by key and passes on the first returned record.
     */
    private void getDeliveryCarrier(Consumer<ShippingMethods> resultListener) {
        ErpService.getInstance()
                .getDataService()
                .loadModelData("delivery.carrier",
                        Collections.singleton(stockPicking.getCarrier().getKey()),
                        ShippingMethods.fields(ShippingMethods.FIELDS),
                        new JsonResponseHandler<FormDataResponse>() {
                            @Override
                            public void onSuccess(FormDataResponse response) {
                                resultListener.accept(new ShippingMethods(response.getResult().get(0)));
                            }
                        });
    }

    private void createPackage(boolean addOperation) {

        Runnable action = () -> {

            if (isUseDefaultPackage()) {
                updateStockMoveLine(progressDialog -> putInPack(progressDialog, addOperation));
            } else {
                DialogUtil.DialogBuilder dialogBuilder = DialogUtil.showEditTextDialog(mActivity)
                        .setTitle(R.string.package_name)
                        .setOkAction((record) -> createNewPackage(record, addOperation))
                        .useTextWatcher()
                        .setOnDismissListener(() -> passScan = null);
                passScan = dialogBuilder.getScanListener();
                dialogBuilder.show();
            }
        };

        List<PackOperation> ops = Stream.of(packingItems).filterNot(PackingLineRecyclerAdapter.PackingItem::isHeader)
                .map(PackingLineRecyclerAdapter.PackingItem::getPackOperation).withoutNulls().toList();

        if (Stream.of(ops).anyMatch((value) -> value.getDoneQTY() == 0F)
                || Stream.of(ops).allMatch(packOperation -> packOperation.getDoneQTY() == packOperation.getProductQTY())) {
            assignUserIfNeeded(stockPicking, action);
        } else {
            action.run();
        }
    }

    private void showChoosePackageDialog(EditText et) {
        List<String> packages = getPackageNames();
        DialogUtil.showChooseRecordDialog(requireContext(), packages, i -> et.setText(packages.get(i)))
                .setTitle(R.string.put_in_pack_message).show();
    }

    /**
     * Collects the titles of rows the adapter marks as package titles, in list order.
     */
    private List<String> getPackageNames() {
        List<PackingLineRecyclerAdapter.PackingItem> packingItems = lineRecyclerAdapter.getItems();
        List<String> packageNames = new ArrayList<>();
        for (PackingLineRecyclerAdapter.PackingItem pack : packingItems) {
            if (pack.isPackageTitle()) {
                packageNames.add(pack.getTitle());
            }
        }
        return packageNames;
    }

    /**
     * Returns the first destination package whose display name equals the text exactly, or null.
     */
    private ErpIdPair getPackageIdByName(String text) {
        List<PackingLineRecyclerAdapter.PackingItem> packingItems = lineRecyclerAdapter.getItems();
        for (PackingLineRecyclerAdapter.PackingItem item : packingItems) {
            PackOperation po = item.getPackOperation();
            if (po != null && po.getDestinationPackage() != null) {
                if (po.getDestinationPackage().getValue().equals(text)) {
                    return po.getDestinationPackage();
                }
            }
        }
        return null;
    }

    /**
     * An empty name puts in pack with no rename. Otherwise the name waits in newNameForPackage
     * until loadQuants, after the reload that follows put in pack, calls renamePackage. A GS1 text
     * with an SSCC uses only the SSCC as the name.
     */
    private void createNewPackage(String text, boolean addOperation) {

        if (text.equals("")) {
            updateStockMoveLine(progressDialog -> putInPack(progressDialog, addOperation));
        } else {
            if (isGS1Barcode(text)) {
                ElementStrings.ParseResult parsed = ElementStrings.parse(text);
                if (parsed.contains(ApplicationIdentifier.SSCC)) {
                    newNameForPackage = parsed.getString(ApplicationIdentifier.SSCC);
                } else {
                    newNameForPackage = text;
                }
            } else {
                newNameForPackage = text;
            }
            updateStockMoveLine(progressDialog -> putInPack(progressDialog, addOperation));
        }


    }

    private void applyProduct(ErpRecord record, Float weightValue, Float actualQTY) {
        if (stockPicking == null)
            searchPickingsByProduct(record.getId());
        else
            searchProductInOperation(record.getId(), weightValue, actualQTY);
    }

    private void applyStockPicking(ErpRecord pickingRecord) {
        applyStockPicking(pickingRecord, null, true, null);
    }

    /**
     * A picking that is neither ready, done nor waiting is opened only when its state equals
     * WAITING. It then loads related pickings of the same procurement group, and any other state
     * only shows a toast. Otherwise product scans are enabled and the line chain starts, with
     * successAction running at its end.
     */
    private void applyStockPicking(ErpRecord pickingRecord,
                                   ProgressDialog progressDialog, boolean assignUserIfNeeded, Runnable successAction) {
        stockPicking = new StockPicking(pickingRecord);
        if (!StockPicking.isReady(stockPicking) && !stockPicking.isDone() && !stockPicking.isWaiting()) {
            if (stockPicking.getState().equals(StockPickingState.WAITING)) {
                if (assignUserIfNeeded) {
                    assignUserIfNeeded(stockPicking);
                }
                loadPickingsByGroupId(progressDialog);
            } else {
                showToast(getString(R.string.search_picking_state,
                        stockPicking.getName(),
                        getString(stockPicking.getState().getResource())));
            }
        } else {
            if (assignUserIfNeeded) {
                assignUserIfNeeded(stockPicking);
            }
            setSearchProfile(mProductProfile);
            loadSalesOrder(stockPicking, progressDialog, successAction);
        }
        mActivity.invalidateOptionsMenu();
    }

    private void assignUserIfNeeded(StockPicking stockPicking) {
        assignUserIfNeeded(stockPicking, () -> {}, () -> {});
    }

    private void assignUserIfNeeded(StockPicking stockPicking, Runnable action) {
        assignUserIfNeeded(stockPicking, action, () -> {});
    }

    /**
     * Only when isV13 holds does it read the picking's responsible user. If none is set, the
     * session user is assigned; another user needs confirmation; the same user runs the action
     * directly. Declining, a failed read or a failed write runs onFailureAction.
     */
    private void assignUserIfNeeded(StockPicking stockPicking, Runnable action, Runnable onFailureAction) {
        if (ErpService.getInstance().isV13()) {
            loadPickingUser(stockPicking.getId(), user -> {
                ErpId erpId = ErpId.erpIdWithData(ErpService.getInstance().getSession().getUserId());
                if (user == null) {
                    assignUser(stockPicking.getId(), erpId, action, onFailureAction);
                } else if (!ValueHelper.eq(user, erpId)) {
                    confirmAssignNewUserDialog(user.getValue(), () -> assignUser(stockPicking.getId(), erpId, action, onFailureAction), onFailureAction);
                } else {
                    action.run();
                }
            }, onFailureAction);
        } else {
            action.run();
        }
    }

    private void confirmAssignNewUserDialog(String user, Runnable action, Runnable onFailureAction) {
        String message = getString(R.string.main_assign_user_message, user);
        DialogUtil.confirmDialog(mActivity)
                .setTitle(R.string.warning)
                .setMessage(message)
                .setOkAction(R.string.toggle_yes, action)
                .setNegativeAction(R.string.toggle_no, onFailureAction)
                .show();
    }

    private void assignUser(ErpId stockPickingId, ErpId userId, Runnable action, Runnable onFailureAction) {
        ErpRecord erpRecord = new ErpRecord();
        erpRecord.put("user_id", userId);
        updateStockPicking(stockPickingId, erpRecord, action, onFailureAction);
    }

    private void updateStockPicking(ErpId stockPickingId, ErpRecord erpRecord, Runnable action, Runnable onFailureAction) {
        ErpService.getInstance()
                .getDataService()
                .updateModel(erpRecord, stockPickingId, "stock.picking", new JsonResponseHandler<ErpBooleanResponse>() {
                    @Override
                    public void onSuccess(ErpBooleanResponse response) {
                        action.run();
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        onFailureAction.run();
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        onFailureAction.run();
                    }
                });
    }

    /**
     * Reads only user_id, kept only if it is among the known picking fields. An empty result
     * counts as a failure.
     */
    private void loadPickingUser(ErpId stockPickingId, Consumer<ErpIdPair> resultListener, Runnable onFailureAction) {
        ErpService.getInstance()
                .getDataService()
                .loadModelData("stock.picking",
                        Collections.singletonList(stockPickingId),
                        StockPicking.fields(StockPicking.getIntersectionFields(StockPicking.getFields(), new String[]{"user_id"})),
                        new JsonResponseHandler<FormDataResponse>() {
                            @Override
                            public void onSuccess(FormDataResponse response) {
                                if (!ValueHelper.isEmpty(response.getResult())) {
                                    resultListener.accept(new StockPicking(response.getResult().get(0)).getResponsibleUser());
                                } else {
                                    onFailureAction.run();
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                onFailureAction.run();
                            }

                            @Override
                            public void onFail(ErpBaseResponse response) {
                                onFailureAction.run();
                            }
                        });
    }

    /**
     * Updates the toolbar before loading the lines, which are then enriched with their moves.
     */
    private void loadSalesOrder(StockPicking stockPicking, ProgressDialog progressDialog, Runnable successAction) {
        stockPicking.getSaleOrder();
        setPackData(stockPicking);
        loadPackOperationsWithDialog(stockPicking.getId(), (operations, pDialog) -> loadStockMoves(operations, pDialog, successAction), progressDialog);
    }

    /**
     * Each line gets its move's initial demand and partner, then product data. When no moves come
     * back or the request fails, the lines are still shown and successAction still runs.
     */
    private void loadStockMoves(List<PackOperation> packOperations, ProgressDialog progressDialog, Runnable successAction) {
        progressDialog = progressDialog == null ? DialogUtil.showProgress(R.string.progress_loading, getActivity()) : progressDialog;
        ProgressDialog finalProgressDialog = progressDialog;
        ErpService.getInstance().getDataService()
                .loadModelData("stock.move",
                        stockPicking.getMoveLinesIds(),
                        StockMove.fields(StockMove.getFields()),
                        new JsonResponseHandler<FormDataResponse>() {
                            @Override
                            public void onSuccess(FormDataResponse response) {
                                if (!ValueHelper.isEmpty(response.getResult())) {
                                    List<StockMove> stockMoves = ValueHelper.convertRecords(response.getResult(), StockMove.converter());
                                    matchOperationsWithMoves(packOperations, stockMoves);
                                    loadProducts(stockMoves, packOperations, finalProgressDialog, successAction);
                                } else {
                                    setAdapter(packOperations);
                                    DialogUtil.hideDialog(finalProgressDialog);
                                    if (successAction != null) {
                                        successAction.run();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                setAdapter(packOperations);
                                DialogUtil.hideDialog(finalProgressDialog);
                                if (successAction != null) {
                                    successAction.run();
                                }
                            }

                            @Override
                            public void onFail(ErpBaseResponse response) {
                                setAdapter(packOperations);
                                DialogUtil.hideDialog(finalProgressDialog);
                                if (successAction != null) {
                                    successAction.run();
                                }
                            }
                        });
    }

    /**
     * Product ids come one per move, so a product with several moves appears more than once. On
     * success the list shows at once, and successAction waits for loadQuants. If no products come
     * back, successAction runs here. On failure the list is shown without it.
     */
    private void loadProducts(List<StockMove> stockMoves, List<PackOperation> packOperations, ProgressDialog progressDialog, Runnable successAction) {
        List<ErpId> productIds = new ArrayList<>();

        for (StockMove stockMove : stockMoves) {
            productIds.add(stockMove.getProduct().getKey());
        }
        ErpService.getInstance().getDataService()
                .loadModelData("product.product",
                        productIds,
                        ProductVariant.fields(ProductVariant.getFields()),
                        new JsonResponseHandler<FormDataResponse>() {
                            @Override
                            public void onSuccess(FormDataResponse response) {
                                if (!ValueHelper.isEmpty(response.getResult())) {
                                    List<ProductVariant> products = ValueHelper.convertRecords(response.getResult(), ProductVariant.converter());
                                    matchOperationsWithProduct(products, packOperations);
                                    loadQuants(packOperations, products, successAction);
                                    setAdapter(packOperations);
                                    DialogUtil.hideDialog(progressDialog);
                                } else {
                                    setAdapter(packOperations);
                                    DialogUtil.hideDialog(progressDialog);
                                    if (successAction != null) {
                                        successAction.run();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                setAdapter(packOperations);
                                DialogUtil.hideDialog(progressDialog);
                            }

                            @Override
                            public void onFail(ErpBaseResponse response) {
                                setAdapter(packOperations);
                                DialogUtil.hideDialog(progressDialog);
                            }
                        });
    }

    /**
     * The domain is an OR of product_id terms plus the warehouse location-type term. Available
     * quantity is on-hand minus the reserved quantity summed across the product's quants: on-hand
     * 10 with reservations 3 and 2 gives 5. Then a pending package name is applied and
     * successAction runs.
     */
    private void loadQuants(List<PackOperation> operations, List<ProductVariant> products, Runnable successAction) {
        List<Object> productsDomain = new ArrayList<>();

        for (ProductVariant productVariant : products) {
            ErpId id = productVariant.getId();
            productsDomain.add(OEDomain.eq("product_id", id));
        }

        List<Object> productIds = new ArrayList<>(Arrays.asList(OEDomain.or(productsDomain)));
        productIds.add(DefaultWarehouseConfig.getLocationTypeForSearchQuants());

        repository.loadQuants(productIds, ErpPageController.unlimitedUnsorted(),
                quants -> {
                    // Available quantity is the on-hand quantity minus what is already reserved
                    for (ProductVariant product : products) {
                        float reservedQty = 0;
                        for (StockQuantity quant : quants) {
                            if (ValueHelper.eq(product, quant.getProduct()) && quant.getReservedQuantity() > 0) {
                                reservedQty += quant.getReservedQuantity();
                            }
                        }

                        for (PackOperation operation : operations) {
                            if (ValueHelper.eq(operation.getProduct(), product)) {
                                operation.setAvailableQty(operation.getQtyProductOnHand() - reservedQty);
                            }
                        }
                    }

                    lineRecyclerAdapter.notifyDataSetChanged();
                    if (!newNameForPackage.isEmpty())
                        renamePackage();

                    if (successAction != null){
                        successAction.run();
                    }

                },
                () -> {
                });

    }

    private void loadPackOperations(ErpId pickingId, BiConsumer<List<PackOperation>, ProgressDialog> consumer) {
        loadPackOperationsWithDialog(pickingId, consumer, null);
    }

    /**
     * Package levels load first, and any level error yields an empty list, so lines still load.
     * Lines are sorted by result package descending, so lines of one package sit next to each
     * other for preparePackOperations to group. With no lines the consumer is not called, and the
     * dialog is hidden here instead.
     */
    final void loadPackOperationsWithDialog(ErpId pickingId,
                                      BiConsumer<List<PackOperation>, ProgressDialog> consumer, ProgressDialog progressDialog) {
        progressDialog = progressDialog == null ? DialogUtil.showProgress(R.string.progress_loading, getActivity()) : progressDialog;

        Object[] domain = {
                OEDomain.eq("picking_id", pickingId)
        };

        ErpPageController productPageController = ErpPageController.unlimitedUnsorted();
        productPageController.setSort("result_package_id DESC");
        ProgressDialog finalProgressDialog = progressDialog;
        loadStockPackageLevels(pickingId,
                levels -> {
                    stockPackageLevelList = levels;
                    ErpService.getInstance()
                            .getDataService()
                            .loadData(PackOperation.getModel(),
                                    PackOperation.fields(PackOperation.getFields()),
                                    null,
                                    domain,
                                    productPageController,
                                    new JsonResponseHandler<ErpDataResponse>() {
                                        @Override
                                        public void onSuccess(ErpDataResponse response) {
                                            if (!ValueHelper.isEmpty(response.getResult().getRecords())) {
                                                List<PackOperation> newPackOperationList = ValueHelper.convertRecords(response.getResult().getRecords(), PackOperation.converter());
                                                consumer.accept(newPackOperationList, finalProgressDialog);

                                            } else {
                                                PackingFragment.this.showToast(getString(R.string.toast_no_operations_found));
                                                PackingFragment.this.setListVisibility(false);
                                                DialogUtil.hideDialog(finalProgressDialog);
                                            }
                                        }

                                        @Override
                                        public void onFail(ErpBaseResponse response) {
                                            DialogUtil.hideDialog(finalProgressDialog);
                                        }
                                    });
                },
                () -> DialogUtil.hideDialog(finalProgressDialog));
    }

    /**
     * Loads only the id and picking fields present on the model. Every error path passes an empty
     * list to onSuccess.
     */
    private void loadStockPackageLevels(ErpId pickingId,
                                        Consumer<List<StockPackageLevel>> onSuccess, Runnable onFailure) {
        Object[] domain = {
                OEDomain.eq("picking_id", pickingId)
        };

        ErpService.getInstance()
                .getDataService()
                .loadData(StockPackageLevel.getModel(),
                        StockPackageLevel.fields(StockPackageLevel.getIntersectionFields(StockPackageLevel.getFields(), new String[] {"id", "picking_id"})),
                        null,
                        domain,
                        ErpPageController.unlimitedUnsorted(),
                        new JsonResponseHandler<ErpDataResponse>(true) {
                            @Override
                            public void onSuccess(ErpDataResponse response) {
                                if (response.getResult() != null && !ValueHelper.isEmpty(response.getResult().getRecords())) {
                                    onSuccess.accept(ValueHelper.convertRecords(response.getResult().getRecords(), StockPackageLevel::new));
                                } else {
                                    onSuccess.accept(Collections.emptyList());
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                onSuccess.accept(Collections.emptyList());
                            }

                            @Override
                            public void onFail(ErpBaseResponse response) {
                                onSuccess.accept(Collections.emptyList());
                            }
                        });
    }

    /**
     * The action gets the picking only when the server returns a record.
     */
    private void loadPicking(ErpId pickingId, ProgressDialog progressDialog, Consumer<StockPicking> action) {
        ErpService.getInstance()
                .getDataService()
                .loadModelData("stock.picking",
                        Collections.singleton(pickingId),
                        StockPicking.fields(StockPicking.getFields()),
                        new JsonResponseHandler<FormDataResponse>() {
                            @Override
                            public void onSuccess(FormDataResponse response) {
                                if (!ValueHelper.isEmpty((response.getResult()))) {
                                    action.accept(new StockPicking(response.getResult().get(0)));
                                }
                            }

                            @Override
                            public void onFail(ErpBaseResponse response) {
                                DialogUtil.hideDialog(progressDialog);
                            }
                        }, true);

    }

    /**
     * The last package level id of the picking belongs to the newest package. The destination
     * package of the last line on that level is renamed. If no line matches, the name stays
     * pending for the next loadQuants. After a successful rename the pending name is cleared and
     * the picking reloads.
     */
    private void renamePackage() {

        ErpDataService dataService = ErpService.getInstance().getDataService();
        ErpIdPair destinationPackage = null;
        // The most recently created package level belongs to the last put in pack
        if (stockPicking != null && !ValueHelper.isEmpty(stockPicking.getPackageLevelIds())) {
            List<ErpId> listPackageLevelIds = stockPicking.getPackageLevelIds();
            ErpId lastPackageLevelId = listPackageLevelIds.get(listPackageLevelIds.size() - 1);

            for (PackingLineRecyclerAdapter.PackingItem item : packingItems) {
                if (item.isHeader())
                    continue;
                if (ValueHelper.eq(item.getPackOperation().getPackageLevel(), lastPackageLevelId))
                    destinationPackage = item.getPackOperation().getDestinationPackage();
            }
        }

        if (destinationPackage != null) {
            ErpRecord record = new ErpRecord();
            record.put("name", newNameForPackage);
            dataService.updateModel(record, destinationPackage.getKey(), "stock.quant.package", new JsonResponseHandler<ErpBooleanResponse>(){

                @Override
                public void onSuccess(ErpBooleanResponse erpBooleanResponse){
                    newNameForPackage = "";
                    ProgressDialog progressDialog = DialogUtil.showProgress(R.string.progress_loading, getActivity());
                    reloadPicking(progressDialog);
                }
            }, true);
        }
    }



    /**
     * Searches lines leaving the scanned location. When none exist it retries once as the
     * destination location, and only after that shows a not-found toast.
     */
    public void callSearchPackOperation(ErpRecord location, boolean isSourceLocation) {
        ProgressDialog progressDialog = DialogUtil.showProgress(R.string.progress_loading, getActivity());
        Object[] domain = {
                OEDomain.eq("location_id", location.getId())
        };

        if (!isSourceLocation) {
            domain = new Object[]{
                    OEDomain.eq("location_dest_id", location.getId())
            };
        }

        ErpService.getInstance().getDataService().loadSearchData(PackOperation.getModel(), PackOperation.fields(PackOperation.getFields()), null, domain,
                new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {

                        if (!ValueHelper.isEmpty(response.getResult().getRecords())) {
                            List<PackOperation> packOperationList = ValueHelper.convertRecords(response.getResult().getRecords(), PackOperation.converter());
                            getStockPicking(isSourceLocation, packOperationList, location, progressDialog);

                        } else {
                            DialogUtil.hideDialog(progressDialog);
                            // Nothing leaves this location: retry as destination location
                            if (isSourceLocation) {
                                callSearchPackOperation(location, false);
                            } else {
                                PackingFragment.this.showToast(getString(R.string.format_not_found_operation_for_location,
                                        location.getDisplayName()));
                            }
                        }
                    }
                },true
        );
    }

    /**
     * Collects each picking id once, in the order the lines came.
     */
    private void getStockPicking(boolean first, List<PackOperation> packOperationList, ErpRecord erpRecord, ProgressDialog progressDialog) {

        ArrayList<ErpId> listIdsPicking = new ArrayList<>();
        for (PackOperation po : packOperationList) {
            if (po.getPicking() != null && !listIdsPicking.contains(po.getPicking().getKey())) {
                listIdsPicking.add(po.getPicking().getKey());
            }
        }
        loadStockPickingByIds(first, listIdsPicking, erpRecord, progressDialog);
    }

    /**
     * The current filter, product and package terms still apply, plus the id list. A
     * source-location search opens a single match or asks the user to choose one, and cancelling
     * clears the screen. A destination-location search goes to processAnotherPacking instead. The
     * dialog is hidden in onFinish whatever the outcome.
     */
    private void loadStockPickingByIds(boolean first, ArrayList<ErpId> idsPicking, ErpRecord erpRecord, ProgressDialog progressDialog) {

        List<Object> domain = new ArrayList<>(Arrays.asList(getDomainForPickings()));
        domain.add(OEDomain.in("id", idsPicking));


        ErpService.getInstance().getDataService()
                .loadData("stock.picking", StockPicking.fields(StockPicking.getFields()), null, domain, ErpPageController.unlimitedUnsorted(), new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {

                        if (!ValueHelper.isEmpty(response.getResult().getRecords())) {
                            List<StockPicking> foundPickings = ValueHelper.convertRecords(response.getResult().getRecords(), StockPicking.converter());

                            if (first) {
                                List<StockPicking> pickings = new ArrayList<>();
                                List<String> listPickingName = new ArrayList<>();
                                for (StockPicking picking : foundPickings) {
                                    listPickingName.add(picking.getName());
                                    pickings.add(picking);
                                }
                                if (pickings.size() == 1) {
                                    applyStockPicking(pickings.get(0));
                                } else if (pickings.size() > 1) {
                                    DialogUtil.showChooseOneDialog(PackingFragment.this.getContext(), getString(R.string.found_few_transfer_records), listPickingName, position -> {
                                        applyStockPicking(pickings.get(position));
                                    }, () -> clearData());
                                } else {
                                    for (StockPicking picking : foundPickings) {
                                        if (picking.getState().equals(StockPickingState.WAITING)){
                                            loadPickingsByGroupId(null);
                                            return;
                                        }
                                    }
                                    callSearchPackOperation(erpRecord, false);
                                }
                            } else {
                                processAnotherPacking(foundPickings);
                                return;

                            }
                        }else {
                            showWrongScan(getString(R.string.search_result_empty));
                        }
                    }

                    @Override
                    public void onFinish() {
                        DialogUtil.hideDialog(progressDialog);
                        super.onFinish();
                    }
                });
    }

    /**
     * Only the first ready picking in the list is checked; the others are ignored.
     */
    private void processAnotherPacking(List<StockPicking> stockPickings) {
        for (StockPicking stockPicking : stockPickings) {
            if (StockPicking.isReady(stockPicking)) {

                loadPackOperations(stockPicking.getId(), (operations, dialog) -> {
                    checkOperation(operations, stockPicking);
                    DialogUtil.hideDialog(dialog);
                });
                break;
            }
        }
    }

    /**
     * Finds pickings sharing the open picking's procurement group, which must be set. The first
     * ready one's lines are checked, reusing the given dialog.
     */
    private void loadPickingsByGroupId(ProgressDialog progressDialog) {

        Object[] domain = {
                OEDomain.eq("group_id", stockPicking.getProcurements().getKey())
        };

        ErpService.getInstance().getDataService()
                .loadSearchData("stock.picking", StockPicking.fields(StockPicking.getFields()), null, domain, new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        List<StockPicking> stockPickings = ValueHelper.convertRecords(response.getResult().getRecords(), StockPicking.converter());
                        for (StockPicking stockPicking : stockPickings) {
                            if (StockPicking.isReady(stockPicking)) {
                                loadPackOperationsWithDialog(stockPicking.getId(), (operations, dialog) -> {
                                    checkOperation(operations, stockPicking);
                                    DialogUtil.hideDialog(dialog);
                                }, progressDialog);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        DialogUtil.hideDialog(progressDialog);
                    }
                }, true);
    }

    /**
     * When every line is processed, the user is offered validation of that picking with
     * startSibling true, so afterwards the open picking reloads. Otherwise only an informational
     * message shows.
     */
    private void checkOperation(List<PackOperation> operations, StockPicking stockPicking) {
        boolean allOperationAreProcessed = true;
        for (PackOperation operation : operations) {
            if (!operation.isProcessed()) {
                allOperationAreProcessed = false;
            }
        }
        if (allOperationAreProcessed) {
            DialogUtil.confirmDialog(mActivity)
                    .setMessage(getString(R.string.picking_not_validated, stockPicking.getName()))
                    .setOkAction(R.string.validate_transfer, () -> checkingValidate(stockPicking, null, true))
                    .show();
        } else {
            DialogUtil.confirmDialog(mActivity)
                    .setMessage(getString(R.string.picking_not_complete, stockPicking.getName()))
                    .show();

        }
    }


    @Override
    public void onResume() {
        super.onResume();
        setPackData(stockPicking);
    }

    /**
     * Builds a new adapter for each load. Row taps go through the manual-input checks before the
     * quantity dialog, and unpack buttons ask for confirmation. The note is refreshed from the
     * open picking.
     */
    final void setAdapter(List<PackOperation> packOperationList) {

        lineRecyclerAdapter = new PackingLineRecyclerAdapter(mActivity, stockPicking, preparePackOperations(packOperationList), new PackingLineRecyclerAdapter.ClickListener() {
            @Override
            public void onClick(PackOperation operation, int position) {
                checkManualInputPossible(() -> enterNumberDialog(operation, position));
            }

            @Override
            public void onUnpackClick(StockPackageLevel stockPackageLevel) {
                askToUnpackPackage(stockPackageLevel);
            }

        });
        recyclerView.setAdapter(lineRecyclerAdapter);
        setListVisibility(true);
        refreshNoteInfo(stockPicking != null ? stockPicking.getNote() : null);
    }

    private void askToUnpackPackage(StockPackageLevel stockPackageLevel) {
        DialogUtil.confirmDialog(mActivity)
                .setTitle(R.string.unpack_items)
                .setMessage(R.string.unpack_items_message)
                .setNegativeAction(R.string.cancel, () -> {})
                .setOkAction(R.string.unpack_label, () -> assignUserIfNeeded(stockPicking, () ->
                        unpackPackage(stockPackageLevel))).show();
    }

    /**
     * After unpacking, the picking reloads without asking about the responsible user again.
     */
    private void unpackPackage(StockPackageLevel stockPackageLevel) {
        ProgressDialog progressDialog = DialogUtil.showProgress(R.string.progress_loading);
        WarehouseService.shared().unpackPackage(stockPackageLevel, () -> reloadPicking(progressDialog, false, null));
    }

    /**
     * Validation starts only when the auto-validate preference is on, isAllItemsPacked holds and
     * checkAllIsProcessed holds. It writes all quantities first, and the return value tells
     * whether it started.
     */
    private boolean tryValidate() {
        if (ErpPreference.getAutoValidate(mActivity) && isAllItemsPacked()
                && (checkAllIsProcessed() || !isScannedMoreProducts() || isMoveMore()) && checkAllIsProcessed()) {
            updateStockMoveLine(this::performValidateAction);
            return true;
        }
        return false;
    }

    private void sort(List<PackOperation> packOperations) {
        Collections.sort(packOperations, new Comparator<PackOperation>() {
            @Override
            public int compare(PackOperation first, PackOperation second) {
                if (first.getDestinationPackage() != null && second.getDestinationPackage() != null) {
                    return first.getDestinationPackage().getValue()
                            .compareTo(second.getDestinationPackage().getValue());
                }
                return 1;
            }
        });
    }

    // Groups operations by destination package, inserting a header before each package group
    private List<PackingLineRecyclerAdapter.PackingItem> preparePackOperations (List<PackOperation> packOperations) {
        // Example with packages [none, none, P1, none]: waiting header, two lines, header P1, its
        // line, then the last line with no header of its own. The waiting header is added only
        // when the first line has no package and the picking is not done.
        List<PackingLineRecyclerAdapter.PackingItem> packingItems = new ArrayList<>();
        ErpIdPair currentPackageId = null;
        for (PackOperation packOperation : packOperations) {
            ErpIdPair destinationPackage = packOperation.getDestinationPackage();
            // A new package starts a header carrying its matching package level, which allows
            // unpacking. Without a level the header is a plain title flagged true.
            if (!ValueHelper.eq(currentPackageId, destinationPackage)) {
                if (destinationPackage != null) {
                    StockPackageLevel stockPackageLevel = stockPackageLevelList != null ?
                            Stream.of(stockPackageLevelList).findIndexed((index, value) -> ValueHelper.eq(packOperation.getPackageLevel(), value.getId())).map(IntPair::getSecond).orElse(null) :
                            null;
                    if (stockPackageLevel != null) {
                        packingItems.add(new PackingLineRecyclerAdapter.PackingItem(destinationPackage.getValue(), stockPackageLevel));
                    } else {
                        packingItems.add(new PackingLineRecyclerAdapter.PackingItem(destinationPackage.getValue(), true));
                    }
                }
                currentPackageId = packOperation.getDestinationPackage();
            } else {
                if (stockPicking != null && stockPicking.getState() != StockPickingState.DONE) {
                    if (currentPackageId == null && packingItems.size() == 0) {
                        packingItems.add(new PackingLineRecyclerAdapter.PackingItem(getString(R.string.waiting_to_put_in_pack), false));
                    }
                }
            }
            packingItems.add(new PackingLineRecyclerAdapter.PackingItem(packOperation));
        }
        // Stored in the field so all later checks use the same rows the adapter shows.
        this.packingItems = packingItems;
        return packingItems;
    }

    /**
     * Each line takes the initial demand and partner of the first move matching its move id. Lines
     * without a matching move keep their values.
     */
    private void matchOperationsWithMoves(List<PackOperation> packOperations, List<StockMove> stockMoves) {

        if (packOperations != null && stockMoves != null) {
            for (PackOperation packOperation : packOperations) {
                ErpIdPair erpIdPairFromOperation = packOperation.getMoveId();
                for (StockMove stockMove : stockMoves) {
                    if (ValueHelper.eq(stockMove, erpIdPairFromOperation)) {
                        packOperation.setInitialDemandOfMove(stockMove.getProductUomQty());
                        packOperation.setContact(stockMove.getPartner());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each line's on-hand quantity comes from its product's available quantity, which loadQuants
     * later reduces by reservations.
     */
    private void matchOperationsWithProduct(List<ProductVariant> products, List<PackOperation> packOperations) {

        if (packOperations != null && products != null) {
            for (PackOperation packOperation : packOperations) {
                for (ProductVariant product : products) {
                    if (ValueHelper.eq(product, packOperation.getProduct())) {
                        packOperation.setQtyProductOnHand(product.getQTYAvailable());
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean handleValidateAction() {
        dialogValidate();
        return true;
    }
    @Override
    protected boolean handleCancelAction() {
        // Hardware cancel leaves the picking and returns the screen to search mode.
        clearData();
        return true;
    }
    @Override
    protected boolean handlePutInPackAction() {
        if (stockPicking != null && !ValueHelper.isEmpty(packingItems)) {
            createPackage(true);
        }
        return true;
    }

    private void returnToSearchScreen() {
        mActivity.getSupportFragmentManager().popBackStack(SEARCH_SCREEN_TRANSACTION, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void handleScannedCode(String barcode) {
        super.handleScannedCode(barcode);
    }

    /**
     * Scans go to the first taker: an open package-name dialog (GS1 codes give only their SSCC),
     * then the shipping dialog, then normal lookup. Normal lookup sets all product, packaging,
     * picking, source and destination-package profiles on every scan, whatever the mode, and
     * reloads the packaging-type settings. Both picking profiles get the current picking domain,
     * so a scanned picking must also match the filters.
     */
    @Override
    public void onScan(String barcode) {
        if (passScan != null) {
            if (isGS1Barcode(barcode)) {
                ElementStrings.ParseResult parsed = ElementStrings.parse(barcode);
                if (parsed.contains(ApplicationIdentifier.SSCC)) {
                    passScan.accept(parsed.getString(ApplicationIdentifier.SSCC));
                } else {
                    passScan.accept(barcode);
                }
            } else {
                passScan.accept(barcode);
            }
        } else if (scanTrackingRefListener != null) {
            scanTrackingRefListener.accept(barcode);
        } else {
            if (ErpService.getInstance().isV15AndHigher()) {
                setSearchProfile(mProductProfile, mPackagingTypeOdoo15Profile,
                        mPackagingTypeProfile, mStockPickingProfile, mStockPickingProfileByName, mSourceProfile,
                        mDestinationPackageProfile);
                mPackagingTypeOdoo15Profile.scannerSettings = Config.Warehouse.configFactory.config(getActivity()).getPackagingType();
                mPackagingTypeProfile.scannerSettings = Config.Warehouse.configFactory.config(getActivity()).getPackagingType();
            } else {
                setSearchProfile(mProductProfile, mPackagingTypeProfile, mStockPickingProfile, mStockPickingProfileByName, mSourceProfile, mDestinationPackageProfile);
                mPackagingTypeProfile.scannerSettings = Config.Warehouse.configFactory.config(getActivity()).getPackagingType();
            }
            mStockPickingProfile.scannerSettings.setDomain(getDomainForPickings());
            mStockPickingProfileByName.scannerSettings.setDomain(getDomainForPickings());
            super.onScan(barcode);
        }
    }

    public static PackingFragment newInstance(ErpRecord record, String model) {
        PackingFragment fragment = new PackingFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RECORD, record);
        args.putString(ARG_MODEL, model);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean shouldRewriteTitle() {
        return false;
    }

    private void showToast(String text) {
        DialogUtil.showWrongToast(mActivity, text);
    }

    /**
     * These settings are read from the packing zone's package-management settings on every call,
     * so changes apply without reloading the screen.
     */
    private boolean isMoveMore() {
        return WHTransferSettings.getInstance(getContext(), StockPickingZone.PACKING).getPackageManagementSettings(getActivity()).isEnableOverFlow();
    }

    private boolean isValidateLess() {
        return WHTransferSettings.getInstance(getContext(), StockPickingZone.PACKING).getPackageManagementSettings(getActivity()).isAllowValidateLess();
    }

    private boolean isManualEditing() {
        return WHTransferSettings.getInstance(getContext(), StockPickingZone.PACKING).getPackageManagementSettings(getActivity()).isAllowManualEditing();
    }

    private boolean isUseDefaultPackage() {
        return WHTransferSettings.getInstance(getContext(), StockPickingZone.PACKING).getPackageManagementSettings(getActivity()).getUseDefaultPackageName();
    }

    private boolean isPackAllItemsSetting() {
        return WHTransferSettings.getInstance(getContext(), StockPickingZone.PACKING).getPackageManagementSettings(getActivity()).getPackAllItems();
    }

    private boolean checkShippingInformation() {
        return WHTransferSettings.getInstance(getContext(), StockPickingZone.PACKING).getPackageManagementSettings(getActivity()).getCheckShippingInformation();
    }
}
