package app.credential2;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;
import ocra.CipherService;
import ocra.CredentialVault;
import ocra.CryptoProvider;
import ocra.DeviceIdentity;
import ocra.Otp;
import prefs.PreferenceStore;
import app.otp.xml.ServerTimeClient;
import app.otp.xml.SetTokenAttributesResponseParser;
import app.otp.xml.SharedSecretRecord;
import app.otp.xml.VipHttpsClient;

/**
 * Only credentialId decides equality and hashCode. secret is either the encrypted secret plus salt
 * and iv, or, when salt is null, the clear secret. salt and iv are never written after
 * construction; only export re-encrypts secret and moves version to 4.0.0.
 */
public class TokenCredential2 implements Credential, Serializable
{
	// Credential id.
	private String credentialId;

	// Credential request id, used when talking with the service.
	private String requestId;

	// Secret retrieved from the server, stored encrypted with a key built
	// from the device identity and the salt.
	private byte secret[];

	// Number of digits that comprise the security code.
	private int securityCodeLength;

	// Event counter for event based OTPs.
	private long eventCount;

	// Initialization vector used to encrypt the secret, 16 random bytes.
	private byte iv[];

	private String provisioningUrl;
	
	// Salt appended to the device identity to build the secret key, 16 random bytes.
	private byte salt[];

	// Credential version.
	private String version;

	// Differences between local and remote time retrieved from the VIP service.
	private long serverTimeOffset;

	// Credential type.
	private String credentialType;

	// Transient members.
	// A reference to the application context.
	transient private Context context;

	/**
	 * Rebuilds a credential from export output. The outer "id" (the SHA-256 hex of the credential
	 * id) and the stored device id form the key, and "sval" is the iv. No server call is made, and
	 * serverTimeOffset starts at 0 because export does not write it.
	 */
	public TokenCredential2(Context context, JSONObject jsonCredential) throws VipException {
		if (context ==null|| jsonCredential ==null) {
			throw new VipException(VipException.ErrorCode.E_GENERAL_PARAMETER_INVALID);
		}

		try {
			// buildId reads the context field, so it must be set first.
			this.context = context;
			// Retrieve the encrypted secret bytes together with the initialization vector to decrypt the secret.
			String credId = jsonCredential.getString("id");
			byte [] id = buildId(credId);

			byte[] iv = DeviceIdentity.fromHex(jsonCredential.optString("sval"));

			String data = jsonCredential.getString("data");
			byte[] encBlob = DeviceIdentity.fromHex(data);

			CipherService crypto = new CipherService();
			byte plainBlob[] = crypto.decryptSecret(encBlob, id, iv);
			if(plainBlob == null){
				throw new VipException(VipException.ErrorCode.E_CRYPTO_DECRYPT_SECRET_CIPHER_FAILURE);
			}

			JSONObject jsCredential = new JSONObject(new String(plainBlob, "UTF-8"));

			credentialId = jsCredential.getString("credentialId");

			credentialType = jsCredential.optString("credentialType");

			version = jsCredential.optString("version");

			// optInt and optLong give 0 for a missing field.
			securityCodeLength = jsCredential.optInt("securityCodeLength");

			// The secret itself.
			secret = DeviceIdentity.fromHex(jsCredential.getString("secret"));

			eventCount = jsCredential.optLong("event_count");

			// The salt and the initialization vector.
			salt = DeviceIdentity.fromHex(jsCredential.optString("str_val"));
			this.iv = DeviceIdentity.fromHex(jsCredential.optString("str_sval"));

			// opt returns null for a missing field; a JSON null makes this cast throw, and the
			// catch below reports it as E_GENERAL_CREDENTIAL_ENCODE.
			this.provisioningUrl = (String)jsCredential.opt("prov_url");

			return;
		}
		catch (JSONException e) {
			throw new VipException(VipException.ErrorCode.E_GENERAL_JSON_PARSE_INVALID_FIELD, e);
		}
		catch (VipException e) {
			throw e;
		}
		catch (UnsupportedEncodingException ex) {
			throw new VipException(VipException.ErrorCode.E_CRYPTO_ENCRYPT_SECRET_GENERAL, ex);
		} 
		catch (Exception e) {
			throw new VipException(VipException.ErrorCode.E_GENERAL_CREDENTIAL_ENCODE, e);
		}
	}

	/**
	 * Builds a credential from a freshly provisioned record whose cipher already holds the clear
	 * secret. With a null context the secret is kept in clear and salt stays null. Otherwise it is
	 * encrypted under the device identity bytes followed by 16 random salt bytes.
	 */
	public TokenCredential2(Context context, SharedSecretRecord sp, String provisioningUrl) throws VipException {
		this.provisioningUrl = provisioningUrl;
		
		// Read everything needed from the record before it is cleared below.
		this.credentialId = sp.getSecretId();
		
		byte[] secretBytes = sp.getCipher();
		
		this.credentialType = sp.getAuthInfo();
		this.securityCodeLength = sp.getDigits();
		this.version = "4.0.0";
		this.context = context;
		this.eventCount = sp.getCounter();
		// The record is cleared here, so every field it supplies must be read above.
		sp.clear();
		if(context == null){
			this.secret = new byte[secretBytes.length];
			System.arraycopy(secretBytes, 0, secret, 0, secretBytes.length);
		}
		else {
				CryptoProvider crypto = new CipherService();
				byte [] iv = new byte[16];
				byte [] rndBytes = new byte[16];

				SecureRandom sh;
				try {
					// Falls back to the default generator when SHA1PRNG is unavailable. The salt
					// is drawn before the iv.
					sh = SecureRandom.getInstance("SHA1PRNG");
				} 
				catch (NoSuchAlgorithmException e) {
					sh = new SecureRandom();
				}
				sh.nextBytes(rndBytes);
				sh.nextBytes(iv);
				
				DeviceIdentity devId = new DeviceIdentity(context);
				String[] devProps = devId.buildIdentity(rndBytes);
				
				// Key layout is identity bytes then salt. A 20-byte identity gives a 36-byte key.
				// decryptSecret and encryptSecret must build it the same way.
				byte[] id = new byte[devProps[1].getBytes().length + 16];
				System.arraycopy(devProps[1].getBytes(), 0, id, 0, devProps[1].getBytes().length);
				for (int i = 0; i < 16; i++) {
					id[devProps[1].getBytes().length + i] = rndBytes[i];
				}
				
				byte[] safeSecretBytes = new byte[secretBytes.length];
				System.arraycopy(secretBytes, 0, safeSecretBytes, 0, secretBytes.length);
				// Only the copy is handed to encryptSecret, so secretBytes is left as it was.
				secretBytes = crypto.encryptSecret(safeSecretBytes, id, iv);
				
				this.secret = new byte[secretBytes.length];
				System.arraycopy(secretBytes, 0, secret, 0, secretBytes.length);
				
				this.salt = new byte[16];
				this.iv = new byte[16];
				salt = rndBytes;
				this.iv = iv;
				
				// Wipe the secret such that it can not be accessed later on.
				wipe(id);
				wipe(safeSecretBytes);
		}
		// Blocking network call. The constructor fails with VipException when the time request or
		// the set-token request fails, so it must not run on the main thread.
		syncServerTime(null);
	}

    /**
     * Produces a random request id from the first eight decimal digits of a positive random long.
     */
    private String generateRequestId() {
        long rand = new SecureRandom().nextLong();
        if(rand < 0){
            rand = -rand;
        }
        requestId = new String (Long.toString(rand)).substring(0, 8);
		return requestId;
    }

	private void wipe(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			// x ^ x is always 0, so this zeroes the array in place.
			data[i] ^= data[i];
		}
	}

	/**
	 * Returns timestamp (8 bytes, big-endian) + request id bytes + a 32-byte keyed digest. The
	 * digest covers timestamp, request id and credential id, keyed with the first 20 secret bytes.
	 * With an 8-digit request id the result is 8 + 8 + 32 = 48 bytes. The credential id is hashed
	 * but not included; the request carries it in TokenId.
	 */
	private byte[] computeProofKey(long timeStamp) throws VipException {
		// Decrypt the secret, unless a null salt marks it as kept in clear, and keep its first 20
		// bytes.
		byte[] decryptedSecret;
		decryptedSecret = (salt == null) ? secret : decryptSecret(context, secret);
		byte[] decSec = new byte[20];
		// Throws IndexOutOfBoundsException if the decrypted secret is shorter than 20 bytes.
		System.arraycopy(decryptedSecret, 0, decSec, 0, 20);
		
		CryptoProvider crypto = new CipherService();
		
		// Convert the timestamp from long to byte array.
		ByteBuffer bb = ByteBuffer.allocate(8);
		bb.putLong(timeStamp);
		byte[] timeStampBytes = bb.array();

		// Make sure we have a request id.
		if (requestId == null) {
			// Generate request id.
			requestId = generateRequestId();
		}

		// Calculate the hash of timestamp, request id, and credential id using the unencrypted shared secret.
		byte[] reqId = requestId.getBytes();
		byte[] credId = credentialId.getBytes();
		
		byte[] hashableData = new byte[timeStampBytes.length + reqId.length + credId.length];
		byte[] ppRequest = new byte[timeStampBytes.length
				+ reqId.length
				+ 32
		];

		// Copy timeStamp bytes.
		for (int i = 0; i < timeStampBytes.length; i++) {
			hashableData[i] = timeStampBytes[i];
			ppRequest[i] = timeStampBytes[i];
		}

		// Copy request id.
		int j = 0;
		for (int i = timeStampBytes.length; i < (timeStampBytes.length + reqId.length); i++) {
			hashableData[i] = reqId[j];
			ppRequest[i] = reqId[j];
			j++;
		}

		// Copy credential id.
		j = 0;
		for (int i = (timeStampBytes.length + reqId.length); i < hashableData.length; i++) {
			hashableData[i] = credId[j];
			j++;
		}

		// Calculate the hash.
		byte[] hashedData = crypto.digest(decSec, hashableData, 32);

		// Fill up the PoP request with the generated hashed data.
		j = 0;
		// Starts right after the request id, so the credential id bytes are skipped in ppRequest.
		for (int i = (timeStampBytes.length + reqId.length); i < ppRequest.length; i++) {
			ppRequest[i] = hashedData[j];
			j++;
		}
		return ppRequest;
	}

	/**
	 * Unlike decryptSecret, loads the stored device id into devID before building the identity.
	 * export uses it to reopen secrets of older credential versions.
	 */
	private byte[] decryptBlob(Context context, byte[] encBlob) throws VipException {
		if (context == null || encBlob == null){
			throw new VipException(VipException.ErrorCode.E_GENERAL_PARAMETER_INVALID);
		}
		
		CryptoProvider crypto = new CipherService();

		DeviceIdentity devID;
		try {
			devID = new DeviceIdentity(context);
			String stored = devID.getDeviceId(context);
			devID.setStoredId(stored);
			String[] devProps = devID.buildIdentity(salt);
			byte[] id = new byte[devProps[1].getBytes().length + salt.length];
			System.arraycopy(devProps[1].getBytes(), 0, id, 0, devProps[1].getBytes().length);
			for (int i = 0; i < salt.length; i++) {
				id[devProps[1].getBytes().length + i] = salt[i];
			}

			byte[] authBlob = crypto.decryptSecret(encBlob, id, iv);
			wipe(id);
			return authBlob;
		}catch (VipException ioe) {
			throw ioe;
		}
	}

	/*
		Build the key used to encrypt and decrypt the exported credential.
	 */
	private byte[] buildId(String credId){

		// Example: with a 64-character credId and a 20-character stored id, the first 14
		// characters are appended, giving 78 hex characters, i.e. a 39-byte key.
		DeviceIdentity devId = new DeviceIdentity(context);
		String did = devId.getStoredId();

		// Only append the stored id if it is set.
		StringBuffer sb = new StringBuffer(credId);
		if((did != null) && (!did.isEmpty()) && (did.length() > 1)){
			if(did.length() >= 14){
				did = did.substring(0, 14);
				sb.append(did);
			}
			else {
				// did and credId are concatenated as hex strings, so an odd length id is
				// shortened by one character to keep the full hex string even.
				// Shorter ids of even length are left out.
				if(did.length() %2 != 0) { // odd
					String tmp = did.substring(0,did.length() - 1);
					sb.append(tmp);
				}
			}
		}
		byte []id = DeviceIdentity.fromHex(sb.toString());
		return id;
	}

	/*
		Compute the offset between the local time and the time of the service,
		then send the token attributes to the service.
	 */
	private void syncServerTime(String clientVersion) throws VipException {
		// offset = local - server; sendSetTokenRequest subtracts it to estimate server time. Local
		// 1,000,500 ms and server 1,000,000 ms give 500. It must be set before the request below,
		// which timestamps with it.
		long serverTime = fetchServerTime(provisioningUrl);
		long localTime = now();
		serverTimeOffset = localTime - serverTime;

		// Send the token attributes to the service.
		if(!sendSetTokenRequest(clientVersion)) {
			throw new VipException(VipException.ErrorCode.E_SETTOKEN_FAILURE);
		}
	}

	private byte[] decryptSecret(Context context, byte[] encSecret) throws VipException {
		if (context == null || encSecret == null){
			throw new VipException(VipException.ErrorCode.E_GENERAL_PARAMETER_INVALID);
		}

		CryptoProvider crypto = new CipherService();
		byte[] secret;
		try {
			DeviceIdentity devID = new DeviceIdentity(context);
			String[] devProps = devID.buildIdentity(salt);
			byte[] id = new byte[devProps[1].getBytes().length + salt.length];
			System.arraycopy(devProps[1].getBytes(), 0, id, 0, devProps[1].getBytes().length);
			for (int i = 0; i < salt.length; i++) {
				id[devProps[1].getBytes().length + i] = salt[i];
			}

			secret = crypto.decryptSecret(encSecret, id, iv);
			// Wipe the id from memory for security reasons.
			wipe(id);
			return secret;
		} 
		catch (VipException ioe) {
			throw ioe;
		}
	}

	private long fetchServerTime(String url) throws VipException {
		try {
			// Create the request.
			ServerTimeClient stc = new ServerTimeClient();
			String requestData = stc.buildRequestXml();

			// Send it.
			VipHttpsClient client = new VipHttpsClient(url, requestData, false);
			Reader reader = client.sendRequest();
			stc.readServerTime(reader);

			return stc.getServerTimeMillis();
		} 
		catch (IOException e) {
			throw new VipException(VipException.ErrorCode.E_NET_IO, e);
		} 
		catch (VipException e) {
			throw e;
		} 
		catch (Exception e) {
			throw new VipException(VipException.ErrorCode.E_NET_GENERAL, e);
		}
	}

	/**
	 * True unless both stored values match: the version under this credential's keys must equal
	 * 4.0.0 and the OS release must equal the current one. A missing entry also counts as needing
	 * an upgrade.
	 */
	private boolean needsUpgrade() {
		String credId = DeviceIdentity.sha256Hex(credentialId);
		// Compare the stored SDK and OS versions with the current ones.
		String credIdVers = credId + "cdk_version";
		String version = PreferenceStore.getString(context, credIdVers);
		boolean update = true;
		if ((version != null && version != "") && version.equalsIgnoreCase("4.0.0")) {
			update = false;
		}
		String credIdOsVers = credId + "os_version";
		version = PreferenceStore.getString(context, credIdOsVers);
		if (!((version != null && version != "") && version.equalsIgnoreCase(Build.VERSION.RELEASE))) {
			update = true;
		}
		return update;
	}

	private  byte[] encryptSecret(Context context, byte [] secret) throws VipException {
		DeviceIdentity devProps = new DeviceIdentity(context);
		String[] devID = devProps.buildIdentity(salt);
		
		CryptoProvider crypto = new CipherService();
		byte[] cryptID = new byte[devID[1].getBytes().length + salt.length];

		System.arraycopy(devID[1].getBytes(), 0, cryptID, 0, devID[1].getBytes().length);
		for (int i = 0; i < salt.length; i++) {
			cryptID[devID[1].getBytes().length + i] = salt[i];
		}
		
		byte[] safeSecret = new byte[secret.length];
		System.arraycopy(secret, 0, safeSecret, 0, secret.length);
		byte[] encBlob = crypto.encryptSecret(safeSecret, cryptID, iv);
		
		byte[] safeBlob = new byte[encBlob.length];
		System.arraycopy(encBlob, 0, safeBlob, 0, encBlob.length);
		return safeBlob;
	}

	/**
	 * Milliseconds since the epoch.
	 */
	public static long now() {
		return Calendar.getInstance().getTime().getTime();
	}

	/**
	 * Runs only after a set-token response parses, so a failed request leaves needsUpgrade true
	 * and a later generateOtp retries. Without a context nothing is saved, so the same happens.
	 */
	private void saveVersionInfo() {
		if (context == null) {
			return;
		}
		String credId = DeviceIdentity.sha256Hex(credentialId);
		// Remember the SDK and OS versions the token was registered with.
		String credIdVers = credId + "cdk_version";
		PreferenceStore.putString(context, credIdVers, "4.0.0");
		String credIdOsVers = credId + "os_version";
		PreferenceStore.putString(context, credIdOsVers, Build.VERSION.RELEASE);
	}

	/**
	 * Synchronized because it runs both from the constructor and from the background thread in
	 * setTokenInBackground. Returns true or throws.
	 */
	private synchronized boolean sendSetTokenRequest(String clientVersion) throws VipException {
		HashMap<String, String> attributes = new HashMap<String, String>();
		
		attributes.put("EMBEDDED_CLIENT", "true");
		attributes.put("LOCALE", Locale.getDefault().getLanguage());
		attributes.put("SDK_VERSION", "VIP CDK Android 4.0.0");
		attributes.put("OS_VERSION", Build.VERSION.RELEASE);
		if (clientVersion != null) {
			attributes.put("CLIENT_VERSION", clientVersion);
		}
		
		StringBuffer sb = new StringBuffer();
		CryptoProvider crypto = new CipherService();

		byte[] ppTokenSignature;
		Set<String> aKeys = attributes.keySet();
		// Estimated server time in whole seconds.
		long timeStamp = (System.currentTimeMillis() - serverTimeOffset) / 1000;

		// Generate new request id.
		requestId = generateRequestId();
		// The new request id must be in place before computeProofKey, which embeds it, and the
		// parser is given the same id.
		try {
			// Calculate the PoP key from the current credential, generate an HMAC of the credential,
			// request id, and a timestamp.
			ppTokenSignature = computeProofKey(timeStamp);

			if (ppTokenSignature == null) {
				throw new VipException(VipException.ErrorCode.E_PUSH_POPCREATION_FAILURE);
			}

			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			sb.append("<SetTokenAttributes xmlns=\"https://schemas.vip.symantec.com/2006/08/vipservice\"  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
							+ "xsi:schemaLocation=\"https://schemas.vip.symantec.com/2006/08/vipservice\" Version=\"3.0\" "
			);
			sb.append("Id=\"");
			sb.append(requestId);
			sb.append("\">\n");
			sb.append("<TokenId>");
			sb.append(credentialId);
			sb.append("</TokenId>");
			sb.append("<ProofOfPossession algorithm=\"HMAC-SHA256\">");

			sb.append(crypto.toBase64(ppTokenSignature));
			sb.append("</ProofOfPossession>");
			for (String key : aKeys) {
				sb.append("<Attribute name=\"");
				sb.append(key);
				sb.append("\">");
				sb.append(attributes.get(key));
				sb.append("</Attribute>");
			}
			sb.append("</SetTokenAttributes>");

			SetTokenAttributesResponseParser parser = new SetTokenAttributesResponseParser(requestId);

			// Send it
			VipHttpsClient client = new VipHttpsClient(ServiceUrls.managementUrl, sb.toString(), false);
			Reader reader = client.sendRequest();
			
			parser.parse(reader);
			saveVersionInfo();

		} catch (IOException e) {
			throw new VipException(VipException.ErrorCode.E_NET_IO, e);
		} catch (VipException e) {
			throw e;
		} catch (Exception e) {
			throw new VipException(VipException.ErrorCode.E_SETTOKEN_FAILURE, e);
		}
		return true;
	}

	/**
	 * Best effort: the registration runs on its own thread, and every failure, including Error, is
	 * dropped.
	 */
	private void setTokenInBackground() {
		try {
			// Register the token with the service again when the SDK or OS version changed.
			if(needsUpgrade()) {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							sendSetTokenRequest(null);
						} catch (Exception e) {
							//ignore
						} catch (Error e) {
							//ignore
						}
					}
				});
				t.start();
			}
		} catch (Exception e) {
			//ignore
		} catch (Error e) {
			//ignore
		}
	}

	/**
	 * Counter based: the code uses eventCount, then advances it by one. The new count is saved
	 * only if the vault already holds entries for this id. Those entries are replaced by this
	 * object, and save errors are ignored, so the count may then live only in memory.
	 */
	public String generateOtp(Context context) throws VipException {
		if (context == null) {
			throw new VipException(VipException.ErrorCode.E_CRYPTO_DECRYPT_SECRET_CONTEXT_NULL);
		}
		// The context is transient, so a deserialized credential gets it back here for the
		// background registration.
		this.context = context;

		byte[] authBlob;
		// A null salt marks a secret stored in clear by the null-context constructor.
		if (salt == null) {
			authBlob = new byte[secret.length];
			System.arraycopy(secret, 0, authBlob, 0, secret.length);
		} else {
			// Decrypt the secret and keep its first 20 bytes.
			authBlob = decryptSecret(context, secret);
			byte[] temp = new byte[20];
			System.arraycopy(authBlob, 0, temp, 0, 20);
			authBlob = temp;
		}

		// Generate the OTP.
		String otp = Otp.generate(authBlob, eventCount, securityCodeLength, false, 16);
		// Wipe the secret from memory.
		wipe(authBlob);
		
		// Increment the event counter.
		++eventCount;

		// Make sure the new state is saved.
		CredentialVault vault = CredentialVault.getInstance(context);
		// The counter is already advanced, so a failed save cannot produce the same code twice
		// from this object.
		try {
			ArrayList<Credential> credentials = vault.loadCredentials(credentialId);
			if (credentials != null) {
				if (credentials.size() > 0) {
					credentials.clear();
					credentials.add(this);
					vault.saveCredentials(credentials);
				}
			}
		} catch (VipException ex) {
			// Errors while saving the new state are ignored.
		}
		// Update the token attributes on the service if needed.
		setTokenInBackground();
		return otp;
	}

	@Override
	public String getCredentialType() {
		return this.credentialType;
	}

	@Override
	public String getCredentialId() {
		return this.credentialId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (TokenCredential2.class != obj.getClass()) {
			return false;
		}
		TokenCredential2 other = (TokenCredential2) obj;
		if (credentialId == null) {
			if (other.credentialId != null) {
				return false;
			}
		} else if (!credentialId.equals(other.credentialId)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((credentialId == null) ? 0 : credentialId.hashCode());
		return result;
	}

	/**
	 * SneakyThrows lets the checked VipException escape.
	 */
	@Override
	@SneakyThrows
	public JSONObject export(Context context2) {
		if (context2 == null) {
			throw new VipException(VipException.ErrorCode.E_GENERAL_PARAMETER_INVALID);
		}

		context = context2;

		// Re-wrap the secret of credentials stored by older versions with the current key material.
		if ((version == null) || (version.contains("1.7")) || version.contains("1.0") || version.contentEquals("1.0")) {
			// Opened with the stored device id and re-encrypted with the same salt and iv. This
			// runs for a null version or one containing 1.7 or 1.0.
			secret = encryptSecret(context, decryptBlob(context, secret));
		}

		// Upgrade the version of the credential
		version = "4.0.0";

		// The inner fields are the ones the JSON constructor reads back. The same iv is used for
		// the secret and for the outer blob.
		JSONObject jsonCredentialObject = new JSONObject();
		JSONObject jsonMasterObject = new JSONObject();

		try {
			jsonCredentialObject.put("credentialId", credentialId);
			jsonCredentialObject.put("credentialType", credentialType);
			jsonCredentialObject.put("version", version);
			jsonCredentialObject.put("securityCodeLength", securityCodeLength);
			jsonCredentialObject.put("secret", DeviceIdentity.toHex(secret));
			jsonCredentialObject.put("event_count", eventCount);
			jsonCredentialObject.put("str_val", DeviceIdentity.toHex(salt));
			jsonCredentialObject.put("str_sval", DeviceIdentity.toHex(iv));
			jsonCredentialObject.put("prov_url", provisioningUrl);
			
			// Build the key from the SHA256 of the credential id and the stored device id.
			String credId = DeviceIdentity.sha256Hex(credentialId);
			byte [] id = buildId(credId);

			// Encrypt the json string.
			CipherService crypto = new CipherService();
			byte[] encBlob = crypto.encryptSecret(jsonCredentialObject.toString().getBytes("UTF-8"), id, iv);
			
			jsonMasterObject.put("id", credId);
			jsonMasterObject.put("type", credentialType);
			jsonMasterObject.put("sval", DeviceIdentity.toHex(iv));
			jsonMasterObject.put("data", DeviceIdentity.toHex(encBlob));
			return jsonMasterObject;
			
		}
		catch (JSONException e) {
			throw new VipException(VipException.ErrorCode.E_GENERAL_JSON_PARSE_INVALID_FIELD, e);
		}
		catch (VipException e) {
			throw e;
		}
		catch (UnsupportedEncodingException e) {
			throw new VipException(VipException.ErrorCode.E_CRYPTO_ENCRYPT_SECRET_GENERAL, e);
		} 
		catch (Exception e) {
			throw new VipException(VipException.ErrorCode.E_GENERAL_CREDENTIAL_ENCODE, e);
		}
	}
}
