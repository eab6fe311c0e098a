// Stand-in for Firebase Performance Monitoring (not served by any registry): it keeps the collection switch.
package com.google.firebase.perf;

import android.util.Log;

public final class FirebasePerformance {
    private static final FirebasePerformance instance = new FirebasePerformance();

    private volatile boolean collectionEnabled = true;

    private FirebasePerformance() {
    }

    public static FirebasePerformance getInstance() {
        return instance;
    }

    public void setPerformanceCollectionEnabled(boolean enabled) {
        // The value is stored, but nothing here reads it.
        collectionEnabled = enabled;
        Log.d("FirebasePerformance", "setPerformanceCollectionEnabled " + enabled);
    }
}
