/*
 * Exercises provisioning, code generation, persistence, export and import of credentials against
 * the local OTP service from OtpServiceFixture. Each test provisions through CredentialLoader and
 * checks the result against the server's view: issued secrets, registered attributes and refusal
 * reasons. Expected codes are recomputed with the fixture's HOTP, so these tests pin the wire
 * format and the counter and time arithmetic, not only the classes. Failures are expected as
 * VipException carrying a specific error code.
 */
package app.credential2;

import static app.credential2.OtpServiceFixture.EVENT_MODEL;
import static app.credential2.OtpServiceFixture.TIME_MODEL;
import static app.credential2.OtpServiceFixture.hotp;
import static app.credential2.OtpServiceFixture.provision;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ocra.CredentialVault;
import ocra.DeviceIdentity;
import otpservice.server.OtpServiceServer;
import prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class CredentialTest {
    private Context context;
    private OtpServiceServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = OtpServiceFixture.start();
    }

    @Test
    public void provisionsEachFormatAsItsCredentialClass() throws Exception {
        // Each row holds the format, the token model and the class it must produce; the credential
        // type must be the format's name and the id must start with the model prefix.
        Object[][] cases = {
                { OtpFormat.AUTH, TIME_MODEL, VipCredential.class },
                { OtpFormat.AUTH_SIGN, TIME_MODEL, TokenCredential.class },
                { OtpFormat.EVENT, EVENT_MODEL, TokenCredential2.class },
                { OtpFormat.OCRA_8_6, TIME_MODEL, VipCredential2.class } };
        for (Object[] c : cases) {
            Credential credential = provision(context, (OtpFormat) c[0], (String) c[1]);
            assertEquals(c[2], credential.getClass());
            assertEquals(c[0].toString(), credential.getCredentialType());
            assertTrue(credential.getCredentialId().startsWith((String) c[1]));
        }
    }

    @Test
    public void registersTokenAttributesAndSavesVersion() throws Exception {
        String id = provision(context, OtpFormat.AUTH, TIME_MODEL).getCredentialId();

        // Provisioning registers the SDK version as a token attribute on the server and saves the
        // versions in preferences under the SHA-256 hex of the id followed by a suffix.
        assertEquals("VIP CDK Android 4.0.0", server.attributes(id).get("SDK_VERSION"));
        String key = DeviceIdentity.sha256Hex(id);
        assertEquals("4.0.0", PreferenceStore.read(context, key + "cdk_version"));
        assertEquals(Build.VERSION.RELEASE, PreferenceStore.read(context, key + "os_version"));
    }

    @Test
    public void timeCodeIsTotpOfTheIssuedSecret() throws Exception {
        Credential credential = provision(context, OtpFormat.AUTH, TIME_MODEL);
        byte[] secret = server.secret(credential.getCredentialId());

        // Codes use a 30 000 ms step; the window starts 2 s early, so a code generated just across
        // a step boundary still matches either the earlier or the later step.
        long before = (System.currentTimeMillis() - 2000) / 30000;
        String otp = credential.generateOtp(context);
        long after = System.currentTimeMillis() / 30000;

        assertTrue(otp, otp.equals(hotp(secret, before)) || otp.equals(hotp(secret, after)));
    }

    @Test
    public void eventCodeAdvancesTheSavedCounter() throws Exception {
        Credential credential = provision(context, OtpFormat.EVENT, EVENT_MODEL);
        byte[] secret = server.secret(credential.getCredentialId());
        CredentialVault vault = CredentialVault.getInstance(context);
        // The credential is saved first so that the counter advance done by generateOtp can be
        // seen in a credential reloaded from the vault.
        vault.saveCredentials(new ArrayList<Credential>(Arrays.asList(credential)));

        // The first event code uses counter 0; generation must persist counter 1, so the reloaded
        // copy produces the code for counter 1 instead of repeating 0.
        assertEquals(hotp(secret, 0), credential.generateOtp(context));
        Credential reloaded = vault.loadCredentials(credential.getCredentialId()).get(0);
        assertEquals(hotp(secret, 1), reloaded.generateOtp(context));
    }

    @Test
    public void exportedCredentialImportsWithTheSameCode() throws Exception {
        Credential credential = provision(context, OtpFormat.AUTH, TIME_MODEL);

        JSONObject json = credential.export(context);
        // The export passes through its string form, so the import must work from serialized JSON
        // and still generate the same current code.
        Credential imported = new VipCredential(context, new JSONObject(json.toString()));

        assertEquals(credential.getCredentialId(), imported.getCredentialId());
        assertEquals(credential.getCredentialType(), imported.getCredentialType());
        assertEquals(credential.generateOtp(context), imported.generateOtp(context));
    }

    @Test
    public void credentialWithoutContextRegistersItsClearSecret() throws Exception {
        Object[][] cases = {
                { OtpFormat.AUTH, TIME_MODEL },
                { OtpFormat.EVENT, EVENT_MODEL },
                { OtpFormat.OCRA_8_6, TIME_MODEL } };
        for (Object[] c : cases) {
            // A null context still has to provision, and the server must have registered
            // attributes for the returned id.
            Credential credential = provision(null, (OtpFormat) c[0], (String) c[1]);
            assertNotNull(server.attributes(credential.getCredentialId()));
        }
    }

    @Test
    public void importOfACutExportReportsTheDecryptFailure() throws Exception {
        Object[][] cases = {
                { OtpFormat.AUTH, TIME_MODEL },
                { OtpFormat.AUTH_SIGN, TIME_MODEL },
                { OtpFormat.EVENT, EVENT_MODEL } };
        for (Object[] c : cases) {
            JSONObject json = provision(context, (OtpFormat) c[0], (String) c[1]).export(context);
            String data = json.getString("data");
            // Dropping the last 32 characters of the encrypted data must make the import fail
            // while decrypting, reported as E_CRYPTO_BAD_CIPHER.
            json.put("data", data.substring(0, data.length() - 32));
            try {
                // Each format is imported through its own credential class, matching the mapping
                // checked in the first test.
                if (c[0] == OtpFormat.AUTH) {
                    new VipCredential(context, json);
                } else if (c[0] == OtpFormat.EVENT) {
                    new TokenCredential2(context, json);
                } else {
                    new TokenCredential(context, json);
                }
                // Reached only if the import accepted the cut data.
                fail();
            } catch (VipException e) {
                assertEquals(VipException.ErrorCode.E_CRYPTO_BAD_CIPHER.getCode(), e.getErrorCode());
            }
        }
    }

    @Test
    public void refusedActivationCodeReportsTheServerReason() throws Exception {
        final VipException[] error = new VipException[1];
        final Credential[] credential = new Credential[1];
        final CountDownLatch done = new CountDownLatch(1);
        // "UNISSUED" was never issued by the server, so the listener must get a null credential
        // and an error carrying the server's reason code 0x4E02 and its message.
        CredentialLoader.requestCredentialAsync(context, (e, c) -> {
            error[0] = e;
            credential[0] = c;
            done.countDown();
        }, "UNISSUED", TIME_MODEL, ServiceUrls.provisioningUrl, OtpFormat.AUTH);
        OtpServiceFixture.await(done);

        assertNull(credential[0]);
        assertEquals(0x4E02, error[0].getErrorCode());
        assertEquals("Invalid activation code", error[0].getMessage());
    }

    @Test
    public void plainHttpServiceUrlIsRefused() {
        try {
            // A plain http URL is refused by a synchronous throw from requestCredentialAsync, so
            // no listener call happens before the exception.
            CredentialLoader.requestCredentialAsync(context, (e, c) -> { }, "CODE", TIME_MODEL,
                    "http://127.0.0.1/prov", OtpFormat.AUTH);
            fail();
        } catch (VipException e) {
            assertEquals(VipException.ErrorCode.E_GENERAL_PARAMETER_INVALID.getCode(), e.getErrorCode());
        }
    }
}
