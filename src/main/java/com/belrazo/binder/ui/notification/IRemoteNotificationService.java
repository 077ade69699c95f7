package com.belrazo.binder.ui.notification;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteNotificationService extends IInterface {
    void onServiceConnected(IBinder service)
            throws RemoteException;

    public static abstract class RemoteNotificationStub extends Binder
            implements IRemoteNotificationService {
        static final int TRANSACTION_onServiceConnected = IBinder.FIRST_CALL_TRANSACTION;

        public RemoteNotificationStub() {
            this.attachInterface(this, "com.belrazo.binder.ui.notification.IRemoteNotificationService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.belrazo.binder.ui.notification.IRemoteNotificationService");
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.belrazo.binder.ui.notification.IRemoteNotificationService");
                    return true;
                case TRANSACTION_onServiceConnected:
                    IBinder _arg0 = data.readStrongBinder();
                    this.onServiceConnected(_arg0);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
