package com.bririzo.merp.ui.warehouse.adapters;

/**
 * Receives the taps on a row of a transfer, batch or wave list.
 *
 * @param <T> the record of the row
 */
public interface TransferPickingListener<T> {

    /**
     * The row was tapped; longClick tells a long press.
     */
    void onItemClick(T item, boolean longClick);

    /**
     * An action of the row's menu was chosen; actionId is one of the adapter's ACTION_ constants.
     */
    void onPerformAction(T item, int actionId);

    /**
     * A plain tap on the row.
     */
    default void onItemClick(T item) {
        onItemClick(item, false);
    }
}
