package auth.api;

import android.os.IBinder;
import android.os.IInterface;

public class BinderProxy implements IInterface {
    private final IBinder binder;

    /**
     * Only the binder is stored; the descriptor is not kept.
     */
    protected BinderProxy(IBinder iBinder, String descriptor) {
        this.binder = iBinder;
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.binder;
    }
}
