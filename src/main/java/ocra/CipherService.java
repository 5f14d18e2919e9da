/*
 * Wraps Spongy Castle primitives for the credential code. It offers PBKDF2-derived AES-CBC
 * decryption of a provisioning record, a matched encrypt/decrypt pair for a stored secret keyed by
 * a password and salt, and HMAC-SHA1 or HMAC-SHA256 over one or several arrays. decryptVerified
 * combines these: it AES-decrypts a parsed response with the first 16 key bytes, strips padding by
 * hand, and returns the result only if its HMAC-SHA1 under the full key matches the response's
 * digest. Library failures become VipException codes, while the digest methods return null for an
 * unsupported size.
 */
package ocra;

import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.macs.HMac;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import crypto.padding.PKCS7Padding;
import crypto.padding.PaddedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.util.encoders.Base64;
import app.otp.xml.SharedSecretRecord;
import app.otp.xml.SharedSecretResponseParser;
import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.PBEParametersGenerator;

import app.credential2.VipException;

import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.Mac;

import java.util.Arrays;

public class CipherService implements CryptoProvider {

	/**
	 * The same reference, including both null, is equal, and exactly one null is unequal.
	 * Differing lengths fail before any byte is read, and the loop stops at the first mismatching
	 * byte.
	 */
	public static boolean bytesEqual(final byte[] expected,
			final byte[] actual) {
		if (expected == actual) {
			return true;
		}
		if (expected == null || actual == null) {
			return false;
		}
		final int length = expected.length;
		if (actual.length != length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (expected[i] != actual[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toBase64(byte[] bytes) {
		final byte[] b = Base64.encode(bytes);
		return new String(b);
	}

	@Override
	public byte[] decryptPdu(SharedSecretRecord pdu) throws VipException {
		try {

			// The record's key id is the password, used with the record's own salt and iteration
			// count, so all three must match the values used to encrypt.
			final PBEParametersGenerator pGen = new PKCS5S2ParametersGenerator();
			final String keyId = pdu.getKeyId();
			if (keyId == null)
				throw new VipException(
						VipException.ErrorCode.E_CRYPTO_DECRYPT_PDU_GENERAL);
			pGen.init(keyId.getBytes(), pdu.getSalt(), pdu.getIterationCount());
			final int keyLength = pdu.getKeyLength();
			// Passing keyLength as both key and IV size in bits makes the generator return key and
			// IV together as ParametersWithIV, which the cast relies on. With 128 it derives 32
			// bytes: 16 for the AES key and 16 for the IV.
			final ParametersWithIV prams = (ParametersWithIV) pGen.generateDerivedParameters(
					keyLength, keyLength);

			final PaddedBlockCipher padBlock = new PaddedBlockCipher(
					new CBCBlockCipher(new AESEngine()), new PKCS7Padding());
			padBlock.init(false, prams);

			final byte[] src = pdu.getCipher();
			// The buffer is sized by the cipher's estimate, and n counts what both calls actually
			// wrote, so copyOf drops the tail freed by padding removal.
			byte dst[] = new byte[padBlock.computeBufferedOutputLength(src.length)];
			int n = padBlock.processBytes(src, 0, src.length, dst, 0);
			n += padBlock.doFinal(dst, n);
			return Arrays.copyOf(dst, n);
		} catch (InvalidCipherTextException ice) {
			throw new VipException(
					VipException.ErrorCode.E_CRYPTO_DECRYPT_PDU_BAD_CIPHER, ice);
		} catch (IllegalArgumentException i_ex) {
			throw new VipException(
					VipException.ErrorCode.E_CYPTO_DECRYPT_PDU_BAD_ARG, i_ex);
		} catch (Exception ex) {
			throw new VipException(
					VipException.ErrorCode.E_CRYPTO_DECRYPT_PDU_GENERAL, ex);
		}
	}

	@Override
	public byte[] encryptSecret(final byte[] secret, final byte[] key,
			final byte[] salt) throws VipException {
		try {
			// Derives a 128-bit key from key and salt with 10 iterations. decryptSecret uses the
			// identical derivation, so it needs the same key and salt to reverse this.
			final PBEParametersGenerator pGen = new PKCS5S2ParametersGenerator();
			pGen.init(key, salt, 10);
			final ParametersWithIV prams = (ParametersWithIV) pGen.generateDerivedParameters(
					128, 128);
			// Only the key half of the derived parameters reaches the cipher, so the derived IV
			// goes unused. decryptSecret does the same, which keeps the pair compatible.
			final KeyParameter keyParams = (KeyParameter) prams.getParameters();
			final PaddedBlockCipher padBlock = new PaddedBlockCipher(
					new CBCBlockCipher(new AESEngine()), new PKCS7Padding());
			padBlock.init(true, keyParams);
			final byte[] src = secret;
			final byte dst[] = new byte[padBlock
					.computeBufferedOutputLength(src.length)];
			int n = padBlock.processBytes(src, 0, src.length, dst, 0);
			n += padBlock.doFinal(dst, n);
			return dst;
		} catch (InvalidCipherTextException ice) {
			throw new VipException(
					VipException.ErrorCode.E_CRYPTO_ENCRYPT_SECRET_BAD_CIPHER,
					ice);
		} catch (Exception ex) {
			throw new VipException(
					VipException.ErrorCode.E_CRYPTO_ENCRYPT_SECRET_GENERAL, ex);
		}
	}

	@Override
	public byte[] decryptSecret(byte[] c, byte[] key, byte[] salt) throws VipException {
		try {
			final PBEParametersGenerator pGen = new PKCS5S2ParametersGenerator();

			pGen.init(key, salt, 10);
			final ParametersWithIV prams = (ParametersWithIV) pGen.generateDerivedParameters(
					128, 128);
			final KeyParameter keyParam = (KeyParameter) prams.getParameters();
			final PaddedBlockCipher padBlock = new PaddedBlockCipher(
					new CBCBlockCipher(new AESEngine()), new PKCS7Padding());
			padBlock.init(false, keyParam);

			final byte[] src = c;
			final byte dst[] = new byte[padBlock
					.computeBufferedOutputLength(src.length)];
			int n = padBlock.processBytes(src, 0, src.length, dst, 0);
			n += padBlock.doFinal(dst, n);
			return Arrays.copyOf(dst, n);
		} catch (InvalidCipherTextException ice) {
			throw new VipException(
					VipException.ErrorCode.E_CRYPTO_BAD_CIPHER, ice);
		} catch (Exception ex) {
			throw new VipException(
					VipException.ErrorCode.E_CRYPTO_DECRYPT_PDU_GENERAL, ex);
		}
	}

	@Override
	public byte[] digestParts(byte[] secret, byte[][] content, int responseSize) {
		Digest d;
		switch (responseSize) {
		case 20:
			d = new SHA1Digest();
			break;
		case 32:
			d = new SHA256Digest();
			break;
		default:
			return null;
		}
		final Mac hmac = new HMac(d);
		hmac.init(new KeyParameter(secret));
		for (int i = 0; i < content.length; i++) {
			hmac.update(content[i], 0, content[i].length);
		}
		final byte[] output = new byte[hmac.getMacSize()];
		hmac.doFinal(output, 0);
		return output;
	}

	@Override
	public byte[] decryptVerified(byte[] key, SharedSecretResponseParser r)
			throws VipException {
		if (key == null) {
			throw new VipException(
					VipException.ErrorCode.E_GENERAL_PARAMETER_INVALID);
		}
		if (r == null) {
			throw new VipException(
					VipException.ErrorCode.E_GENERAL_PARAMETER_INVALID);
		}
		if (r.getCipher() == null) {
			throw new VipException(
					VipException.ErrorCode.E_GENERAL_PARAMETER_INVALID);
		}

		// This cipher has no padding scheme, so the padding is stripped by hand below.
		final BufferedBlockCipher padB = new BufferedBlockCipher(
				new CBCBlockCipher(new AESEngine()));

		int protocolResponseCipherLength = r.getCipher().length;

		final byte dst[] = new byte[protocolResponseCipherLength];
		// the AES key is the first 16 bytes of the key; the hmac check
		// below uses the whole key
		byte[] aesKey = new byte[16];
		// key must hold at least 16 bytes for this copy, or arraycopy throws.
		System.arraycopy(key, 0, aesKey, 0, 16);
		ParametersWithIV kp;
		try {
			kp = new ParametersWithIV(new KeyParameter(aesKey), r.getIv());
			padB.init(false, kp);
			int n = padB.processBytes(r.getCipher(), 0, r.getCipher().length, dst, 0);
			padB.doFinal(dst, n);
		} catch (InvalidCipherTextException ice) {
			throw new VipException(
					VipException.ErrorCode.E_CRYPTO_DECRYPT_PDU_BAD_CIPHER, ice);
		}

		if (protocolResponseCipherLength == 0) {
			throw new VipException(
					VipException.ErrorCode.E_CRYPTO_DECRYPT_PDU_BAD_CIPHER);
		}
		// The last plaintext byte gives the padding length. Because bytes are signed, values above
		// 127 read as negative and fail, as do 0 and lengths beyond the buffer. A 32-byte
		// ciphertext ending in 12 keeps 20 key bytes.
		final int paddingCount = dst[protocolResponseCipherLength - 1];
		if (paddingCount < 1 || paddingCount > protocolResponseCipherLength) {
			throw new VipException(
					VipException.ErrorCode.E_CRYPTO_DECRYPT_PDU_BAD_CIPHER);
		}
		int keyLength = protocolResponseCipherLength - paddingCount;
		final byte[] decryptedKey = new byte[keyLength];
		System.arraycopy(dst, 0, decryptedKey, 0, keyLength);
		// compare the hmac:
		if (!r.isHmacSha1()) {
			throw new VipException(
					VipException.ErrorCode.E_CRYPTO_DECRYPT_PDU_BAD_CIPHER);
		}
		// Only responses flagged HMAC-SHA1 reach this step, matching the 20-byte size passed
		// below. The MAC is keyed with the whole key and covers only the unpadded plaintext.
		final byte[][] checkData = new byte[1][];
		checkData[0] = decryptedKey;
		final byte[] chkHmac = digestParts(key, checkData, 20);

		// A mismatch, including a null digest in the response, rejects the result, so decrypted
		// bytes are returned only after this check.
		if (!CipherService.bytesEqual(chkHmac, r.getDigest())) {
			throw new VipException(
					VipException.ErrorCode.E_CRYPTO_DECRYPT_PDU_BAD_CIPHER);
		}
		return decryptedKey;
	}

	@Override
	public byte[] digest(byte[] secret, byte[] input, int responseSize) {
		Digest d;
		switch (responseSize) {
		case 20:
			d = new SHA1Digest();
			break;
		case 32:
			d = new SHA256Digest();
			break;
		default:
			return null;
		}
		final Mac hmac = new HMac(d);
		hmac.init(new KeyParameter(secret));
		hmac.update(input, 0, input.length);
		final byte[] output = new byte[hmac.getMacSize()];
		hmac.doFinal(output, 0);
		return output;

	}
}
