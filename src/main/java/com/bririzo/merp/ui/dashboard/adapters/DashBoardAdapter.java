/*
 * Feeds a grid with one tile per dashboard item, binding each tile's title to the item's short
 * name. The adapter keeps the list it is given, not a copy, so later changes to that list show
 * once the caller notifies the adapter. Row ids come from the items themselves and are declared
 * stable.
 */
package com.bririzo.merp.ui.dashboard.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bririzo.merp.databinding.ListItemDashboardBinding;
import com.bririzo.merp.remote.dto.response.model.DashBoardItem;

import java.util.ArrayList;

/**
 * Tiles of the dashboard grid: one {@code list_item_dashboard} per {@link DashBoardItem}, titled
 * with the item's short name.
 */
public class DashBoardAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<DashBoardItem> mItems;

    public DashBoardAdapter(Context context, ArrayList<DashBoardItem> items) {
        mInflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        mItems = items != null ? items : new ArrayList<DashBoardItem>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * @return the {@link DashBoardItem} at the position
     */
    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // These ids come from the items, so they must stay tied to the same item across data
        // changes, as hasStableIds below promises.
        return mItems.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is bound again instead of inflated, which assumes every convertView came
        // from this same layout.
        ListItemDashboardBinding binding = convertView == null
                ? ListItemDashboardBinding.inflate(mInflater, parent, false)
                : ListItemDashboardBinding.bind(convertView);
        DashBoardItem item = mItems.get(position);
        binding.title.setText(item.getPrettyName());
        return binding.getRoot();
    }
}
