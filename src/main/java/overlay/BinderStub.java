package overlay;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Common part of the binder interfaces the application binds to. The stub registers itself under
 * its descriptor, so that queryLocalInterface finds it when the service runs in this process; the
 * proxy holds the remote binder otherwise.
 */
public abstract class BinderStub extends Binder implements IInterface {

    protected BinderStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public abstract static class Proxy implements IInterface {
        protected final IBinder remote;

        protected Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }
    }
}
