// Stand-in for Google Mobile Ads' LoadAdError (not served by any registry): the error of a failed ad load.
package com.google.android.gms.ads;

public final class LoadAdError {
    LoadAdError() {
    }
}
