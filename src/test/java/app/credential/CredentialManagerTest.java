/*
 * Drives the CredentialManager singleton through a React Native Promise against the local OTP
 * service. Each test starts the shared fixture server and installs the vault provider before any
 * call. The first test provisions a credential end to end and checks that its code matches the
 * server's secret. The second test checks that a blank activation code is rejected.
 */
package app.credential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.credential2.Credential;
import app.credential2.OtpServiceFixture;
import otpservice.server.OtpServiceServer;
import prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class CredentialManagerTest {
    private Context context;
    private OtpServiceServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = OtpServiceFixture.start();
        // The singleton needs its vault provider before createCredential or getCredential can
        // reach stored credentials, so this runs before every test.
        VaultProviderKt.installVaultProvider(CredentialManager.INSTANCE, context);
    }

    @Test
    public void createdCredentialIsFoundForTheSavedUser() throws Exception {
        // The saved user is stored in lower case, while the lookup below uses "Alice", so the test
        // expects the username match to ignore case.
        new PreferenceStore(context).setValue("PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME", "alice");
        RecordingPromise promise = new RecordingPromise();

        CredentialManager.INSTANCE.createCredential(server.issueActivationCode(), OtpServiceFixture.EVENT_MODEL, promise);
        // Creation finishes asynchronously; await pumps the main looper until resolve or reject
        // opens the latch, or 30 s pass.
        OtpServiceFixture.await(promise.done);

        assertNull(promise.code);
        Credential credential = CredentialManager.INSTANCE.getCredential("Alice");
        assertEquals(promise.value, credential.getCredentialId());
        // A fresh event credential's first security code must equal HOTP of the issued secret at
        // counter 0.
        assertEquals(OtpServiceFixture.hotp(server.secret(credential.getCredentialId()), 0),
                CredentialManager.INSTANCE.getSecurityCode(credential));
    }

    @Test
    public void blankActivationCodeRejectsThePromise() throws Exception {
        RecordingPromise promise = new RecordingPromise();

        // The result is read with no await, so the rejection must reach the promise before
        // createCredential returns.
        CredentialManager.INSTANCE.createCredential("", OtpServiceFixture.EVENT_MODEL, promise);

        assertEquals("EITHER_ACTIVATION_CODE_OR_TOKEN_PREFIX_ARE_BLANK_WHICH_ARE_MANDATORY_FOR_CREATING_CREDENTIAL",
                promise.code);
    }

    /**
     * Records the resolved value or the reject code and opens the latch once either arrives; a
     * null code after completion means success.
     */
    private static final class RecordingPromise implements Promise {
        final CountDownLatch done = new CountDownLatch(1);
        Object value;
        String code;

        @Override
        public void resolve(Object v) {
            value = v;
            done.countDown();
        }

        @Override
        public void reject(String c, String message) {
            code = c;
            done.countDown();
        }

        @Override
        public void reject(String c, Throwable throwable) {
            // Every reject overload funnels into the two-argument form, so the code is recorded
            // and the latch opened whichever overload the manager calls.
            reject(c, (String) null);
        }

        @Override
        public void reject(String c, String message, Throwable throwable) {
            reject(c, message);
        }
    }
}
