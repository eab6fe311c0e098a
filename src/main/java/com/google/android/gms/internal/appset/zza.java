/*
 * Base for a Binder client proxy whose calls return nothing. zza builds a parcel headed by the
 * interface token, and the subclass appends arguments. zzb then sends it synchronously and only
 * checks the reply for an exception the remote side wrote.
 */
package com.google.android.gms.internal.appset;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class zza implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected zza(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = "com.google.android.gms.appset.internal.IAppSetService";
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    protected final Parcel zza() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Both parcels are recycled whether or not the call succeeds, so the caller must not touch
     * data afterwards. Any failure, including a checked RemoteException from transact, is rethrown
     * unchanged through sneakyThrow, so no throws clause is needed.
     */
    protected final void zzb(int code, Parcel data) {
        try {
            Parcel reply = Parcel.obtain();
            try {
                // The transaction code is always 1, whatever code is passed.
                remote.transact(1, data, reply, 0);
                reply.readException();
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
