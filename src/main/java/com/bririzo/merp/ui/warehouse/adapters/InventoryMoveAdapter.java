/*
 * Shows stock moves as list rows, one per StockMove in the list passed in, which is kept as given
 * rather than copied. getView reuses the recycled row or inflates list_item_inventory_move, finds
 * its six text views and fills them from the move at that position. Product, source, destination
 * and lot go through ValueHelper.applyText with a format resource and View.GONE; the status shows
 * the state's title, and the quantity shows the number followed by the unit name when a unit is
 * set.
 */
package com.bririzo.merp.ui.warehouse.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.ui.warehouse.model.StockMove;
import com.bririzo.merp.ui.warehouse.util.StockMoveState;
import com.bririzo.merp.util.ValueHelper;

import java.util.List;

public class InventoryMoveAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<StockMove> mInventoryLines;


    public InventoryMoveAdapter(final Context context, final List<StockMove> inventoryLines) {
        this.mContext = context;
        this.mInventoryLines = inventoryLines;
    }

    @Override
    public int getCount() {
        return mInventoryLines.size();
    }

    @Override
    public StockMove getItem(int pos) {
        return mInventoryLines.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Ids are plain positions, so they change whenever the list is reordered or shortened.
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.list_item_inventory_move, parent, false);
        }

        // No holder is cached, so the six views are looked up by id on every bind.
        TextView product = view.findViewById(R.id.inventory_move_product);
        TextView qty = view.findViewById(R.id.inventory_move_qty);
        TextView source = view.findViewById(R.id.inventory_move_source);
        TextView destination = view.findViewById(R.id.inventory_move_destination);
        TextView uos = view.findViewById(R.id.inventory_move_uos);
        TextView status = view.findViewById(R.id.inventory_move_status);

        StockMove line = getItem(pos);
        ErpIdPair productId = line.getProduct();
        ErpIdPair sourceId = line.getSourceLocation();
        ErpIdPair location = line.getDestinationLocation();
        StockMoveState stat = line.getStatus();
        ErpIdPair uosId = line.getProductUos();
        ErpIdPair uomId = line.getProductUom();
        float uomQty = line.getProductUomQty();

        ValueHelper.applyText(product, productId, 0, View.GONE);
        ValueHelper.applyText(source, sourceId, R.string.format_source, View.GONE);
        ValueHelper.applyText(destination, location, R.string.format_destination, View.GONE);
        ValueHelper.applyText(uos, uosId, R.string.format_lot, View.GONE);

        status.setText(stat.getTitle());
        // Float concatenation gives, for a quantity of 5 and a unit valued "Units", the text "5.0
        // Units"; with no unit the text is "5.0".
        qty.setText(uomQty + (uomId != null ? " " + uomId.getValue() : ""));

        return view;
    }
}
