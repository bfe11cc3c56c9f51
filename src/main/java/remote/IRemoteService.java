package remote;

import android.os.IBinder;
import android.os.IInterface;

import overlay.BinderStub;

/**
 * Interface of the remote messaging service the application binds to. The application only keeps
 * the connection; no call goes through it.
 */
public interface IRemoteService extends IInterface {

    abstract class Stub extends BinderStub implements IRemoteService {
        private static final String DESCRIPTOR = "remote.IRemoteService";

        public Stub() {
            super(DESCRIPTOR);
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

        private static class Proxy extends BinderStub.Proxy implements IRemoteService {
            Proxy(IBinder remote) {
                super(remote);
            }
        }
    }
}
