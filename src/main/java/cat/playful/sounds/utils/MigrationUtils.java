/*
 * Brings stored user data up to date when the app starts, in two phases run by migrate. It first
 * reads the stored data version and runs each migration step whose version is above it, in
 * ascending order. If any step throws, it clears the default preferences instead, and either way
 * it records the latest version. It then compares the last-run version code with the installed one
 * and, if the installed one is higher, reloads the bundled sounds.json into the database inside
 * one transaction. Legacy semicolon-joined preference strings become Sound and PlaylistElement
 * rows during the v5-to-v6 step.
 */
package cat.playful.sounds.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import cat.playful.sounds.R;
import cat.playful.sounds.SoundsApplication;
import cat.playful.sounds.database.DatabaseHelper;
import cat.playful.sounds.database.dao.PlaylistElementDao;
import cat.playful.sounds.database.dao.SoundDao;
import cat.playful.sounds.database.entities.PlaylistElement;
import cat.playful.sounds.database.entities.Sound;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.greendao.database.Database;

public class MigrationUtils {

    /**
     * Highest data version; it must equal the last step checked in migrate, because any stored
     * version below it triggers the steps and is then overwritten with this value.
     */
    private static final int LATEST_PREFERENCE_VERSION = 7;

    private static final String LEGACY_PREFERENCES_CURRENT_PLAYLIST = "current_playlist";
    private static final String LEGACY_PREFERENCES_DONT_SHOW_COLOR_BUTTONS = "dont_show_color_buttons";
    private static final String LEGACY_PREFERENCES_FAVS = "favorites";
    private static final String LEGACY_PREFERENCES_HAS_RUN_WALKTHROUGH = "has_run_walkthrough";
    private static final String LEGACY_PREFERENCES_LANGUAGE = "language";
    private static final String LEGACY_PREFERENCES_PRIVACY_ANALYTICS_ENABLED = "privacy_analytics_enabled";
    private static final String LEGACY_PREFERENCES_PRIVACY_CRASHLYTICS_ENABLED = "privacy_crashlytics_enabled";
    private static final String LEGACY_PREFERENCES_PRIVACY_PERFORMANCE_ENABLED = "privacy_performance_enabled";
    private static final String LEGACY_PREFERENCES_SET_SOUND_TO_MAX = "set_sound_to_max";
    private static final String LEGACY_PREFERENCES_STORED_PLAYLISTS = "stored_playlists";

    /**
     * Shared by both legacy lists: favorites and the current playlist were each stored as ids
     * joined by this character.
     */
    private static final String LEGACY_FAVORITES_SEPARATOR = ";";

    /**
     * Name of a separate legacy preferences file, read by migrateUpToV3 and wiped by
     * migrateFromV5toV6.
     */
    private static final String LEGACY_V1_PREFERENCES_KEY = "cat.ereza.soundsskeleton";
    private static final String LEGACY_V1_PREFERENCES_HAS_RUN_ONCE = "hasRunOnce";
    private static final String LEGACY_V1_PREFERENCES_IN_FAVS = "inFavorites";

    /**
     * Splits the legacy favorites string into one Sound per id, each built with an empty string,
     * true and 1L; for example "a;b" gives two sounds. A missing or empty value yields an empty
     * list, and String.split drops trailing empty pieces, so "a;b;" also gives two.
     */
    private static List<Sound> getLegacyFavoriteSoundsFromStoredString() {
        List<Sound> favoriteSounds = new ArrayList<>();
        String favoritesText = SharedPreferencesUtils.getString(LEGACY_PREFERENCES_FAVS, "");
        if (favoritesText != null && !favoritesText.equals("")) {
            String[] favorites = favoritesText.split(LEGACY_FAVORITES_SEPARATOR);
            for (String favorite : Arrays.asList(favorites)) {
                favoriteSounds.add(new Sound(favorite, "", true, 1L));
            }
        }
        return favoriteSounds;
    }

    /**
     * Turns the legacy current playlist string into elements whose sort order follows their
     * position, so "x;y;z" gives orders 0, 1 and 2.
     */
    private static List<PlaylistElement> getLegacyPlaylistElementsFromStoredString() {
        List<PlaylistElement> playlistElements = new ArrayList<>();
        String currentPlaylistText = SharedPreferencesUtils.getString(LEGACY_PREFERENCES_CURRENT_PLAYLIST, "");
        if (currentPlaylistText != null && !currentPlaylistText.equals("")) {
            String[] playlistItems = currentPlaylistText.split(LEGACY_FAVORITES_SEPARATOR);
            int sortOrder = 0;
            for (String playlistItem : Arrays.asList(playlistItems)) {
                playlistElements.add(new PlaylistElement(null, playlistItem, sortOrder));
                sortOrder++;
            }
        }
        return playlistElements;
    }

    /**
     * The preference phase and the app-version phase are independent: the second runs even when
     * the first did nothing or failed.
     */
    public static void migrate() {
        Chrono chrono = new Chrono();

        // Perform data and preferences migration
        int oldVersion = SharedPreferencesUtils.getInt(SharedPreferencesUtils.PREFERENCE_DATA_VERSION, 0);
        // Zero is the getInt default when no version is stored, so a fresh install skips every
        // step and is only stamped with the latest version.
        if (oldVersion != 0) {
            if (oldVersion < LATEST_PREFERENCE_VERSION) {
                try {
                    // These are separate ifs, not else-ifs, so old data runs every later step in
                    // turn; a stored version of 4 runs the v5, v6 and v7 steps. migrateUpToV3 must
                    // precede migrateFromV5toV6, which reads the favorites key it fills.
                    if (oldVersion < 3) {
                        migrateUpToV3();
                    }

                    if (oldVersion < 4) {
                        migrateFromV3toV4();
                    }

                    if (oldVersion < 5) {
                        migrateFromV4toV5();
                    }

                    if (oldVersion < 6) {
                        migrateFromV5toV6();
                    }

                    if (oldVersion < 7) {
                        migrateFromV6toV7();
                    }
                } catch (Exception ex) {
                    // A failing step can leave data half migrated, so the default preferences are
                    // wiped and the user is warned rather than continuing with that data.
                    Log.e("MigrationUtils", "Exception migrating! ", ex);
                    restoreToDefaults();
                    Toast.makeText(SoundsApplication.getInstance(), R.string.corrupted_data, Toast.LENGTH_LONG).show();
                }

                // Written even after a failure, so the failed steps are not retried on the next
                // launch.
                SharedPreferencesUtils.setInt(SharedPreferencesUtils.PREFERENCE_DATA_VERSION, LATEST_PREFERENCE_VERSION);
                SharedPreferencesUtils.scheduleBackup();
            }
        } else {
            SharedPreferencesUtils.setInt(SharedPreferencesUtils.PREFERENCE_DATA_VERSION, LATEST_PREFERENCE_VERSION);
            SharedPreferencesUtils.scheduleBackup();
        }

        // Get the software version code
        int currentVersionCode = 0;
        try {
            PackageInfo applicationPackageInfo = SoundsApplication.getInstance().getPackageManager().getPackageInfo(SoundsApplication.getInstance().getPackageName(), 0);
            currentVersionCode = applicationPackageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            // Looking up the app's own package is not expected to fail, so the checked exception
            // is rethrown unchecked and aborts migrate.
            throw new RuntimeException(ex);
        }

        // Update the database with the bundled data when the app version has changed
        int lastRunAppVersion = SharedPreferencesUtils.getInt(SharedPreferencesUtils.PREFERENCE_LAST_RUN_APP_VERSION, 0);
        // True on first run (stored 0) and after each upgrade, but not on same version or
        // downgrade. For example, stored 0 and installed 42 calls the update with migrating true,
        // then stores 42.
        if (lastRunAppVersion < currentVersionCode) {
            updateDataWithBundledJson(lastRunAppVersion == 0);
            // Only reached if the update returned normally, because it throws on failure, so a
            // failed update is retried on the next launch.
            SharedPreferencesUtils.setInt(SharedPreferencesUtils.PREFERENCE_LAST_RUN_APP_VERSION, currentVersionCode);
        }

        chrono.print("MigrationUtils.migrate");
    }

    private static void migrateFromV3toV4() {
        // Blanking the current playlist here means installs older than version 4 import no
        // playlist elements later in migrateFromV5toV6.
        SharedPreferencesUtils.setString(LEGACY_PREFERENCES_CURRENT_PLAYLIST, "");
        SharedPreferencesUtils.setString(LEGACY_PREFERENCES_STORED_PLAYLISTS, "");
    }

    private static void migrateFromV4toV5() {
    }

    /**
     * Legacy values are read and imported before their keys are removed at the end; reversing that
     * would import empty data.
     */
    private static void migrateFromV5toV6() {
        // Clean up preferences
        SharedPreferences preferences_v1 = SoundsApplication.getInstance().getSharedPreferences(LEGACY_V1_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences_v1.edit();
        // Wipes the entire legacy v1 file, which migrateUpToV3 has already copied from on older
        // data.
        editor.clear().apply();
        // Preference naming cleanup
        SharedPreferencesUtils.setBoolean(SharedPreferencesUtils.PREFERENCE_HIDE_IMAGES, SharedPreferencesUtils.getBoolean(LEGACY_PREFERENCES_DONT_SHOW_COLOR_BUTTONS, false));
        SharedPreferencesUtils.setBoolean(SharedPreferencesUtils.PREFERENCE_MAX_VOLUME_ON_START, SharedPreferencesUtils.getBoolean(LEGACY_PREFERENCES_SET_SOUND_TO_MAX, false));
        // Favorites and playlists
        List<Sound> legacyFavoriteSounds = getLegacyFavoriteSoundsFromStoredString();
        // insertOrReplaceInTx overwrites any existing sound row with the same key with the freshly
        // built favorite.
        DatabaseHelper.getHelper().getDaoSession().getSoundDao().insertOrReplaceInTx(legacyFavoriteSounds);
        List<PlaylistElement> legacyPlaylistElements = getLegacyPlaylistElementsFromStoredString();
        for (PlaylistElement legacyPlaylistElement : legacyPlaylistElements) {
            DatabaseHelper.getHelper().getDaoSession().getPlaylistElementDao().insertOrReplace(legacyPlaylistElement);
        }
        // Clean up old preferences
        SharedPreferencesUtils.remove(LEGACY_PREFERENCES_LANGUAGE);
        SharedPreferencesUtils.remove(LEGACY_PREFERENCES_DONT_SHOW_COLOR_BUTTONS);
        SharedPreferencesUtils.remove(LEGACY_PREFERENCES_FAVS);
        SharedPreferencesUtils.remove(LEGACY_PREFERENCES_CURRENT_PLAYLIST);
        SharedPreferencesUtils.remove(LEGACY_PREFERENCES_STORED_PLAYLISTS);
    }

    private static void migrateFromV6toV7() {
        // This step only deletes keys that are no longer read; nothing is copied.
        SharedPreferencesUtils.remove(LEGACY_PREFERENCES_HAS_RUN_WALKTHROUGH);

        SharedPreferencesUtils.remove(LEGACY_PREFERENCES_PRIVACY_CRASHLYTICS_ENABLED);
        SharedPreferencesUtils.remove(LEGACY_PREFERENCES_PRIVACY_ANALYTICS_ENABLED);
        SharedPreferencesUtils.remove(LEGACY_PREFERENCES_PRIVACY_PERFORMANCE_ENABLED);
    }

    /**
     * Copies from the v1 file only when its has-run-once flag is true; otherwise nothing changes.
     * Favorites go under the same "favorites" key, where migrateFromV5toV6 later turns them into
     * database rows.
     */
    private static void migrateUpToV3() {
        // Old app data
        SharedPreferences preferences_v1 = SoundsApplication.getInstance().getSharedPreferences(LEGACY_V1_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (preferences_v1.getBoolean(LEGACY_V1_PREFERENCES_HAS_RUN_ONCE, false)) {
            SharedPreferencesUtils.setString(LEGACY_PREFERENCES_FAVS, preferences_v1.getString(LEGACY_PREFERENCES_FAVS, ""));
            SharedPreferencesUtils.setBoolean(SharedPreferencesUtils.PREFERENCE_HAS_RUN_ONCE, preferences_v1.getBoolean(LEGACY_V1_PREFERENCES_HAS_RUN_ONCE, false));
            // The boolean in-favorites flag becomes the favorites or all-sounds tab constant.
            String inFavorites = (preferences_v1.getBoolean(LEGACY_V1_PREFERENCES_IN_FAVS, false)) ? SharedPreferencesUtils.TAB_FAVORITES : SharedPreferencesUtils.TAB_ALL_SOUNDS;
            SharedPreferencesUtils.setString(SharedPreferencesUtils.LAST_MAIN_TAB, inFavorites);
        }
    }

    private static void restoreToDefaults() {
        // Clears every key in the default preferences file, including the data version; migrate
        // writes the latest version again right after this.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SoundsApplication.getInstance());
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear().apply();
    }

    /** Gets sounds.json and updates the current sound database */
    private static void updateDataWithBundledJson(boolean migrating) {
        List<Sound> sounds;
        try {
            // With this naming policy, JSON keys such as video_url map to camel-case fields such
            // as videoUrl.
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
            InputStream json = SoundsApplication.getInstance().getAssets().open("sounds.json");
            Reader reader = new InputStreamReader(json);
            Type type = new TypeToken<List<Sound>>() {}.getType();
            try {
                sounds = gson.fromJson(reader, type);
            } finally {
                // Closing the reader also closes the asset stream it wraps, even if parsing
                // throws.
                reader.close();
            }
            Database db = DatabaseHelper.getHelper().getDaoSession().getSoundDao().getDatabase();
            // All inserts, updates, deletes and renumbering share this transaction; if anything
            // throws before setTransactionSuccessful, endTransaction rolls it all back.
            db.beginTransaction();
            try {
                // Update sounds and their link
                List<String> soundIdArray = new ArrayList<>();
                for (Sound sound : sounds) {
                    // load returns null when no row has this id, which marks the bundled sound as
                    // new to this install.
                    Sound existingSound = DatabaseHelper.getHelper().getDaoSession().getSoundDao().load(sound.getId());
                    if (existingSound == null) {
                        // No previous run recorded: sounds that are not new get a play count of 1
                        if (migrating && !sound.isNew()) {
                            sound.setNumberOfPlays(1L);
                        }
                        DatabaseHelper.getHelper().getDaoSession().getSoundDao().insert(sound);
                    } else {
                        // Only the video URL is refreshed from the bundle; play counts and other
                        // stored fields of existing sounds are kept.
                        existingSound.setVideoUrl(sound.getVideoUrl());
                        DatabaseHelper.getHelper().getDaoSession().getSoundDao().update(existingSound);
                    }
                    // Every bundled id is collected, whether inserted or updated, for the notIn
                    // deletions below.
                    soundIdArray.add(sound.getId());
                }

                // Remove sounds no longer bundled and their playlist elements
                DatabaseHelper.getHelper().getDaoSession().getSoundDao().queryBuilder().where(SoundDao.Properties.Id.notIn(soundIdArray)).buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();
                DatabaseHelper.getHelper().getDaoSession().getPlaylistElementDao().queryBuilder().where(PlaylistElementDao.Properties.SoundId.notIn(soundIdArray)).buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();

                // Tidy up playlist
                List<PlaylistElement> playlists = DatabaseHelper.getHelper().getDaoSession().getPlaylistElementDao().queryBuilder().orderAsc(PlaylistElementDao.Properties.SortOrder).list();
                for (int i = 0; i < playlists.size(); i++) {
                    playlists.get(i).setSortOrder(i);
                }
                DatabaseHelper.getHelper().getDaoSession().getPlaylistElementDao().updateInTx(playlists);

                // Set the transaction as successful
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            // Any failure, such as a missing asset, bad JSON or a database error, is rethrown
            // unchecked, so migrate does not record the new app version.
            throw new RuntimeException(e);
        }
    }
}
