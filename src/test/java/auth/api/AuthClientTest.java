/*
 * Checks how AuthClient is built from ClientSettings. It needs sign-in only when both an account
 * and at least one scope are set, and it reports the auth service descriptor with no extra request
 * arguments. It turns a binder into an AuthServiceProxy and reuses a local interface already
 * attached for that descriptor.
 */
package auth.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.SignInOptions;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthClientTest {
    /**
     * Descriptor string that getServiceDescriptor must return and under which the proxy is
     * attached in the binder test.
     */
    private static final String DESCRIPTOR = "com.google.android.gms.auth.api.internal.IAuthService";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * No-op callbacks, because no connection is made: the tests only query the client and call
     * createServiceInterface.
     */
    private final ConnectionCallbacks callbacks = new ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
        }

        @Override
        public void onConnectionSuspended(int cause) {
        }
    };
    private final OnConnectionFailedListener listener = (ConnectionResult result) -> { };

    private AuthClient client(Account account, Set<Scope> scopes) {
        // Only account and scopes vary. The other arguments are an empty map, 0, no view, this
        // app's package and class names, and SignInOptions.zaa.
        final ClientSettings settings = new ClientSettings(account, scopes, Collections.emptyMap(), 0, null,
                context.getPackageName(), context.getClass().getName(), SignInOptions.zaa);
        return new AuthClient(context, Looper.getMainLooper(), settings, null, callbacks, listener);
    }

    @Test
    public void signedInClientNeedsSignInAndWrapsTheAuthServiceBinder() {
        final AuthClient client = client(new Account("user@example.com", "com.google"), Set.of(new Scope("email")));
        assertTrue(client.requiresSignIn());
        assertEquals(DESCRIPTOR, client.getServiceDescriptor());
        assertTrue(client.getGetServiceRequestExtraArgs().isEmpty());

        final Binder binder = new Binder();
        final AuthServiceProxy proxy = (AuthServiceProxy) client.createServiceInterface(binder);
        assertSame(binder, proxy.asBinder());
        // After the proxy is attached as the binder's local interface for the descriptor, a second
        // createServiceInterface must return that instance instead of wrapping again.
        binder.attachInterface(proxy, DESCRIPTOR);
        assertSame(proxy, client.createServiceInterface(binder));
    }

    @Test
    public void withoutAccountOrScopesNoSignInIsNeeded() {
        // Either a missing account or an empty scope set is enough for requiresSignIn to be false.
        assertFalse(client(null, Set.of(new Scope("email"))).requiresSignIn());
        assertFalse(client(new Account("user@example.com", "com.google"), Collections.emptySet()).requiresSignIn());
    }
}
