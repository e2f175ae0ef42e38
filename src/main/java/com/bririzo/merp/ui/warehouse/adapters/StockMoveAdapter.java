/*
 * A mixed list in which each ListItem becomes one of two row kinds: an operation row or a package
 * row. getItemViewType picks the kind from which field of the item is set, and onCreateViewHolder
 * and onBindViewHolder follow it. Two flags are fixed at construction and shape only the operation
 * row: mShowNotProcessed switches between the remaining and the done quantity and decides which
 * extra lines and buttons appear, and mIsWave adds the picking name. The list passed in is held,
 * not copied, so a caller that changes it has to notify the adapter itself. Every listener call is
 * skipped when no listener was given.
 */
package com.bririzo.merp.ui.warehouse.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.ui.warehouse.model.PackOperation;
import com.bririzo.merp.ui.warehouse.model.StockPackageLevel;
import com.bririzo.merp.util.ValueHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The move lines (pack operations) and package levels of a picking or wave, on the "To do" or the
 * "Done" page. Taps go to the {@link ClickListener}.
 */
public class StockMoveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The codes returned by getItemViewType and tested in onCreateViewHolder; they only have to
     * differ from each other.
     */
    private static final int VIEW_TYPE_OPERATION = 0;
    private static final int VIEW_TYPE_PACKAGE = 1;

    /**
     * Used to inflate rows and to format the lot, package and owner strings.
     */
    private final Context mContext;
    /**
     * Held by reference; a null list is replaced by an empty one at construction.
     */
    private final List<ListItem> mItems;
    private final boolean mShowNotProcessed;
    private final boolean mIsWave;
    private final ClickListener mListener;

    /**
     * What the rows report to their host.
     */
    public interface ClickListener {
        void onItemClick(PackOperation item);

        void onPackageClick(StockPackageLevel packageLevel);

        /**
         * Only reachable on the "To do" page, for lines that have a product, since the button is
         * hidden otherwise.
         */
        void onTransferToQuickInfoBtnClick(PackOperation item);

        /**
         * Receives the key of the line's move; the button is offered only on the "To do" page,
         * when the line has a move and the server reports v14 or later.
         */
        void onReservationInfoClick(ErpId moveId);
    }

    /**
     * A row's data: either a pack operation or a package level.
     */
    public interface PackDataIndicator {
        PackOperation getPackOperation();

        StockPackageLevel getPackageLevel();
    }

    /**
     * One row: a pack operation or a package level, never both.
     */
    public static class ListItem implements PackDataIndicator, Serializable {
        /**
         * Each constructor sets one of these two fields and leaves the other null; getItemViewType
         * tells the rows apart only by whether this one is null.
         */
        private final PackOperation mPackOperation;
        private final StockPackageLevel mPackageLevel;

        public ListItem(PackOperation packOperation) {
            mPackOperation = packOperation;
            mPackageLevel = null;
        }

        public ListItem(StockPackageLevel packageLevel) {
            mPackOperation = null;
            mPackageLevel = packageLevel;
        }

        @Override
        public PackOperation getPackOperation() {
            return mPackOperation;
        }

        @Override
        public StockPackageLevel getPackageLevel() {
            return mPackageLevel;
        }
    }

    /**
     * @param showNotProcessed true on the "To do" page: the quantity left is shown and the quick
     *                         info button; false on the "Done" page: the done quantity, lot,
     *                         package and owner
     * @param isWave           true when the lines belong to a batch/wave (the picking is shown)
     */
    public StockMoveAdapter(Context context, List<ListItem> items, boolean showNotProcessed, boolean isWave,
                            ClickListener listener) {
        mContext = context;
        // A null list becomes an empty one, so getItemCount returns 0 instead of failing.
        mItems = items == null ? new ArrayList<>() : items;
        mShowNotProcessed = showNotProcessed;
        mIsWave = isWave;
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Any item without a pack operation is drawn as a package row.
        return mItems.get(position).getPackOperation() != null ? VIEW_TYPE_OPERATION : VIEW_TYPE_PACKAGE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == VIEW_TYPE_OPERATION) {
            // attachToRoot is false because the RecyclerView adds the row itself.
            return new OperationViewHolder(inflater.inflate(R.layout.list_item_stock_move, parent, false));
        }
        return new PackageViewHolder(inflater.inflate(R.layout.list_item_stock_package_level, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ListItem item = mItems.get(position);
        // The holder's class follows the view type of the position, so each cast matches the field
        // that getItemViewType found set.
        if (holder instanceof OperationViewHolder) {
            ((OperationViewHolder) holder).bind(item.getPackOperation());
        } else {
            ((PackageViewHolder) holder).bind(item.getPackageLevel());
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Returns the label of an id pair, or "" when the pair or its label is missing, so the
     * TextViews are never given a null label.
     */
    private static String value(ErpIdPair pair) {
        return pair == null || pair.getValue() == null ? "" : pair.getValue();
    }

    /**
     * Recycled rows may have been hidden by an earlier bind, so the visible branch has to set
     * VISIBLE again as well as the text.
     */
    private static void setOptional(TextView view, String text) {
        if (ValueHelper.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inner rather than static, so bind can read the adapter's flags, context and listener.
     */
    private class OperationViewHolder extends RecyclerView.ViewHolder {
        private final TextView mName;
        private final TextView mPicking;
        private final TextView mAmount;
        private final TextView mSource;
        private final TextView mDestination;
        private final TextView mLot;
        private final TextView mPackage;
        private final TextView mOwner;
        private final ImageButton mQuickInfo;
        private final ImageButton mReservationInfo;

        OperationViewHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.item_name);
            mPicking = view.findViewById(R.id.item_picking);
            mAmount = view.findViewById(R.id.item_amount);
            mSource = view.findViewById(R.id.item_source);
            mDestination = view.findViewById(R.id.item_destination);
            mLot = view.findViewById(R.id.item_lot);
            mPackage = view.findViewById(R.id.item_package);
            mOwner = view.findViewById(R.id.item_owner);
            mQuickInfo = view.findViewById(R.id.btn_quick_info);
            mReservationInfo = view.findViewById(R.id.btn_reservation_info);
        }

        void bind(final PackOperation operation) {
            mName.setText(value(operation.getProduct()));
            // Outside a wave, null is passed so that the picking line is hidden.
            setOptional(mPicking, mIsWave ? value(operation.getPicking()) : null);

            // The "To do" page shows what is left (the whole quantity while nothing is done), the
            // "Done" page the done quantity.
            float qty;
            if (mShowNotProcessed) {
                // For example, a product quantity of 10 with 4 done shows the remainder 6 (passed
                // through ValueHelper.scale); with 0 done it shows 10. The "Done" page would show
                // 4.
                qty = operation.getDoneQTY() > 0
                        ? ValueHelper.scale(operation.getProductQTY() - operation.getDoneQTY())
                        : operation.getProductQTY();
            } else {
                qty = operation.getDoneQTY();
            }
            String amount = ValueHelper.floatToString(qty);
            // The unit's label is appended after a space only when the line has a unit pair.
            if (operation.getProductUOM() != null) {
                amount = amount + " " + value(operation.getProductUOM());
            }
            mAmount.setText(amount);
            mSource.setText(value(operation.getLocation()));
            mDestination.setText(value(operation.getDestination()));

            // A lot record's label is preferred; without one, the free-text lot name is used.
            String lot = operation.getLot() != null ? value(operation.getLot()) : operation.getLotName();
            setOptional(mLot, ValueHelper.isEmpty(lot) ? null : mContext.getString(R.string.stock_move_lot_format, lot));
            // Package and owner appear only on the "Done" page, and only when the line has them.
            setOptional(mPackage, mShowNotProcessed || operation.getDestinationPackage() == null ? null
                    : mContext.getString(R.string.stock_move_package_format, value(operation.getDestinationPackage())));
            setOptional(mOwner, mShowNotProcessed || operation.getOwner() == null ? null
                    : mContext.getString(R.string.stock_move_owner_format, value(operation.getOwner())));

            // The quick info button needs a product to show information about.
            mQuickInfo.setVisibility(mShowNotProcessed && operation.getProduct() != null ? View.VISIBLE : View.GONE);
            // Listeners are set again on every bind because holders are reused; each lambda
            // captures the operation of this bind.
            mQuickInfo.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onTransferToQuickInfoBtnClick(operation);
                }
            });
            // The forecast of a move's reservation is a report of v14 and later.
            final ErpIdPair move = operation.getMoveId();
            // move is final so the lambda can read it; the lambda checks it again because the
            // listener is attached even when the button is hidden.
            boolean showReservation = mShowNotProcessed && move != null
                    && ErpService.getInstance().isV14AndHigher();
            mReservationInfo.setVisibility(showReservation ? View.VISIBLE : View.GONE);
            mReservationInfo.setOnClickListener(v -> {
                if (mListener != null && move != null) {
                    mListener.onReservationInfoClick(move.getKey());
                }
            });
            // A tap anywhere else on the row opens the line.
            itemView.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onItemClick(operation);
                }
            });
        }
    }

    /**
     * Package rows show the package, an optional source, the destination and a done mark.
     */
    private class PackageViewHolder extends RecyclerView.ViewHolder {
        private final TextView mName;
        private final TextView mSource;
        private final TextView mDestination;
        private final CheckBox mDone;

        PackageViewHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.item_name);
            mSource = view.findViewById(R.id.item_source);
            mDestination = view.findViewById(R.id.item_destination);
            mDone = view.findViewById(R.id.item_is_done);
        }

        void bind(final StockPackageLevel packageLevel) {
            mName.setText(value(packageLevel.getPackage()));
            // The source line collapses when empty; the destination is always set, possibly to "".
            setOptional(mSource, value(packageLevel.getSource()));
            mDestination.setText(value(packageLevel.getDestination()));
            mDone.setChecked(packageLevel.isDone());
            // The check box only displays the done state; disabled, it cannot be toggled, and taps
            // are handled by the row.
            mDone.setEnabled(false);
            itemView.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onPackageClick(packageLevel);
                }
            });
        }
    }
}
