/*
 * Unpacks a list from a Parcel, resolving any Parcelable elements through the loader that loaded
 * this class.
 */
package com.google.android.gms.internal.oss_licenses;

import android.os.Parcel;

import java.util.ArrayList;

public abstract class zzb {
    private static final ClassLoader classLoader = zzb.class.getClassLoader();

    public static ArrayList zza(Parcel parcel) {
        return parcel.readArrayList(classLoader);
    }
}
