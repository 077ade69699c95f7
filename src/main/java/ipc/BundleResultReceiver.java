/*
 * Passes a result code and Bundle back across processes as a Parcelable. An instance built with a
 * Handler is local: notifyResult calls onResult directly, or posts it to that handler. Writing it
 * to a Parcel lazily creates a ResultStub binder. The copy read back from that Parcel holds a
 * proxy, and its notifyResult sends through the binder, so the originating object's onResult runs,
 * posted to its handler when one was given. Subclasses override onResult to receive results.
 */
package ipc;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * A class to receive a bundle result sent back from a remote component or to deliver the result
 * to a handler
 */
@SuppressLint("BanParcelableUsage")
public class BundleResultReceiver implements Parcelable {
    /**
     * On the local side, the stub created by the first writeToParcel and reused for later writes;
     * on the remote side, the proxy read from the parcel.
     */
    ResultBinder remote;
    final Handler handler;
    /**
     * True only for the Handler constructor; notifyResult uses it to choose local delivery over
     * sending through remote.
     */
    final boolean isLocal;

    class ResultStub extends ResultBinder.Stub {
        @Override
        public void send(int resultCode, Bundle resultData) {
            if (handler != null) {
                handler.post(new ResultRunnable(resultCode, resultData));
            } else {
                onResult(resultCode, resultData);
            }
        }
    }

    public BundleResultReceiver(Handler handler) {
        this.isLocal = true;
        this.handler = handler;
    }

    BundleResultReceiver(Parcel source) {
        this.isLocal = false;
        this.handler = null;
        remote = ResultBinder.Stub.asInterface(source.readStrongBinder());
    }

    protected void onResult(int resultCode, Bundle resultData) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void notifyResult(int rvt, Bundle result) {
        if (isLocal) {
            if (handler != null) {
                handler.post(new ResultRunnable(rvt, result));
            } else {
                onResult(rvt, result);
            }
            return;
        }

        // A remote copy with no binder drops the result, and a RemoteException from send is
        // swallowed, so notifyResult never throws it to the caller.
        if (remote != null) {
            try {
                remote.send(rvt, result);
            } catch (RemoteException e) {
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Synchronized so that concurrent writes create a single stub and every parcel carries the
        // same binder.
        synchronized (this) {
            if (remote == null) {
                remote = new ResultStub();
            }
            dest.writeStrongBinder(remote.asBinder());
        }
    }

    public static final Creator<BundleResultReceiver> CREATOR = new Creator<BundleResultReceiver>() {
        @Override
        public BundleResultReceiver createFromParcel(Parcel in) {
            return new BundleResultReceiver(in);
        }
        @Override
        public BundleResultReceiver[] newArray(int size) {
            return new BundleResultReceiver[size];
        }
    };

    /**
     * Carries one result onto the handler's thread, where onResult runs with the captured code and
     * data.
     */
    final class ResultRunnable implements Runnable {
        final int code;
        final Bundle data;
        ResultRunnable(int resultCode, Bundle resultData) {
            code = resultCode;
            data = resultData;
        }
        @Override
        public void run() {
            onResult(code, data);
        }
    }
}
