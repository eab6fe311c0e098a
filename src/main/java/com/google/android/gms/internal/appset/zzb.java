/*
 * Binder stub base for incoming calls: onTransact screens each transaction by code and interface
 * token, then passes it to the subclass's zza to decode.
 */
package com.google.android.gms.internal.appset;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class zzb extends Binder implements IInterface {
    protected zzb(String iname) {
        // The descriptor is fixed here whatever is passed in, and it is what the token check in
        // onTransact compares against.
        attachInterface(this, "com.google.android.gms.appset.internal.IAppSetIdCallback");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes past 0xFFFFFF are system transactions; any the base Binder does not handle reach
        // zza without a token check.
        if (code > 16777215) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(this.getInterfaceDescriptor());
        }

        return this.zza(code, data, reply, flags);
    }

    protected abstract boolean zza(int code, Parcel data, Parcel reply, int flags);
}
