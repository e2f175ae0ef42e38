package com.bririzo.merp.ui.warehouse.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag and drop for the warehouse home grid: a long press on a movable tile picks it up, and it
 * can be dropped on the place of another movable tile. Swiping is off. When the drag ends, the
 * adapter stores the new order.
 */
public class DragAndDropTouchHelperCallback extends ItemTouchHelper.Callback {

    private final MainMenuAdapter mAdapter;
    private boolean mMoved;

    public DragAndDropTouchHelperCallback(MainMenuAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || !mAdapter.getItem(position).isMovable()) {
            return makeMovementFlags(0, 0);
        }
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean canDropOver(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder current,
                               @NonNull RecyclerView.ViewHolder target) {
        int position = target.getAdapterPosition();
        return position != RecyclerView.NO_POSITION && mAdapter.getItem(position).isMovable();
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        boolean moved = mAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        mMoved |= moved;
        return moved;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Swiping is disabled.
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The order is stored once per drag, when the tile is released, and only if it moved.
        if (mMoved) {
            mMoved = false;
            mAdapter.onDragFinished();
        }
    }
}
