package remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Interface of the remote messaging service the application binds to. The application only keeps
 * the connection; no call goes through it.
 */
public interface IRemoteService extends IInterface {

    abstract class Stub extends Binder implements IRemoteService {
        private static final String DESCRIPTOR = "remote.IRemoteService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the service runs in this process, otherwise a proxy holding the
         * remote binder.
         */
        public static IRemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRemoteService) {
                return (IRemoteService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IRemoteService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
