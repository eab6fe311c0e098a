package cat.playful.sounds.ui.components;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid with as many columns of the given width as fit.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {
    /**
     * Width of a column, in pixels.
     */
    private int columnWidth;

    public GridAutofitLayoutManager(Context context) {
        super(context, 1);
    }

    /**
     * Sets the width of a column, in pixels.
     */
    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int totalSpace = getWidth() - getPaddingRight() - getPaddingLeft();
        if (columnWidth > 0 && totalSpace > 0) {
            setSpanCount(Math.max(1, totalSpace / columnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
