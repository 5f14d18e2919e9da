/*
 * Holds one one-time-password credential whose secret is stored encrypted under key material built
 * from a device identity string followed by a random 16-byte salt, and turns it into security
 * codes. An instance comes either from an exported JSON blob, decrypted with a key derived from
 * its "id", or from a newly provisioned shared-secret record. In the second case the constructor
 * encrypts the secret, measures the clock offset against the provisioning server and registers
 * token attributes over HTTPS. computeCode decrypts the secret, hands it to the OCRA generator and
 * starts a background re-registration when the stored version markers no longer match. export
 * converts older secrets to the current encryption and wraps every field in an encrypted JSON
 * payload that the JSON constructor reads back.
 */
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

import app.otp.xml.ServerTimeClient;
import app.otp.xml.SetTokenAttributesResponseParser;
import app.otp.xml.SharedSecretRecord;
import app.otp.xml.VipHttpsClient;
import ocra.CipherService;
import ocra.CryptoProvider;
import ocra.DeviceIdentity;
import ocra.OcraGenerator;
import prefs.PreferenceStore;

/**
 * appContext is transient, so after deserialization it is null until computeCode or export
 * supplies a context; decryptSecret returns null while it is null.
 */
public class VipCredential2 implements Credential, Serializable {
    private String credentialId;
    private String credentialType;

    private String version;

    /**
     * Holds ciphertext when salt is non-null and the raw secret when salt is null.
     */
    private byte secret[];
    /**
     * A null salt marks a secret kept in clear; computeCode and computeProof branch on it. When
     * set, it is appended to the identity bytes to form the key material.
     */
    private byte[] salt;
    /**
     * Passed as the third argument to every encryptSecret and decryptSecret call on the secret,
     * and reused by export as the payload's sval.
     */
    private byte[] iv;

    /**
     * Local clock minus server clock, in milliseconds; registerToken subtracts it to get server
     * time.
     */
    private long timeOffset;
    private int securityCodeLength;
    private String provUrl;

    private transient Context appContext;
    /**
     * Passed unchanged to OcraGenerator.generateOtp.
     */
    private String sessionKey;

    /**
     * Shared by computeProof and registerToken so the proof, the XML Id attribute and the response
     * parser all use the same value.
     */
    private String requestId;

    /**
     * Restores a credential from export output. It performs no network calls, unlike the record
     * constructor.
     */
    public VipCredential2(Context context, JSONObject json) throws VipException {
        if (context == null || json == null) {
            throw new VipException(VipException.ErrorCode.E_GENERAL_PARAMETER_INVALID);
        }
        appContext = context;

        try {
            // The key comes from the exported "id" plus up to four characters of the stored device
            // id, mirroring how export built it.
            byte[] derivedKey = deriveKeyMaterial(json.getString("id"));
            byte[] sVal = DeviceIdentity.fromHex(json.optString("sval"));

            byte[] encryptedPayload = DeviceIdentity.fromHex(json.getString("data"));

            CryptoProvider cp = new CipherService();
            byte[] decrypted = cp.decryptSecret(encryptedPayload, derivedKey, sVal);

            // The decrypted bytes are UTF-8 JSON whose keys match the dataObj written by export.
            JSONObject payload = new JSONObject(new String(decrypted, "UTF-8"));

            credentialId = payload.getString("credentialId");
            credentialType = payload.optString("credentialType");
            version = payload.optString("version");
            securityCodeLength = payload.optInt("securityCodeLength");
            secret = DeviceIdentity.fromHex(payload.getString("secret"));
            salt = DeviceIdentity.fromHex(payload.optString("str_val"));
            iv = DeviceIdentity.fromHex(payload.optString("str_sval"));
            provUrl = (String) payload.opt("prov_url");
        } catch (JSONException e) {
            // A missing required key (id, data, credentialId or secret) ends up here as a
            // parse-field error.
            throw new VipException(VipException.ErrorCode.E_GENERAL_JSON_PARSE_INVALID_FIELD, e);
        } catch (UnsupportedEncodingException e) {
            throw new VipException(VipException.ErrorCode.E_CRYPTO_ENCRYPT_SECRET_GENERAL, e);
        }
    }

    /**
     * Provisions from a shared-secret record. This fetches server time and registers the token
     * before returning, so it needs network access and throws if either step fails.
     */
    public VipCredential2(Context context, SharedSecretRecord record, String url) throws VipException {
        this.appContext = context;
        this.credentialId = record.getSecretId();
        this.credentialType = record.getAuthInfo();
        this.securityCodeLength = record.getDigits();

        byte[] cipherOrSecret = record.getCipher();
        this.version = "3.0.6";
        this.provUrl = url;

        // Called only after every value needed from the record has been read.
        record.clear();

        // This branch leaves salt and iv null, which later readers take as the mark of a clear
        // secret.
        if (context == null) {
            // without a context the secret is kept unencrypted
            this.secret = new byte[cipherOrSecret.length];
            System.arraycopy(cipherOrSecret, 0, this.secret, 0, cipherOrSecret.length);
        } else {
            CryptoProvider crypto = new CipherService();
            byte[] randomIv = new byte[16];
            byte[] randomSalt = new byte[16];
            SecureRandom rnd = null;
            try {
                // Falls back to the default SecureRandom when the SHA1PRNG algorithm is
                // unavailable.
                rnd = SecureRandom.getInstance("SHA1PRNG");
            } catch (NoSuchAlgorithmException nse) {
                rnd = new SecureRandom();
            }

            rnd.nextBytes(randomSalt);
            rnd.nextBytes(randomIv);

            DeviceIdentity uid = new DeviceIdentity(context);
            // The salt takes part in building the identity; only ids[1] is used as key material.
            String[] ids = uid.buildIdentity(randomSalt);

            // Key material is the identity string's bytes followed by the 16 random bytes randomSalt.
            // decryptSecret, decryptPayload and encryptPayload rebuild it in the same order from
            // salt, so the layout must stay identical in all four places.
            byte[] info = new byte[16 + ids[1].getBytes().length];
            System.arraycopy(ids[1].getBytes(), 0, info, 0, ids[1].getBytes().length);
            for (int z = 0; z < randomSalt.length; z++) {
                info[ids[1].getBytes().length + z] = randomSalt[z];
            }
            byte secretTobeEncrypted[] = new byte[cipherOrSecret.length];
            System.arraycopy(cipherOrSecret, 0, secretTobeEncrypted, 0, cipherOrSecret.length);
            cipherOrSecret = crypto.encryptSecret(secretTobeEncrypted, info, randomIv);
            this.secret = new byte[cipherOrSecret.length];
            System.arraycopy(cipherOrSecret, 0, this.secret, 0, cipherOrSecret.length);

            this.salt = new byte[16];
            this.iv = new byte[16];

            // randomSalt and randomIv must be kept, since they rebuild the key material and serve as the third
            // crypto argument whenever the secret is decrypted later. The 16-byte arrays allocated
            // just above are replaced here.
            this.salt = randomSalt;
            this.iv = randomIv;

            wipe(info);
            wipe(secretTobeEncrypted);
        }

        // Runs the server time fetch and token registration with no client version attribute.
        initTimeOffset(null);
    }

    /**
     * Takes the absolute value of a random long and keeps its first 8 decimal characters, e.g.
     * 1234567890123 gives "12345678". The field is set as well as returned.
     */
    private String generateRequestId() {
        SecureRandom pRand = new SecureRandom();
        long posRandomInt = pRand.nextLong();
        if (posRandomInt < 0) {
            posRandomInt = -posRandomInt;
        }
        // truncate the random for Id
        String rid = new String(Long.toString(posRandomInt)).substring(0, 8);

        this.requestId = rid;
        return rid;
    }

    /**
     * t ^ t is always 0, so each byte is zeroed in place.
     */
    private void wipe(byte[] bytes) {
        byte t;
        for (int y = 0; y < bytes.length; y++) {
            t = bytes[y];
            bytes[y] = (byte) (t ^ t); // destroy
        }
    }

    /**
     * Returns a proof laid out as 8 big-endian time bytes, then the request id bytes, then a
     * 32-byte digest keyed by the first 20 secret bytes over time, request id and credential id.
     * With an 8-character id the proof is 8 + 8 + 32 = 48 bytes.
     */
    @SneakyThrows
    private byte[] computeProof(long time) {
        byte secret[] = new byte[20];
        // A null salt marks a secret kept in clear by the constructor that got a null context.
        byte dp[] = (salt == null) ? this.secret : decryptSecret(this.secret);
        // Only the first 20 bytes of the secret key the HMAC, so the secret must be at least 20
        // bytes long.
        System.arraycopy(dp, 0, secret, 0, 20);

        CryptoProvider cp = new CipherService();

        // PoP signature computation
        ByteBuffer b = ByteBuffer.allocate(8);
        b.putLong(time);
        byte timeBytes[] = b.array();

        // generate a request id if none is set yet
        if (requestId == null) {
            // registerToken sets requestId before calling, so this only matters for other callers.
            requestId = generateRequestId();
        }

        byte ridBytes[] = requestId.getBytes();
        byte idBytes[] = credentialId.getBytes();
        byte rawK[] = new byte[timeBytes.length + ridBytes.length + idBytes.length];
        byte poP[] = new byte[timeBytes.length + ridBytes.length + 32];

        // time and request id go into both buffers, the credential id only into the signed data
        int t = 0;
        for (int j = 0; j < timeBytes.length; j++) {
            rawK[t] = timeBytes[j];
            poP[t] = timeBytes[j];
            t++;
        }

        int counter = 0;
        for (int j = timeBytes.length; j < (timeBytes.length + ridBytes.length); j++) {
            rawK[j] = ridBytes[counter];
            poP[j] = ridBytes[counter];
            counter++;
        }

        counter = 0;
        for (int j = timeBytes.length + ridBytes.length; j < (timeBytes.length + ridBytes.length + idBytes.length); j++) {
            rawK[j] = idBytes[counter];
            counter++;
        }
        // The credential id is covered by the digest but not sent in the proof; the server must
        // supply it itself.
        byte[] signedHash = cp.digest(secret, rawK, 32);

        counter = 0;
        for (int j = timeBytes.length + ridBytes.length; j < (timeBytes.length + ridBytes.length + 32); j++) {
            poP[j] = signedHash[counter];
            counter++;
        }

        return poP;
    }

    /**
     * Differs from decryptSecret in using the given context and first storing the device id via
     * setStoredId before building the identity. export uses it to read secrets from older
     * versions.
     */
    @SneakyThrows
    private byte[] decryptPayload(Context context, byte cipherorSecret[]) {
        if (context == null || cipherorSecret == null) {
            throw new VipException(VipException.ErrorCode.E_GENERAL_PARAMETER_INVALID);
        }

        CryptoProvider crypto = new CipherService();

        try {
            DeviceIdentity uid = new DeviceIdentity(context);
            String id = uid.getDeviceId(context);
            uid.setStoredId(id);
            String[] ids = uid.buildIdentity(salt);

            byte temp[] = ids[1].getBytes();

            // key material: identity bytes followed by salt
            byte[] info = new byte[temp.length + salt.length];
            System.arraycopy(temp, 0, info, 0, temp.length);
            for (int z = 0; z < salt.length; z++) {
                info[temp.length + z] = salt[z];
            }

            byte[] a = crypto.decryptSecret(cipherorSecret, info, iv);
            wipe(info);

            return a;
        } catch (VipException vipException) {
            throw vipException;
        }
    }

    /**
     * Appends part of the stored device id to id before hex decoding. A stored id of 4 or more
     * characters adds its first 4, e.g. "abcdef" adds "abcd"; an odd length below 4, i.e. 3, adds
     * the first 2; a length of 1 or 2, or none, adds nothing. The appended count is therefore
     * always even.
     */
    private byte[] deriveKeyMaterial(String id) {
        // retrieve store id if available
        DeviceIdentity uid = new DeviceIdentity(this.appContext);
        String storedId = uid.getStoredId();

        StringBuffer s = new StringBuffer(id);

        if (storedId != null && !storedId.isEmpty() && storedId.length() > 1) {
            if (storedId.length() >= 4) {
                s.append(storedId.substring(0, 4));
            } else if (storedId.length() % 2 != 0) {
                s.append(storedId.substring(0, storedId.length() - 1));
            }
        }
        return DeviceIdentity.fromHex(s.toString());
    }

    @SneakyThrows
    private void initTimeOffset(String clientVersion) {
        try {
            long serverTime = fetchServerTime(this.provUrl);
            // E.g. local 1,000,500 ms and server 1,000,000 ms give an offset of 500.
            timeOffset = (now() - serverTime);

            if (!registerToken(clientVersion)) {
                throw new VipException(VipException.ErrorCode.E_SETTOKEN_FAILURE);
            }
        } catch (VipException vipException) {
            throw vipException;
        }
    }

    /**
     * Rebuilds the same identity-then-salt key material as the record constructor, using the
     * stored salt and iv, so decryptSecret can later read the result.
     */
    private byte[] encryptPayload(Context context, byte[] cipherorSecret) throws VipException {
        byte[] encrypted = cipherorSecret;

        DeviceIdentity uid = new DeviceIdentity(context);
        String[] ids = uid.buildIdentity(salt);
        CryptoProvider crypto = new CipherService();

        byte[] info = new byte[salt.length + ids[1].getBytes().length];
        System.arraycopy(ids[1].getBytes(), 0, info, 0, ids[1].getBytes().length);
        for (int z = 0; z < salt.length; z++) {
            info[ids[1].getBytes().length + z] = salt[z];
        }
        byte secretTobeEncrypted[] = new byte[encrypted.length];
        System.arraycopy(encrypted, 0, secretTobeEncrypted, 0, encrypted.length);
        encrypted = crypto.encryptSecret(secretTobeEncrypted, info, iv);

        return encrypted;
    }

    /**
     * Returns null when no context is set; otherwise decrypts with identity bytes plus salt as key
     * material and iv as the third argument.
     */
    @SneakyThrows
    private byte[] decryptSecret(byte cipherorSecret[]) {
        // protect from decryption being called with null context
        byte[] decrypted = null;
        CryptoProvider crypto = new CipherService();

        if (appContext != null) {
            try {
                DeviceIdentity uid = new DeviceIdentity(this.appContext);
                String[] ids = uid.buildIdentity(salt);
                byte temp[] = ids[1].getBytes();

                // key material: identity bytes followed by salt
                byte[] info = new byte[temp.length + salt.length];
                System.arraycopy(temp, 0, info, 0, temp.length);
                for (int z = 0; z < salt.length; z++) {
                    info[temp.length + z] = salt[z];
                }
                decrypted = crypto.decryptSecret(cipherorSecret, info, iv);
                wipe(info);

            } catch (VipException e) {
                throw e;
            }
        }
        return decrypted;
    }

    @SneakyThrows
    private long fetchServerTime(String url) {
        long serverTime = 0;

        try {

            ServerTimeClient serverTimeXmlBuilder = new ServerTimeClient();
            final String xmlReq = serverTimeXmlBuilder.buildRequestXml();

            VipHttpsClient httpClient = new VipHttpsClient(url, xmlReq, false);

            Reader response = httpClient.sendRequest();
            serverTimeXmlBuilder.readServerTime(response);
            serverTime = serverTimeXmlBuilder.getServerTimeMillis();

        } catch (IOException e) {
            throw new VipException(VipException.ErrorCode.E_NET_IO, e);
        } catch (VipException ve) {
            throw ve;
        } catch (Exception e) {
            throw new VipException(VipException.ErrorCode.E_NET_GENERAL, e);
        }

        return serverTime;
    }

    /**
     * Both preference keys start with the SHA-256 hex of the credential id. Re-registration is
     * needed when the stored SDK version is missing or differs from the current one, or failing
     * that, when the stored OS release differs from Build.VERSION.RELEASE. Comparisons ignore
     * case.
     */
    private boolean needsUpgrade() {
        boolean needsReg = true;
        boolean arch_needsReg = true;

        String idHash = DeviceIdentity.sha256Hex(credentialId);

        String cdkKey = idHash + "cdk_version";
        final String credential_version = PreferenceStore.get(this.appContext, cdkKey);

        // first check vip cdk upgrade
        if (credential_version == null || credential_version == "" || !credential_version.equalsIgnoreCase("3.0.6")) {
            arch_needsReg = true;
        } else {
            arch_needsReg = false;
        }

        String osKey = idHash + "os_version";
        final String version = PreferenceStore.get(this.appContext, osKey);

        // if cdk upgrade not needed, the OS version decides
        if (arch_needsReg) {
            needsReg = arch_needsReg;
        } else {
            if (version == null || version == "" || !version.equalsIgnoreCase(Build.VERSION.RELEASE)) {
                needsReg = true;
            } else {
                needsReg = false;
            }
        }

        return needsReg;
    }

    /**
     * Called only after a registration response has been parsed, so the markers record a completed
     * registration.
     */
    private void saveVersion() {
        // Without a context nothing is saved, so needsUpgrade asks again once computeCode sets one.
        if (this.appContext == null) {
            return;
        }
        String idHash = DeviceIdentity.sha256Hex(credentialId);

        String cdkKey = idHash + "cdk_version";
        PreferenceStore.put(this.appContext, cdkKey, "3.0.6");

        String osKey = idHash + "os_version";
        PreferenceStore.put(this.appContext, osKey, Build.VERSION.RELEASE);
    }

    /**
     * Synchronized because the constructor and the background thread from registerInBackground can
     * both call it, and it reassigns requestId.
     */
    private synchronized boolean registerToken(String clientVersion) throws VipException {
        HashMap<String, String> attributeMap = new HashMap<>();
        attributeMap.put("EMBEDDED_CLIENT", "true");
        attributeMap.put("LOCALE", Locale.getDefault().getLanguage());
        attributeMap.put("SDK_VERSION", "VIP CDK Android 3.0.6");
        attributeMap.put("OS_VERSION", Build.VERSION.RELEASE);

        if (clientVersion != null) {
            attributeMap.put("CLIENT_VERSION", clientVersion);
        }

        StringBuffer xml = new StringBuffer();
        CryptoProvider cryptoProvider = new CipherService();
        // Converts to server time in seconds, e.g. local 1,000,000 ms with offset 200 gives
        // (1,000,000 − 200) / 1000 = 999.
        long curTime = (System.currentTimeMillis() - timeOffset) / 1000;

        // A fresh id for every registration, so the response is matched to this request.
        requestId = generateRequestId();
        try {
            final byte[] popBytes = computeProof(curTime);

            if (popBytes == null) {
                throw new VipException(VipException.ErrorCode.E_PUSH_POPCREATION_FAILURE);
            }

            final String pop = cryptoProvider.toBase64(popBytes);
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml.append("<SetTokenAttributes xmlns=\"https://schemas.vip.symantec.com/2006/08/vipservice\" ");
            xml.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"https://schemas.vip.symantec.com/2006/08/vipservice\" Version=\"3.0\" ");
            xml.append("Id=\"");
            xml.append(this.requestId);
            xml.append("\">\n");
            xml.append("<TokenId>");
            xml.append(credentialId);
            xml.append("</TokenId>");
            xml.append("<ProofOfPossession algorithm=\"HMAC-SHA256\">");
            xml.append(pop);
            xml.append("</ProofOfPossession>");

            // HashMap iteration order is unspecified, so the attribute elements may appear in any
            // order.
            Set<String> keys = attributeMap.keySet();
            for (String key : keys) {
                xml.append("<Attribute name=\"");
                xml.append(key);
                xml.append("\">");
                xml.append(attributeMap.get(key));
                xml.append("</Attribute>");
            }

            xml.append("</SetTokenAttributes>");

            SetTokenAttributesResponseParser setTokenAttributesResParser = new SetTokenAttributesResponseParser(this.requestId);
            // The attributes go to the management URL, not to provUrl, which is only used for the
            // server time fetch.
            final String url = ServiceUrls.managementUrl;
            VipHttpsClient client = new VipHttpsClient(url, xml.toString(), false);

            setTokenAttributesResParser.parse(client.sendRequest());
            // Reached only if parse returned without throwing, so the markers are not saved after
            // a failure.
            saveVersion();
        } catch (IOException e) {
            throw new VipException(VipException.ErrorCode.E_NET_IO, e);
        } catch (VipException ve) {
            throw ve;
        } catch (Exception e) {
            throw new VipException(VipException.ErrorCode.E_SETTOKEN_FAILURE, e);
        }

        return true;
    }

    /**
     * needsUpgrade runs on the calling thread and reads preferences; only the network registration
     * runs on the new thread. Every failure is dropped, so a failed registration is retried on a
     * later computeCode while the markers stay stale.
     */
    private void registerInBackground() {
        try {
            if (needsUpgrade()) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            registerToken(null);
                        } catch (VipException e) {
                            // No need to handle the exception
                        } catch (Error ve) {
                            // ignored in the background job
                        }
                    }
                });
                t.start();
            }
        } catch (Exception e) {
            // No need to propagate the exception
        } catch (Error ve) {
            // ignore it
        }
    }

    /**
     * Current wall-clock time in epoch milliseconds.
     */
    public static long now() {
        final Calendar c = Calendar.getInstance();
        return c.getTime().getTime();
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

        // Secrets from versions containing "1.7" or "1.0" are decrypted by decryptPayload and
        // re-encrypted by encryptPayload under the same salt and iv before version is raised to
        // the current one.
        if (version.contains("1.7") || version.contains("1.0") || version.contentEquals("1.0")) {
            byte[] temp = decryptPayload(context, this.secret);
            this.secret = encryptPayload(context, temp);
        }

        appContext = context;
        version = "3.0.6";

        final JSONObject json = new JSONObject();

        try {
            JSONObject dataObj = new JSONObject();
            dataObj.put("credentialId", credentialId);
            dataObj.put("credentialType", credentialType);
            dataObj.put("version", version);
            dataObj.put("securityCodeLength", securityCodeLength);
            dataObj.put("secret", DeviceIdentity.toHex(secret));
            dataObj.put("str_val", DeviceIdentity.toHex(salt));
            dataObj.put("str_sval", DeviceIdentity.toHex(iv));
            dataObj.put("prov_url", provUrl);

            // The exported id is this hash; the JSON constructor feeds it back into
            // deriveKeyMaterial, so both sides derive the same key only if the stored device id
            // still matches.
            String id = DeviceIdentity.sha256Hex(credentialId);

            byte[] key = deriveKeyMaterial(id);
            // iv doubles as the payload's third crypto argument and is written as "sval" for the
            // JSON constructor to read.
            byte[] sVal = iv;

            CryptoProvider cp = new CipherService();
            byte[] encryptedPayload = cp.encryptSecret(dataObj.toString().getBytes("UTF-8"), key, sVal);

            json.put("id", id);
            json.put("type", credentialType);
            json.put("sval", DeviceIdentity.toHex(sVal));
            json.put("data", DeviceIdentity.toHex(encryptedPayload));
        } catch (JSONException e) {
            throw new VipException(VipException.ErrorCode.E_GENERAL_JSON_PARSE_INVALID_FIELD, e);
        } catch (VipException vipException) {
            throw vipException;
        } catch (UnsupportedEncodingException e) {
            throw new VipException(VipException.ErrorCode.E_CRYPTO_ENCRYPT_SECRET_GENERAL, e);
        }

        return json;
    }

    @Override
    public String generateOtp(Context ctx) throws VipException {
        return computeCode(ctx);
    }

    @Override
    public String getCredentialId() {
        return credentialId;
    }

    /**
     * A null context throws before anything else. Otherwise the context is saved so decryptSecret,
     * needsUpgrade and saveVersion can use it.
     */
    public String computeCode(Context context) throws VipException {
        byte secret[];
        if (context == null) {
            // fatal
            throw new VipException(VipException.ErrorCode.E_CRYPTO_DECRYPT_SECRET_CONTEXT_NULL);
        } else {
            appContext = context;
            // A null salt marks a secret stored unencrypted by the constructor that got a null
            // context.
            if (salt == null) {
                secret = new byte[this.secret.length];
                System.arraycopy(this.secret, 0, secret, 0, this.secret.length);
            } else {
                byte dp[] = decryptSecret(this.secret);
                secret = new byte[20];
                System.arraycopy(dp, 0, secret, 0, 20);
            }
        }
        String t = OcraGenerator.generateOtp(this.credentialType, secret, sessionKey);
        // Starts only after the code is computed, and never throws, so registration problems
        // cannot block or fail code generation.
        registerInBackground();
        return t;
    }

}
