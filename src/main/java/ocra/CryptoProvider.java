/*
 * Declares the crypto operations the credential code uses: Base64 text, encryption and decryption
 * of records and secrets, verified decryption of a parsed response, and keyed digests.
 */
package ocra;

import app.credential2.VipException;

import app.otp.xml.SharedSecretRecord;
import app.otp.xml.SharedSecretResponseParser;

public interface CryptoProvider {
	public String toBase64(byte[] input);

	public byte[] decryptPdu(SharedSecretRecord pdu) throws VipException;

	public byte[] encryptSecret(byte[] secret, byte[] key,
			byte[] salt) throws VipException;

	public byte[] decryptSecret(byte[] c, byte[] key, byte[] salt) throws VipException;

	public byte[] digestParts(byte[] secret, byte[][] content, int responseSize);

	public byte[] decryptVerified(byte[] key, SharedSecretResponseParser r)
			throws VipException;

	public byte[] digest(byte[] secret, byte[] input, int responseSize);
}
