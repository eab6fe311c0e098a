/*
 * Robolectric tests of the playlist: adding sounds, playing them in order, tapping, erasing,
 * reordering and sharing as one mp3. openPlaylist builds MainActivity, adds sounds through the
 * all-sounds fragment, then swaps a PlaylistFragment into main_container. It stores the activity
 * in the field that menu and frames use, so each test calls it first. saved reads the order from
 * the database rather than the adapter, so each removal or move is checked against what was
 * stored. playing combines the player's state with the sticky snackbar event to name the sound now
 * playing.
 */
package cat.playful.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import cat.playful.sounds.data.SoundsPlayer;
import cat.playful.sounds.database.DatabaseHelper;
import cat.playful.sounds.database.dao.PlaylistElementDao;
import cat.playful.sounds.database.entities.PlaylistElement;
import cat.playful.sounds.events.EventShowHideSnackbar;
import cat.playful.sounds.ui.activities.MainActivity;
import cat.playful.sounds.ui.components.draggablerecyclerview.ItemTouchHelperAdapter;
import cat.playful.sounds.ui.fragments.AllSoundsFragment;
import cat.playful.sounds.ui.fragments.PlaylistFragment;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class PlaylistTest extends AppTestCase {
    private MainActivity activity;

    /** Adds the sounds from the All sounds tab, then shows the playlist; returns its list. */
    private RecyclerView openPlaylist(String... soundIds) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        // The all-sounds fragment is the first child fragment of whatever main_container holds
        // after startup.
        AllSoundsFragment all = (AllSoundsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_container).getChildFragmentManager().getFragments().get(0);
        for (String id : soundIds) {
            all.addToPlaylist(DatabaseHelper.getHelper().getDaoSession().getSoundDao().load(id));
        }
        // The playlist is shown by a direct fragment transaction rather than through the drawer.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new PlaylistFragment()).commit();
        idle();
        return activity.findViewById(R.id.playlist_recycler_view);
    }

    /** Sound ids of the saved playlist, checking that its sort orders are 0, 1, 2... */
    private static List<String> saved() {
        List<String> ids = new ArrayList<>();
        List<PlaylistElement> elements = DatabaseHelper.getHelper().getDaoSession().getPlaylistElementDao()
                .queryBuilder().orderAsc(PlaylistElementDao.Properties.SortOrder).list();
        for (PlaylistElement element : elements) {
            // Each element's sort order must equal its index in the ascending list. Three elements
            // must be 0, 1 and 2, so a gap or a duplicate fails here.
            assertEquals(ids.size(), element.getSortOrder());
            ids.add(element.getSoundId());
        }
        return ids;
    }

    private void menu(int itemId) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static String playing() {
        EventShowHideSnackbar event = EventBus.getDefault().getStickyEvent(EventShowHideSnackbar.class);
        // Gives null when nothing plays or the latest sticky event hides the snackbar. Otherwise
        // it gives the id of the sound carried by that event.
        return SoundsPlayer.isPlaying() && event.isShow() ? event.getSound().getId() : null;
    }

    private static void endSound() {
        // Advances the main looper's clock by SOUND_LENGTH plus 10 ms, so the current sound's end
        // is processed before the next check.
        ShadowLooper.idleMainLooper(SOUND_LENGTH + 10, TimeUnit.MILLISECONDS);
    }

    @Test
    public void addedSoundsPlayAllInOrderAndStop() {
        RecyclerView list = openPlaylist("air_horn", "drum_roll", "evil_laugh");
        assertEquals("Added to the playlist", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("air_horn", "drum_roll", "evil_laugh"), saved());
        assertEquals("¡Evil laugh!", ((TextView) list.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.playlist_sound_text)).getText().toString());

        menu(R.id.menu_playlist_play);
        // Play all must go through the saved order one sound at a time, ending each before
        // checking the next; after the last one nothing is playing.
        for (String id : saved()) {
            assertEquals(id, playing());
            endSound();
        }
        assertNull(playing());

        // Playing again restarts from the first sound, and the stop item halts it.
        menu(R.id.menu_playlist_play);
        assertEquals("air_horn", playing());
        menu(R.id.menu_playlist_stop);
        assertFalse(SoundsPlayer.isPlaying());
    }

    @Test
    public void tappingPlaysRemovingAndMovingKeepTheOrder() {
        RecyclerView list = openPlaylist("air_horn", "drum_roll", "evil_laugh", "sad_trombone");
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals("drum_roll", playing());
        assertEquals(1, DatabaseHelper.getHelper().getDaoSession().getSoundDao().load("drum_roll").getNumberOfPlays());

        // Erasing the row that is playing stops playback, and the remaining three keep compact
        // sort orders 0 to 2.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.playlist_sound_erase_button).performClick();
        idle();
        assertFalse(SoundsPlayer.isPlaying());
        assertEquals(Arrays.asList("air_horn", "evil_laugh", "sad_trombone"), saved());

        // Drag the first one to the end, a row at a time
        ItemTouchHelperAdapter adapter = (ItemTouchHelperAdapter) list.getAdapter();
        // Each move is a single step, as a drag reports it, with idle() in between. Moving 0 to 1
        // and then 1 to 2 carries the first sound to the end.
        adapter.onItemMove(0, 1);
        idle();
        adapter.onItemMove(1, 2);
        idle();
        assertEquals(Arrays.asList("evil_laugh", "sad_trombone", "air_horn"), saved());
    }

    @Test
    public void sharingWritesOneTaggedMp3AndErasingEmptiesTheList() throws Exception {
        RecyclerView list = openPlaylist("air_horn", "evil_laugh");
        menu(R.id.menu_playlist_share);

        File file = new File(activity.getCacheDir(), "sounds/Playful Sounds playlist.mp3");
        Mp3File mp3 = new Mp3File(file);
        assertEquals("Playful Sounds playlist", mp3.getId3v1Tag().getTitle());
        int silence = frames(R.raw.silence);
        // The shared file holds each sound followed by a silence. For two sounds that is air horn
        // frames + silence + evil laugh frames + silence.
        assertEquals(frames(R.raw.sound_air_horn) + silence + frames(R.raw.sound_evil_laugh) + silence, mp3.getFrameCount());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        // The content URI in the inner share intent is read back through the content resolver and
        // must be as long as the cache file.
        assertEquals(file.length(), copy(activity.getContentResolver().openInputStream(stream)).length());

        menu(R.id.menu_playlist_erase);
        // Erasing asks for confirmation first; only the positive button empties the list and swaps
        // in the empty layout.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(saved().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playlist_empty_layout).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    private int frames(int rawId) throws Exception {
        // Mp3File reads from a file, so the raw resource is first copied to a temporary file.
        return new Mp3File(copy(activity.getResources().openRawResource(rawId))).getFrameCount();
    }

    private static File copy(InputStream in) throws Exception {
        // createTempFile already creates the file, which is why the copy needs REPLACE_EXISTING.
        File file = File.createTempFile("sound", ".mp3");
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }
}
