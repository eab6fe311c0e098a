package cat.playful.sounds.database;

import android.content.Context;

import cat.playful.sounds.database.dao.DaoMaster;
import cat.playful.sounds.database.dao.DaoSession;

import org.greenrobot.greendao.database.Database;

/**
 * Holds the one greenDAO session of the app. init must run before getHelper, which returns null
 * until then.
 */
public class DatabaseHelper {
    /**
     * Name of the app's SQLite database.
     */
    private static final String DATABASE_NAME = "sounds-db";

    /**
     * The helper of the running application.
     */
    private static DatabaseHelper instance;

    /**
     * greenDAO session over the database.
     */
    private final DaoSession daoSession;

    private DatabaseHelper(Context context) {
        DaoMaster.OpenHelper openHelper = new DaoMaster.OpenHelper(context, DATABASE_NAME) {
            @Override
            public void onUpgrade(Database db, int oldVersion, int newVersion) {
                // Keep the stored sounds and playlist: only the tables that are missing are created
                DaoMaster.createAllTables(db, true);
            }
        };
        // getWritableDb opens the file here, on the calling thread, and runs the table creation or
        // onUpgrade before the session exists.
        daoSession = new DaoMaster(openHelper.getWritableDb()).newSession();
    }

    /**
     * Opens the database of the application; called once at its start.
     */
    public static void init(Context context) {
        // A second init replaces the helper with a new session. Callers still holding the old
        // session keep using it.
        instance = new DatabaseHelper(context);
    }

    /**
     * @return The helper of the running application.
     */
    public static DatabaseHelper getHelper() {
        return instance;
    }

    /**
     * @return The greenDAO session.
     */
    public DaoSession getDaoSession() {
        return daoSession;
    }
}
