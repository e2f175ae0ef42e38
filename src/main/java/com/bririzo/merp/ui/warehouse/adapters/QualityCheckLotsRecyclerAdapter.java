/*
 * Binds quality-check lines into RecyclerView rows and reports taps through ClickListener.
 * onCreateViewHolder inflates quality_check_lot_item, the ViewHolder finds its views and attaches
 * both click handlers once, and onBindViewHolder fills the product, an optional location, an
 * optional lot and a done-over-reserved quantity for the line at the position. Handlers resolve
 * the line from the holder's adapter position at tap time, so they read the same list the adapter
 * shares with its caller, who must notify the adapter after changing it.
 */
package com.bririzo.merp.ui.warehouse.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.warehouse.model.QualityCheckLine;
import com.bririzo.merp.util.ValueHelper;

import java.util.List;

public class QualityCheckLotsRecyclerAdapter extends RecyclerView.Adapter<QualityCheckLotsRecyclerAdapter.ViewHolder> {
    private Context mContext;
    private final List<QualityCheckLine> qualityCheckLines;
    private ClickListener listener;

    public QualityCheckLotsRecyclerAdapter(Context context, List<QualityCheckLine> qualityCheckLines, ClickListener listener) {
        this.mContext = context;
        this.qualityCheckLines = qualityCheckLines;
        this.listener = listener;
    }

    private Context getContext() {
        return mContext;
    }

    @Override
    public QualityCheckLotsRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.quality_check_lot_item, parent, false);
        return new ViewHolder(itemView);
    }

    public QualityCheckLine getItem(int pos) {
        return qualityCheckLines.get(pos);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        QualityCheckLine qualityCheckLine = getItem(position);

        // The product's value is read directly, so each line is expected to carry a product.
        holder.productName.setText(qualityCheckLine.getProduct().getValue());
        //show location only if it is set
        if (qualityCheckLine.getLocation() != null) {
            holder.productLocation.setText(qualityCheckLine.getLocation().getValue());
            holder.productLocation.setVisibility(View.VISIBLE);
        } else {
            holder.productLocation.setVisibility(View.GONE);
        }

        // The lot text and its change button are shown or hidden together, only when a lot with a
        // non-null value exists; resetting both on every bind keeps a recycled row from showing a
        // previous line's lot.
        if (qualityCheckLine.getLot() != null && qualityCheckLine.getLot().getValue() != null) {
            holder.productLot.setText(qualityCheckLine.getLot().getValue());
            holder.productLot.setVisibility(View.VISIBLE);
            holder.changeLot.setVisibility(View.VISIBLE);
        } else {
            holder.productLot.setVisibility(View.GONE);
            holder.changeLot.setVisibility(View.GONE);
        }
        // Both quantities are turned to strings by ValueHelper and placed into format_done_todo,
        // the done quantity first and the reserved quantity second.
        String qtyStr = ValueHelper.floatToString(qualityCheckLine.getQty());
        String reservedStr = ValueHelper.floatToString(qualityCheckLine.getReserved());
        holder.productQty.setText(mContext.getString(R.string.format_done_todo, qtyStr, reservedStr));
    }

    @Override
    public int getItemCount() {
        return qualityCheckLines.size();
    }

    /**
     * Declared as an inner class so its click handlers can reach the adapter's listener and list.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView productName, productLot, productLocation, productQty;
        private ImageButton changeLot;
        private View view;

        public ViewHolder(View itemView) {
            super(itemView);
            this.productName = itemView.findViewById(R.id.product_name);
            this.productLot = itemView.findViewById(R.id.product_lot);
            this.productLocation = itemView.findViewById(R.id.location);
            this.productQty = itemView.findViewById(R.id.product_qty);
            this.changeLot = itemView.findViewById(R.id.change_lot);
            this.view = itemView;

            view.setOnClickListener(v -> {
                // getAdapterPosition returns NO_POSITION while the row is being removed or not yet
                // laid out, and the check keeps that value from being used as a list index.
                int pos = getAdapterPosition();
                if(listener != null && pos != RecyclerView.NO_POSITION)
                    listener.onClick(qualityCheckLines.get(pos));
            });

            // This handler only fires when a lot is shown, since the button is hidden otherwise,
            // and it reports a lot change instead of a row click.
            changeLot.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if(listener != null && pos != RecyclerView.NO_POSITION)
                    listener.changeLot(qualityCheckLines.get(pos));
            });
        }
    }

    public interface ClickListener {
        void onClick(QualityCheckLine qualityCheckLine);
        void changeLot(QualityCheckLine qualityCheckLine);
    }
}
