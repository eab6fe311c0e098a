/*
 * Wraps the app-wide default SharedPreferences, reached through the application singleton, behind
 * static typed getters and setters keyed by the constants declared here. Every write or removal
 * applies the edit asynchronously and then tells BackupManager that data changed, so the backup
 * service can pick up the new values. Reads return the supplied default when the key is absent.
 */
package cat.playful.sounds.utils;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cat.playful.sounds.SoundsApplication;

public class SharedPreferencesUtils {
    // Data version
    public static final String PREFERENCE_DATA_VERSION = "last_preference_version";

    // The version code of the app on its last run
    public static final String PREFERENCE_LAST_RUN_APP_VERSION = "last_run_app_version";

    // Whether the app has run once
    public static final String PREFERENCE_HAS_RUN_ONCE = "has_run_once";

    // Last selected tab on the sound list
    public static final String LAST_MAIN_TAB = "last_tab";

    public static final String TAB_FAVORITES = "favorites";
    public static final String TAB_ALL_SOUNDS = "all_sounds";

    // Whether to show sounds as a list
    public static final String PREFERENCE_SHOW_AS_LIST = "show_as_list";

    // Do not show color buttons
    public static final String PREFERENCE_HIDE_IMAGES = "hide_images";

    // Set volume to maximum on start
    public static final String PREFERENCE_MAX_VOLUME_ON_START = "max_volume_on_start";

    // Whether the user is premium
    public static final String IS_PREMIUM = "is_premium";

    /**
     * The context is resolved on every call, so this utility keeps no reference of its own but
     * depends on the application instance already existing.
     */
    private static Context getContext() {
        return SoundsApplication.getInstance();
    }

    /** Get functions */

    public static boolean getBoolean(String key, boolean defValue) {
        // The default preferences are fetched again on each call rather than cached; getBoolean
        // throws ClassCastException if the key holds a value of another type.
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(key, defValue);
    }


    /** Set and remove functions */

    public static void remove(String key) {
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit()
                .remove(key)
                .apply();
        // Backup is requested even when the key was absent, since remove does not report whether
        // anything changed.
        scheduleBackup();
    }

    public static void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit();
        editor.putBoolean(key, value);
        // apply updates the in-memory map at once and writes to disk in the background, so a later
        // get sees the value, but a process crash before the write can lose it.
        editor.apply();
        scheduleBackup();
    }

    public static void setInt(String key, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit();
        editor.putInt(key, value);
        editor.apply();
        scheduleBackup();
    }

    public static void setString(String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit();
        editor.putString(key, value);
        editor.apply();
        scheduleBackup();
    }

    /**
     * Creates a fresh BackupManager per call; dataChanged only marks the package as needing
     * backup, and the backup itself runs later when the system chooses.
     */
    public static void scheduleBackup() {
        (new BackupManager(getContext())).dataChanged();
    }

}
