package com.google.android.gms.internal.oss_licenses;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class zza implements IInterface {
    private final IBinder zza;
    private final String zzb_2;

    protected zza(IBinder remote, String descriptor) {
        this.zza = remote;
        this.zzb_2 = "com.google.android.gms.oss.licenses.IOSSLicenseService";
    }

    @Override
    public final IBinder asBinder() {
        return zza;
    }

    protected final Parcel zza() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(zzb_2);
        return data;
    }

    protected final Parcel zzb(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            zza.transact(code, data, reply, 0);
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }
}
