/*
 * Builds a device identity from the Android ID, read at construction, and a 14-digit random id
 * kept in a private file. It then mixes a server challenge into their concatenation. Because the
 * constructor loads or creates the stored id, storedId is set once the object exists.
 * buildIdentity reports which sources were present and returns the mixed bytes. The stored id is
 * written XORed with a fixed key and Base64-encoded, and is read back by the reverse steps.
 */
package ocra;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongycastle.crypto.digests.SHA256Digest;
import app.credential2.VipException;

public class DeviceIdentity {

	private String storedId = "";
	private String androidId = null;

	public DeviceIdentity(Context context) {
		String vsn = DeviceIdentity.getOsVersion();

		ContentResolver contentResolver = context.getContentResolver();
		androidId = android.provider.Settings.Secure.getString(contentResolver,
				Settings.Secure.ANDROID_ID);

		if (vsn == null || vsn.startsWith("1.5") || vsn.startsWith("0.")) {
		} else {
			try {
				if (vsn.startsWith("2.0") || vsn.startsWith("2.1")
						|| vsn.startsWith("1.") || vsn.startsWith("2.2")) {

				}
			} catch (Exception e) {
				throw sneakyThrow(new VipException(
						VipException.ErrorCode.E_GENERAL_FINGERPRINT_EXTRACT, e));
			}
		}
		// Failures here escape as VipException through sneakyThrow, so the constructor declares no
		// checked exception.
		storedId = loadOrCreateId(context);

	}

	private static int hexValue(char c) {
		if ('0' <= c && c <= '9')
			return c - '0';

		if ('A' <= c && c <= 'F')
			return c - 'A' + 10;

		if ('a' <= c && c <= 'f')
			return c - 'a' + 10;

		return -1;
	}

	/**
	 * Takes the magnitude of a random long, left-pads its decimal form with zeros and keeps the
	 * first 14 digits. For example, 12345 becomes 00000000012345, and a 19-digit value keeps its
	 * leading 14 digits.
	 */
	private String randomId() {
		final SecureRandom sRand = new SecureRandom();
		long randomVal = sRand.nextLong();
		if (randomVal < 0L) {
			randomVal = -randomVal;
		}
		String id = new String(Long.toString(randomVal));
		while (id.length() < 14) {
			id = "0" + id;
		}
		id = id.substring(0, 14);
		return id;
	}

	/**
	 * Reads the id from didStore if present, otherwise creates and writes one. An existing file
	 * with an empty first line yields an empty id, which buildIdentity then leaves out.
	 */
	private String loadOrCreateId(Context context) {

		File fd = context.getFilesDir();
		if (!fd.exists()) {
			if (!fd.mkdir())
				throw sneakyThrow(new VipException(
						VipException.ErrorCode.E_FILE_IO_DIRCREATE));
		}
		File f = new File(fd, "didStore");
		String sid = "";
		if (f.exists() == true) {
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(f));

				String tmp = in.readLine();
				if ((tmp != null) && (!tmp.isEmpty())) {
					sid = decodeStored(tmp);
				}
			} catch (FileNotFoundException f_ex) {
				throw sneakyThrow(new VipException(
						VipException.ErrorCode.E_FILE_IO_FILENOTFOUND, f_ex));
			} catch (Exception e) {
				throw sneakyThrow(new VipException(
						VipException.ErrorCode.E_FILE_IO, e));
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
			return sid;
		} else {
			PrintWriter out = null;
			try {
				String r = randomId();
				out = new PrintWriter(f);
				if ((r != null) && (!r.isEmpty())) {
					// Android Base64 DEFAULT encodes 14 bytes as 20 characters plus a trailing
					// newline, so readLine gets the whole value back.
					out.write(encodeStored(r));
					sid = r;
				}
				out.flush();
			} catch (FileNotFoundException f_ex) {
				throw sneakyThrow(new VipException(
						VipException.ErrorCode.E_FILE_IO_FILENOTFOUND, f_ex));
			} catch (Exception e) {
				throw sneakyThrow(new VipException(
						VipException.ErrorCode.E_FILE_IO, e));
			} finally {
				if (out != null) {
					out.close();
				}
			}
			return sid;
		}
	}

	public static String sha256Hex(String plainText) {
		SHA256Digest digest = new SHA256Digest();
		byte[] source = plainText.getBytes();
		digest.update(source, 0, source.length);
		byte[] resultHash = new byte[32];
		digest.doFinal(resultHash, 0);

		return toHex(resultHash);
	}

	/**
	 * Reads two characters per byte, high nibble first, in either case, so "0aFF" gives {0x0A,
	 * 0xFF}. Null or empty returns null, and an odd length or a non-hex character throws
	 * IllegalArgumentException.
	 */
	public static byte[] fromHex(String hexStr) {
		if (hexStr == null || hexStr.length() == 0) {
			return null;
		}
		int len = hexStr.length();
		if (len % 2 != 0) {
			throw new IllegalArgumentException("hexBinary needs to be even-length: " + hexStr);
		}

		byte[] out = new byte[len / 2];

		for (int i = 0; i < len; i += 2) {
			int h = hexValue(hexStr.charAt(i));
			int l = hexValue(hexStr.charAt(i + 1));
			if (h == -1 || l == -1) {
				throw new IllegalArgumentException(
						"contains illegal character for hexBinary: " + hexStr);
			}

			out[i / 2] = (byte) (h * 16 + l);
		}

		return out;
	}

	protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Masking with 0xFF turns a byte of -91 into 165, which prints as "A5". Null or empty input
	 * returns null.
	 */
	public static String toHex(final byte[] b) {
		if (b == null || b.length == 0) {
			return null;
		}

		int len = b.length;
		int size = len * 2;
		char[] r = new char[size];

		int i = 0;
		for (i = 0; i < len; i++) {
			byte bv = b[i];
			int idx = bv & 0xFF;
			int j = i * 2;
			r[j] = HEX_DIGITS[idx >>> 4];
			r[j + 1] = HEX_DIGITS[idx & 0x0F];
		}
		return new String(r);
	}

	private byte[] mixChallenge(String stringCombination, byte[] dChallenge) {
		// XOR the first 4 bytes of dChallenge into the string, starting at
		// an index derived from the number of set bits in dChallenge

		int bitCount = 0;

		// start index
		for (int i = 0; i < dChallenge.length; i++) {
			byte b = dChallenge[i];
			for (int j = 0; j < 8; j++) {
				// Testing the low bit eight times counts exactly the byte's eight bits, because
				// sign extension from shifting never reaches the tested bit within those steps.
				if ((b & 0x01) == 0x01) {
					bitCount++;
				}
				b >>= 1;
			}
		}

		// need to make sure have at least 4 bytes after starting index

		byte[] accStr = stringCombination.getBytes();
		// The bit count wraps into the string, then the start is pulled back so four bytes fit.
		// With 30 bytes and 29 set bits, the start is 29, which leaves 1 byte, so it becomes 26.
		// Both arrays need at least 4 bytes, and an empty string divides by zero.
		int startIndex = bitCount % accStr.length;
		if (accStr.length - startIndex < 4) {
			startIndex = accStr.length - 4;
		}

		// XOR in the first 4 challenge bytes
		accStr[startIndex] ^= dChallenge[0];
		accStr[startIndex + 1] ^= dChallenge[1];
		accStr[startIndex + 2] ^= dChallenge[2];
		accStr[startIndex + 3] ^= dChallenge[3];
		return accStr;
	}

	/**
	 * The key repeats by index modulo its length, so applying this twice with the same key
	 * restores the input. That is how decodeStored undoes encodeStored.
	 */
	private byte[] xorWithKey(byte[] a, byte[] key) {
		byte[] out = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			out[i] = (byte) (a[i] ^ key[i % key.length]);
		}
		return out;
	}

	/**
	 * Keeps the first dotted run of digits in the release string, or returns the raw string when
	 * none is found.
	 */
	public static String getOsVersion() {
		String osv = Build.VERSION.RELEASE;
		Pattern pattern = Pattern.compile("([0-9]+\\.)+[0-9]+");
		Matcher matcher = pattern.matcher(osv);
		if (matcher.find()) {
			osv = matcher.group();
		}
		return osv;
	}

	private String decodeStored(String toDecode) {
		byte[] decoded = Base64.decode(toDecode, Base64.DEFAULT);
		byte[] decrypted = xorWithKey(decoded, "xorkey".getBytes());
		return new String(decrypted);
	}

	private String encodeStored(String message) {
		byte[] encrypted = xorWithKey(message.getBytes(), "xorkey".getBytes());
		return Base64.encodeToString(encrypted, Base64.DEFAULT);
	}

	/**
	 * A missing telephony service or any failure other than a denied permission yields an empty
	 * string.
	 */
	public String getDeviceId(Context context) throws VipException {
		try {
			TelephonyManager tm = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE));
			if (tm != null)
				return tm.getDeviceId();
		} catch (SecurityException sSEx) {
			throw new VipException(
					VipException.ErrorCode.E_NO_READ_PHONE_STATE_PERMISSION,
					sSEx);
		} catch (Exception ex) {
		}
		return "";
	}

	/**
	 * Appends the Android ID and then the stored id, each only when non-empty, and marks them A
	 * and B, giving "AB" when both exist.
	 */
	public String[] buildIdentity(byte[] dChallenge) {

		StringBuilder fingerprint = new StringBuilder();
		StringBuilder accumulator = new StringBuilder();
		if (androidId != null && !androidId.equals("")) {
			accumulator.append(androidId);
			fingerprint.append("A");
		}

		if (storedId != null && !storedId.equals("")) {
			accumulator.append(storedId);
			fingerprint.append("B");
		}
		byte[] mixB = mixChallenge(accumulator.toString(), dChallenge);
		return new String[] { fingerprint.toString(), new String(mixB) };
	}

	public String getStoredId() {
		return storedId;
	}

	public void setStoredId(String storedId) {
		this.storedId = storedId;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// Returning RuntimeException lets callers write throw sneakyThrow(...). The cast to T is
		// erased, so the checked exception passes out undeclared.
		throw (T) thrown;
	}

}
