/*
 * Wraps an IBinder with the auth service's interface descriptor; only this package can create one.
 */
package auth.api;

import android.os.IBinder;

/**
 * The auth service's binder, as AuthClient hands it to its callers.
 */
public final class AuthServiceProxy extends BinderProxy {
    AuthServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.auth.api.internal.IAuthService");
    }
}
