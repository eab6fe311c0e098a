/*
 * Thin static wrappers over the FirebaseCrashlytics singleton that record non-fatal exceptions and
 * set custom keys attached to later crash reports. The key setters mirror Crashlytics' typed
 * setCustomKey overloads. trackCustomKeys stores the installed Google Play services APK version as
 * a string key.
 */
package cat.playful.sounds.utils;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsUtils {

    public static void logException (Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    public static void setBool (String key, boolean value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setLong (String key, long value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setString (String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void trackCustomKeys (Context context) {
        setString("play_services_version", String.valueOf(GoogleApiAvailability.getInstance().getApkVersion(context)));
    }
}
