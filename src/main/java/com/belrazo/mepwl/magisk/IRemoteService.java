/*
 * Defines a Binder interface with three int queries, plus the stub and proxy that carry them
 * across processes. A caller gets an IRemoteService from asInterface, which returns the local stub
 * object when it lives in the same process and otherwise wraps the IBinder in a proxy. Each proxy
 * call writes the interface token, sends a fixed transaction code (1 state, 2 pid, 3 version) and
 * reads the reply. On the other side, onTransact checks the token, calls the matching abstract
 * method and writes the result in the same order.
 */
package com.belrazo.mepwl.magisk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteService extends IInterface {
    int getPid() throws RemoteException;
    int getVersion() throws RemoteException;
    int getState() throws RemoteException;

    /**
     * A concrete subclass supplies the three getters, and onTransact maps incoming codes to them.
     */
    abstract class RemoteServiceStub extends Binder implements IRemoteService {

        /**
         * Each method here marshals one call and blocks for the reply, because flags is 0 rather
         * than one-way.
         */
        private static class RemoteServiceProxy implements IRemoteService {
            private IBinder remote;

            RemoteServiceProxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public int getPid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrazo.mepwl.magisk.IRemoteService");
                    // Code 2 must match case 2 in onTransact, and the token written above is what
                    // enforceInterface checks there.
                    remote.transact(2, data, reply, 0);
                    // readException must come before readInt, mirroring writeNoException then
                    // writeInt on the stub side; it rethrows any exception the remote side
                    // reported.
                    reply.readException();
                    int res = reply.readInt();
                    return res;
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrazo.mepwl.magisk.IRemoteService");
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                    int res = reply.readInt();
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrazo.mepwl.magisk.IRemoteService");
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                    int res = reply.readInt();
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public RemoteServiceStub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object
            // for same-process callers.
            attachInterface(this, "com.belrazo.mepwl.magisk.IRemoteService");
        }

        /**
         * A null binder yields null. A binder owned by this process returns the stub itself, so
         * calls skip marshaling. Any other binder gets a new proxy.
         */
        public static IRemoteService asInterface(IBinder obj) {
            if(obj == null)
                return null;
            IInterface iface = obj.queryLocalInterface("com.belrazo.mepwl.magisk.IRemoteService");
            if(iface != null && (iface instanceof IRemoteService))
                return (IRemoteService)iface;
            else
                return new RemoteServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry an interface token. INTERFACE_TRANSACTION lies outside
            // this range, so it is answered without a token check.
            if(code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.belrazo.mepwl.magisk.IRemoteService");
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.belrazo.mepwl.magisk.IRemoteService");
                    return true;
                }
                case 2: {
                    int pid = getPid();
                    reply.writeNoException();
                    reply.writeInt(pid);
                    return true;
                }
                case 3: {
                    int version = getVersion();
                    reply.writeNoException();
                    reply.writeInt(version);
                    return true;
                }
                case 1: {
                    int state = getState();
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                }
                default: {
                    // Codes not handled above go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}
