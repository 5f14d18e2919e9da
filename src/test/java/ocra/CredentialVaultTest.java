/*
 * Exercises the CredentialVault singleton: saving, loading by id or all (null), removing by id or
 * "ALL", the limit of twenty, replacing a stored id saved under another type, and migrating a
 * legacy "store" file. It also round-trips CipherService encryption. Credentials come from
 * OtpServiceFixture.provision, and failures are checked through the numeric code inside
 * VipException using expectCode.
 */
package ocra;

import static app.credential2.OtpServiceFixture.hotp;
import static app.credential2.OtpServiceFixture.provision;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;

import app.credential2.Credential;
import app.credential2.OtpFormat;
import app.credential2.OtpServiceFixture;
import app.credential2.VipCredential;
import app.credential2.VipException;
import app.otp.xml.SharedSecretRecord;

@RunWith(RobolectricTestRunner.class)
public class CredentialVaultTest {
    private Context context;
    private CredentialVault vault;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        vault = CredentialVault.getInstance(context);
    }

    @Test
    public void savesLoadsAndRemovesCredentials() throws Exception {
        Credential time = provision(context, OtpFormat.AUTH, OtpServiceFixture.TIME_MODEL);
        Credential event = provision(context, OtpFormat.EVENT, OtpServiceFixture.EVENT_MODEL);
        assertTrue(vault.saveCredentials(new ArrayList<Credential>(Arrays.asList(time, event))));

        // A null id loads every stored credential; a given id loads only the matching ones.
        assertEquals(2, vault.loadCredentials(null).size());
        Credential loaded = vault.loadCredentials(time.getCredentialId()).get(0);
        assertEquals(time, loaded);
        // The loaded copy producing the same OTP shows its secret came back intact.
        assertEquals(time.generateOtp(context), loaded.generateOtp(context));

        assertTrue(vault.removeCredential(time.getCredentialId()));
        assertTrue(vault.loadCredentials(time.getCredentialId()).isEmpty());
        assertEquals(event, vault.loadCredentials(null).get(0));

        // "ALL" removes everything. After that, loading finds no file and throws
        // E_FILE_IO_FILENOTFOUND instead of returning an empty list.
        assertTrue(vault.removeCredential("ALL"));
        expectCode(VipException.ErrorCode.E_FILE_IO_FILENOTFOUND, () -> vault.loadCredentials(null));
    }

    @Test
    public void moreThanTwentyAreRefused() throws Exception {
        Credential time = provision(context, OtpFormat.AUTH, OtpServiceFixture.TIME_MODEL);
        // Twenty copies of one credential fill the vault; this first save's result is not checked.
        vault.saveCredentials(new ArrayList<Credential>(Collections.nCopies(20, time)));

        expectCode(VipException.ErrorCode.E_GENERAL_VAULT_LIMITEXCEEDED,
                () -> vault.saveCredentials(new ArrayList<Credential>(Collections.nCopies(21, time))));
        // Even a single credential whose id is already stored is refused once twenty are held, so
        // the limit counts stored records plus the new list.
        expectCode(VipException.ErrorCode.E_GENERAL_VAULT_LIMITEXCEEDED,
                () -> vault.saveCredentials(new ArrayList<Credential>(Arrays.asList(time))));
    }

    @Test
    public void legacyStoreIsMigratedFirst() throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] secret = new byte[20];
        byte[] strVal = new byte[16];
        byte[] strSval = new byte[16];
        random.nextBytes(secret);
        random.nextBytes(strVal);
        random.nextBytes(strSval);
        // Takes the second string of the identity built from strVal.
        byte[] identity = new DeviceIdentity(context).buildIdentity(strVal)[1].getBytes();
        // Forms the legacy key as identity bytes followed by strVal. copyOf pads the array with 16
        // zero bytes, and arraycopy then overwrites them with strVal, e.g. a 40-byte identity
        // gives a 56-byte key.
        byte[] key = Arrays.copyOf(identity, identity.length + 16);
        System.arraycopy(strVal, 0, key, identity.length, 16);
        // The legacy secret is encrypted under that key with strSval as salt.
        byte[] stored = new CipherService().encryptSecret(secret, key, strSval);

        File store = new File(context.getFilesDir(), "store");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(store))) {
            Object[][] fields = { { 0x62, "VSMT00000042" }, { 0x63, "AUTH:HOTP:SHA1:6" }, { 0x64, "2.0" },
                    { 0x67, stored }, { 0x68, "0" }, { 0x6A, strVal }, { 0x6B, strSval } };
            // Writes the file as a count, then for each field a one-byte tag, a four-byte length
            // and the value bytes, with strings as UTF-8. Seven fields here, so the file starts
            // with the int 7.
            out.writeInt(fields.length);
            for (Object[] f : fields) {
                byte[] value = f[1] instanceof String ? ((String) f[1]).getBytes(StandardCharsets.UTF_8) : (byte[]) f[1];
                out.writeByte((Integer) f[0]);
                out.writeInt(value.length);
                out.write(value);
            }
        }

        // Loading by the legacy id sets off migration before the lookup.
        Credential migrated = vault.loadCredentials("VSMT00000042").get(0);

        // Migration deletes the legacy file and produces a VipCredential.
        assertFalse(store.exists());
        assertEquals(VipCredential.class, migrated.getClass());
        // The time step is read before and after generating, so the OTP may fall in either window.
        // For example, if before is 56000000 and the step ticks to 56000001 mid-call, the second
        // hotp still matches.
        long before = System.currentTimeMillis() / 30000;
        String otp = migrated.generateOtp(context);
        assertTrue(otp.equals(hotp(secret, before)) || otp.equals(hotp(secret, System.currentTimeMillis() / 30000)));
    }

    @Test
    public void savingAStoredIdUnderAnotherTypeKeepsOneRecord() throws Exception {
        Credential time = provision(context, OtpFormat.AUTH, OtpServiceFixture.TIME_MODEL);
        assertTrue(vault.saveCredentials(new ArrayList<Credential>(Arrays.asList(time))));
        // Reuses the stored id and OTP but reports EVENT as its type. Saving it must replace the
        // stored record rather than add one.
        Credential event = new Credential() {
            public String getCredentialType() { return OtpFormat.EVENT.toString(); }
            public String getCredentialId() { return time.getCredentialId(); }
            public String generateOtp(Context c) throws VipException { return time.generateOtp(c); }
            public JSONObject export(Context c) throws VipException { return time.export(c); }
        };

        assertTrue(vault.saveCredentials(new ArrayList<Credential>(Arrays.asList(event))));
        assertEquals(1, vault.loadCredentials(null).size());
    }

    @Test
    public void decryptionReturnsTheSecretAndRefusesAZeroPadLength() throws Exception {
        CipherService cipher = new CipherService();
        byte[] secret = "a twenty byte secret".getBytes(StandardCharsets.US_ASCII);
        byte[] key = new byte[16];
        byte[] salt = new byte[16];
        // encryptSecret and decryptSecret round-trip a 20-byte secret with the same key and salt.
        assertArrayEquals(secret, cipher.decryptSecret(cipher.encryptSecret(secret, key, salt), key, salt));

        // Builds a PDU cipher by hand. PKCS5 scheme 2 (SHA-1 by default in this generator) runs
        // over the key id with the salt and 100 iterations, deriving a 128-bit key and a 128-bit
        // IV for AES-CBC with PKCS7 padding.
        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator();
        gen.init("VSMT00000042".getBytes(StandardCharsets.US_ASCII), salt, 100);
        PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
        aes.init(true, gen.generateDerivedParameters(128, 128));
        // 20 bytes pad to 32, the size getOutputSize reserves; doFinal writes the rest after the
        // 16 bytes processBytes returned.
        byte[] encrypted = new byte[aes.getOutputSize(secret.length)];
        aes.doFinal(encrypted, aes.processBytes(secret, 0, secret.length, encrypted, 0));
        // Keys name the SharedSecretRecord getters. The proxy answers each call with the value
        // stored under the method's name, so decryptPdu sees a record holding these fields.
        Map<String, Object> pdu = Map.of("getKeyId", "VSMT00000042", "getSalt", salt, "getIterationCount", 100,
                "getKeyLength", 128, "getCipher", encrypted);
        assertArrayEquals(secret, cipher.decryptPdu((SharedSecretRecord) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SharedSecretRecord.class }, (p, m, a) -> pdu.get(m.getName()))));

        // A 16-byte secret ends in a whole pad block; one changed byte before it makes the last plaintext byte 0.
        byte[] corrupted = cipher.encryptSecret(Arrays.copyOf(secret, 16), key, salt);
        // In CBC, flipping byte 15 of the first block flips byte 15 of the decrypted second block.
        // The full pad block of sixteen 0x10 bytes then ends in 0x10 ^ 0x10 = 0.
        corrupted[15] ^= 0x10;
        expectCode(VipException.ErrorCode.E_CRYPTO_BAD_CIPHER, () -> cipher.decryptSecret(corrupted, key, salt));
    }

    @Test
    public void removingAnUnknownIdFails() throws Exception {
        vault.saveCredentials(new ArrayList<Credential>(Arrays.asList(
                provision(context, OtpFormat.AUTH, OtpServiceFixture.TIME_MODEL))));

        // An id not in the vault throws E_GENERAL_CREDENTIALID_NOT_FOUND rather than returning
        // false.
        expectCode(VipException.ErrorCode.E_GENERAL_CREDENTIALID_NOT_FOUND, () -> vault.removeCredential("VSMT99999999"));
    }

    /**
     * Like Runnable, but allows checked exceptions, so vault calls fit in lambdas.
     */
    private interface VaultCall {
        void run() throws Exception;
    }

    /**
     * Passes only if the call throws a VipException whose code equals code.getCode(). A normal
     * return reaches fail(), whose AssertionError isn't caught here, and any other exception also
     * escapes and fails the test.
     */
    private static void expectCode(VipException.ErrorCode code, VaultCall call) throws Exception {
        try {
            call.run();
            fail();
        } catch (VipException e) {
            assertEquals(code.getCode(), e.getErrorCode());
        }
    }
}
