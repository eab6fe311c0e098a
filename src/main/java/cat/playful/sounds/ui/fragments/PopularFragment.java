/*
 * Lists the sounds a server ranks as popular, using the list, adapter and views inherited from
 * SoundsFragment, with popularity shown and sections off. onCreateView shows a loading view and
 * starts a background task. The task fetches the server list and swaps each entry for the local
 * database Sound with the server popularity copied onto it. Back on the main thread it either
 * fills the inherited list or shows an error view. When an EventShowHideSnackbar is delivered, it
 * shows or dismisses an indefinite one-line snackbar naming the playing sound, with a stop action.
 */
package cat.playful.sounds.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cat.playful.sounds.R;
import cat.playful.sounds.backend.ServerAccess;
import cat.playful.sounds.data.SoundsPlayer;
import cat.playful.sounds.database.DatabaseHelper;
import cat.playful.sounds.database.entities.Sound;
import cat.playful.sounds.events.EventShowHideSnackbar;
import cat.playful.sounds.events.EventStickyDisplaySettingsChanged;
import cat.playful.sounds.ui.fragments.abstracts.SoundsFragment;
import cat.playful.sounds.utils.AnalyticsHelper;
import cat.playful.sounds.utils.ResourceUtils;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PopularFragment extends SoundsFragment {
    /**
     * Loading layout.
     */
    private View loadingLayout;

    /**
     * Error layout when loading the popular sounds.
     */
    private View errorLayout;

    /**
     * Sounds loaded from the server.
     */
    private List<Sound> serverSounds;

    /**
     * Snack bar with the controls.
     */
    private Snackbar snackBar;

    /**
     * Load popular sounds.
     */
    private void loadPopularSounds() {
        // Create the task for async loading
        AsyncTask<Void, Void, List<Sound>> loadPopularSoundsTask = new AsyncTask<Void, Void, List<Sound>>() {
            @Override
            protected List<Sound> doInBackground(Void... params) {
                // A null result from ServerAccess means failure and is passed on as null, which
                // onPostExecute turns into the error view. An empty list takes the success path.
                List<Sound> soundsFromServer = ServerAccess.getPopularSounds();
                if (soundsFromServer != null) {
                    // Update values of sounds from local database
                    List<Sound> soundsPopularity = new ArrayList<>();
                    for (Sound s : soundsFromServer) {
                        // Server entries with no matching local row are dropped, so the result
                        // keeps server order but can be shorter; for example, five ids with one
                        // unknown give four sounds.
                        Sound soundFromDatabase = DatabaseHelper.getHelper().getDaoSession().getSoundDao().load(s.getId());
                        if (soundFromDatabase != null) {
                            soundFromDatabase.setPopularity(s.getPopularity());

                            // Replace IDs
                            soundFromDatabase.setStringResourceId(ResourceUtils.getStringResourceIdFromName(soundFromDatabase.getId()));
                            soundFromDatabase.setSoundResourceId(ResourceUtils.getSoundResourceIdFromName(soundFromDatabase.getId()));
                            soundFromDatabase.setImageResourceId(ResourceUtils.getImageResourceIdFromName(soundFromDatabase.getId()));

                            // Add to the list
                            soundsPopularity.add(soundFromDatabase);
                        }
                    }
                    return soundsPopularity;
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Sound> result) {
                // Handle result
                if (result != null) {
                    // This runs on the main thread, where the inherited list and views can be
                    // changed. serverSounds keeps the loaded list for getSounds, while sounds
                    // receives its entries.
                    serverSounds = result;
                    sounds.clear();
                    sounds.addAll(serverSounds);
                    soundsAdapter.notifyDataSetChanged();
                    loadingLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                    setLayoutState();
                } else {
                    // On failure every content view is hidden except the error layout.
                    soundsRecyclerView.setVisibility(View.GONE);
                    soundsEmptyLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }
        };

        // Execute the task
        loadPopularSoundsTask.execute();
    }

    /**
     * @param query Search query.
     * @return List of sounds that match with the query.
     */
    @Override
    protected List<Sound> getSounds(String query) {
        // Asynchronous loading handler
        if (sounds == null) {
            // Returns an empty list while the inherited sounds list is unset, and otherwise the
            // whole server list; the query is never used to filter.
            return new ArrayList<>();
        } else {
            return serverSounds;
        }
    }

    @Override
    protected boolean mustShowPopularity() {
        // The popularity values shown are the ones copied from the server response in
        // doInBackground.
        return true;
    }

    @Override
    protected boolean mustShowSections() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Asynchronous loading
        loadingLayout = view.findViewById(R.id.sounds_loading_layout);
        errorLayout = view.findViewById(R.id.sounds_error_layout);
        // Only the loading view is visible until onPostExecute picks the result or error view.
        soundsRecyclerView.setVisibility(View.GONE);
        soundsEmptyLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);

        // Load popular sounds
        serverSounds = new ArrayList<>();
        // serverSounds starts empty so getSounds has a non-null list before the task returns. A
        // new task runs each time the view is created.
        loadPopularSounds();

        return view;
    }

    /**
     * Handle events from the bottom layout.
     *
     * @param event Event to handle.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventShowHideSnackbar event) {
        // Show or hide bottom snack bar
        if (event.isShow()) {
            // Set up snack bar
            snackBar = Snackbar.make(getView().findViewById(R.id.internal_snackbar_container), getString(event.getSound().getStringResourceId()), Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.button_stop, new View.OnClickListener() {
                        // The event is captured from the enclosing method, so the tracked id is
                        // the sound this bar was created for.
                        @Override
                        public void onClick(View v) {
                            // Stop playing
                            SoundsPlayer.stopPlaying();
                            AnalyticsHelper.trackEvent("stop_playing", "id", event.getSound().getId());
                        }
                    })
                    .setActionTextColor(ContextCompat.getColor(getActivity(), R.color.color_primary_light));

            // Modify font to 1 line only and show
            TextView messageTextView;
            // Limits the message to one line so a long sound name does not make the bar taller.
            messageTextView = snackBar.getView().findViewById(R.id.snackbar_text);
            messageTextView.setMaxLines(1);
            snackBar.show();
        } else {
            // Dismiss if showing
            if (snackBar != null) {
                // Nulling the field makes a repeated hide event do nothing.
                snackBar.dismiss();
                snackBar = null;
            }
        }
    }

    @Override
    public void onPause() {
        // PlaylistFragment's onResume checks for this sticky event; removing it here means later
        // checks find none until it is posted again.
        EventBus.getDefault().removeStickyEvent(EventStickyDisplaySettingsChanged.class);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Track screen
        AnalyticsHelper.trackEnterView(requireActivity(), "Popular sounds screen");

        // Set title
        getActivity().setTitle(R.string.title_popular);
    }
}
