// Stand-in for the oss-licenses library's obfuscated zze (not served by any registry): the licence entry that
// zzc creates from a parcel.
package com.google.android.gms.internal.oss_licenses;

import android.os.Parcel;

final class zze {
    zze(Parcel parcel, zzd unused) {
    }
}
