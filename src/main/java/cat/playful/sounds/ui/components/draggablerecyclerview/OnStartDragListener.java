package cat.playful.sounds.ui.components.draggablerecyclerview;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Listener for the start of a drag on an item's handle.
 */
public interface OnStartDragListener {
    /**
     * Called when the user starts dragging the item of the view holder.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
