// Stand-in for the oss-licenses library's obfuscated zze (not served by any registry): the licence entry that
// zzc (first commit) creates from a parcel; it holds just the licence name read from it.
package com.google.android.gms.internal.oss_licenses;

import android.os.Parcel;

final class zze {
    final String name;

    zze(Parcel parcel, zzd unused) {
        name = parcel.readString();
    }
}
