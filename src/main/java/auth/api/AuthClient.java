/*
 * Connects to the Google Play services auth service as a GmsClient. It supplies the bind action
 * and the service descriptor, turns the returned binder into an interface, and adds the option
 * extras to the service request. createServiceInterface reuses a same-process implementation when
 * the binder's local lookup returns an AuthServiceProxy, and otherwise wraps the binder in a new
 * proxy. Sign-in is required only when the client settings carry both an account and applicable
 * scopes.
 */
package auth.api;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.auth.api.AuthProxy;
import com.google.android.gms.auth.api.AuthProxyOptions;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class AuthClient extends GmsClient<IInterface> {
    private final Bundle extras;

    public AuthClient(Context context, Looper looper, ClientSettings settings, AuthProxyOptions options,
            ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
        super(context, looper, 16, settings, callbacks, listener);
        // A null options object yields an empty Bundle, so getGetServiceRequestExtraArgs() never returns null.
        this.extras = options == null ? new Bundle() : options.zza();
    }

    @Override
    public final boolean requiresSignIn() {
        ClientSettings settings = getClientSettings();
        // True only when the account name is non-empty and the scopes applicable to AuthProxy.API are not empty.
        return !TextUtils.isEmpty(settings.getAccountName()) && !settings.getApplicableScopes(AuthProxy.API).isEmpty();
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // A null binder gives a null interface instead of a proxy wrapped around nothing.
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
        // queryLocalInterface returns an object only when the service lives in the same process;
        // for a remote binder it gives null, so the binder is wrapped in a new AuthServiceProxy.
        return queryLocalInterface instanceof AuthServiceProxy ? queryLocalInterface : new AuthServiceProxy(iBinder);
    }

    @Override
    protected final String getServiceDescriptor() {
        // Must match the name passed to queryLocalInterface in createServiceInterface(), or the local lookup never
        // matches.
        return "com.google.android.gms.auth.api.internal.IAuthService";
    }

    @Override
    protected final String getStartServiceAction() {
        // GmsClient uses this action to find and bind the service that answers with the binder
        // handled above.
        return "com.google.android.gms.auth.service.START";
    }

    @Override
    public final boolean usesClientTelemetry() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 12451000;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        return this.extras;
    }
}
