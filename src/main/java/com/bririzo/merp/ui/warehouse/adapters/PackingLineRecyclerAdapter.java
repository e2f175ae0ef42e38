/*
 * Builds the packing screen rows from a PackingItem list that the caller owns and fills. A row is
 * a header when its item has no operation, and a line otherwise. When a focus operation is set, an
 * extra line is inserted at position 0 and every other row moves down by one. offset() maps
 * adapter positions back to list indexes, and getItem, getItemCount and onBindViewHolder all
 * depend on it. Taps report the list index, so the caller can use it on getItems() directly. The
 * focused copy reports the index given to setFocusOperation.
 */
package com.bririzo.merp.ui.warehouse.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.ui.warehouse.model.PackOperation;
import com.bririzo.merp.ui.warehouse.model.StockPackageLevel;
import com.bririzo.merp.ui.warehouse.model.StockPicking;
import com.bririzo.merp.util.ValueHelper;

import java.util.List;

/**
 * Lines of a picking on the packing screen: package headers (with an unpack button when the
 * package level is known and the picking is not done), the "waiting to put in pack" header and
 * one row per operation with its done and demanded quantities. The last scanned operation is
 * repeated, highlighted, on top of the list.
 */
public class PackingLineRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Chosen from PackingItem.isHeader, so a type always matches the holder class made in
     * onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_LINE = 1;

    private final Activity mActivity;
    private final StockPicking mPicking;
    /**
     * Kept by reference, not copied; the caller changes it and must notify the adapter.
     */
    private final List<PackingItem> mItems;
    private final ClickListener mListener;
    /**
     * While this is non-null, position 0 shows the extra highlighted row; mFocusIndex is the list
     * index that row reports on tap.
     */
    private PackOperation mFocusOperation;
    private int mFocusIndex = -1;

    public PackingLineRecyclerAdapter(Activity activity, StockPicking picking, List<PackingItem> items, ClickListener listener) {
        mActivity = activity;
        mPicking = picking;
        mItems = items;
        mListener = listener;
    }

    /**
     * @return the rows given to the adapter (without the focused copy on top)
     */
    public List<PackingItem> getItems() {
        return mItems;
    }

    /**
     * Shows the operation at the given index of {@link #getItems()} on top, highlighted.
     */
    public void setFocusOperation(PackOperation operation, int index) {
        // The index is stored as given, without checks; it should point at the same operation in
        // getItems().
        mFocusOperation = operation;
        mFocusIndex = index;
        // A full redraw is needed because adding the top row shifts every position by one.
        notifyDataSetChanged();
    }

    /**
     * Removes the highlighted copy from the top.
     */
    public void resetFocusOperation() {
        // Setting the index back to -1 together with the operation clears the extra row.
        mFocusOperation = null;
        mFocusIndex = -1;
        notifyDataSetChanged();
    }

    private int offset() {
        // Example: with a focus set and 3 items there are 4 rows, and adapter position 2 maps to
        // list index 1.
        return mFocusOperation != null ? 1 : 0;
    }

    private PackingItem getItem(int position) {
        if (mFocusOperation != null && position == 0) {
            // A new wrapper is made on each call; it has an operation, so it is always a line,
            // never a header.
            return new PackingItem(mFocusOperation);
        }
        return mItems.get(position - offset());
    }

    @Override
    public int getItemCount() {
        return mItems.size() + offset();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isHeader() ? TYPE_HEADER : TYPE_LINE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.list_item_packing_header, parent, false));
        }
        return new LineHolder(inflater.inflate(R.layout.list_item_packing_line, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PackingItem item = getItem(position);
        if (holder instanceof HeaderHolder) {
            bindHeader((HeaderHolder) holder, item);
        } else {
            // Only position 0 can be focused, and only while a focus operation is set.
            boolean focused = mFocusOperation != null && position == 0;
            // The focused copy reports the original row's index, so a tap on the copy or the
            // original gives the caller the same position.
            int index = focused ? mFocusIndex : position - offset();
            bindLine((LineHolder) holder, item.getPackOperation(), index, focused);
        }
    }

    private void bindHeader(HeaderHolder holder, PackingItem item) {
        holder.title.setText(item.getTitle());
        final StockPackageLevel level = item.getPackageLevel();
        // Unpacking is offered only for headers with a package level, and only while the picking
        // is missing or not done.
        boolean canUnpack = level != null && (mPicking == null || !mPicking.isDone());
        holder.unpack.setVisibility(canUnpack ? View.VISIBLE : View.GONE);
        // The listener is cleared when the button is hidden, so a recycled holder does not keep an
        // earlier package level.
        holder.unpack.setOnClickListener(canUnpack ? v -> mListener.onUnpackClick(level) : null);
    }

    private void bindLine(LineHolder holder, final PackOperation operation, final int index, boolean focused) {
        // pairName turns a missing pair or value into an empty text.
        holder.product.setText(pairName(operation.getProduct()));
        holder.qty.setText(mActivity.getString(R.string.packing_line_qty_format,
                ValueHelper.floatToString(operation.getDoneQTY()),
                ValueHelper.floatToString(operation.getProductQTY())));
        holder.locations.setText(mActivity.getString(R.string.packing_line_locations_format,
                pairName(operation.getLocation()), pairName(operation.getDestination())));
        ErpIdPair lot = operation.getLot();
        if (lot != null) {
            holder.lot.setVisibility(View.VISIBLE);
            holder.lot.setText(mActivity.getString(R.string.packing_line_lot_format, lot.getValue()));
        } else {
            holder.lot.setVisibility(View.GONE);
        }
        // The order of checks decides the colour: focused wins, then more done than demanded, then
        // exactly equal. For example, done 5 of 4 gives the "over" colour, 4 of 4 gives "done",
        // and 2 of 4 stays transparent.
        int colour;
        if (focused) {
            colour = R.color.packing_line_focused;
        } else if (operation.getDoneQTY() > operation.getProductQTY()) {
            colour = R.color.packing_line_over;
        } else if (operation.getDoneQTY() == operation.getProductQTY()) {
            colour = R.color.packing_line_done;
        } else {
            colour = android.R.color.transparent;
        }
        // The background is set on every bind, so a recycled holder never keeps a previous row's
        // colour.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(mActivity, colour));
        holder.itemView.setOnClickListener(v -> mListener.onClick(operation, index));
    }

    private static String pairName(ErpIdPair pair) {
        return pair != null && pair.getValue() != null ? pair.getValue() : "";
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final Button unpack;

        HeaderHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_header_title);
            unpack = view.findViewById(R.id.btn_unpack);
        }
    }

    static class LineHolder extends RecyclerView.ViewHolder {
        final TextView product;
        final TextView qty;
        final TextView locations;
        final TextView lot;

        LineHolder(View view) {
            super(view);
            product = view.findViewById(R.id.tv_product);
            qty = view.findViewById(R.id.tv_qty);
            locations = view.findViewById(R.id.tv_locations);
            lot = view.findViewById(R.id.tv_lot);
        }
    }

    /**
     * Taps on the rows.
     */
    public interface ClickListener {
        /**
         * An operation row was tapped; position is its index in {@link #getItems()}.
         */
        void onClick(PackOperation operation, int position);

        /**
         * The unpack button of a package header was tapped.
         */
        void onUnpackClick(StockPackageLevel stockPackageLevel);
    }

    /**
     * One row: a header (package or "waiting to put in pack") or an operation.
     */
    public static class PackingItem {
        /**
         * Only one of the header fields or mPackOperation is filled, depending on the constructor
         * used.
         */
        private final String mTitle;
        private final boolean mPackageTitle;
        private final StockPackageLevel mPackageLevel;
        private final PackOperation mPackOperation;

        /**
         * Header of a package whose package level is known (it can be unpacked).
         */
        public PackingItem(String title, StockPackageLevel packageLevel) {
            mTitle = title;
            mPackageTitle = true;
            mPackageLevel = packageLevel;
            mPackOperation = null;
        }

        /**
         * Header; isPackageTitle tells a package name from other titles.
         */
        public PackingItem(String title, boolean isPackageTitle) {
            mTitle = title;
            mPackageTitle = isPackageTitle;
            mPackageLevel = null;
            mPackOperation = null;
        }

        /**
         * Row of an operation.
         */
        public PackingItem(PackOperation packOperation) {
            mTitle = null;
            mPackageTitle = false;
            mPackageLevel = null;
            mPackOperation = packOperation;
        }

        /**
         * A row made with a null operation also counts as a header here.
         */
        public boolean isHeader() {
            return mPackOperation == null;
        }

        public boolean isPackageTitle() {
            return mPackageTitle;
        }

        public String getTitle() {
            return mTitle;
        }

        public PackOperation getPackOperation() {
            return mPackOperation;
        }

        public StockPackageLevel getPackageLevel() {
            return mPackageLevel;
        }
    }
}
