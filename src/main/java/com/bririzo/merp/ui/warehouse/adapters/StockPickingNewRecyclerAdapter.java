/*
 * Binds a list of pickings to cards and sends taps and long presses to the listener. The list can
 * be swapped through setData, which redraws every row, so mPickings is the source that both
 * binding and the click handlers read. Click handlers are attached once per holder and look up the
 * picking at click time from the holder's current position, which keeps them correct after a
 * holder is reused. The list type only matters for PACKAGE_MANAGEMENT, which fills an extra line;
 * any field that ends up empty is hidden.
 */
package com.bririzo.merp.ui.warehouse.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.warehouse.model.StockPicking;
import com.bririzo.merp.ui.warehouse.util.ListType;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Transfer cards: name, partner, source document, scheduled date, state; on the packing list
 * also the carrier and tracking reference. A tap or long press goes to the listener.
 */
public class StockPickingNewRecyclerAdapter extends BaseListAdapter<StockPicking, StockPickingNewRecyclerAdapter.ViewHolder> {
    /**
     * Only ListType.PACKAGE_MANAGEMENT changes the output, by filling the carrier and tracking
     * line.
     */
    private final ListType mListType;
    private final Activity mActivity;
    /**
     * Not final, because setData replaces it.
     */
    private List<StockPicking> mPickings;
    private final TransferPickingListener<StockPicking> mListener;

    public StockPickingNewRecyclerAdapter(ListType listType, Activity activity, List<StockPicking> pickings,
                                          TransferPickingListener<StockPicking> listener) {
        mListType = listType;
        mActivity = activity;
        mPickings = pickings == null ? new ArrayList<>() : pickings;
        mListener = listener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mName;
        final TextView mPartner;
        final TextView mOrigin;
        final TextView mDate;
        final TextView mExtra;
        final TextView mState;

        ViewHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.picking_card_name);
            mPartner = view.findViewById(R.id.picking_card_partner);
            mOrigin = view.findViewById(R.id.picking_card_origin);
            mDate = view.findViewById(R.id.picking_card_date);
            mExtra = view.findViewById(R.id.picking_card_extra);
            mState = view.findViewById(R.id.picking_card_state);
            view.setOnClickListener(v -> {
                // The position is read when the tap happens; it is NO_POSITION while the item is
                // being removed or the layout is pending, and such taps are ignored.
                int position = getAdapterPosition();
                if (mListener != null && position != RecyclerView.NO_POSITION) {
                    mListener.onItemClick(mPickings.get(position), false);
                }
            });
            view.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                if (mListener != null && position != RecyclerView.NO_POSITION) {
                    mListener.onItemClick(mPickings.get(position), true);
                    // Returning true consumes the long press, so no plain click follows it; false
                    // lets the system handle the press when nothing was sent.
                    return true;
                }
                return false;
            });
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_stock_picking_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        StockPicking picking = mPickings.get(position);
        holder.mName.setText(picking.getName());
        // The partner is read by field name from the record; a missing pair hides the partner
        // line.
        ErpIdPair partner = picking.getErpIdPair("partner_id");
        setText(holder.mPartner, partner != null ? partner.getValue() : null);
        setText(holder.mOrigin, picking.getSourceDocument());
        // Only a String result from the date translation is shown; anything else hides the date
        // line.
        Object date = ValueHelper.applyDateTimeTranslation(mActivity, picking.get("scheduled_date"), ErpFieldType.DATE_TIME);
        setText(holder.mDate, date instanceof String ? (String) date : null);
        String extra = null;
        // For example, a carrier C and a reference R give "C · R"; only R gives "R"; neither gives
        // "", which hides the line.
        if (mListType == ListType.PACKAGE_MANAGEMENT) {
            StringBuilder text = new StringBuilder();
            if (picking.getCarrier() != null && picking.getCarrier().getValue() != null) {
                text.append(picking.getCarrier().getValue());
            }
            if (!ValueHelper.isEmpty(picking.getTrackingRef())) {
                if (text.length() > 0) {
                    text.append(" · ");
                }
                text.append(picking.getTrackingRef());
            }
            extra = text.toString();
        }
        setText(holder.mExtra, extra);
        // The state's string resource is resolved here; a picking without a state hides the line.
        setText(holder.mState, picking.getState() != null ? mActivity.getString(picking.getState().getResource()) : null);
    }

    private static void setText(TextView view, String text) {
        // The text is set even when it is then hidden, so a recycled card never keeps an older
        // value.
        view.setText(text);
        view.setVisibility(ValueHelper.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mPickings.size();
    }

    @Override
    public List getItems() {
        return mPickings;
    }

    @Override
    public void setData(List<StockPicking> data) {
        // A null list becomes empty, and every row is redrawn because the whole list may have
        // changed.
        mPickings = data == null ? new ArrayList<>() : data;
        notifyDataSetChanged();
    }
}
