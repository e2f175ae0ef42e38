package com.bririzo.merp.ui.warehouse.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row of the operations list: a section header or an operation type.
 */
public interface OperationsItem {

    /**
     * @return the row type, the ordinal of {@code OperationsListAdapter.RowType}
     */
    int getViewType();

    /**
     * Builds the row, or refills convertView, a row of the same type.
     */
    View getView(LayoutInflater inflater, int position, View convertView, ViewGroup parent);
}
