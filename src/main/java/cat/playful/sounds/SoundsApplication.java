/*
 * Keeps the running Application in a static field and, on creation, sets up the crash screen, then
 * the database and its migration, then the crash-report keys.
 */
package cat.playful.sounds;

import android.app.Application;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;
import cat.playful.sounds.database.DatabaseHelper;
import cat.playful.sounds.ui.activities.ErrorActivity;
import cat.playful.sounds.ui.activities.MainActivity;
import cat.playful.sounds.utils.CrashlyticsUtils;
import cat.playful.sounds.utils.MigrationUtils;

public class SoundsApplication extends Application {
    /**
     * The running application.
     */
    private static SoundsApplication instance;

    /**
     * @return The running application.
     */
    public static SoundsApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because getInstance() returns null until here, and the player and the sound
        // filter use it as their Context.
        instance = this;

        // Crash screen
        CaocConfig.Builder.create()
                .errorActivity(ErrorActivity.class)
                .restartActivity(MainActivity.class)
                .apply();
        // The config is applied first, so on an uncaught crash the handler opens ErrorActivity,
        // and restarting from there opens MainActivity.
        CustomActivityOnCrash.install(this);

        // Database and bundled sounds
        DatabaseHelper.init(this);
        MigrationUtils.migrate();

        CrashlyticsUtils.trackCustomKeys(this);
    }
}
