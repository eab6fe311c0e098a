package cat.playful.sounds.ui.components.draggablerecyclerview;

/**
 * Adapter whose items can be moved by dragging them.
 */
public interface ItemTouchHelperAdapter {
    /**
     * Moves the item at fromPosition to toPosition.
     *
     * @return True if the item was moved.
     */
    boolean onItemMove(int fromPosition, int toPosition);
}
