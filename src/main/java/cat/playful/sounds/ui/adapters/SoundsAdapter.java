/*
 * Binds a list of sounds to RecyclerView rows, drawn as grid buttons or list rows depending on a
 * flag read when view types are chosen. onCreateViewHolder stores each child view in the holder
 * under a string key, and onBindViewHolder reads the views back by those same keys. When a sound
 * is played or its favorite state is toggled, the sound is changed in place, saved through the
 * sound DAO, and an EventRefreshSounds is posted so other screens reload. The listener decides
 * whether the screen is picking a sound for a widget, which changes what the row and the menu icon
 * do.
 */
package cat.playful.sounds.ui.adapters;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cat.playful.sounds.BuildConfig;
import cat.playful.sounds.R;
import cat.playful.sounds.data.SoundsPlayer;
import cat.playful.sounds.database.DatabaseHelper;
import cat.playful.sounds.database.entities.Sound;
import cat.playful.sounds.events.EventRefreshSounds;
import cat.playful.sounds.logic.SoundEventsListener;
import cat.playful.sounds.ui.fragments.FavoritesFragment;
import cat.playful.sounds.ui.fragments.PopularFragment;
import cat.playful.sounds.ui.fragments.abstracts.SoundsFragment;
import cat.playful.sounds.utils.AnalyticsHelper;
import cat.playful.sounds.utils.Chrono;
import cat.playful.sounds.utils.GenericRecyclerViewViewHolder;
import cat.playful.sounds.utils.UiUtils;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Also serves as the fast-scroll bar's section source through getSectionName.
 */
public class SoundsAdapter extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionedAdapter {
    /**
     * Used both as the view type and as the choice of layout in onCreateViewHolder.
     */
    private static final int VIEW_TYPE_GRID = 0;
    private static final int VIEW_TYPE_LIST = 1;

    /**
     * Holds the caller's list object itself, so getItemCount and bind see any change the caller
     * makes to it.
     */
    private List<Sound> sounds;
    private SoundEventsListener soundEventsListener;
    /**
     * Chosen at construction: section letters are returned only when showSections is true, and the
     * popularity label is shown only when showPopularity is true.
     */
    private boolean showSections;
    private boolean showPopularity;
    /**
     * Both setters only change these flags and do not notify the RecyclerView, so the caller must
     * trigger a rebind for the change to show.
     */
    private boolean showAsList = false;
    private boolean hideImages = false;

    public SoundsAdapter(List<Sound> sounds, SoundEventsListener soundEventsListener,
                         boolean showSections, boolean showPopularity) {
        this.sounds = sounds;
        this.soundEventsListener = soundEventsListener;
        this.showSections = showSections;
        this.showPopularity = showPopularity;
    }

    /**
     * Derives the analytics "source" from the runtime type of the listener: a FavoritesFragment
     * gives "favorites", a PopularFragment gives "popular", and anything else gives "all_sounds".
     */
    private String getAnalyticsScreenType() {
        String type = "all_sounds";
        if (soundEventsListener instanceof FavoritesFragment)
            type = "favorites";
        else if (soundEventsListener instanceof PopularFragment)
            type = "popular";

        return type;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type, so toggling showAsList switches the whole list at
        // once; because the two types differ, holders inflated for one layout are not reused for
        // the other.
        return showAsList ? VIEW_TYPE_LIST : VIEW_TYPE_GRID;
    }

    @Override
    public int getItemCount() {
        return sounds.size();
    }

    /*
     * Retrieves the first letter to use for section indicator for the scrollbar
     */
    @Override
    public String getSectionName(int position) {
        if (showSections) {
            // Returns the sound's first Latin letter for the fast-scroll bubble.
            return UiUtils.getFirstLatinLetter(sounds.get(position));
        } else {
            // An empty section name is returned when sections are turned off.
            return "";
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always returns a
        // GenericRecyclerViewViewHolder.
        onBindViewHolder((GenericRecyclerViewViewHolder)holder, position);
    }

    /*
     * The recycler view calls this function to show a specific element on the view
     * This is where we set the data to each element
     */
    public void onBindViewHolder(GenericRecyclerViewViewHolder holder, int position) {
        // Times this bind; the result is printed at the end of the method.
        Chrono chrono = new Chrono();

        // Read once per bind; it decides which set of click handlers is attached below.
        boolean isSelectForWidgetActivity = soundEventsListener.isSelectForWidgetActivity();

        // Get the sound to work with
        Sound sound = sounds.get(position);

        // Set the sound image background color and, if we are allowed to load images, the actual
        // sound image
        UiUtils.setBackgroundColorForImage(holder.getView("buttonImage", ImageView.class),
                sound);

        // When images are hidden or the sound has only the placeholder, the Glide request is
        // cleared first, so an earlier load on this recycled view cannot finish later and
        // overwrite the placeholder.
        if (!hideImages) {
            // Load the sound image
            int imageResourceId = sound.getImageResourceId();
            // Glide is only used for a real image; the placeholder is set directly.
            if (imageResourceId != R.drawable.placeholder_image) {
                Glide.with(holder.itemView.getContext())
                        .load(imageResourceId)
                        .transition(GenericTransitionOptions.withNoTransition())
                        .into(holder.getView("buttonImage", ImageView.class));
            } else {
                // Cancel a load that the recycled row may still have pending
                Glide.with(holder.itemView.getContext()).clear(holder.getView("buttonImage", ImageView.class));
                // Load default image
                holder.getView("buttonImage", ImageView.class).setImageResource(imageResourceId);
            }
        } else {
            // Cancel a load that the recycled row may still have pending
            Glide.with(holder.itemView.getContext()).clear(holder.getView("buttonImage", ImageView.class));
            // Load default image
            holder.getView("buttonImage", ImageView.class).setImageResource(
                    R.drawable.placeholder_image
            );
        }
        // The text is a string resource id, not a literal string.
        holder.getView("buttonText", TextView.class).setText(sound.getStringResourceId());

        // Icon, description and tint all follow the same favorite flag and are set on every bind,
        // because a recycled row may still show another sound's state.
        holder.getView("buttonFavorite", ImageView.class).
                setImageResource(sound.getFavorite() ? R.drawable.ic_vector_favorite_on :
                        R.drawable.ic_vector_favorite_off);
        holder.getView("buttonFavorite", ImageView.class).setContentDescription(sound.getFavorite() ? holder.itemView.getContext().getString(R.string.button_remove_from_favorites) : holder.itemView.getContext().getString(R.string.button_add_to_favorites));
        holder.getView("buttonFavorite", ImageView.class).
                setColorFilter(ContextCompat.getColor(holder.getView("buttonFavorite", ImageView.class).getContext(),
                (sound.getFavorite() ? R.color.favorite_on : R.color.favorite_off)));
        // The video badge appears only when the sound has a video URL.
        holder.getView("buttonVideo", ImageView.class).
                setVisibility((sound.getVideoUrl() != null) ? View.VISIBLE : View.GONE);
        // A sound counts as new while its play count is 0; after the first play the count becomes
        // 1 and the play handlers hide this badge right away.
        holder.getView("buttonNew", ImageView.class).
                setVisibility((sound.getNumberOfPlays() == 0) ? View.VISIBLE : View.GONE);

        // The popularity label is explicitly hidden in the else branch, so recycled rows do not
        // keep an old value.
        if (showPopularity) {
            holder.getView("buttonPopularity", TextView.class).setVisibility(View.VISIBLE);
            holder.getView("buttonPopularity", TextView.class).setText(UiUtils.getFormattedPopularity(sound.getPopularity()));
        } else {
            holder.getView("buttonPopularity", TextView.class).setVisibility(View.GONE);
        }

        if (isSelectForWidgetActivity) {
            // In widget-selection mode the menu icon becomes a play icon, matching its click
            // handler below.
            holder.getView("popupMenuView", ImageView.class).setImageResource(R.drawable.ic_vector_play);
        }

        // Handle clicks on the favorite button
        holder.getView("buttonFavorite", ImageView.class).setOnClickListener(new View.OnClickListener() {
            // Flips the favorite flag on the shared Sound object, logs it, saves the row, and
            // posts an event whose second argument is true exactly when the sound was just removed
            // (for example, it was favorite, so the flag is now false and the argument is true).
            // It then redraws the icon and tint on this holder directly, without waiting for a
            // rebind.
            @Override
            public void onClick(View v) {
                // Toggle the favorite status of this sound
                if (sound.getFavorite()) {
                    sound.setFavorite(false);
                    // The source comes from getAnalyticsScreenType, so the event records which
                    // screen the toggle happened on.
                    AnalyticsHelper.trackEvent("remove_from_favorites", "id", sound.getId(), "source", getAnalyticsScreenType());
                } else {
                    sound.setFavorite(true);
                    AnalyticsHelper.trackEvent("add_to_favorites", "id", sound.getId(), "source", getAnalyticsScreenType());
                }

                // Save database changes
                DatabaseHelper.getHelper().getDaoSession().getSoundDao().update(sound);

                // Send the event so listeners know the data has changed
                EventBus.getDefault().post(new EventRefreshSounds(SoundsAdapter.this, !sound.getFavorite()));

                // Update the view to show the new favorite status
                holder.getView("buttonFavorite", ImageView.class).
                        setImageResource(sound.getFavorite() ? R.drawable.ic_vector_favorite_on :
                                R.drawable.ic_vector_favorite_off);
                holder.getView("buttonFavorite", ImageView.class).
                        setColorFilter(ContextCompat.getColor(holder.getView("buttonFavorite", ImageView.class).getContext(),
                        (sound.getFavorite() ? R.color.favorite_on : R.color.favorite_off)));
            }
        });

        if (isSelectForWidgetActivity) {
            // In selection mode the play icon plays the sound, while a tap on the row selects it.
            holder.getView("popupMenuView", ImageView.class).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Play the sound now on clicks on the play icon
                    SoundsPlayer.playSound(sound);
                    // This source only tells favorites apart from all sounds, so a play from a
                    // PopularFragment is logged as "all_sounds".
                    AnalyticsHelper.trackEvent("play_sound", "id", sound.getId(), "source", soundEventsListener instanceof FavoritesFragment ? "favorites" : "all_sounds");

                    // Update the number of plays for this sound
                    sound.setNumberOfPlays(sound.getNumberOfPlays() + 1);
                    // The play count is increased before saving, so the stored count and the New
                    // badge stay in step.
                    DatabaseHelper.getHelper().getDaoSession().getSoundDao().update(sound);

                    // Hide the New icon
                    holder.getView("buttonNew", ImageView.class).setVisibility(View.GONE);

                    // Send events to update the sound data
                    EventBus.getDefault().post(new EventRefreshSounds(SoundsAdapter.this, false));
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the tapped sound back to the listener as the chosen result.
                    soundEventsListener.setResultForSelection(sound);
                }
            });
        } else {
            // Generate popup menu creator
            View.OnClickListener popupMenuClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Show the popup menu associated with the 3-vertical-dots icon
                    PopupMenu popup = new PopupMenu(v.getContext(), v);
                    // Routes a menu item id to the matching listener call and returns true when it
                    // is handled.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            int id = menuItem.getItemId();

                            if (id == R.id.menu_show_video) {
                                soundEventsListener.showVideo(sound);
                                return true;
                            }

                            if (id == R.id.menu_add_to_playlist) {
                                soundEventsListener.addToPlaylist(sound);
                                return true;
                            }

                            if (id == R.id.menu_phone_ringtone) {
                                // The four ringtone items differ only in the SoundsFragment type
                                // constant they pass.
                                soundEventsListener.setRingtone(sound, SoundsFragment.SAVE_RINGTONE_TYPE_PHONE);
                                return true;
                            }

                            if (id == R.id.menu_notification_ringtone) {
                                soundEventsListener.setRingtone(sound, SoundsFragment.SAVE_RINGTONE_TYPE_NOTIFICATION);
                                return true;
                            }

                            if (id == R.id.menu_alarm_ringtone) {
                                soundEventsListener.setRingtone(sound, SoundsFragment.SAVE_RINGTONE_TYPE_ALARM);
                                return true;
                            }

                            if (id == R.id.menu_contact_ringtone) {
                                soundEventsListener.setRingtone(sound, SoundsFragment.SAVE_RINGTONE_TYPE_CONTACT);
                                return true;
                            }

                            if (id == R.id.menu_share_sound) {
                                soundEventsListener.shareSound(sound);
                                return true;
                            }

                            if (id == R.id.menu_share_sound_as_url) {
                                soundEventsListener.shareSoundAsUrl(sound);
                                return true;
                            }

                            if (id == R.id.menu_prank_mode) {
                                soundEventsListener.launchPrankMode(sound);
                                return true;
                            }

                            // Unknown ids return false so the click is not consumed.
                            return false;
                        }
                    });
                    // Items can only be removed after the menu resource has been inflated, so this
                    // call must come before the removals below.
                    popup.getMenuInflater().inflate(R.menu.menu_popup_sound, popup.getMenu());

                    // Hide options as necessary (no video, add to playlist, no website to share)
                    if (sound.getVideoUrl() == null)
                        popup.getMenu().removeItem(R.id.menu_show_video);

                    // Removed for every sound, so this popup never offers adding to a playlist.
                    popup.getMenu().removeItem(R.id.menu_add_to_playlist);

                    // Sharing as a link needs a website URL in the build config; without one the
                    // item is removed.
                    if (BuildConfig.WEBSITE_URL == null) {
                        popup.getMenu().removeItem(R.id.menu_share_sound_as_url);
                    }

                    popup.show();
                }
            };

            // Set handler for clicks on the 3-vertical-dots icon
            holder.getView("popupMenuView", ImageView.class).setOnClickListener(popupMenuClickListener);

            // Long click on item view is also handled
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press reuses the menu icon's click listener, so it opens the same
                    // popup anchored to that icon and consumes the long press.
                    holder.getView("popupMenuView", ImageView.class).performClick();
                    return true;
                }
            });

            // Set handler for clicks on the whole item view
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Play the sound now on clicks on the button
                    SoundsPlayer.playSound(sound);
                    // The same steps as the widget-mode play icon, but the source here comes from
                    // getAnalyticsScreenType.
                    AnalyticsHelper.trackEvent("play_sound", "id", sound.getId(), "source", getAnalyticsScreenType());

                    // Update the number of plays for this sound
                    sound.setNumberOfPlays(sound.getNumberOfPlays() + 1);
                    // Saving right away keeps the play count in the database matched to the hidden
                    // New badge.
                    DatabaseHelper.getHelper().getDaoSession().getSoundDao().update(sound);

                    // Hide the New icon
                    holder.getView("buttonNew", ImageView.class).setVisibility(View.GONE);

                    // Send events to update the sound data
                    EventBus.getDefault().post(new EventRefreshSounds(SoundsAdapter.this, false));
                }
            });
        }

        // Logs how long this bind took.
        chrono.print("SoundsAdapter onBindViewHolder");
    }

    /*
     * The recycler view calls this function to create a new view
     */
    @Override
    public GenericRecyclerViewViewHolder onCreateViewHolder(ViewGroup parent,
                                                            int viewType) {
        // The view type from getItemViewType picks the list-row or the grid-button layout; both
        // must contain every id looked up below.
        View itemView = (viewType == VIEW_TYPE_LIST) ?
                LayoutInflater.from(parent.getContext()).inflate(R.layout.element_sound_list,
                        parent, false) :
                LayoutInflater.from(parent.getContext()).inflate(R.layout.element_sound_button,
                    parent, false);
        GenericRecyclerViewViewHolder holder = new GenericRecyclerViewViewHolder(itemView);

        // These keys must match the ones onBindViewHolder reads; a missing or misspelled key there
        // would not find the view.
        holder.setView("buttonImage", itemView.findViewById(R.id.sound_button_image));
        holder.setView("buttonText", itemView.findViewById(R.id.sound_button_text));
        holder.setView("buttonFavorite", itemView.findViewById(R.id.sound_button_favorite));
        holder.setView("buttonVideo", itemView.findViewById(R.id.sound_button_video));
        holder.setView("popupMenuView", itemView.findViewById(R.id.sound_button_menu));
        holder.setView("buttonNew", itemView.findViewById(R.id.sound_button_new));
        holder.setView("buttonPopularity", itemView.findViewById(R.id.sound_button_popularity));

        return holder;
    }


    /**
     * Read on the next bind; rows that are already bound keep their current images until they are
     * rebound.
     */
    public void setHideImages(boolean hideImages) {
        this.hideImages = hideImages;
    }

    /**
     * Changes the view type returned for every position; views built with the old layout stay
     * until the list is refreshed.
     */
    public void setShowAsList(boolean showAsList) {
        this.showAsList = showAsList;
    }

}
