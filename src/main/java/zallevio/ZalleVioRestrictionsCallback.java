/*
 * Binder interface for a restrictions callback, whose stub offers asInterface to turn an IBinder
 * into this type. A null binder gives null. A local object registered under DESCRIPTOR that
 * implements this type is returned as is. Any other binder is wrapped in a proxy.
 */
package zallevio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ZalleVioRestrictionsCallback extends IInterface
{

    /** Local-side IPC implementation stub class. */
    public static abstract class CallbackStub extends Binder implements
        ZalleVioRestrictionsCallback
    {

        /**
         * Holds the binder it wraps and returns it from asBinder; it adds no other calls.
         */
        private static class CallbackProxy implements ZalleVioRestrictionsCallback
        {
            private IBinder binder;

            CallbackProxy( IBinder binder )
            {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder()
            {
                return binder;
            }

        }

        /** Cast an IBinder object into an androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportCallback interface,
         * generating a proxy if needed.
         */
        public static ZalleVioRestrictionsCallback asInterface( IBinder binder )
        {
            if ( ( binder == null ) )
            {
                return null;
            }
            // The lookup succeeds only for an object attached in this process under the same
            // descriptor; remote binders return null and fall through to the proxy.
            IInterface iin = binder.queryLocalInterface( DESCRIPTOR );
            if ( ( iin != null ) && ( iin instanceof ZalleVioRestrictionsCallback ) )
            {
                return ( (ZalleVioRestrictionsCallback) iin );
            }
            return new ZalleVioRestrictionsCallback.CallbackStub.CallbackProxy( binder );
        }
    }

    /**
     * Built by replacing each '$' with '.', giving the dotted name that asInterface passes to
     * queryLocalInterface.
     */
    static final String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportCallback".replace( '$', '.' );
}
