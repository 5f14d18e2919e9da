/*
 * Holds a one-time-password credential whose secret is kept encrypted under a key made from the
 * device identity and a salt, and moves it to and from an encrypted JSON export. The provisioning
 * constructor encrypts the secret and then calls requestSetToken at once; that method builds a
 * proof value with computeMac, posts XML attributes and records versions through saveVersion.
 * generateOtp decrypts the secret and derives the code from server-adjusted time. After that,
 * refreshInBackground resends the attributes on a new thread when needsUpdate sees changed
 * versions. The context and sessionId fields are shared across these calls, and a null salt marks
 * a secret held in clear.
 */
package app.credential2;

import android.content.Context;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import lombok.SneakyThrows;
import app.otp.xml.SetTokenAttributesResponseParser;
import app.otp.xml.SharedSecretRecord;
import app.otp.xml.VipHttpsClient;
import prefs.PreferenceStore;
import ocra.CipherService;
import ocra.CryptoProvider;
import ocra.DeviceIdentity;
import ocra.Otp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The secret is kept encrypted under a key built from the device identity and a per-credential
 * random value. The context is transient, so after deserialization it stays null until export or
 * generateOtp sets it.
 */
public class VipCredential implements Credential, Serializable {
    private transient Context context;
    /**
     * Cipher IV for the secret; export also uses it as the IV of the whole encrypted JSON blob and
     * writes it out as sval.
     */
    private byte[] iv;
    /**
     * Local clock minus the record's time at provisioning; generateOtp and requestSetToken
     * subtract it from the current clock to get server-aligned time.
     */
    private long timeOffset;
    private int timeStep;
    private String credentialType;
    private String credentialId;
    /**
     * Ciphertext when salt is set, the raw secret bytes when salt is null.
     */
    private byte[] secret;
    private int securityCodeLength;
    private String version;
    /**
     * Sixteen random bytes appended to the device identity string to form the secret's key; the
     * same bytes must be used whenever that key is rebuilt.
     */
    private byte[] salt;
    private String provisionUrl;
    private byte[] privateKey;
    private byte[] publicKey;
    private byte[] deviceCert;
    /**
     * Replaced by generateSessionId at the start of each attribute request; the same value goes
     * into the MAC, the XML Id and the response parser.
     */
    private String sessionId;

    /**
     * Restores an exported credential: decrypts data with a key that buildSeed makes from id,
     * using the sval IV, then reads the inner JSON written by export.
     */
    public VipCredential(Context context, JSONObject credentialJson) throws VipException {
        if (context == null || credentialJson == null) {
            throw new VipException(VipException.ErrorCode.E_GENERAL_PARAMETER_INVALID);
        }
        // Must be set before buildSeed below, which builds a DeviceIdentity from this field.
        this.context = context;

        try {
            // Export stores the SHA-256 hex of the credential id here, so this rebuilds the same
            // key as long as the stored device id has not changed.
            byte[] id = buildSeed(credentialJson.getString("id"));
            byte[] ivBytes = DeviceIdentity.fromHex(credentialJson.optString("sval"));
            byte[] encryptedData = DeviceIdentity.fromHex(credentialJson.getString("data"));

            CipherService cryptoProvider = new CipherService();
            byte[] decryptedData = cryptoProvider.decryptSecret(encryptedData, id, ivBytes);

            if (decryptedData == null) {
                throw new VipException(VipException.ErrorCode.E_CRYPTO_DECRYPT_SECRET_CIPHER_FAILURE);
            }

            JSONObject dataJson = new JSONObject(new String(decryptedData, "UTF-8"));

            credentialId = dataJson.getString("credentialId");
            credentialType = dataJson.optString("credentialType");
            version = dataJson.optString("version");
            securityCodeLength = dataJson.optInt("securityCodeLength");
            secret = DeviceIdentity.fromHex(dataJson.getString("secret"));
            timeOffset = dataJson.optLong("serverTimeOffset");
            timeStep = dataJson.optInt("timeStep");
            salt = DeviceIdentity.fromHex(dataJson.optString("str_val"));
            iv = DeviceIdentity.fromHex(dataJson.optString("str_sval"));
            // Plain opt returns null for a missing key, so provisionUrl stays null instead of
            // becoming a string.
            provisionUrl = (String) dataJson.opt("prov_url");

            // Key material is optional; absent entries leave the fields null, and export then
            // omits them as well.
            if (dataJson.has("privKey")) {
                privateKey = DeviceIdentity.fromHex(dataJson.optString("privKey"));
            }
            if (dataJson.has("pubKey")) {
                publicKey = DeviceIdentity.fromHex(dataJson.optString("pubKey"));
            }
            if (dataJson.has("deviceCert")) {
                deviceCert = DeviceIdentity.fromHex(dataJson.optString("deviceCert"));
            }

        } catch (JSONException e) {
            throw new VipException(VipException.ErrorCode.E_GENERAL_JSON_PARSE_INVALID_FIELD, e);
        } catch (VipException e) {
            // Rethrown unchanged so the generic catch below does not rewrap decryption failures as
            // encode errors.
            throw e;
        } catch (UnsupportedEncodingException e) {
            throw new VipException(VipException.ErrorCode.E_CRYPTO_ENCRYPT_SECRET_GENERAL, e);
        } catch (Exception e) {
            throw new VipException(VipException.ErrorCode.E_GENERAL_CREDENTIAL_ENCODE, e);
        }
    }

    /**
     * Provisions from a server record: copies its fields and clears it. The secret is stored
     * encrypted under a fresh salt and IV when a context is given. Token attributes are then sent,
     * so construction does network I/O and fails if that request fails.
     */
    public VipCredential(Context context, SharedSecretRecord secretRecord, String provisionUrl) throws VipException {
        this.provisionUrl = provisionUrl;
        this.credentialId = secretRecord.getSecretId();
        byte[] rawSecret = secretRecord.getCipher();
        this.credentialType = secretRecord.getAuthInfo();
        this.securityCodeLength = secretRecord.getDigits();
        // The same 4.0.0 is written by export, so a credential made here does not match export's
        // legacy version test.
        this.version = "4.0.0";
        this.timeStep = secretRecord.getTimeStep();
        long currentTime = now();
        this.timeOffset = currentTime - secretRecord.getTime();
        // Cleared only after every field, the secret bytes included, has been read from the
        // record.
        secretRecord.clear();
        this.context = context;

        // Without a context there is no device identity to key from, so the secret is kept in
        // clear and salt stays null, which computeMac and generateOtp test for.
        if (context == null) {
            this.secret = new byte[rawSecret.length];
            System.arraycopy(rawSecret, 0, this.secret, 0, rawSecret.length);
        } else {
            CryptoProvider cryptoProvider = new CipherService();
            byte[] randomSalt = new byte[16];
            byte[] randomIv = new byte[16];

            SecureRandom secureRandom;
            try {
                // Falls back to the platform default generator where SHA1PRNG is not offered.
                secureRandom = SecureRandom.getInstance("SHA1PRNG");
            } catch (NoSuchAlgorithmException e) {
                secureRandom = new SecureRandom();
            }

            secureRandom.nextBytes(randomSalt);
            secureRandom.nextBytes(randomIv);

            DeviceIdentity deviceIdentity = new DeviceIdentity(context);
            // Only element 1 of the returned array is used, as the start of the key.
            String[] identity = deviceIdentity.buildIdentity(randomSalt);

            // Key is the device identity followed by the random bytes
            byte[] encryptionKey = new byte[identity[1].getBytes().length + randomSalt.length];
            System.arraycopy(identity[1].getBytes(), 0, encryptionKey, 0, identity[1].getBytes().length);
            for (int i = 0; i < randomSalt.length; i++) {
                encryptionKey[identity[1].getBytes().length + i] = randomSalt[i];
            }

            // Encrypts a copy; the copy and the key are zeroed once the ciphertext has been copied
            // into the field.
            byte[] secretCopy = new byte[rawSecret.length];
            System.arraycopy(rawSecret, 0, secretCopy, 0, rawSecret.length);
            byte[] encryptedSecret = cryptoProvider.encryptSecret(secretCopy, encryptionKey, randomIv);

            this.secret = new byte[encryptedSecret.length];
            System.arraycopy(encryptedSecret, 0, this.secret, 0, encryptedSecret.length);
            this.salt = new byte[16];
            this.iv = new byte[16];
            this.salt = randomSalt;
            this.iv = randomIv;

            clearBytes(encryptionKey);
            clearBytes(secretCopy);
        }

        // No client version is sent from here; any failure propagates out of the constructor as a
        // VipException.
        requestSetToken(null);
    }

    // Zeroes the buffer in place
    private void clearBytes(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            // x ^ x is always 0, e.g. 0x5A ^ 0x5A = 0x00.
            data[i] ^= data[i];
        }
    }

    // Timestamp and session id followed by an HMAC over timestamp, session id and credential id
    private byte[] computeMac(long timestamp) throws VipException {
        byte[] macKey = new byte[20];
        byte[] decryptedSecret;

        try {
            // A null salt marks a secret kept in clear by the constructor that got a null context.
            decryptedSecret = (salt == null) ? secret : decryptSecret(context, secret);
        } catch (VipException e) {
            throw e;
        }

        // Only the first 20 bytes of the secret form the HMAC key. A shorter secret throws
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(decryptedSecret, 0, macKey, 0, 20);
        CryptoProvider cryptoProvider = new CipherService();

        // Eight bytes in ByteBuffer's default big-endian order, most significant first.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(timestamp);
        byte[] timestampBytes = buffer.array();

        // requestSetToken sets sessionId before calling here, so on that path this branch is not
        // taken.
        if (sessionId == null) {
            sessionId = generateSessionId();
        }

        byte[] idBytes = sessionId.getBytes();
        byte[] credentialIdBytes = credentialId.getBytes();
        // message holds timestamp, session id and credential id, and is the HMAC input; mplus
        // holds timestamp, session id and a 32-byte MAC, and is the result. With the 8-character
        // session id from generateSessionId, mplus is 8 + 8 + 32 = 48 bytes.
        int messageLength = timestampBytes.length + idBytes.length + credentialIdBytes.length;
        int mplusLength = timestampBytes.length + idBytes.length + 32;

        byte[] mplus = new byte[mplusLength];
        byte[] message = new byte[messageLength];

        for (int i = 0; i < timestampBytes.length; i++) {
            message[i] = timestampBytes[i];
            mplus[i] = timestampBytes[i];
        }

        int offset = 0;
        for (int i = timestampBytes.length; i < timestampBytes.length + idBytes.length; i++) {
            message[i] = idBytes[offset];
            mplus[i] = idBytes[offset];
            offset++;
        }

        // Credential id bytes go into message only; in mplus this position holds the MAC instead.
        offset = timestampBytes.length + idBytes.length;
        int index = 0;
        while (offset < messageLength) {
            message[offset] = credentialIdBytes[index];
            index++;
            offset++;
        }

        // The requested length 32 matches the 32 bytes reserved at the end of mplus, which the
        // loop below fills from the start of macResult.
        byte[] macResult = cryptoProvider.digest(macKey, message, 32);
        offset = timestampBytes.length + idBytes.length;
        index = 0;
        while (offset < mplusLength) {
            mplus[offset] = macResult[index];
            offset++;
            index++;
        }

        return mplus;
    }

    // Same as decryptSecret, but refreshes the stored device id first
    private byte[] decryptSecretLegacy(Context context, byte[] encryptedSecret) throws VipException {
        if (context == null || encryptedSecret == null) {
            throw new VipException(VipException.ErrorCode.E_GENERAL_PARAMETER_INVALID);
        }

        CryptoProvider cryptoProvider = new CipherService();

        try {
            DeviceIdentity deviceIdentity = new DeviceIdentity(context);
            // Writes the id returned by getDeviceId back through setStoredId before buildIdentity
            // derives the start of the key from the salt.
            String storedId = deviceIdentity.getDeviceId(context);
            deviceIdentity.setStoredId(storedId);

            String[] identity = deviceIdentity.buildIdentity(salt);
            // Needs non-null salt and iv, so it applies only to secrets stored encrypted.
            byte[] encryptionKey = new byte[identity[1].getBytes().length + salt.length];
            System.arraycopy(identity[1].getBytes(), 0, encryptionKey, 0, identity[1].getBytes().length);
            for (int i = 0; i < salt.length; i++) {
                encryptionKey[identity[1].getBytes().length + i] = salt[i];
            }

            byte[] decrypted = cryptoProvider.decryptSecret(encryptedSecret, encryptionKey, iv);
            clearBytes(encryptionKey);
            return decrypted;

        } catch (VipException e) {
            throw e;
        }
    }

    /**
     * Builds key bytes by appending part of the stored device id to the id string and passing the
     * whole string to fromHex. A stored id of 14 or more characters adds its first 14. An odd
     * length below 14 drops its last character, so 9 characters add 8. An even length below 14, or
     * a length of 0 or 1, adds nothing.
     */
    private byte[] buildSeed(String id) {
        DeviceIdentity deviceIdentity = new DeviceIdentity(context);
        String storedId = deviceIdentity.getStoredId();
        StringBuffer seedBuffer = new StringBuffer(id);

        if (storedId != null && !storedId.isEmpty() && storedId.length() > 1) {
            if (storedId.length() >= 14) {
                String seedPart = storedId.substring(0, 14);
                seedBuffer.append(seedPart);
            } else if (storedId.length() % 2 != 0) {
                String seedPart = storedId.substring(0, storedId.length() - 1);
                seedBuffer.append(seedPart);
            }
        }

        return DeviceIdentity.fromHex(seedBuffer.toString());
    }

    /**
     * Rebuilds the key as identity[1] bytes followed by salt, decrypts with iv and zeroes the key;
     * the stored device id is used as it is, unlike decryptSecretLegacy.
     */
    private byte[] decryptSecret(Context context, byte[] encryptedSecret) throws VipException {
        if (context == null || encryptedSecret == null) {
            throw new VipException(VipException.ErrorCode.E_GENERAL_PARAMETER_INVALID);
        }

        CryptoProvider cryptoProvider = new CipherService();

        try {
            DeviceIdentity deviceIdentity = new DeviceIdentity(context);
            String[] identity = deviceIdentity.buildIdentity(salt);

            byte[] encryptionKey = new byte[identity[1].getBytes().length + salt.length];
            System.arraycopy(identity[1].getBytes(), 0, encryptionKey, 0, identity[1].getBytes().length);
            for (int i = 0; i < salt.length; i++) {
                encryptionKey[identity[1].getBytes().length + i] = salt[i];
            }

            byte[] decrypted = cryptoProvider.decryptSecret(encryptedSecret, encryptionKey, iv);
            clearBytes(encryptionKey);
            return decrypted;

        } catch (VipException e) {
            throw e;
        }
    }

    /**
     * Keeps the first 8 decimal digits of a random long made non-negative, e.g.
     * 4719305568120934117 becomes 47193055; the field is written here as well as returned.
     */
    private String generateSessionId() {
        SecureRandom random = new SecureRandom();
        long randomValue = random.nextLong();
        if (randomValue < 0L) {
            randomValue = -randomValue;
        }
        sessionId = new String(Long.toString(randomValue)).substring(0, 8);
        return sessionId;
    }

    /**
     * Sends a SetTokenAttributes request carrying the credential id, a Base64 proof from
     * computeMac and the attribute map, then parses the reply and saves versions. Synchronized so
     * a background refresh and another call cannot interleave their sessionId updates.
     */
    private synchronized boolean requestSetToken(String clientVersion) throws VipException {
        HashMap<String, String> attributes = new HashMap<String, String>();
        attributes.put("EMBEDDED_CLIENT", "true");
        attributes.put("LOCALE", Locale.getDefault().getLanguage());
        attributes.put("SDK_VERSION", "VIP CDK Android 4.0.0");
        attributes.put("OS_VERSION", android.os.Build.VERSION.RELEASE);

        if (clientVersion != null) {
            attributes.put("CLIENT_VERSION", clientVersion);
        }

        StringBuffer xmlBuffer = new StringBuffer();
        String endpointUrl = ServiceUrls.managementUrl;
        CryptoProvider cryptoProvider = new CipherService();
        // Server-aligned time in whole seconds: a clock of 1,000,500 ms with an offset of 500 ms
        // gives 1000.
        long currentTime = (System.currentTimeMillis() - timeOffset) / 1000L;
        // A fresh id per request, read by computeMac and placed in the Id attribute and the
        // parser.
        sessionId = generateSessionId();

        try {
            byte[] mac;
            try {
                mac = computeMac(currentTime);
            } catch (VipException e) {
                throw e;
            }

            if (mac == null) {
                throw new VipException(VipException.ErrorCode.E_PUSH_POPCREATION_FAILURE);
            }

            xmlBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xmlBuffer.append("<SetTokenAttributes xmlns=\"https://schemas.vip.symantec.com/2006/08/vipservice\" ");
            xmlBuffer.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"https://schemas.vip.symantec.com/2006/08/vipservice\" ");
            xmlBuffer.append("Version=\"3.0\" ");
            xmlBuffer.append("Id=\"").append(sessionId).append("\">\n");
            xmlBuffer.append("<TokenId>").append(credentialId).append("</TokenId>");
            xmlBuffer.append("<ProofOfPossession algorithm=\"HMAC-SHA256\">").append(cryptoProvider.toBase64(mac)).append("</ProofOfPossession>");

            // HashMap order is unspecified, so attribute order in the XML can vary between calls.
            for (String key : attributes.keySet()) {
                xmlBuffer.append("<Attribute name=\"").append(key).append("\">").append(attributes.get(key)).append("</Attribute>");
            }

            xmlBuffer.append("</SetTokenAttributes>");

            SetTokenAttributesResponseParser parser = new SetTokenAttributesResponseParser(sessionId);
            Reader response = new VipHttpsClient(endpointUrl, xmlBuffer.toString(), false).sendRequest();
            parser.parse(response);
            // Versions are saved only after parse returns normally, so a failed request leaves the
            // stored values as they were and needsUpdate keeps its answer.
            saveVersion();
            return true;

        } catch (IOException e) {
            // Network failures map to E_NET_IO, VipExceptions pass through, and anything else
            // becomes E_SETTOKEN_FAILURE.
            throw new VipException(VipException.ErrorCode.E_NET_IO, e);
        } catch (VipException e) {
            throw e;
        } catch (Exception e) {
            throw new VipException(VipException.ErrorCode.E_SETTOKEN_FAILURE, e);
        }
    }

    /**
     * Encrypts a copy of the given bytes under identity[1] followed by salt, with iv; export uses
     * it to re-encrypt what decryptSecretLegacy returns.
     */
    private byte[] encryptSecret(Context context, byte[] secret) throws VipException {
        DeviceIdentity deviceIdentity = new DeviceIdentity(context);
        String[] identity = deviceIdentity.buildIdentity(salt);

        CryptoProvider cryptoProvider = new CipherService();
        byte[] encryptionKey = new byte[identity[1].getBytes().length + salt.length];
        System.arraycopy(identity[1].getBytes(), 0, encryptionKey, 0, identity[1].getBytes().length);
        for (int i = 0; i < salt.length; i++) {
            encryptionKey[identity[1].getBytes().length + i] = salt[i];
        }

        byte[] secretCopy = new byte[secret.length];
        System.arraycopy(secret, 0, secretCopy, 0, secret.length);
        return cryptoProvider.encryptSecret(secretCopy, encryptionKey, iv);
    }

    // True when the SDK or OS version changed since the token attributes were last sent
    private boolean needsUpdate() {
        boolean shouldUpdate = false;
        // Preference keys are scoped per credential by the SHA-256 hex of its id, matching
        // saveVersion.
        String prefix = DeviceIdentity.sha256Hex(credentialId);

        String version = PreferenceStore.get(context, prefix + "cdk_version");
        if (version == null || version == "" || !version.equalsIgnoreCase("4.0.0")) {
            shouldUpdate = true;
        }

        String osVersion = PreferenceStore.get(context, prefix + "os_version");
        if (osVersion == null || osVersion == "" || !osVersion.equalsIgnoreCase(android.os.Build.VERSION.RELEASE)) {
            shouldUpdate = true;
        }

        return shouldUpdate;
    }

    private void saveVersion() {
        // Without a context nothing is saved, so needsUpdate asks again once generateOtp sets one.
        if (context == null) {
            return;
        }
        String prefix = DeviceIdentity.sha256Hex(credentialId);
        PreferenceStore.put(context, prefix + "cdk_version", "4.0.0");
        PreferenceStore.put(context, prefix + "os_version", android.os.Build.VERSION.RELEASE);
    }

    /**
     * needsUpdate runs on the caller's thread and the request runs on a new thread. Exceptions and
     * Errors are swallowed in both places, so a failed refresh does not change what generateOtp
     * returns.
     */
    private void refreshInBackground() {
        try {
            if (needsUpdate()) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            requestSetToken(null);
                        } catch (VipException e) {
                        } catch (Error e) {
                        }
                    }
                });
                thread.start();
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    public static long now() {
        // Milliseconds since the epoch, the scale that timeOffset is measured in.
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime().getTime();
    }

    @Override
    public String getCredentialType() {
        return credentialType;
    }

    @Override
    @SneakyThrows
    public JSONObject export(Context context) {
        if (context == null) {
            throw new VipException(VipException.ErrorCode.E_GENERAL_PARAMETER_INVALID);
        }

        this.context = context;

        // Re-encrypt secrets stored by older versions
        if (version == null || version.contains("1.7") || version.contains("1.0") || version.contentEquals("1.0")) {
            byte[] decryptedSecret = decryptSecretLegacy(context, secret);
            secret = encryptSecret(context, decryptedSecret);
        }

        version = "4.0.0";
        JSONObject result = new JSONObject();

        try {
            JSONObject credentialData = new JSONObject();
            credentialData.put("credentialId", credentialId);
            credentialData.put("credentialType", credentialType);
            credentialData.put("version", version);
            credentialData.put("securityCodeLength", securityCodeLength);
            credentialData.put("secret", DeviceIdentity.toHex(secret));
            credentialData.put("serverTimeOffset", timeOffset);
            credentialData.put("timeStep", timeStep);
            credentialData.put("str_val", DeviceIdentity.toHex(salt));
            credentialData.put("str_sval", DeviceIdentity.toHex(iv));
            credentialData.put("prov_url", provisionUrl);

            if (privateKey != null) {
                credentialData.put("privKey", DeviceIdentity.toHex(privateKey));
            }
            if (publicKey != null) {
                credentialData.put("pubKey", DeviceIdentity.toHex(publicKey));
            }
            if (deviceCert != null) {
                credentialData.put("deviceCert", DeviceIdentity.toHex(deviceCert));
            }

            // The hashed id is written as id, and the constructor passes it back to buildSeed, so
            // both sides derive the same key.
            String hashedId = DeviceIdentity.sha256Hex(credentialId);
            byte[] encryptionKey = buildSeed(hashedId);
            CipherService cryptoProvider = new CipherService();
            byte[] encryptedData = cryptoProvider.encryptSecret(credentialData.toString().getBytes("UTF-8"), encryptionKey, iv);

            result.put("id", hashedId);
            result.put("type", credentialType);
            result.put("sval", DeviceIdentity.toHex(iv));
            result.put("data", DeviceIdentity.toHex(encryptedData));

        } catch (JSONException e) {
            throw new VipException(VipException.ErrorCode.E_GENERAL_JSON_PARSE_INVALID_FIELD, e);
        } catch (VipException e) {
            throw e;
        } catch (UnsupportedEncodingException e) {
            throw new VipException(VipException.ErrorCode.E_CRYPTO_ENCRYPT_SECRET_GENERAL, e);
        } catch (Exception e) {
            throw new VipException(VipException.ErrorCode.E_GENERAL_CREDENTIAL_ENCODE, e);
        }

        return result;
    }

    @Override
    @SneakyThrows
    public String generateOtp(Context context) {
        byte[] keyBytes;

        if (context == null) {
            throw new VipException(VipException.ErrorCode.E_CRYPTO_DECRYPT_SECRET_CONTEXT_NULL);
        }
        // The context is transient, so a deserialized credential gets it back here for the
        // background refresh.
        this.context = context;

        // Server-aligned milliseconds, turned into a counter together with timeStep.
        long currentTime = now() - timeOffset;
        long counter = Otp.timeCounter(currentTime, timeStep);

        // A clear secret is used whole; a decrypted one is cut to its first 20 bytes, and a
        // shorter one makes arraycopy throw.
        if (salt == null) {
            keyBytes = new byte[secret.length];
            System.arraycopy(secret, 0, keyBytes, 0, secret.length);
        } else {
            try {
                byte[] decrypted = decryptSecret(context, secret);
                keyBytes = new byte[20];
                System.arraycopy(decrypted, 0, keyBytes, 0, 20);
            } catch (VipException e) {
                throw e;
            }
        }

        String otp = Otp.generate(keyBytes, counter, securityCodeLength, false, 16);
        // Key bytes are zeroed before the refresh starts, and the refresh does not affect the
        // returned code.
        clearBytes(keyBytes);
        refreshInBackground();
        return otp;
    }

    @Override
    public String getCredentialId() {
        return credentialId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (VipCredential.class != other.getClass()) {
            return false;
        }
        VipCredential that = (VipCredential) other;
        if (credentialId == null) {
            if (that.credentialId != null) {
                return false;
            }
        } else if (!credentialId.equals(that.credentialId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // 31 plus the id's hash, or 31 for a null id, consistent with equals.
        int hash = 31;
        int idHash = (credentialId == null) ? 0 : credentialId.hashCode();
        hash += idHash;
        return hash;
    }
}
