package overlay;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface of the overlay helper service that the application binds to: it takes the launcher
 * intent to restore and reports the activity on top, as an intent URI.
 */
public interface IOverlayService extends IInterface {

    void setLauncherIntent(String intentUri) throws RemoteException;

    String getTopActivity() throws RemoteException;

    /**
     * Binder side of the interface. asInterface returns the local object when the service runs in
     * this process, and a proxy that forwards the calls through the binder otherwise.
     */
    abstract class Stub extends BinderStub implements IOverlayService {
        private static final String DESCRIPTOR = "overlay.IOverlayService";
        static final int TRANSACTION_setLauncherIntent = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getTopActivity = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            super(DESCRIPTOR);
        }

        public static IOverlayService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IOverlayService) {
                return (IOverlayService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setLauncherIntent:
                    data.enforceInterface(DESCRIPTOR);
                    setLauncherIntent(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getTopActivity:
                    data.enforceInterface(DESCRIPTOR);
                    String result = getTopActivity();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy extends BinderStub.Proxy implements IOverlayService {
            Proxy(IBinder remote) {
                super(remote);
            }

            @Override
            public void setLauncherIntent(String intentUri) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(intentUri);
                    remote.transact(TRANSACTION_setLauncherIntent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getTopActivity() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getTopActivity, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
