/*
 * Tests the start-up data migration against the app's bundled sounds. Each test gets a fresh app,
 * so the first test calls nothing and checks what the app's own start left in the database and
 * preferences. The other tests seed old data and call MigrationUtils.migrate() themselves.
 * soundRows and playlistRows flatten the tables into strings, so one assertEquals compares a whole
 * table.
 */
package cat.playful.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import cat.playful.sounds.database.DatabaseHelper;
import cat.playful.sounds.database.dao.PlaylistElementDao;
import cat.playful.sounds.database.dao.SoundDao;
import cat.playful.sounds.database.entities.PlaylistElement;
import cat.playful.sounds.database.entities.Sound;
import cat.playful.sounds.utils.MigrationUtils;
import cat.playful.sounds.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AppStartTest extends AppTestCase {
    private static SoundDao sounds() {
        return DatabaseHelper.getHelper().getDaoSession().getSoundDao();
    }

    private static PlaylistElementDao playlist() {
        return DatabaseHelper.getHelper().getDaoSession().getPlaylistElementDao();
    }

    /** The sounds in the database as "id plays favourite video". */
    private static Map<String, String> soundRows() {
        // A TreeMap sorts by id, so the comparison does not depend on the order loadAll returns
        // rows in; a missing video prints as "null".
        Map<String, String> rows = new TreeMap<>();
        for (Sound sound : sounds().loadAll()) {
            rows.put(sound.getId(), sound.getNumberOfPlays() + " " + sound.getFavorite() + " " + sound.getVideoUrl());
        }
        return rows;
    }

    /** The playlist as "soundId@sortOrder", in order. */
    private static List<String> playlistRows() {
        List<String> rows = new ArrayList<>();
        // Sorting by SortOrder makes the list order the playlist order.
        for (PlaylistElement element : playlist().queryBuilder().orderAsc(PlaylistElementDao.Properties.SortOrder).list()) {
            rows.add(element.getSoundId() + "@" + element.getSortOrder());
        }
        return rows;
    }

    /** Leaves the state an install of an older app with the given data version has before its first new start. */
    private static void oldInstall(int dataVersion) {
        // Both tables are emptied so the migration fills them from nothing.
        sounds().deleteAll();
        playlist().deleteAll();
        // Without a last-run version, the next migrate() treats the run as a first start after the
        // update.
        SharedPreferencesUtils.remove(SharedPreferencesUtils.PREFERENCE_LAST_RUN_APP_VERSION);
        SharedPreferencesUtils.setInt(SharedPreferencesUtils.PREFERENCE_DATA_VERSION, dataVersion);
    }

    @Test
    public void firstStartLoadsTheBundledSounds() {
        Map<String, String> expected = new TreeMap<>();
        // The five bundled sounds as the first start stores them; drum_roll is the only one with 0
        // plays.
        expected.put("air_horn", "1 false https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        expected.put("drum_roll", "0 false null");
        expected.put("evil_laugh", "1 false null");
        expected.put("sad_trombone", "1 false https://www.youtube.com/watch?v=CQeezCdF4mk");
        expected.put("zzzz_cat_meow", "1 false null");
        assertEquals(expected, soundRows());
        // The data version and last-run version that the migration writes.
        assertEquals(7, SharedPreferencesUtils.getInt(SharedPreferencesUtils.PREFERENCE_DATA_VERSION, 0));
        assertEquals(521, SharedPreferencesUtils.getInt(SharedPreferencesUtils.PREFERENCE_LAST_RUN_APP_VERSION, 0));
    }

    @Test
    public void versionChangeKeepsUserDataTakesBundledVideosAndDropsOldSounds() {
        // insertOrReplace overwrites the bundled row with user data: 42 plays, favourite, and a
        // different video.
        sounds().insertOrReplace(new Sound("air_horn", "https://old.example/video", true, 42L));
        // A sound that is not bundled, so the migration must drop it.
        sounds().insert(new Sound("removed_sound", null, true, 3L));
        // Cat's meow comes as a sound new to this version
        sounds().deleteByKey("zzzz_cat_meow");
        // Sort orders have gaps (0, 4, 6, 9), and two rows point at the sound that will be
        // removed.
        playlist().insert(new PlaylistElement(null, "removed_sound", 0));
        playlist().insert(new PlaylistElement(null, "evil_laugh", 4));
        playlist().insert(new PlaylistElement(null, "removed_sound", 6));
        playlist().insert(new PlaylistElement(null, "air_horn", 9));
        // A stored last-run value that differs from the current one is what makes this a version
        // change.
        SharedPreferencesUtils.setInt(SharedPreferencesUtils.PREFERENCE_LAST_RUN_APP_VERSION, 520);

        MigrationUtils.migrate();

        Map<String, String> rows = soundRows();
        // removed_sound is gone and zzzz_cat_meow is inserted again.
        assertEquals(Arrays.asList("air_horn", "drum_roll", "evil_laugh", "sad_trombone", "zzzz_cat_meow"), new ArrayList<>(rows.keySet()));
        // Plays and favourite are kept from the user, while the video comes from the bundled data.
        assertEquals("42 true https://www.youtube.com/watch?v=dQw4w9WgXcQ", rows.get("air_horn"));
        assertEquals("0 false null", rows.get("drum_roll"));
        assertEquals("0 false null", rows.get("zzzz_cat_meow"));
        // Rows of the removed sound are dropped, and the rest are renumbered from 0 in their old
        // order: evil_laugh goes from 4 to 0 and air_horn from 9 to 1.
        assertEquals(Arrays.asList("evil_laugh@0", "air_horn@1"), playlistRows());
        assertEquals(521, SharedPreferencesUtils.getInt(SharedPreferencesUtils.PREFERENCE_LAST_RUN_APP_VERSION, 0));
    }

    @Test
    public void oldInstallPreferencesAreMigrated() {
        Context context = SoundsApplication.getInstance();
        // Version 1 preferences
        oldInstall(2);
        // The old preference file stores favourites as ids separated by semicolons, plus a flag
        // for the favourites tab.
        context.getSharedPreferences("cat.ereza.soundsskeleton", Context.MODE_PRIVATE).edit()
                .putBoolean("hasRunOnce", true).putString("favorites", "air_horn;evil_laugh").putBoolean("inFavorites", true).commit();
        MigrationUtils.migrate();

        Map<String, String> rows = soundRows();
        assertEquals(5, rows.size());
        // Listed favourites become true, with the bundled plays and video kept; drum_roll is
        // untouched.
        assertEquals("1 true https://www.youtube.com/watch?v=dQw4w9WgXcQ", rows.get("air_horn"));
        assertEquals("1 true null", rows.get("evil_laugh"));
        assertEquals("0 false null", rows.get("drum_roll"));
        // inFavorites=true becomes the favourites tab as the last main tab.
        assertEquals(SharedPreferencesUtils.TAB_FAVORITES, SharedPreferencesUtils.getString(SharedPreferencesUtils.LAST_MAIN_TAB, null));
        assertTrue(SharedPreferencesUtils.getBoolean(SharedPreferencesUtils.PREFERENCE_HAS_RUN_ONCE, false));
        // The old preference file is emptied once it has been read.
        assertTrue(context.getSharedPreferences("cat.ereza.soundsskeleton", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(7, SharedPreferencesUtils.getInt(SharedPreferencesUtils.PREFERENCE_DATA_VERSION, 0));

        // Version 5 preferences
        oldInstall(5);
        // At data version 5, favourites and the playlist are strings in the app's own preferences.
        SharedPreferencesUtils.setString("favorites", "sad_trombone");
        SharedPreferencesUtils.setString("current_playlist", "evil_laugh;air_horn;evil_laugh");
        MigrationUtils.migrate();

        rows = soundRows();
        assertEquals(5, rows.size());
        assertEquals("1 true https://www.youtube.com/watch?v=CQeezCdF4mk", rows.get("sad_trombone"));
        assertEquals("1 false https://www.youtube.com/watch?v=dQw4w9WgXcQ", rows.get("air_horn"));
        // Duplicates stay, and each id gets the next sort order: 0, 1, 2.
        assertEquals(Arrays.asList("evil_laugh@0", "air_horn@1", "evil_laugh@2"), playlistRows());
        // The old keys are removed after migration.
        assertNull(SharedPreferencesUtils.getString("favorites", null));
        assertNull(SharedPreferencesUtils.getString("current_playlist", null));
        assertEquals(7, SharedPreferencesUtils.getInt(SharedPreferencesUtils.PREFERENCE_DATA_VERSION, 0));

        // Unreadable preferences: defaults restored, with a message
        oldInstall(5);
        // An int stored where a string is read makes the favourites unreadable.
        SharedPreferencesUtils.setInt("favorites", 3);
        MigrationUtils.migrate();
        assertEquals(context.getString(R.string.corrupted_data), ShadowToast.getTextOfLatestToast());
        // The unreadable key is removed from the default preferences, yet the data version is
        // still raised and all five sounds stay.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("favorites"));
        assertEquals(7, SharedPreferencesUtils.getInt(SharedPreferencesUtils.PREFERENCE_DATA_VERSION, 0));
        assertEquals(5, soundRows().size());
    }
}
