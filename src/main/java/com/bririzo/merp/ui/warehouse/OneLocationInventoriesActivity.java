/*
 * Runs in one of two modes, chosen by whether the intent carries an Inventory. In list mode it
 * reads inventories newest first, with an optional saved filter, and opens each one for a result.
 * In details mode it keeps one inventory in mInventory, shows the header fragment and then, by the
 * inventory's state, either editable count lines or read-only stock moves. mList, mEmptyText and
 * mProgress point to different views in each mode. Every server reply is passed to the UI thread
 * with runOnUiThread and dropped once the activity is finishing.
 */
package com.bririzo.merp.ui.warehouse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.ErpBaseUserActivity;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.warehouse.adapters.InventoryMoveAdapter;
import com.bririzo.merp.ui.warehouse.framents.InventoryMainFragment;
import com.bririzo.merp.ui.warehouse.model.Inventory;
import com.bririzo.merp.ui.warehouse.model.StockMove;
import com.bririzo.merp.ui.warehouse.remote.FailHandler;
import com.bririzo.merp.ui.warehouse.util.InventoryState;
import com.bririzo.merp.ui.warehouse.views.InventoryFilter;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Inventory adjustments on servers before 15 (stock.inventory). Without an inventory it lists the
 * inventories (limited by the favourite inventory filter, if one is kept); an inventory opens in
 * a second instance of this screen with its header and buttons ({@link InventoryMainFragment}),
 * the lines to count while it is in progress, and its stock moves once done. A header button
 * closes the details with RESULT_OK, and the list loads again.
 */
public class OneLocationInventoriesActivity extends ErpBaseUserActivity {

    /**
     * The Inventory travels as a Serializable extra; whether it is present decides the mode in
     * onCreate.
     */
    private static final String EXTRA_INVENTORY = "OneLocationInventoriesActivity.EXTRA_INVENTORY";
    /**
     * Only a RESULT_OK under this code makes the list reload; the details instance sets it in
     * reloadInventory.
     */
    private static final int REQUEST_DETAILS = 1;

    /**
     * Server model and field names: the LINE_* names are fields of stock.inventory.line, read by
     * loadLines, and LINE_COUNTED_QTY is the only one written back.
     */
    private static final String MODEL_LINE = "stock.inventory.line";
    private static final String MODEL_MOVE = "stock.move";
    private static final String LINE_INVENTORY = "inventory_id";
    private static final String LINE_PRODUCT = "product_id";
    private static final String LINE_LOCATION = "location_id";
    private static final String LINE_LOT = "prod_lot_id";
    private static final String LINE_PACKAGE = "package_id";
    private static final String LINE_UOM = "product_uom_id";
    private static final String LINE_THEORETICAL_QTY = "theoretical_qty";
    private static final String LINE_COUNTED_QTY = "product_qty";

    /**
     * Null in list mode; in details mode reloadInventory replaces it with the record read again.
     */
    private Inventory mInventory;

    /**
     * Bound in onCreate to different views per mode; in details mode mEmptyText serves as the
     * section title, not only as an empty note.
     */
    private ListView mList;
    private TextView mEmptyText;
    private ProgressBar mProgress;

    /**
     * @return the intent of the details of one inventory
     */
    public static Intent newInstance(Context context, Inventory inventory) {
        Intent intent = new Intent(context, OneLocationInventoriesActivity.class);
        intent.putExtra(EXTRA_INVENTORY, inventory);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives null here, which selects list mode.
        mInventory = (Inventory) getIntent().getSerializableExtra(EXTRA_INVENTORY);
        setDisplayHomeEnabled(true);

        if (mInventory == null) {
            setContentView(R.layout.activity_inventories);
            setTitle(R.string.title_inventory_adjustments_main_menu);
            mList = findViewById(R.id.inventories_list);
            mEmptyText = findViewById(R.id.inventories_empty);
            mProgress = findViewById(R.id.inventories_progress);
            // getItemAtPosition returns the Inventory itself, because TwoLineAdapter.getItem
            // returns the list element.
            mList.setOnItemClickListener((parent, view, position, id) -> startActivityForResult(
                    newInstance(this, (Inventory) parent.getItemAtPosition(position)), REQUEST_DETAILS));
            loadInventories();
        } else {
            setContentView(R.layout.activity_inventory_details);
            setActionBarTitle(mInventory.getName());
            mList = findViewById(R.id.inventory_lines);
            mEmptyText = findViewById(R.id.inventory_lines_title);
            mProgress = findViewById(R.id.inventory_lines_progress);
            // After a recreation the fragment manager restores the header fragment, so it is added
            // only on first creation.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.inventory_header, InventoryMainFragment.newInstance(mInventory))
                        .commit();
            }
            // Runs on every creation, recreation included, because the lines and moves are not
            // saved in the instance state.
            loadDetails();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the list instance reloads, and only when the details screen reported a change.
        if (requestCode == REQUEST_DETAILS && resultCode == Activity.RESULT_OK && mInventory == null) {
            loadInventories();
        }
    }

    /**
     * Looked up on each call instead of being kept in a field.
     */
    private ErpDataService ds() {
        return ErpService.getInstance().getDataService();
    }

    private void showLoading(boolean loading) {
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    //region List of inventories

    private void loadInventories() {
        // An empty domain puts no condition on the read, so without a saved filter every inventory
        // is requested.
        List<Object> domain = new ArrayList<>();
        InventoryFilter filter = ErpPreference.getFavoriteFilterInventory(this);
        if (filter != null) {
            domain.addAll(filter.getDomain());
        }
        showLoading(true);
        mEmptyText.setVisibility(View.GONE);
        // Newest date first; inventories on the same date fall back to the higher id first.
        ds().loadData(Inventory.MODEL, Inventory.fields(Inventory.getFields()), null, domain,
                new ErpPageController(0, 0, "date desc, id desc"),
                new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        List<Inventory> inventories = ValueHelper.convertRecords(
                                response.getResult().getRecords(), Inventory.converter());
                        // The view work goes to the UI thread, since the handler's callbacks are
                        // not assumed to run there.
                        runOnUiThread(() -> showInventories(inventories));
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        super.onFail(response);
                        // On a server-side failure an empty list replaces the old one and the
                        // plain empty text shows.
                        runOnUiThread(() -> showInventories(new ArrayList<>()));
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        runOnUiThread(() -> {
                            showInventories(new ArrayList<>());
                            // Set after showInventories because that method overwrites the text
                            // with the empty-list message.
                            mEmptyText.setText(R.string.inventory_load_failed);
                        });
                    }
                });
    }

    private void showInventories(List<Inventory> inventories) {
        // The reply can arrive after the user left; finishing activities skip all view updates.
        if (isFinishing()) return;
        showLoading(false);
        mEmptyText.setText(R.string.inventory_list_empty);
        // The empty note shows only when no inventory came back.
        mEmptyText.setVisibility(inventories.isEmpty() ? View.VISIBLE : View.GONE);
        mList.setAdapter(new TwoLineAdapter<Inventory>(inventories) {
            @Override
            protected void bind(Inventory inventory, TextView title, TextView details) {
                title.setText(inventory.getName());
                // Builds "state · date · location" and drops the missing parts; with no date and
                // location WH/Stock it gives "<state title> · WH/Stock".
                StringBuilder text = new StringBuilder(inventory.getState().getTitle());
                Object date = ValueHelper.applyDateTimeTranslation(OneLocationInventoriesActivity.this,
                        inventory.getDate(), ErpFieldType.DATE);
                // The date is first translated to display text; a blank result adds nothing and no
                // separator.
                if (!ValueHelper.isEmpty(ValueHelper.dataToString(date))) {
                    text.append(" · ").append(ValueHelper.dataToString(date));
                }
                ErpIdPair location = inventory.getLocation();
                if (location != null) {
                    text.append(" · ").append(location.getValue());
                }
                details.setText(text);
            }
        });
    }

    //endregion

    //region Details of one inventory

    /**
     * Reads the inventory again after a button changed it on the server (started: its lines are
     * to count now) and shows its header and details anew. The list is told to reload.
     */
    public void reloadInventory() {
        // Set before the read, so the list reloads on return even if this read fails.
        setResult(Activity.RESULT_OK);
        List<Object> domain = new ArrayList<>();
        // Reads this one record by id, with a page of one.
        domain.add(new Object[]{"id", "=", mInventory.getId()});
        ds().loadData(Inventory.MODEL, Inventory.fields(Inventory.getFields()), null, domain,
                new ErpPageController(0, 1, null),
                new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        List<Inventory> found = ValueHelper.convertRecords(response.getResult().getRecords(), Inventory.converter());
                        runOnUiThread(() -> {
                            // When the record is gone or the screen is closing, the old header and
                            // details stay.
                            if (isFinishing() || found.isEmpty()) return;
                            mInventory = found.get(0);
                            // commitAllowingStateLoss because the reply can come after
                            // onSaveInstanceState, where a plain commit throws
                            // IllegalStateException.
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.inventory_header, InventoryMainFragment.newInstance(mInventory))
                                    .commitAllowingStateLoss();
                            loadDetails();
                        });
                    }
                });
    }

    private void loadDetails() {
        // In progress shows editable lines; done with moves shows the moves; any other state, or
        // done without moves, clears the list.
        InventoryState state = mInventory.getState();
        if (state == InventoryState.IN_PROGRESS) {
            loadLines();
        } else if (state == InventoryState.DONE && !ValueHelper.isEmpty(mInventory.getMoveIds())) {
            loadMoves();
        } else {
            showLoading(false);
            mEmptyText.setVisibility(View.GONE);
            // Clearing the adapter and listener also stops taps on lines left from an earlier
            // state from opening the count dialog.
            mList.setAdapter(null);
            mList.setOnItemClickListener(null);
        }
    }

    /**
     * The lines to count, by location and product.
     */
    private void loadLines() {
        List<Object> domain = new ArrayList<>();
        // Only lines of this inventory, ordered by location and then product.
        domain.add(new Object[]{LINE_INVENTORY, "=", mInventory.getId()});
        showLoading(true);
        ds().loadData(MODEL_LINE, ErpRecord.fields("id", LINE_PRODUCT, LINE_LOCATION, LINE_LOT, LINE_PACKAGE,
                        LINE_UOM, LINE_THEORETICAL_QTY, LINE_COUNTED_QTY), null, domain,
                new ErpPageController(0, 0, "location_id, product_id"),
                new FailHandler<ErpDataResponse>(() -> runOnUiThread(() -> showLoading(false))) {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        List<ErpRecord> lines = response.getResult().getRecords();
                        // Null records are shown as an empty list instead of failing in the
                        // adapter.
                        runOnUiThread(() -> showLines(lines != null ? lines : new ArrayList<>()));
                    }
                });
    }

    private void showLines(List<ErpRecord> lines) {
        if (isFinishing()) return;
        showLoading(false);
        // mEmptyText is always shown here: as a title over the lines, or as the no-lines note.
        mEmptyText.setText(lines.isEmpty() ? R.string.inventory_no_lines : R.string.inventory_lines_title);
        mEmptyText.setVisibility(View.VISIBLE);
        mList.setAdapter(new TwoLineAdapter<ErpRecord>(lines) {
            @Override
            protected void bind(ErpRecord line, TextView title, TextView details) {
                // Title is the product name, with the lot in brackets when set, e.g. "Screw
                // (LOT42)".
                StringBuilder name = new StringBuilder(pairValue(line.getErpIdPair(LINE_PRODUCT)));
                ErpIdPair lot = line.getErpIdPair(LINE_LOT);
                if (lot != null) {
                    name.append(" (").append(lot.getValue()).append(')');
                }
                title.setText(name);
                ErpIdPair uom = line.getErpIdPair(LINE_UOM);
                // The format gets location, counted qty, theoretical qty and unit, in that order;
                // a missing location or unit becomes "".
                details.setText(getString(R.string.inventory_line_format,
                        pairValue(line.getErpIdPair(LINE_LOCATION)),
                        ValueHelper.floatToString(line.getFloatValue(LINE_COUNTED_QTY)),
                        ValueHelper.floatToString(line.getFloatValue(LINE_THEORETICAL_QTY)),
                        uom != null ? uom.getValue() : ""));
            }
        });
        // Each tap asks for the counted quantity of that line.
        mList.setOnItemClickListener((parent, view, position, id) ->
                askCountedQuantity((ErpRecord) parent.getItemAtPosition(position)));
    }

    private static String pairValue(ErpIdPair pair) {
        // A null pair or a null display value both give "", so callers can append without checks.
        return pair != null && pair.getValue() != null ? pair.getValue() : "";
    }

    /**
     * Asks the counted quantity of a line and writes it.
     */
    private void askCountedQuantity(ErpRecord line) {
        // The spinner shows before the write; success reloads the lines to show the new count, and
        // failure only hides the spinner.
        askCountedQuantity(this, pairValue(line.getErpIdPair(LINE_PRODUCT)), line.getFloatValue(LINE_COUNTED_QTY), MODEL_LINE,
                line.getId(), LINE_COUNTED_QTY, () -> showLoading(true), this::loadLines, () -> showLoading(false));
    }

    /**
     * Asks a counted quantity (an empty or negative one is refused) and writes it in the given
     * field of the record: onWriting runs before the write, then onWritten or onFail.
     */
    static void askCountedQuantity(Activity activity, String title, float counted, String model, ErpId id, String field,
                                   Runnable onWriting, Runnable onWritten, Runnable onFail) {
        EditText input = new EditText(activity);
        // Decimal number keyboard; negative values are still refused below.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(ValueHelper.floatToString(counted));
        // The current count is preselected so typing replaces it.
        input.selectAll();
        // The positive button gets no listener here and one after show(), so an invalid entry can
        // keep the dialog open; getButton returns null before show.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(R.string.inventory_counted_quantity)
                .setView(input)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // An empty count is refused, not read as 0.
            String text = input.getText().toString().trim().replace(',', '.');
            Float quantity = text.isEmpty() ? null : ValueHelper.dataToFloat(text);
            // A null parse result or a negative value such as "-1" marks the field with an error
            // and leaves the dialog open.
            if (quantity == null || quantity < 0) {
                input.setError(activity.getString(R.string.inventory_quantity_invalid));
                return;
            }
            // Dismissed before the write, so a failed write does not reopen the dialog.
            dialog.dismiss();
            ErpRecord values = new ErpRecord();
            // Only the one given field is sent in the update.
            values.put(field, quantity);
            onWriting.run();
            // The callbacks are posted to the activity's UI thread, so they may touch views.
            ErpService.getInstance().getDataService().updateModel(values, id, model, new FailHandler<ErpBooleanResponse>(() -> activity.runOnUiThread(onFail)) {
                @Override
                public void onSuccess(ErpBooleanResponse response) {
                    activity.runOnUiThread(onWritten);
                }
            });
        });
    }

    /**
     * The stock moves a done inventory made.
     */
    private void loadMoves() {
        showLoading(true);
        // Reads the moves by the ids stored on the inventory; loadDetails calls this only when
        // that list is non-empty.
        ds().loadModelData(MODEL_MOVE, mInventory.getMoveIds(), StockMove.fields(StockMove.getFields()),
                new FailHandler<FormDataResponse>(() -> runOnUiThread(() -> showLoading(false))) {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        List<StockMove> moves = ValueHelper.convertRecords(response.getResult(), StockMove.converter());
                        runOnUiThread(() -> {
                            if (isFinishing()) return;
                            showLoading(false);
                            mEmptyText.setText(R.string.inventory_moves_title);
                            mEmptyText.setVisibility(View.VISIBLE);
                            mList.setAdapter(new InventoryMoveAdapter(OneLocationInventoriesActivity.this, moves));
                            // Moves are read-only, so the click listener left from the count lines
                            // is removed.
                            mList.setOnItemClickListener(null);
                        });
                    }
                });
    }

    //endregion

    /**
     * A list of items shown in two lines each.
     */
    private abstract static class TwoLineAdapter<T> extends BaseAdapter {
        private final List<T> mItems;

        TwoLineAdapter(List<T> items) {
            mItems = items;
        }

        protected abstract void bind(T item, TextView title, TextView details);

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public T getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id; items have no stable id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every row uses the same two-line platform layout.
            View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            // bind runs for recycled rows too, so each bind must set both texts.
            bind(getItem(position), view.findViewById(android.R.id.text1), view.findViewById(android.R.id.text2));
            return view;
        }
    }
}
