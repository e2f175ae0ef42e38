package com.bririzo.merp.ui.warehouse.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.WarehouseHomeActivity;
import com.bririzo.merp.util.ErpPreference;

import java.util.Collections;
import java.util.List;

/**
 * Adapter of the warehouse home grid. It shows section titles, version labels and feature tiles;
 * a tap on a tile runs the tile's action. Tiles that can be moved are reordered by drag and drop
 * (see {@link DragAndDropTouchHelperCallback}); the new order is stored when the drag ends.
 */
public class MainMenuAdapter extends RecyclerView.Adapter<MainMenuAdapter.ViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_TITLE = 1;
    private static final int TYPE_VERSION = 2;

    private final Context mContext;
    private final List<WarehouseHomeActivity.HomeMenuItem> mItems;

    public MainMenuAdapter(Context context, List<WarehouseHomeActivity.HomeMenuItem> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getItemViewType(int position) {
        WarehouseHomeActivity.HomeMenuItem item = mItems.get(position);
        if (item.isTitle()) {
            return TYPE_TITLE;
        }
        if (item.isVersionLabel()) {
            return TYPE_VERSION;
        }
        return TYPE_ITEM;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int layout;
        if (viewType == TYPE_TITLE) {
            layout = R.layout.wh_home_menu_title;
        } else if (viewType == TYPE_VERSION) {
            layout = R.layout.wh_home_menu_version;
        } else {
            layout = R.layout.wh_home_menu_tile;
        }
        return new ViewHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final WarehouseHomeActivity.HomeMenuItem item = mItems.get(position);
        if (item.isVersionLabel()) {
            holder.title.setText(item.getVersion());
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
            return;
        }

        if (item.getResId() != 0) {
            holder.title.setText(item.getResId());
        } else {
            holder.title.setText(null);
        }

        if (item.isTitle()) {
            setIcon(holder.icon, item.getIconResId());
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        } else {
            setIcon(holder.icon, item.getItemIconResId());
            holder.itemView.setOnClickListener(v -> {
                if (item.getListener() != null) {
                    item.getListener().run();
                }
            });
        }
    }

    private static void setIcon(ImageView icon, int resId) {
        if (icon == null) {
            return;
        }
        if (resId != 0) {
            icon.setImageResource(resId);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setImageDrawable(null);
            icon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * The item shown at the given position.
     */
    public WarehouseHomeActivity.HomeMenuItem getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Moves a tile during a drag. Only movable tiles trade places; titles, version labels and the
     * fixed tiles stay where they are.
     *
     * @return true if the tile was moved
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= mItems.size() || toPosition >= mItems.size()) {
            return false;
        }
        if (!mItems.get(fromPosition).isMovable() || !mItems.get(toPosition).isMovable()) {
            return false;
        }
        // The tile is carried from one movable tile to the next, so only movable tiles shift by
        // one; titles, version labels and fixed tiles in between keep their places.
        int current = fromPosition;
        int step = fromPosition < toPosition ? 1 : -1;
        for (int i = fromPosition + step; i != toPosition + step; i += step) {
            if (mItems.get(i).isMovable()) {
                Collections.swap(mItems, current, i);
                notifyItemMoved(current, i);
                if (i - step != current) {
                    notifyItemMoved(i - step, current);
                }
                current = i;
            }
        }
        return true;
    }

    /**
     * Stores the order of the movable tiles, so the grid is built in this order next time.
     */
    public void onDragFinished() {
        ErpPreference.saveMainMenu(mContext, mItems);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView icon;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.wh_home_menu_text);
            icon = itemView.findViewById(R.id.wh_home_menu_icon);
        }
    }
}
