/*
 * Computes an OCRA one-time password. The suite is validated, a zero byte and a 128-byte challenge
 * decoded from hex are appended to its bytes, and the message is HMAC-signed with the secret. The
 * result is then truncated to the suite's digit count.
 */
package ocra;

import java.math.BigInteger;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.credential2.VipException;

public class OcraGenerator {

	private static final int[] POWERS_OF_TEN = new int[] { 1, 10, 100, 1000,
			10000, 100000, 1000000, 10000000, 100000000 };

	public static String generateOtp(String suite, byte[] secretBytes,
			String challenge) throws VipException {
		final OcraSuite oSuite = new OcraSuite();

		if (!oSuite.parse(suite)) {
			throw new VipException(
					VipException.ErrorCode.E_GENERAL_SIGNING_SUITE_INVALID);
		}
		final byte[] suiteBytes = suite.getBytes();
		final int suiteLength = suiteBytes.length;
		String hmacAlgorithm = null;
		// Since OcraSuite.parse accepts only SHA1, this chain always resolves to HmacSHA1.
		if (oSuite.getHashName().equalsIgnoreCase(OcraSuite.OCRA_SHA1))
			hmacAlgorithm = OcraSuite.OCRA_HMAC_SHA1;
		else if  (oSuite.getHashName().equalsIgnoreCase(OcraSuite.OCRA_SHA256))
			hmacAlgorithm = OcraSuite.OCRA_HMAC_SHA256;
		else if  (oSuite.getHashName().equalsIgnoreCase(OcraSuite.OCRA_SHA512))
			hmacAlgorithm = OcraSuite.OCRA_HMAC_SHA512;
		else {
			throw new VipException(
					VipException.ErrorCode.E_GENERAL_SIGNING_SUITE_INVALID);
		}
		int cLength = 0;
		if (!oSuite.isNullOrEmpty(challenge)) {
			final byte[] cBytes = challenge.getBytes();
			// The challenge is forced to exactly 256 characters, '0'-padded or cut, and must hold
			// only hex digits to decode into the 128 bytes cLength reserves.
			if (cBytes.length < 256) {
				// pad it with '0' characters.
				final byte[] padded = new byte[256];
				System.arraycopy(cBytes, 0, padded, 0, cBytes.length);
				Arrays.fill(padded, cBytes.length, 256, (byte) '0');
				challenge = new String(padded);
			} else if (cBytes.length > 256) {
				// resize to 256
				final byte[] padded = new byte[256];
				System.arraycopy(cBytes, 0, padded, 0,
						Math.min(cBytes.length, 256));
				challenge = new String(padded);
			}
			cLength = 128;
		}

		// For OCRA-1:HOTP-SHA1-6:QN08 the message is 23 suite bytes, 1 zero byte and 128 challenge
		// bytes, 152 in all.
		final byte[] msg = new byte[suiteLength + 1 + cLength];
		System.arraycopy(suiteBytes, 0, msg, 0, suiteBytes.length);
		msg[suiteBytes.length] = (byte) 0;

		if (cLength > 0) {
			final byte[] cppad = padHexToBytes(challenge);
			System.arraycopy(cppad, 0, msg, suiteLength + 1, cppad.length);
		}

		final byte[] hmacbytes = hmac(hmacAlgorithm, secretBytes, msg);

		// The low nibble of the last byte picks an offset from 0 to 15, and four bytes from there
		// form a 31-bit value. With a 20-byte SHA-1 result, offset+3 stays in bounds.
		final int offsetIndex = hmacbytes[hmacbytes.length - 1] & 0x0f;
		final int binCode = (((hmacbytes[offsetIndex] & 0x7f) << 24)
				| ((hmacbytes[offsetIndex + 1] & 0xff) << 16)
				| ((hmacbytes[offsetIndex + 2] & 0xff) << 8) | (hmacbytes[offsetIndex + 3] & 0xff));
		final int nDigit = Integer.parseInt(oSuite.getDigitSpec());
		// For example, 1234 with 6 digits gives 001234.
		String otp = Integer.toString(binCode % POWERS_OF_TEN[nDigit]);
		while (otp.length() < nDigit) {
			otp = "0" + otp;
		}
		return otp;

	}

	private static byte[] padHexToBytes(String message) {
		// The "10" prefix keeps leading zero digits and a positive sign. With 256 hex digits the
		// value is 129 bytes starting with 0x10, so dropping that byte leaves exactly 128.
		final BigInteger value = new BigInteger("10" + message, 16);
		final byte[] prefixed = value.toByteArray();
		final byte[] bytes = new byte[prefixed.length - 1];
		// drop the leading byte that holds the "10" prefix
		System.arraycopy(prefixed, 1, bytes, 0, bytes.length);
		return bytes;
	}

	private static byte[] hmac(String algorithm, byte[] key, byte[] message)
			throws VipException {
		try {
			final Mac mac = Mac.getInstance(algorithm);
			final SecretKeySpec macKey = new SecretKeySpec(key, "RAW");
			mac.init(macKey);
			return mac.doFinal(message);
		} catch (Exception e) {
			throw new VipException(
					VipException.ErrorCode.E_GENERAL_SIGNING_SUITE_INVALID, e);
		}
	}
}
