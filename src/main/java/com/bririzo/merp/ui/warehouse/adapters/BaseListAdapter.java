package com.bririzo.merp.ui.warehouse.adapters;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Base of the warehouse list adapters whose rows the list screen replaces as a whole.
 *
 * @param <T>  the record shown by one row
 * @param <VH> the row holder
 */
public abstract class BaseListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * @return the records shown now
     */
    public abstract List getItems();

    /**
     * Replaces the shown records and redraws the list.
     */
    public abstract void setData(List<T> data);
}
