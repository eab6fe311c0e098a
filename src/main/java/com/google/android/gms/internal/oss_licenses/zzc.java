/*
 * Parcelable creator that rebuilds zze objects from a parcel and allocates zze arrays of the
 * requested size.
 */
package com.google.android.gms.internal.oss_licenses;

import android.os.Parcel;
import android.os.Parcelable;

final class zzc implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new zze(parcel, null);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zze[size];
    }
}
