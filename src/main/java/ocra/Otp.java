/*
 * Computes one-time codes: generate packs the moving factor into 8 big-endian bytes and takes
 * their HMAC-SHA1 under the secret. It then reads 4 bytes at a fixed or dynamic offset as a
 * positive int and keeps its last codeDigits decimal digits, zero-padded. timeCounter gives the
 * factor for time-based codes.
 */
package ocra;

import org.spongycastle.crypto.Mac;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.macs.HMac;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * HOTP (RFC 4226) over HMAC-SHA1 and the time step counter of TOTP (RFC 6238).
 */
public class Otp {

	private static final int[] DIGITS_POWER = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };

	private static final int[] DOUBLE_DIGITS = { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9 };

	/**
	 * Counter for a time in milliseconds and a step in seconds.
	 */
	public static long timeCounter(long timeMillis, int timeStep) {
		// Integer division: 59_000 ms with a 30 s step gives counter 1.
		return timeMillis / 1000L / timeStep;
	}

	/**
	 * A truncation offset from 0 to hash length - 5 picks the bytes; any other value uses dynamic
	 * truncation. addChecksum appends a Luhn digit.
	 */
	public static String generate(byte[] secret, long movingFactor, int codeDigits, boolean addChecksum,
			int truncationOffset) {
		byte[] text = new byte[8];
		for (int i = text.length - 1; i >= 0; i--) {
			text[i] = (byte) (movingFactor & 0xff);
			movingFactor >>= 8;
		}
		Mac hmac = new HMac(new SHA1Digest());
		hmac.init(new KeyParameter(secret));
		hmac.update(text, 0, text.length);
		byte[] hash = new byte[hmac.getMacSize()];
		hmac.doFinal(hash, 0);

		// The four low bits give 0 to 15, so offset + 3 stays inside the 20-byte SHA-1 MAC; a
		// given offset is taken only when it is below 16.
		int offset = hash[hash.length - 1] & 0xf;
		if (0 <= truncationOffset && truncationOffset < hash.length - 4) {
			offset = truncationOffset;
		}
		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		// codeDigits must be 0 to 8, the indices of DIGITS_POWER.
		long otp = binary % DIGITS_POWER[codeDigits];
		int digits = codeDigits;
		if (addChecksum) {
			otp = otp * 10 + checksum(otp, codeDigits);
			digits++;
		}
		StringBuilder result = new StringBuilder(Long.toString(otp));
		while (result.length() < digits) {
			result.insert(0, '0');
		}
		return result.toString();
	}

	/**
	 * Luhn digit, doubling from the rightmost digit; DOUBLE_DIGITS holds the digit sum of each
	 * doubled value. Example: 123456 gives 3+5+8+3+4+1 = 24, so the digit is 10 - 4 = 6.
	 */
	private static int checksum(long num, int digits) {
		boolean doubleDigit = true;
		int total = 0;
		while (0 < digits--) {
			int digit = (int) (num % 10);
			num /= 10;
			if (doubleDigit) {
				digit = DOUBLE_DIGITS[digit];
			}
			total += digit;
			doubleDigit = !doubleDigit;
		}
		int result = total % 10;
		return result > 0 ? 10 - result : 0;
	}
}
