/*
 * Declares a one-method Binder interface that sends a Bundle to a service, using the usual stub
 * and proxy pattern. asInterface returns the local implementation when the binder is in the same
 * process and otherwise wraps it in Proxy2, which marshals the call into parcels.
 */
package mcs.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface McsSdkService extends IInterface {

    void sendBundle(Bundle bundle) throws RemoteException;

    public static abstract class McsSdkServiceStub extends Binder implements McsSdkService {
        public static McsSdkService getDefaultImpl() {
            return Proxy2.instance;
        }

        public static McsSdkService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // The descriptor string must match on both sides; when no local interface of this type
            // is found, a proxy is returned.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.mcs.aidl.IMcsSdkService");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof McsSdkService)) {
                return new Proxy2(iBinder);
            }
            return (McsSdkService) queryLocalInterface;
        }

        private static class Proxy2 implements McsSdkService {
            public static McsSdkService instance;
            private IBinder remote;

            Proxy2(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public void sendBundle(Bundle bundle) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.mcs.aidl.IMcsSdkService");
                    // A 1 or 0 flag before the bundle tells the receiver whether a bundle follows,
                    // so null survives the trip.
                    if (bundle != null) {
                        obtain.writeInt(1);
                        bundle.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // Transaction code 1 is sendBundle. If transact returns false and a default
                    // implementation exists, the call goes to it; otherwise readException rethrows
                    // any remote failure.
                    if (!this.remote.transact(1, obtain, obtain2, 0) && McsSdkServiceStub.getDefaultImpl() != null) {
                        McsSdkServiceStub.getDefaultImpl().sendBundle(bundle);
                    } else {
                        obtain2.readException();
                    }
                } finally {
                    // Both parcels return to the pool even when the call throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
