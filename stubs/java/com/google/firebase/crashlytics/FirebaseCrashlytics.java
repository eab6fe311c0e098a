// Stand-in for Firebase Crashlytics (not served by any registry): it logs what it is given and keeps the
// collection switch.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Unlike Crashlytics, which uploads recorded exceptions and custom keys, this stub only logs them,
 * collection on or off.
 */
public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private volatile boolean collectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recordException" + (collectionEnabled ? "" : " (collection disabled)"), throwable);
    }

    public void setCustomKey(String key, boolean value) {
        Log.d(TAG, "setCustomKey " + key + "=" + value);
    }

    public void setCustomKey(String key, long value) {
        Log.d(TAG, "setCustomKey " + key + "=" + value);
    }

    public void setCustomKey(String key, String value) {
        Log.d(TAG, "setCustomKey " + key + "=" + value);
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.d(TAG, "setCrashlyticsCollectionEnabled " + enabled);
    }
}
