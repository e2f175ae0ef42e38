/*
 * Shows one inventory's header (filter, state, date, location, period and the filter-specific
 * target) and offers start, validate, cancel and cancel-to-draft buttons. The inventory arrives as
 * a serializable argument read in onCreate. Views are bound in onCreateView and filled in
 * onActivityCreated, where the state picks which buttons appear. Start and validate are then
 * narrowed by loading the stock.inventory form definition and checking the matching form buttons
 * against this inventory. The two results are kept in fields, so a recreated view of the same
 * fragment skips the load. Every action except start returns to the list right after sending its
 * request.
 */
package com.bririzo.merp.ui.warehouse.framents;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.ui.util.BaseFragment;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.form.FormElement;
import com.bririzo.merp.ui.util.form.FormViewBuilder;
import com.bririzo.merp.ui.warehouse.model.Inventory;
import com.bririzo.merp.ui.warehouse.remote.InventoryService;
import com.bririzo.merp.ui.warehouse.util.InventoryFilter;
import com.bririzo.merp.ui.warehouse.util.InventoryState;
import com.bririzo.merp.ui.widgets.text.view.SimpleTextField;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.HashMap;
import java.util.List;

public class InventoryMainFragment extends BaseFragment {

    private static final String ARG_INVENTORY = "InventoryMainFragment.ARG_INVENTORY";
    /**
     * Form button names differ by server version. Start uses action_start on v11 and later, and
     * validate uses action_validate on v12 and later.
     */
    private static final String BUTTON_START_INVENTORY = "prepare_inventory";
    private static final String BUTTON_START_INVENTORY_V11 = "action_start";
    private static final String BUTTON_VALIDATE_INVENTORY = "action_done";
    private static final String BUTTON_VALIDATE_INVENTORY_V12 = "action_validate";

    private Inventory mInventory;

    private SimpleTextField mInventoryFilter;
    private SimpleTextField mInventoryState;
    private SimpleTextField mInventoryLocation;
    private SimpleTextField mInventoryDate;
    private SimpleTextField mInventoryProduct;
    private SimpleTextField mInventoryOwner;
    private SimpleTextField mInventoryLot;
    private SimpleTextField mInventoryPeriod;
    private SimpleTextField mInventoryPack;

    private Button mBtnStartInventory;
    private Button mBtnValidateInventory;
    private Button mBtnCancelInventory;
    private Button mBtnCancelToDraftInventory;

    /**
     * Null means the permissions have not been loaded yet. After loading, each flag holds the
     * result for its form button.
     */
    private Boolean mStartAvailable = null;
    private Boolean mValidateAvailable = null;

    /**
     * The only path that fills the arguments bundle. onCreate reads it unconditionally, so a
     * fragment built any other way fails there.
     */
    public static Fragment newInstance(Inventory inventory) {
        InventoryMainFragment fragment = new InventoryMainFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_INVENTORY, inventory);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean shouldRewriteTitle() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInventory = (Inventory) getArguments().getSerializable(ARG_INVENTORY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_inventory_details_main, container, false);

        mInventoryFilter = (SimpleTextField) v.findViewById(R.id.inventory_filter);
        mInventoryState = (SimpleTextField) v.findViewById(R.id.inventory_state);
        mInventoryLocation = (SimpleTextField) v.findViewById(R.id.inventory_location);
        mInventoryDate = (SimpleTextField) v.findViewById(R.id.inventory_date);
        mInventoryPeriod = (SimpleTextField) v.findViewById(R.id.inventory_period);
        mInventoryProduct = (SimpleTextField) v.findViewById(R.id.inventory_product);
        mInventoryOwner = (SimpleTextField) v.findViewById(R.id.inventory_owner);
        mInventoryLot = (SimpleTextField) v.findViewById(R.id.inventory_lot);
        mInventoryPack = (SimpleTextField) v.findViewById(R.id.inventory_pack);

        mBtnStartInventory = (Button) v.findViewById(R.id.btn_start_inventory);
        mBtnValidateInventory = (Button) v.findViewById(R.id.btn_validate_inventory);
        mBtnCancelInventory = (Button) v.findViewById(R.id.btn_cancel_inventory);
        mBtnCancelToDraftInventory = (Button) v.findViewById(R.id.btn_cancel_to_draft_inventory);

        return v;
    }

    private View.OnClickListener createInventoryListener() {
        return (view -> {
            if (view == null) return;
            // One listener serves all four buttons and dispatches on the clicked view's id. Start
            // leaves the user on this screen, while the other actions navigate away.
            switch (view.getId()) {
                case R.id.btn_start_inventory:
                    InventoryService.startInventory(mActivity, mInventory, null);
                    break;
                case R.id.btn_validate_inventory:
                    validateInventoryDialog();
                    break;
                case R.id.btn_cancel_inventory:
                    cancelInventoryDialog();
                    break;
                case R.id.btn_cancel_to_draft_inventory:
                    // Navigation happens at once, without waiting for the request, and no
                    // completion callback is passed.
                    InventoryService.cancelToDraftInventory(mActivity, mInventory, null);
                    startInventoryList();
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * The result is set before the back press so that it is in place if going back finishes the
     * activity.
     */
    private void startInventoryList() {
        mActivity.setResult(Activity.RESULT_OK);
        mActivity.onBackPressed();
    }

    private void cancelInventoryDialog() {
        DialogUtil.confirmDialog(mActivity)
                .setTitle(R.string.label_cancel_inventory)
                .setMessage(R.string.cancel_inventory_mess)
                .setOkAction(R.string.label_cancel_inventory, () -> {
                    // On a V9 warehouse server, cancelling sends the inventory back to draft
                    // instead of calling the cancel service. Both paths report through the same
                    // toast.
                    if (ErpService.getInstance().isV9Warehouse()) {
                        InventoryService.cancelToDraftInventory(mActivity, mInventory, cancelToast);
                    } else {
                        InventoryService.cancelInventory(mActivity, mInventory, cancelToast);
                    }
                    startInventoryList();
                }).show();
    }

    /**
     * Completion callback for both cancel paths. It reads the inventory name when it runs, not
     * when it is created.
     */
    Runnable cancelToast = () -> {
        Toast.makeText(mActivity
                , mActivity.getString(R.string.inventory_has_been_canceled, mInventory.getName())
                , Toast.LENGTH_LONG).show();
    };

    private void validateInventoryDialog() {
        DialogUtil.confirmDialog(getActivity())
                .setTitle(R.string.label_validate_inventory)
                .setMessage(R.string.validate_inventory_mess)
                .setOkAction(R.string.validate, () -> {
                    InventoryService.validateInventory(mActivity, mInventory, () -> {
                        Toast.makeText(mActivity
                                , mActivity.getString(R.string.inventory_has_been_validated, mInventory.getName())
                                , Toast.LENGTH_SHORT).show();
                    });
                    // Navigation does not wait for the validation request. The toast appears only
                    // when the service calls back.
                    startInventoryList();
                }).show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final InventoryState state = mInventory.getState();
        final InventoryFilter filter = mInventory.getFilter();
        ErpIdPair location = mInventory.getLocation();
        final ErpIdPair lot = mInventory.getLot();
        final ErpIdPair product = mInventory.getProduct();
        final ErpIdPair partner = mInventory.getPartner();
        final ErpIdPair period  = mInventory.getForceValuationPeriod();
        final ErpIdPair pack = mInventory.getPack();

        mInventoryFilter.setValue(filter.getTitle());
        mInventoryState.setValue(state.getTitle());
        // The raw date is converted for display as a DATE value and then turned into text.
        Object dateObj = ValueHelper.applyDateTimeTranslation(mActivity, mInventory.getDate(), ErpFieldType.DATE);
        mInventoryDate.setValue(ValueHelper.dataToString(dateObj));

        // Location and period are made visible only when the inventory has them. Nothing here
        // hides them again.
        if (location != null) {
            mInventoryLocation.setValue(location.getValue());
            mInventoryLocation.setVisibility(View.VISIBLE);
        }
        if (period != null) {
            mInventoryPeriod.setValue(period.getValue());
            mInventoryPeriod.setVisibility(View.VISIBLE);
        }

        // Only the target that matches the filter is shown. ONE_PRODUCT_OWNER needs both product
        // and owner, so if either is missing, neither is shown. UNKNOWN hides the filter row
        // itself. Other filter values show no target.
        switch (filter) {
            case ONE_PRODUCT:
                if (product != null) {
                    mInventoryProduct.setValue(product.getValue());
                    mInventoryProduct.setVisibility(View.VISIBLE);
                }
                break;
            case ONE_OWNER:
                if(partner != null) {
                    mInventoryOwner.setValue(partner.getValue());
                    mInventoryOwner.setVisibility(View.VISIBLE);
                }
                break;
            case ONE_PRODUCT_OWNER:
                if(partner != null && product != null) {
                    mInventoryProduct.setValue(product.getValue());
                    mInventoryProduct.setVisibility(View.VISIBLE);
                    mInventoryOwner.setValue(partner.getValue());
                    mInventoryOwner.setVisibility(View.VISIBLE);
                }
                break;
            case LOT:
                if (lot != null) {
                    mInventoryLot.setValue(lot.getValue());
                    mInventoryLot.setVisibility(View.VISIBLE);
                }
                break;
            case PACK:
                if (pack != null) {
                    mInventoryPack.setValue(pack.getValue());
                    mInventoryPack.setVisibility(View.VISIBLE);
                }
                break;
            case UNKNOWN:
                mInventoryFilter.setVisibility(View.GONE);
                break;
        }

        // The state decides which buttons become visible. For example, IN_PROGRESS shows validate
        // and cancel. States not listed show no button.
        switch (state) {
            case DRAFT:
                mBtnStartInventory.setVisibility(View.VISIBLE);
                break;
            case IN_PROGRESS:
                mBtnValidateInventory.setVisibility(View.VISIBLE);
                mBtnCancelInventory.setVisibility(View.VISIBLE);
                break;
            case CANCELLED:
                mBtnCancelToDraftInventory.setVisibility(View.VISIBLE);
                break;
        }

        View.OnClickListener listener = createInventoryListener();
        mBtnStartInventory.setOnClickListener(listener);
        mBtnValidateInventory.setOnClickListener(listener);
        mBtnCancelInventory.setOnClickListener(listener);
        mBtnCancelToDraftInventory.setOnClickListener(listener);

        // Permissions are loaded once per fragment instance. Later runs reuse the stored flags and
        // reapply them at once.
        if (mStartAvailable == null || mValidateAvailable == null) {
            loadPermissions();
        } else {
            refreshButtonsAvailability();
        }
    }

    private void loadPermissions() {
        CacheDataHelper.getInstance()
                .loadDatasetDefinition(mActivity, "stock.inventory", null,
                        ViewType.FORM.getName(), null, true,
                        new CacheDataHelper.DatasetLoadListener() {
                            @Override
                            public void datasetLoaded(ErpDataset dataSet, HashMap<String, ErpField> fieldDefs) {
                                // The callback can arrive after the fragment has left its
                                // activity. Returning early avoids touching views and flags that
                                // no longer belong to a shown screen.
                                if (!isAdded()) { return; }

                                FormViewBuilder builderHeader = FormViewBuilder.builderFromTemplate(dataSet);
                                // Example: on a v11 server this looks for action_start, and on an
                                // older server for prepare_inventory. The validate lookup switches
                                // names at v12.
                                List<FormElement> elementsStart = builderHeader
                                        .findElementsNamed(ErpService.getInstance().isV11AndHigher() ? BUTTON_START_INVENTORY_V11 : BUTTON_START_INVENTORY
                                                , builderHeader.getElements());

                                List<FormElement> elementsValidate = builderHeader
                                        .findElementsNamed(ErpService.getInstance().isV12AndHigher() ? BUTTON_VALIDATE_INVENTORY_V12 : BUTTON_VALIDATE_INVENTORY
                                                , builderHeader.getElements());

                                mStartAvailable = FormViewBuilder.checkButtonAvailability(elementsStart, mInventory);
                                mValidateAvailable = FormViewBuilder.checkButtonAvailability(elementsValidate, mInventory);
                                refreshButtonsAvailability();
                            }
                        });
    }

    /**
     * This can only hide buttons and never shows them, so state-based visibility stays the upper
     * bound. Example: a DRAFT inventory whose start check fails ends with no visible action
     * buttons. The cancel buttons are never affected.
     */
    private void refreshButtonsAvailability() {
        if(mValidateAvailable == null || !mValidateAvailable) {
            mBtnValidateInventory.setVisibility(View.GONE);
        }

        if(mStartAvailable == null || !mStartAvailable) {
            mBtnStartInventory.setVisibility(View.GONE);
        }
    }
}
