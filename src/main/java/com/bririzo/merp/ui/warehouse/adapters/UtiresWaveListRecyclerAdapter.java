/*
 * Shows picking waves as cards in a RecyclerView, filling in the name, the responsible person, the
 * state and an optional operation type for each row. Taps go to the listener: a card tap reports
 * the wave, and the card's popup menu maps its items to the ACTION_START, ACTION_PRINT or
 * ACTION_CLOSE codes, with the close item offered only for running waves. Binding and both click
 * handlers look waves up by adapter position in the shared list, so replacing it through
 * setWaveList or setData comes with the full refresh those methods trigger.
 */
package com.bririzo.merp.ui.warehouse.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.warehouse.model.StockPickingWave;
import com.bririzo.merp.ui.warehouse.util.StockPickingWaveState;

import java.util.List;

public class UtiresWaveListRecyclerAdapter extends BaseListAdapter<StockPickingWave, UtiresWaveListRecyclerAdapter.ViewHolder> {
    /**
     * Read by position in bind and in both click handlers; each replacement of it is followed by
     * notifyDataSetChanged so positions stay in step.
     */
    private List<StockPickingWave> mWaveList;
    private Context mContext;
    private TransferPickingListener<StockPickingWave> listener;
    private Context getContext() {
        return mContext;
    }

    public void setWaveList(List<StockPickingWave> waveList) {
        mWaveList = waveList;
        notifyDataSetChanged();
    }

    /**
     * Action codes passed to onPerformAction; each maps to one popup menu item.
     */
    public static final int ACTION_START = 0;
    public static final int ACTION_PRINT = 1;
    public static final int ACTION_CLOSE = 2;

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView wave_headline;
        private TextView textViewResponsible;
        private TextView textViewState;
        private TextView textViewOperationType;
        private TextView textViewOperationTypeLabel;
        private LinearLayout popup_anchor;
        private View bottomAnchor;

        public ViewHolder(View v) {
            super(v);
            wave_headline = (TextView) v.findViewById(R.id.wave_headline);
            textViewResponsible = (TextView) v.findViewById(R.id.textViewResponsible);
            textViewState = (TextView) v.findViewById(R.id.textViewState);
            textViewOperationType = (TextView) v.findViewById(R.id.textViewOperationType);
            textViewOperationTypeLabel = (TextView) v.findViewById(R.id.textViewOperationTypeLabel);
            popup_anchor = (LinearLayout) v.findViewById(R.id.popup_anchor);
            bottomAnchor = (View) v.findViewById(R.id.bottom_anchor);



            // Builds a new popup for each tap, anchored to the bottom view at the end edge; if the
            // holder has no adapter position the popup is dropped without showing.
            popup_anchor.setOnClickListener((view) -> {
                PopupMenu popup = new PopupMenu(mContext, bottomAnchor, Gravity.END);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.wave_card_popup_menu, popup.getMenu());

                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                StockPickingWave wave = mWaveList.get(position);
                // Setting visibility in both branches makes the done item appear only for a
                // RUNNING wave, whatever the menu resource's default.
                if (wave.getState().equals(StockPickingWaveState.RUNNING)) {
                    popup.getMenu().findItem(R.id.picking_done).setVisible(true);
                } else {
                    popup.getMenu().findItem(R.id.picking_done).setVisible(false);
                }

                popup.setOnMenuItemClickListener(item -> {
                    // Details maps to ACTION_START, print to ACTION_PRINT and done to
                    // ACTION_CLOSE; any other item is ignored but still consumed by returning
                    // true.
                    switch (item.getItemId()) {
                        case R.id.picking_details:
                            listener.onPerformAction(wave, ACTION_START);
                            break;
                        case R.id.picking_print:
                            listener.onPerformAction(wave, ACTION_PRINT);
                            break;
                        case R.id.picking_done:
                            listener.onPerformAction(wave, ACTION_CLOSE);
                            break;
                    }
                    return true;
                });

                popup.show();
            });
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A card tap is skipped when there is no listener or the holder is not bound to a
            // position.
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(mWaveList.get(position));
            }
        }


    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public UtiresWaveListRecyclerAdapter(Context context, List<StockPickingWave> myDataset, TransferPickingListener<StockPickingWave> listener) {
        mWaveList = myDataset;
        mContext = context;
        this.listener = listener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(getContext())
                .inflate(R.layout.item_picking_wave_card, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        StockPickingWave wave = mWaveList.get(position);

        holder.wave_headline.setText(wave.getName());

        TextView textViewResponsible = holder.textViewResponsible;

        // An empty responsible string shows the not-yet-assigned text instead.
        if (!wave.getResponsibleString().equals("")) {
            textViewResponsible.setText(wave.getResponsibleString());
        } else {
            textViewResponsible.setText(mContext.getString(R.string.picking_wave_havent_assigned_yet));
        }

        // The state supplies both the label resource and a color resource; SRC_OVER draws that
        // color over the background drawable.
        holder.textViewState.setText(wave.getState().getResource());
        holder.textViewState.getBackground().setColorFilter(mContext.getResources().getColor(wave.getState().getColor()), PorterDuff.Mode.SRC_OVER);
        // Both branches set the label and value visibility together, so a recycled holder never
        // keeps the previous wave's operation type.
        if(wave.getPickingWaveType() != null) {
            holder.textViewOperationType.setText(wave.getPickingWaveType().getValue());
            holder.textViewOperationType.setVisibility(View.VISIBLE);
            holder.textViewOperationTypeLabel.setVisibility(View.VISIBLE);
        } else {

            holder.textViewOperationType.setVisibility(View.GONE);
            holder.textViewOperationTypeLabel.setVisibility(View.GONE);
        }

    }

    @Override
    public List getItems() {
        return mWaveList;
    }

    @Override
    public void setData(List<StockPickingWave> data) {
        // Same effect as setWaveList: the list is replaced and every row is redrawn.
        mWaveList = data;
        notifyDataSetChanged();
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mWaveList.size();
    }
}
