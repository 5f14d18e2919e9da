package auth.api;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.common.api.internal.k_2;

public final class AuthClient extends com.google.android.gms.common.internal.e_2 {
    private final Bundle extras;

    public AuthClient(Context context, Looper looper, com.google.android.gms.common.internal.c_2 settings, c7.c_2 options,
            com.google.android.gms.common.api.internal.e_2 callbacks, k_2 listener) {
        super(context, looper, 16, settings, callbacks, listener);
        // A null options object yields an empty Bundle, so z() never returns null.
        this.extras = options == null ? new Bundle() : options.a();
    }

    @Override
    public final boolean o() {
        com.google.android.gms.common.internal.c_2 settings = h0();
        // True only when settings.b() is non-empty and e(c7.b_2.a) returns a non-empty collection.
        return !TextUtils.isEmpty(settings.b()) && !settings.e(c7.b_2.a).isEmpty();
    }

    @Override
    protected final IInterface r(IBinder iBinder) {
        IInterface queryLocalInterface;
        if (iBinder == null) {
            return null;
        }
        // Reuses a local interface when it is already an AuthServiceProxy; any other binder is
        // wrapped in a new proxy.
        queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
        return queryLocalInterface instanceof AuthServiceProxy ? (AuthServiceProxy) queryLocalInterface : new AuthServiceProxy(iBinder);
    }

    @Override
    protected final String D() {
        // Must match the name passed to queryLocalInterface in r(), or the local lookup never
        // matches.
        return "com.google.android.gms.auth.api.internal.IAuthService";
    }

    @Override
    protected final String E() {
        return "com.google.android.gms.auth.service.START";
    }

    @Override
    public final boolean Q() {
        return true;
    }

    @Override
    public final int l() {
        return 12451000;
    }

    @Override
    protected final Bundle z() {
        return this.extras;
    }
}
