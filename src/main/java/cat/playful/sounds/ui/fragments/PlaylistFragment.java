/*
 * Shows the saved playlist as a reorderable list and lets the user play, remove, erase or share
 * its sounds, keeping the database rows and the in-memory list aligned. onCreateView loads the
 * elements ordered by sort order and hands that same list instance to the adapter, so every change
 * made here shows in the adapter after a notify call. Row actions arrive through the
 * PlaylistEventsListener callbacks and menu actions through onOptionsItemSelected; every action
 * except playing the whole playlist stops playback first. Sharing appends each sound's raw
 * resource followed by a silence clip into a cache file, then writes a tagged copy whose path
 * matches the content URI in the share intent.
 */
package cat.playful.sounds.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cat.playful.sounds.R;
import cat.playful.sounds.data.SoundsPlayer;
import cat.playful.sounds.database.DatabaseHelper;
import cat.playful.sounds.database.dao.PlaylistElementDao;
import cat.playful.sounds.database.entities.PlaylistElement;
import cat.playful.sounds.database.entities.Sound;
import cat.playful.sounds.events.EventShowHideSnackbar;
import cat.playful.sounds.events.EventStickyDisplaySettingsChanged;
import cat.playful.sounds.logic.PlaylistEventsListener;
import cat.playful.sounds.ui.adapters.PlaylistAdapter;
import cat.playful.sounds.ui.components.draggablerecyclerview.OnStartDragListener;
import cat.playful.sounds.ui.components.draggablerecyclerview.SimpleItemTouchHelperCallback;
import cat.playful.sounds.utils.AnalyticsHelper;
import cat.playful.sounds.utils.SharedPreferencesUtils;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the adapter's listener for play and remove taps and for drag starts, and owns the
 * ItemTouchHelper that performs the drags.
 */
public class PlaylistFragment extends Fragment implements PlaylistEventsListener, OnStartDragListener {
    /**
     * Temporary file to merge all the sounds in.
     */
    private static final String TEMPORARY_SHARE_SAVE_FILE = "_temporary_file_.mp3";

    /**
     * RecyclerView for tracks.
     */
    private RecyclerView playlistRecyclerView;

    /**
     * View for when the track list is empty.
     */
    private View playlistEmptyLayout;

    /**
     * Adapter for the RecyclerView.
     */
    private PlaylistAdapter playlistAdapter;

    /**
     * List of sounds.
     */
    private List<PlaylistElement> playlistElements;

    /**
     * Divider for the list.
     */
    private DividerItemDecoration dividerItemDecoration;

    /**
     * Touch helper for the list.
     */
    private ItemTouchHelper itemTouchHelper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, so the play, stop, erase and
        // share actions would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater menuInflater) {
        // Relies on onCreateView having already set playlistElements. An empty playlist gets no
        // menu items at all, so erase and share cannot be chosen with nothing to act on.
        if (!playlistElements.isEmpty()) {
            // Play and stop are both inflated, and the one that does not match the current
            // SoundsPlayer state is removed. The invalidateOptionsMenu calls elsewhere rebuild the
            // menu so the visible button flips.
            menuInflater.inflate(R.menu.menu_playlist, menu);

            // Remove the corresponding stop or play button
            menu.removeItem(SoundsPlayer.isPlaying() ? R.id.menu_playlist_play : R.id.menu_playlist_stop);
        }
    }

    @NonNull
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);

        // Set up the view.
        playlistRecyclerView = view.findViewById(R.id.playlist_recycler_view);
        playlistEmptyLayout = view.findViewById(R.id.playlist_empty_layout);

        // Set up the list
        playlistElements = DatabaseHelper.getHelper().getDaoSession().getPlaylistElementDao().queryBuilder().orderAsc(PlaylistElementDao.Properties.SortOrder).list();
        // The query result is the same list object the adapter displays, not a copy. Removals and
        // sort-order rewrites on playlistElements are what the adapter shows after
        // notifyDataSetChanged. Ascending SortOrder matches the zero-based renumbering done in
        // removeElement.
        playlistAdapter = new PlaylistAdapter(playlistElements, this, this);
        // onResume reads the same preference key when display settings change, so both reads must
        // use the same key and default.
        playlistAdapter.setHideImages(SharedPreferencesUtils.getBoolean("hide_images", false));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // The decoration is kept in a field so onResume can remove this exact instance before
        // adding a new one; otherwise dividers would stack.
        dividerItemDecoration = new DividerItemDecoration(
                playlistRecyclerView.getContext(),
                layoutManager.getOrientation());
        playlistRecyclerView.addItemDecoration(dividerItemDecoration);
        playlistRecyclerView.setLayoutManager(layoutManager);
        playlistRecyclerView.setAdapter(playlistAdapter);

        // The callback is built on the adapter. onStartDrag calls startDrag on this same helper,
        // so the helper must exist before any drag begins.
        ItemTouchHelper.Callback draggableItemTouchHelperCallback = new SimpleItemTouchHelperCallback(playlistAdapter);
        itemTouchHelper = new ItemTouchHelper(draggableItemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(playlistRecyclerView);

        // Set up if we need the empty layout or not
        setLayoutState();

        return view;
    }

    /**
     * Handle events from the bottom layout.
     *
     * @param event Event to handle.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(@Nullable EventShowHideSnackbar event) {
        // The event's content is ignored. Any show or hide of the playback bar rebuilds the menu,
        // so the play/stop item follows SoundsPlayer.isPlaying().
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // Each branch runs its action, and the return value is whatever the superclass gives for
        // the item.
        int itemId = menuItem.getItemId();
        if (itemId == R.id.menu_playlist_play) {
            playPlaylist();
        } else if (itemId == R.id.menu_playlist_stop) {
            stopPlaylist();
        } else if (itemId == R.id.menu_playlist_erase) {
            erasePlaylist();
        } else if (itemId == R.id.menu_playlist_share) {
            sharePlaylist();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // Pairs with the register call in onResume; EventBus throws if the same subscriber is
        // registered twice.
        EventBus.getDefault().unregister(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        // Because the fragment registers in onResume and unregisters in onPause, menu refresh
        // events arrive only while it is resumed. The sticky snackbar event is delivered again
        // right at registration.
        super.onResume();

        // Track screen
        AnalyticsHelper.trackEnterView(requireActivity(), "Playlist screen");

        // Register as event listener
        EventBus.getDefault().register(this);
        // Set title
        getActivity().setTitle(R.string.title_playlist);

        // Check some settings changes
        if (EventBus.getDefault().getStickyEvent(EventStickyDisplaySettingsChanged.class) != null) {
            // A fresh layout manager is created only to read its orientation for the new divider,
            // and then replaces the old manager, so both are rebuilt together.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            playlistAdapter.setHideImages(SharedPreferencesUtils.getBoolean("hide_images", false));
            // Removing the old decoration before adding the new one keeps a single divider between
            // rows.
            playlistRecyclerView.removeItemDecoration(dividerItemDecoration);
            dividerItemDecoration = new DividerItemDecoration(
                    playlistRecyclerView.getContext(),
                    layoutManager.getOrientation());
            playlistRecyclerView.addItemDecoration(dividerItemDecoration);
            playlistRecyclerView.setLayoutManager(layoutManager);
            // Rebinding every row applies the new hide-images flag to views already on screen.
            playlistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Playback stops before every drag, like every other change this fragment makes to the list.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Stop playing
        SoundsPlayer.stopPlaying();

        // Start drag
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * The adapter passes a list index, which must be within playlistElements. Stopping first means
     * a tapped sound replaces any playlist that is running.
     */
    @Override
    public void playElement(int position) {
        // Stop playlist
        stopPlaylist();

        // Get sound
        Sound sound = playlistElements.get(position).getSound();

        // Play sound
        SoundsPlayer.playSound(sound);

        // Track analytics
        AnalyticsHelper.trackEvent("play_sound", "id", sound.getId(), "source", "playlist");

        // Update count
        sound.setNumberOfPlays(sound.getNumberOfPlays() + 1);
        // The incremented count is written through the Sound DAO; for example, a sound at 4 plays
        // is stored with 5.
        DatabaseHelper.getHelper().getDaoSession().getSoundDao().update(sound);
    }

    /**
     * The row is deleted using the element object before it leaves the list, because after
     * remove(position) that index refers to a different element.
     */
    @Override
    public void removeElement(int position) {
        // Stop playlist
        stopPlaylist();

        // Delete from database
        DatabaseHelper.getHelper().getDaoSession().getPlaylistElementDao().delete(playlistElements.get(position));
        // Delete element
        playlistElements.remove(position);

        // Update positions
        for (int i = 0; i < playlistElements.size(); i++) {
            // Renumbering keeps sort orders contiguous from zero. For example, removing index 1
            // from orders 0, 1, 2 leaves two elements rewritten as 0 and 1, stored together by
            // updateInTx.
            playlistElements.get(i).setSortOrder(i);
        }

        // Update database
        DatabaseHelper.getHelper().getDaoSession().getPlaylistElementDao().updateInTx(playlistElements);
        playlistAdapter.notifyDataSetChanged();

        // Set info layout if necessary
        setLayoutState();

        // Rebuilds the menu so it disappears once the last element is gone, since
        // onCreateOptionsMenu inflates nothing for an empty list.
        requireActivity().invalidateOptionsMenu();
    }

    /**
     * Function to erase the whole playlist.
     */
    private void erasePlaylist() {
        // Track analytics
        AnalyticsHelper.trackEvent("clear_playlist", "playlist_size", String.valueOf(playlistElements.size()));

        // Stop playlist
        stopPlaylist();

        // Build alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // setCancelable(false) forces an explicit yes or no. The analytics event and the playback
        // stop above have already happened even if the user answers no.
        builder.setTitle(R.string.erase_playlist_confirmation_title)
                .setMessage(R.string.erase_playlist_confirmation_message_phone)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Clearing the shared list in place keeps the adapter bound to the same
                        // instance. deleteAll removes every playlist row, and then the empty
                        // layout and the now empty menu are refreshed.
                        playlistElements.clear();
                        DatabaseHelper.getHelper().getDaoSession().getPlaylistElementDao().deleteAll();
                        playlistAdapter.notifyDataSetChanged();
                        setLayoutState();
                        requireActivity().invalidateOptionsMenu();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Function to play the whole playlist.
     */
    private void playPlaylist() {
        // Track analytics
        AnalyticsHelper.trackEvent("play_playlist", "playlist_size", String.valueOf(playlistElements.size()));

        // Play playlist
        SoundsPlayer.playPlaylist(playlistElements, 0);
    }

    /**
     * Set up the empty view or not.
     */
    private void setLayoutState() {
        // The list and the empty view always receive opposite visibility, so each caller runs this
        // after changing the list size.
        if (playlistElements.isEmpty()) {
            // Hide recycler view, show empty view
            playlistRecyclerView.setVisibility(View.GONE);
            playlistEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            // Show recycler view, hide empty view
            playlistRecyclerView.setVisibility(View.VISIBLE);
            playlistEmptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Function to set up tags of a MP3 to be shared
     *
     * @param fileToTag File to set the tags to
     * @param outputFile File in which save the tags
     */
    private void setUpTags(File fileToTag, File outputFile) {
        // Reads fileToTag and saves a copy with a new ID3v1 tag to outputFile; the caller deletes
        // the input. Any failure, including a parse error in Mp3File, is rethrown unchecked so
        // storePlaylistToInternalStorage can catch it in one place.
        try {
            // Load MP3 file
            Mp3File mp3file = new Mp3File(fileToTag);

            // Set up tags
            ID3v1 id3v1Tag = new ID3v1Tag();
            id3v1Tag.setArtist(getString(R.string.app_name));
            id3v1Tag.setTitle(getString(R.string.mp3_title_contents_playlist));
            id3v1Tag.setAlbum(getString(R.string.app_name));
            // The comment field is a formatted string filled with the app name and a store page
            // address built from this package name.
            id3v1Tag.setComment(
                    getString(R.string.mp3_comment_contents_playlist,
                            getString(R.string.app_name),
                            "https://play.google.com/store/apps/details?id=" + getContext().getPackageName()));
            mp3file.setId3v1Tag(id3v1Tag);
            // Saving goes to a path other than the one that was read; the output name is the same
            // title that sharePlaylist puts in the URI.
            mp3file.save(outputFile.getAbsolutePath());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Function to share the whole playlist
     */
    private void sharePlaylist() {
        // Stop playlist
        stopPlaylist();

        // Copy all the files into a unique file
        if (storePlaylistToInternalStorage(playlistElements)) {
            // Set up intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/mpeg");
            // The URI is built by hand to point at the tagged file in cache/sounds named after the
            // playlist title string, under the package name plus .fileprovider and a sounds path.
            // The title string, the directory and the provider's configured path must all stay in
            // agreement.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + getContext().getPackageName() + ".fileprovider/sounds/" + getString(R.string.mp3_title_contents_playlist) + ".mp3"));
            // Analytics is recorded only after the chooser starts, so a failed merge is not
            // counted as a share.
            startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_share_sound)));

            // Track analytics
            AnalyticsHelper.trackEvent("share_playlist", "playlist_size", String.valueOf(playlistElements.size()));
        }
    }

    /**
     * Function to stop the playlist.
     */
    private void stopPlaylist() {
        // Halts whatever SoundsPlayer is playing, whether a single sound or a playlist.
        SoundsPlayer.stopPlaying();
    }

    /**
     * Function to store the whole playlist into a unique file.
     *
     * @param playlistElements Elements of the playlist.
     */
    private boolean storePlaylistToInternalStorage(final List<PlaylistElement> playlistElements) {
        // Set up directory for merged mp3
        String outputDirectory = getContext().getCacheDir().getPath() + "/sounds/";
        // The cache subdirectory is created on first use. The result of mkdirs is not checked; if
        // the directory is missing, opening the stream below fails and shows the error toast.
        File fileDir = new File(outputDirectory);
        if (!fileDir.exists()) {
            new File(outputDirectory).mkdirs();
        }

        // Set up output file
        FileOutputStream outputStream;
        try {
            // Opening a FileOutputStream truncates any earlier merged file, so each share starts
            // from an empty file.
            outputStream = new FileOutputStream(outputDirectory + TEMPORARY_SHARE_SAVE_FILE);
        } catch (IOException e) {
            Toast.makeText(getContext(), R.string.error_sharing_file, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Iterate files and add their contents to the output file
        for (PlaylistElement playlistElement : playlistElements) {
            // Add file into MP3
            try {
                // Each sound's raw MP3 bytes are appended as they are, with no re-encoding,
                // followed by a silence clip. A three-element playlist gives sound, silence,
                // sound, silence, sound, silence.
                InputStream inputStream = getResources().openRawResource(playlistElement.getSound().getSoundResourceId());
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();
                outputStream.write(buffer, 0, size);
            } catch (IOException e) {
                // On a read or write failure the partial stream is closed and false is returned.
                // The partial merged file stays on disk until the next attempt truncates it.
                Toast.makeText(getContext(), R.string.error_sharing_file, Toast.LENGTH_SHORT).show();
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
                return false;
            }

            // Add a blank space after each audio to split them
            try {
                // The same silence resource follows every element, including the last one.
                InputStream inputStream = getResources().openRawResource(R.raw.silence);
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();
                outputStream.write(buffer, 0, size);
            } catch (IOException e) {
                Toast.makeText(getContext(), R.string.error_sharing_file, Toast.LENGTH_SHORT).show();
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
                return false;
            }
        }

        // Finish writing the file
        try {
            // The file must be flushed and closed before setUpTags reopens it by path.
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            Toast.makeText(getContext(), R.string.error_sharing_file, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Set up files with tags
        File file = new File(outputDirectory, TEMPORARY_SHARE_SAVE_FILE);
        // The tagged copy is named after the playlist title string, which is the exact name
        // sharePlaylist places in the content URI.
        File fileWithTags = new File(outputDirectory, getString(R.string.mp3_title_contents_playlist) + ".mp3");
        try {
            setUpTags(file, fileWithTags);
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.error_sharing_file, Toast.LENGTH_SHORT).show();
            return false;
        } finally {
            // The untagged merged file is removed whether tagging succeeds or throws, so only the
            // tagged copy remains.
            file.delete();
        }

        // true means the tagged file is in place for sharePlaylist to send.
        return true;
    }
}
