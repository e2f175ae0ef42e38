/*
 * Lists OperationsItem rows of two kinds and lets each item build its own row, passing it the
 * shared inflater and any recycled view. The view-type count equals the number of RowType
 * constants, so each item's getViewType must return 0 or 1 for the list to hand back a convertView
 * of the matching kind.
 */
package com.bririzo.merp.ui.warehouse.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bririzo.merp.ui.warehouse.views.OperationsItem;

import java.util.List;

public class OperationsListAdapter extends ArrayAdapter<OperationsItem> {
    /**
     * The inflater is static, so creating another adapter replaces it for every instance.
     */
    protected static LayoutInflater mInflater;

    public OperationsListAdapter(Context theContext, List<OperationsItem> objects) {
        super(theContext, 0, objects);

        mInflater = (LayoutInflater) theContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OperationsItem item = getItem(position);
        return item.getView(mInflater, position, convertView, parent);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row, headers included, reports itself enabled and so can be clicked.
        return true;
    }

    public enum RowType {
        HEADER_ITEM, TEXT_ITEM
    }
}
