// Stand-in for Google Mobile Ads' MobileAds (not served by any registry): initialising does nothing here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    private MobileAds() {
    }

    /** Initialises the (absent) ads SDK. */
    public static void initialize(Context context) {
        Log.d("MobileAds", "initialize");
    }
}
