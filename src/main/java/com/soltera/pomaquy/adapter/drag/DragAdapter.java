/*
 * Reorders items by drag using an ItemTouchHelper, which the constructor attaches to the
 * RecyclerView. The dragged item is tracked by its id rather than its position, because its
 * position changes with every step. The subclass maps that id back to a position, performs each
 * move, and is told when the drag ends.
 */
package com.soltera.pomaquy.adapter.drag;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

/**
 * Adapter whose items can be dragged to a new place in their list or grid. A holder starts the
 * drag with {@link DragViewHolder#startDrag()}; each step asks {@link #moveItem(int, int)}, and
 * the end of the drag calls {@link #onDragFinished()}. Items need stable ids.
 */
public abstract class DragAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /** The dragging id while nothing is dragged: no item's id, as NO_ID (-1) can be one. */
    private static final long NOT_DRAGGING = Long.MIN_VALUE;
    private final ItemTouchHelper touchHelper;
    private long draggingItemId = NOT_DRAGGING;

    public DragAdapter(RecyclerView recyclerView) {
        setHasStableIds(true);
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Drags may go in all four directions, so grid items can move sideways; the swipe
                // flags are 0, so onSwiped never runs.
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN
                        | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Long presses start nothing; a drag begins only through DragViewHolder.startDrag.
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // The source position comes from the dragged id. A -1 on either side, or false
                // from moveItem, refuses the step, so the adapter is never told of a move that
                // didn't happen.
                int from = findPositionById(draggingItemId);
                int to = target.getAdapterPosition();
                if (from < 0 || to < 0 || !moveItem(from, to)) {
                    return false;
                }
                notifyItemMoved(from, to);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // Only the start of a drag records an id; other states, such as idle with a null
                // holder, leave it unchanged.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                    draggingItemId = viewHolder.getItemId();
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // Reset before the hook runs, so getDraggingItemId already returns Long.MIN_VALUE
                // inside onDragFinished.
                draggingItemId = NOT_DRAGGING;
                onDragFinished();
            }
        });
        touchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Adapter position of the item with this id, or -1.
     */
    public abstract int findPositionById(long itemId);

    /**
     * Moves the item; false refuses the move.
     */
    public abstract boolean moveItem(int fromPosition, int toPosition);

    public abstract void onDragFinished();

    /**
     * Id of the item being dragged, or Long.MIN_VALUE while nothing is dragged.
     */
    public long getDraggingItemId() {
        return draggingItemId;
    }

    /**
     * Keeps its adapter, so a handle inside the item view can start dragging this holder.
     */
    public static class DragViewHolder extends RecyclerView.ViewHolder {
        private final DragAdapter<?> adapter;

        public DragViewHolder(DragAdapter<?> adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
        }

        public void startDrag() {
            adapter.touchHelper.startDrag(this);
        }
    }
}
