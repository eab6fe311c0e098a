package cat.playful.sounds.ui.adapters;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cat.playful.sounds.R;
import cat.playful.sounds.database.DatabaseHelper;
import cat.playful.sounds.database.entities.PlaylistElement;
import cat.playful.sounds.database.entities.Sound;
import cat.playful.sounds.logic.PlaylistEventsListener;
import cat.playful.sounds.ui.components.draggablerecyclerview.ItemTouchHelperAdapter;
import cat.playful.sounds.ui.components.draggablerecyclerview.OnStartDragListener;
import cat.playful.sounds.utils.Chrono;
import cat.playful.sounds.utils.GenericRecyclerViewViewHolder;
import cat.playful.sounds.utils.UiUtils;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;

import java.util.Collections;
import java.util.List;

/**
 * Shows playlist rows that can be reordered by dragging. The given list is kept by reference, so
 * the swaps made in onItemMove change the caller's list too.
 */
public class PlaylistAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {

    private List<PlaylistElement> playlistElements;

    private PlaylistEventsListener playlistEventsListener;
    private OnStartDragListener onStartDragListener;

    private boolean hideImages = false;

    public PlaylistAdapter(List<PlaylistElement> playlistElements,
                           PlaylistEventsListener playlistEventsListener,
                           OnStartDragListener onStartDragListener) {
        this.playlistElements = playlistElements;
        this.playlistEventsListener = playlistEventsListener;
        this.onStartDragListener = onStartDragListener;
    }

    @Override
    public int getItemCount() {
        return playlistElements.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates
        // GenericRecyclerViewViewHolder.
        onBindViewHolder((GenericRecyclerViewViewHolder)holder, position);
    }

    /*
     * The recycler view calls this function to show a specific element on the view
     * This is where we set the data to each element
     */
    public void onBindViewHolder(GenericRecyclerViewViewHolder holder, int position) {
        Chrono chrono = new Chrono();

        PlaylistElement playlistElement = playlistElements.get(position);
        Sound sound = playlistElement.getSound();

        UiUtils.setBackgroundColorForImage(holder.getView("soundImage", ImageView.class),
                sound);

        if (!hideImages) {
            // Load the sound image
            int imageResourceId = sound.getImageResourceId();
            // The placeholder is set directly, not through Glide. The row may be recycled with a
            // Glide load still pending, so that load is cleared first; otherwise it could finish
            // later and replace the placeholder.
            if (imageResourceId != R.drawable.placeholder_image) {
                Glide.with(holder.itemView.getContext())
                        .load(imageResourceId)
                        .transition(GenericTransitionOptions.withNoTransition())
                        .into(holder.getView("soundImage", ImageView.class));
            } else {
                // Cancel a load that the recycled row may still have pending
                Glide.with(holder.itemView.getContext()).clear(holder.getView("soundImage", ImageView.class));
                // Load default image
                holder.getView("soundImage", ImageView.class).setImageResource(imageResourceId);
            }
        } else {
            // Cancel a load that the recycled row may still have pending
            Glide.with(holder.itemView.getContext()).clear(holder.getView("soundImage", ImageView.class));
            // Load default image
            holder.getView("soundImage", ImageView.class).setImageResource(R.drawable.placeholder_image);
        }

        // Set the sound description
        holder.getView("soundText", TextView.class).setText(sound.getStringResourceId());

        // Handle clicks on the erase icon
        holder.getView("eraseButton", ImageView.class).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens, not when the row is bound, so it
                // stays correct after moves and removals that do not rebind the row.
                playlistEventsListener.removeElement(holder.getAdapterPosition());
            }
        });

        // Handle the start of drags on the move icon
        holder.getView("dragButton", ImageView.class).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN starts a drag and consumes the event. Other actions return
                // false and continue to the view.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    onStartDragListener.onStartDrag(holder);
                    return true;
                }

                return false;
            }
        });

        // Handle clicks on the whole view
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playlistEventsListener.playElement(holder.getAdapterPosition());
            }
        });

        chrono.print("PlaylistAdapter onBindViewHolder");
    }

    /*
     * The recycler view calls this function to create a new view
     */
    @Override
    public GenericRecyclerViewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.element_playlist, parent, false);
        GenericRecyclerViewViewHolder holder = new GenericRecyclerViewViewHolder(itemView);

        holder.setView("soundImage", itemView.findViewById(R.id.playlist_sound_image));
        holder.setView("soundText", itemView.findViewById(R.id.playlist_sound_text));
        holder.setView("eraseButton", itemView.findViewById(R.id.playlist_sound_erase_button));
        holder.setView("dragButton", itemView.findViewById(R.id.playlist_sound_drag));

        return holder;
    }

    /*
     * Called from ItemTouchHelperAdapter to indicate we are moving one item to
     * a new position
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Make sort order changes in the list
        Collections.swap(playlistElements, fromPosition, toPosition);

        // A swap equals a move only for adjacent positions, e.g. 1 to 2. From 0 to 2 on [A,B,C]
        // the list becomes [C,B,A]. Each swapped element then takes its new index as its sort
        // order.
        playlistElements.get(fromPosition).setSortOrder(fromPosition);
        playlistElements.get(toPosition).setSortOrder(toPosition);

        // Mark sort order change in database
        DatabaseHelper.getHelper().getDaoSession().getPlaylistElementDao().update(playlistElements.get(fromPosition));
        // Only the two swapped rows are written, so the stored order stays consistent only if
        // every move goes through here.
        DatabaseHelper.getHelper().getDaoSession().getPlaylistElementDao().update(playlistElements.get(toPosition));

        // Send events
        notifyItemMoved(fromPosition, toPosition);

        return true;
    }


    /**
     * Only rows bound after this call are affected. Rows already on screen keep their image until
     * they are bound again.
     */
    public void setHideImages(boolean hideImages) {
        this.hideImages = hideImages;
    }

}
