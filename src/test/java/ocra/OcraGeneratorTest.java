/*
 * Checks OcraGenerator against the ten one-way vectors for suite OCRA-1:HOTP-SHA1-6:QN08 with a
 * 20-byte ASCII seed. It also checks that a provisioned OCRA_8_6 credential generates what the
 * generator gives for its secret with a null question, and that a suite asking for seven digits is
 * refused.
 */
package ocra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.credential2.Credential;
import app.credential2.OtpFormat;
import app.credential2.OtpServiceFixture;
import app.credential2.VipException;

@RunWith(RobolectricTestRunner.class)
public class OcraGeneratorTest {
    private static final byte[] SEED_20 = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void oneWayVectorsOfRfc6287AndTheProvisionedCredential() throws Exception {
        String[] expected = { "237653", "243178", "653583", "740991", "608993",
                "388898", "816933", "224598", "750600", "294470" };
        for (int i = 0; i < 10; i++) {
            // Each question is the digit i repeated eight times, read as decimal and passed as
            // upper-case hex. For example, i = 1 gives 11111111, which becomes A98AC7.
            String q = new BigInteger(String.valueOf(i).repeat(8)).toString(16).toUpperCase();
            assertEquals(expected[i], OcraGenerator.generateOtp("OCRA-1:HOTP-SHA1-6:QN08", SEED_20, q));
        }

        Context context = RuntimeEnvironment.getApplication();
        Credential credential = OtpServiceFixture.provision(context, OtpFormat.OCRA_8_6, OtpServiceFixture.TIME_MODEL);
        byte[] secret = OtpServiceFixture.start().secret(credential.getCredentialId());
        // A null question is accepted; the credential must match the generator's output for its
        // own secret.
        assertEquals(OcraGenerator.generateOtp(OtpFormat.OCRA_8_6.toString(), secret, null),
                credential.generateOtp(context));
    }

    @Test
    public void suiteWithOtherDigitCountIsRefused() {
        try {
            // Only the digit count differs from the valid suite, yet the call throws
            // E_GENERAL_SIGNING_SUITE_INVALID.
            OcraGenerator.generateOtp("OCRA-1:HOTP-SHA1-7:QN08", SEED_20, "0");
            fail();
        } catch (VipException e) {
            assertEquals(VipException.ErrorCode.E_GENERAL_SIGNING_SUITE_INVALID.getCode(), e.getErrorCode());
        }
    }
}
