/*
 * Binder service interface with one call, queryRestrictions, which receives a callback binder. The
 * abstract stub registers itself under DESCRIPTOR when constructed. Its onTransact checks the
 * interface token on call codes and answers the interface query with the descriptor. For code 1 it
 * reads a strong binder, converts it through the callback's asInterface and passes it to
 * queryRestrictions. Other codes fall to Binder's default handling.
 */
package zallevio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ZalleVioRestrictionsService extends IInterface
{
    /**
     * Dots replace '$' here as in the callback's descriptor; the stub registers under this name
     * and checks it on each call.
     */
    static final String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportService".replace( '$', '.' );


    /** Local-side IPC implementation stub class. */
    public static abstract class ServiceStub extends Binder
        implements ZalleVioRestrictionsService
    {
        static final int TRANSACTION_queryRestrictions = 1;

        /** Construct the stub and attach it to the interface. */
        public ServiceStub()
        {
            attachInterface( this, DESCRIPTOR );
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact( int code, Parcel data, Parcel reply, int flags )
            throws RemoteException
        {

            final String descriptor = DESCRIPTOR;
            if ( code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION )
            {
                // Call codes must carry this descriptor as interface token;
                // Parcel.enforceInterface throws a SecurityException otherwise.
                data.enforceInterface( descriptor );
            }

            if ( code == INTERFACE_TRANSACTION )
            {
                reply.writeString( descriptor );
                return true;
            }
            switch( code )
            {
                case TRANSACTION_queryRestrictions:
                {

                    ZalleVioRestrictionsCallback callback =
                        ZalleVioRestrictionsCallback.CallbackStub.asInterface( data.readStrongBinder() );

                    // Nothing is written to reply, and a null binder in the parcel reaches
                    // queryRestrictions as a null callback.
                    queryRestrictions( callback );
                    return true;
                }
            }

            return super.onTransact( code, data, reply, flags );
        }
    }

    void queryRestrictions( ZalleVioRestrictionsCallback callback )
        throws RemoteException;

}
