/*
 * Generic Binder stub base: it registers under the descriptor given to the constructor, screens
 * each incoming transaction in onTransact, and delegates decoding to the subclass's zaa.
 */
package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class zab extends Binder implements IInterface {
    protected zab(String iname) {
        attachInterface(this, iname);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes up to 0xFFFFFF are user calls whose token must match the descriptor, or
        // enforceInterface throws; higher system codes go to the base Binder first.
        if (code > 16777215) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }

        return zaa(code, data, reply, flags);
    }

    protected abstract boolean zaa(int code, Parcel data, Parcel reply, int flags);
}
