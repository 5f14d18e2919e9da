/*
 * Holds one time-based OTP token whose shared secret is kept encrypted under a password built from
 * the device identity and a random 16-byte salt, and produces codes, exports and push registration
 * from it. A token built from a server shared-secret response encrypts the secret, then init()
 * sends a shared-secret request signed with a proof of possession and, if that returns, registers
 * push attributes with the management server. The JSON constructor and export() form a round trip:
 * the fields are serialized to JSON, encrypted under a key derived from the credential id hash and
 * the stored device id, and wrapped in an outer object. generateOtp decrypts the secret on each
 * call, wipes it afterwards, and may start a background push re-registration when the recorded
 * client or OS version has changed. Most methods need appContext, which is transient and is set
 * again by each public entry point.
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
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.otp.xml.SetTokenAttributesResponseParser;
import app.otp.xml.SharedSecretRecord;
import app.otp.xml.SharedSecretResponseParser;
import app.otp.xml.VipHttpsClient;
import ocra.CipherService;
import ocra.CryptoProvider;
import ocra.DeviceIdentity;
import ocra.Otp;
import prefs.PreferenceStore;

/**
 * A standard token implementation of the Credential interface.
 */
public class TokenCredential implements Credential, Serializable
{
    /**
     * Identifies the token: equals and hashCode use only this value, its SHA-256 hex prefixes the
     * preference keys and forms the export id, and its first four characters fill the TokenModel
     * element.
     */
    private String credentialId;

    private String credentialType;

    /**
     * Always set to "4.0.0" by the shared-secret constructor and by export(), whatever value was
     * imported.
     */
    private String version;

    /**
     * Number of digits passed to Otp.generate.
     */
    private int securityCodeLength;

    /**
     * Ciphertext under the device password, salt and iv when a context was given at construction;
     * a plain copy when it was not, in which case salt stays null.
     */
    private byte[] secret;

    // Material used to encrypt/decrypt 'secret'.
    // Those two are 16-byte arrays.
    // 'str_val' is combined with the device identity to form the key, and
    // 'str_sval' is the initial vector (IV).
    private byte[] salt;

    private byte[] iv;

    // The provision URL on VIP servers
    private String provUrl;

    // Protected secret obtained from the shared-secret request; required for push
    private byte[] cert;

    /**
     * Local clock minus the server time from the response; subtracted before the OTP counter is
     * computed and, divided by 1000, before timestamps are sent to the server.
     */
    private long serverTimeOffset;

    /**
     * Step passed to Otp.timeCounter with the adjusted time.
     */
    private int timeStep;

    // Indicates that push is enabled or not for this token.
    private boolean pushEnabled = false;

    /**
     * Request identifier sent with each VIP server call.
     */
    private String requestId;

    /**
     * The private key used to register device to VIP service.
     */
    private byte[] privKey;

    /**
     * The public key used to register device to VIP service.
     */
    private byte[] pubKey;

    /**
     * The device certificate.
     */
    private byte[] deviceCert;

    /**
     * The current app context, used for the device identity and the
     * shared preferences.
     */
    private transient Context appContext;

    /**
     * Imports a protected VIP Access credential that was previously exported.
     * @param context Application context required to generate the key for encrypting the security secret
     * @param json The JSON object with the VIP credential
     * @throws VipException If there is an error or unexpected behavior in
     *                      attempting to import the credential
     */
    public TokenCredential(Context context, JSONObject json) throws
            VipException {
        // Both are needed up front: the context feeds deriveId's stored device id and every later
        // decryption.
        if (context == null || json == null) {
            throw new VipException(
                    VipException.ErrorCode.E_GENERAL_PARAMETER_INVALID);
        }
        // Save the context for future use
        appContext = context;
        try {
            // The outer "id" is the SHA-256 hex written by export(); deriveId appends a prefix of
            // the stored device id and hex-decodes the result into the key, so import only
            // succeeds where the stored device id matches the exporting one.
            byte[] id = deriveId(json.getString("id"));
            // "sval" carries the IV export() used, which is this token's iv.
            byte[] sval = DeviceIdentity.fromHex(json
                    .optString("sval"));
            byte[] data = DeviceIdentity.fromHex(
                    json.getString("data"));
            byte[] decryptedBytes = new CipherService().decryptSecret(data, id,
                    sval);
            // A null decryption result gets its own error code rather than failing later in the
            // JSON parse.
            if (decryptedBytes ==
                    null) {
                throw new VipException(
                        VipException.ErrorCode.E_CRYPTO_DECRYPT_SECRET_CIPHER_FAILURE);
            }
            // The decrypted bytes are the inner object written by export().
            JSONObject cred = new JSONObject(new String(decryptedBytes,
                    "UTF-8"));

            // Only credentialId and secret are mandatory; the other fields fall back to the optX
            // defaults (empty string, 0 or false).
            this.credentialId = cred.getString("credentialId");
            this.credentialType = cred.optString("credentialType");
            this.version = cred.optString("version");
            this.securityCodeLength = cred.optInt("securityCodeLength");
            this.secret =
                    DeviceIdentity.fromHex(cred.getString("secret"));
            this.serverTimeOffset = cred.optLong("serverTimeOffset");
            this.timeStep = cred.optInt("timeStep");

            // salt and iv must be the ones used when secret was encrypted, since decryptSecret
            // rebuilds the password from salt and decrypts with iv.
            this.salt =
                    DeviceIdentity.fromHex(cred.optString("str_val"));
            this.iv =
                    DeviceIdentity.fromHex(cred.optString("str_sval"));

            // opt returns null for a missing key and the cast keeps it, so requestSharedSecret
            // later falls back to ServiceUrls.provisioningUrl.
            this.provUrl = (String) cred.opt("prov_url");

            this.cert =
                    null;
            // A missing or empty "cert" leaves cert null, which makes registerPush throw
            // E_PUSH_NOT_ENABLED.
            String certStr = cred.optString("cert");
            if (certStr != null && !certStr.isEmpty()) {
                this.cert = DeviceIdentity.fromHex(certStr);
            }

            this.pushEnabled = cred.optBoolean("isPushEnabled");

            // Key material is restored only when present; otherwise it stays null and export()
            // omits it again.
            if (cred.has("privKey")) {
                this.privKey =
                        DeviceIdentity.fromHex(cred.optString("privKey"));
            }

            if (cred.has("pubKey")) {
                this.pubKey = DeviceIdentity.fromHex(cred
                        .optString("pubKey"));
            }

            if (cred.has("deviceCert")) {
                this.deviceCert =
                        DeviceIdentity.fromHex(cred.optString("deviceCert"));
            }

            return;

        } catch (JSONException e) {
            throw new VipException(
                    VipException.ErrorCode.E_GENERAL_JSON_PARSE_INVALID_FIELD,
                    e); //thrown when the JSON object data is missing or invalid
        } catch (VipException e) {
            // VipException is caught before the generic handler and rethrown unchanged, so the
            // specific codes raised above survive; anything unexpected becomes
            // E_GENERAL_CREDENTIAL_ENCODE.
            throw e;
        } catch (UnsupportedEncodingException e) {
            // Raised by the UTF-8 string decoding of the decrypted bytes.
            throw new VipException(
                    VipException.ErrorCode.E_CRYPTO_ENCRYPT_SECRET_GENERAL, e);
        } catch (Exception e) {
            throw new VipException(
                    VipException.ErrorCode.E_GENERAL_CREDENTIAL_ENCODE, e);
        }
    }

    /**
     * Constructs a new VIP credential.
     * @param context Application context required to generate the key for encrypting
     * @param response The response object, encapsulating the shared secret and metadata
     * @param provUrl provision url for this token
     * @throws VipException If there is an error or unexpected behavior in attempting
     *                      to construct the credential
     */
    public TokenCredential(Context context, SharedSecretRecord response,
            String provUrl) throws VipException {
        this.provUrl = provUrl;
        appContext = context;
        // A null or empty secret id rejects the response before any credential field except
        // provUrl and the context is set.
        if (response.getSecretId() == null || response.getSecretId().equals("")) {
            throw new VipException(
                    VipException.ErrorCode.E_CRYPTO_NEW_CREDENTIAL_GENERAL);
        }

        credentialId = response.getSecretId();
        // All needed values are read before response.clear() below, so this reading order must be
        // kept.
        byte[] key = response.getCipher();
        credentialType = response.getAuthInfo();
        securityCodeLength = response.getDigits();
        version = "4.0.0";
        timeStep = response.getTimeStep();
        // Offset in local milliseconds minus the response time.
        serverTimeOffset = currentTime() - response.getTime();
        response.clear();

        // Without a context the secret is stored as a plain copy and salt and iv stay null, which
        // generateOtp treats as the signal to skip decryption.
        if (context == null) {

            secret =
                    new byte[key.length];
            System.arraycopy(key, 0, secret, 0, key.length);

        } else {
            CryptoProvider cp = new CipherService();
            byte[] randomIv = new byte[16];
            byte[] randomSalt = new byte[16];
            SecureRandom random = null;
            try {
                // SHA1PRNG is requested first; the default SecureRandom is used if that algorithm
                // is unavailable.
                random = SecureRandom.getInstance("SHA1PRNG");
            } catch (NoSuchAlgorithmException e) {
                // this shouldn't happen on android
                random = new SecureRandom();
            }

            // Every new credential gets its own 16-byte salt and IV.
            random.nextBytes(randomSalt);
            random.nextBytes(randomIv);
            DeviceIdentity devId = new DeviceIdentity(context);
            // Only dat[1] is used: the password is its bytes followed by the 16 salt bytes, so a
            // 40-byte dat[1] gives a 56-byte password. decryptSecret and requestSharedSecret
            // rebuild exactly this layout and must stay in step with it.
            String[] dat = devId.buildIdentity(randomSalt);

            byte[] pass = new byte[16 + dat[1].getBytes().length];
            System.arraycopy(dat[1].getBytes(), 0, pass,
                    0, dat[1].getBytes().length);
            for (int i = 0; i < 16; i++) {
                pass[i + dat[1].getBytes().length] = randomSalt[i];
            }

            // Encrypting a copy lets tkey be wiped without touching the response's array.
            byte[] tkey = new byte[key.length];
            System.arraycopy(key, 0, tkey,
                    0, key.length);

            byte[] tsecret = cp.encryptSecret(tkey, pass, randomIv);
            secret = new byte[tsecret.length];
            System.arraycopy(tsecret, 0, secret, 0, tsecret.length);

            // The fresh arrays are replaced at once, so the fields end up referring to the random
            // salt and IV arrays themselves.
            this.salt = new byte[16];
            this.iv = new byte[16];
            this.salt = randomSalt;
            this.iv = randomIv;
            // Password and plaintext copy are zeroed; after this only the ciphertext in secret
            // remains.
            wipe(pass);
            wipe(tkey);
        }

        // init() makes network calls, so this constructor throws if the shared-secret request or
        // push registration fails.
        init();
    }

    /**
     * Zeroes the array in place, since x ^ x is 0 for every byte; a null array is ignored.
     */
    private void wipe(byte[] a)
    {
        if (a == null)
            return;

        for (int i = 0; i < a.length; i++) {
            a[i] = (byte) (a[i] ^ a[i]);
        }
    }

    /**
     * Builds the proof of possession: the time and request id followed by
     * an HMAC over time, request id and credential id.
     */
    private byte[] buildProofOfPossession(long currentTime) throws
            VipException {
        // The digest key is the first 20 bytes of the decrypted secret, so decryptSecret must
        // return at least 20 bytes.
        byte[] proofOfPossession = new byte[20];
        byte[] secretByteArray = null;
        try {
            secretByteArray = decryptSecret(secret);
        } catch (VipException e) {
            throw e;
        }
        System.arraycopy(secretByteArray,
                0, proofOfPossession, 0, 20);
        CryptoProvider cp = new CipherService();

        ByteBuffer timeBb = ByteBuffer.allocate(8);
        // Eight-byte big-endian time, ByteBuffer's default order.
        timeBb.putLong(currentTime);
        byte[] time = timeBb.array();
        byte[] requestIdBytes = null;
        // An existing requestId is reused, so the id inside the proof matches the Id the caller
        // already put in its request XML; one is generated only when none is set.
        if (requestId == null) {
            requestId = generateId();
        }
        requestIdBytes = requestId.getBytes();

        byte[] credentialIdBytes = credentialId.getBytes();
        // pop, the digest input, is time, request id and credential id; data, the returned proof,
        // is time, request id and 32 digest bytes, so pop is sized by dataLength and data by
        // popLength. With an 8-digit request id and a 10-character credential id, pop is 26 bytes
        // and data 48.
        int dataLength = time.length + requestIdBytes.length +
                credentialIdBytes.length;
        int popLength = time.length + requestIdBytes.length + 32;
        byte[] data = new byte[popLength];
        byte[] pop = new byte[dataLength];
        int aux = 0;
        for (int i = 0; i < time.length; i++) {
            pop[i] = time[i];
            data[i] = time[i];
        }
        aux = 0;
        for (int i = time.length;
                i < time.length + requestIdBytes.length; i++) {
            pop[i] = requestIdBytes[aux];
            data[i] = requestIdBytes[aux];
            aux++;
        }
        aux = 0;
        for (int i = time.length + requestIdBytes.length;
                i < dataLength; i++) {
            pop[i] = credentialIdBytes[aux];
            aux++;
        }

        // The 32 digest bytes are written after the time and request id prefix of data.
        byte[] sig = cp.digest(proofOfPossession, pop, 32);
        aux = 0;
        for (int i = time.length + requestIdBytes.length;
                i < popLength; i++) {
            data[i] = sig[aux];
            aux++;
        }

        return data;
    }

    /**
     * Utility method to build the ID for decrypting the secret
     * @param cred The credential ID
     * @return The decoded byte array
     */
    private byte[] deriveId(String cred) {
        // The result is cred followed by a prefix of the stored device id, hex-decoded. A missing
        // or one-character id appends nothing, 14 or more characters append the first 14, a
        // shorter odd length appends all but the last (9 gives 8), and a shorter even length
        // appends nothing. The appended count is always even, keeping hex pairs aligned.
        byte[] id;
        DeviceIdentity devId = new DeviceIdentity(appContext);
        String deviceId = devId.getStoredId();
        StringBuffer buf = new StringBuffer(cred);
        String tmp = null;
        if (deviceId == null || deviceId.isEmpty() || deviceId.length() <= 1) {
            // do nothing - just leave this.
        } else {
            if (deviceId.length() >= 14) {
                tmp = deviceId.substring(0, 14);
                buf.append(tmp);
            } else {
                if (deviceId.length() % 2 != 0) {
                    tmp = deviceId.substring(0, deviceId.length() - 1);
                    buf.append(tmp);
                }
            }
        }
        id = DeviceIdentity.fromHex(buf.toString());

        return id;
    }

    private boolean requestSharedSecret() throws
            VipException {
        CryptoProvider cp = new CipherService();
        // A new request id per call; buildProofOfPossession below reuses it because the field is
        // now set.
        requestId = this.generateId();
        // Server-adjusted time in seconds; the same value goes into ClientTimestamp and into the
        // proof.
        long time = (System.currentTimeMillis() - serverTimeOffset) / 1000;
        String timestamp = String.valueOf(time);

        DeviceIdentity devId = new DeviceIdentity(appContext);
        String deviceId = devId.getStoredId();
        // A device without a stored id is reported as "0".
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = "0";
        }
        // Only param[0] is read later, as the Nonce source.
        byte[][] param = { requestId.getBytes(), timestamp.getBytes(), "0".getBytes(),
                deviceId.getBytes(), "Android Market".getBytes() };
        StringBuffer tokenSpec = new StringBuffer();
        // credentialId needs at least four characters for the TokenModel substring.
        tokenSpec = tokenSpec
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>")
                .append("<GetSharedSecret Version=\"2.0\"\n")
                .append("xmlns=\"https://schemas.vip.symantec.com/2006/08/vipservice\" \n")
                .append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n")
                .append("Id=\"").append(requestId).append("\">\n")
                .append("<TokenModel>").append(credentialId.substring(0, 4))
                .append("</TokenModel>\n")
                .append("<OtpAlgorithm type=\"HMAC-SHA1-TRUNC-6DIGITS\"/>\n")
                .append("<SharedSecretDeliveryMethod>HTTPS</SharedSecretDeliveryMethod>\n")
                .append("<DeviceId>\n")
                .append("<Manufacturer>").append(android.os.Build.MANUFACTURER).append("</Manufacturer>\n")
                .append("<SerialNo>").append(android.os.Build.ID).append("</SerialNo>\n")
                .append("<Model>").append(android.os.Build.MODEL).append("</Model>\n")
                .append("\n</DeviceId>\n");
        StringBuffer ext = new StringBuffer();
        ext.append("<Extension extVersion=\"auth\" xsi:type=\"vip:ProvisionInfoType\" ")
                .append("xmlns:vip=\"https://schemas.vip.symantec.com/2006/08/vipservice\">\n");

        ext.append("<ClientIDType>").append("0")
                .append("</ClientIDType>\n");
        ext.append("<ClientID>").append(deviceId).append("</ClientID>\n");
        ext.append("<DistChannel>")
                .append("Android Market")
                .append("</DistChannel>\n");
        // The nonce is the base64 of the request id bytes.
        String none = cp.toBase64(param[0]);

        ext.append("<Nonce>").append(none).append("</Nonce>");
        none = null;

        ext.append("<ClientTimestamp>").append(timestamp)
            .append("</ClientTimestamp>\n")
            .append("</Extension>\n");

        ext.append("<TokenId>").append(credentialId)
            .append("</TokenId>");
        ext.append("<ProofOfPossession algorithm=\"HMAC-SHA256\">");

        // The first 20 bytes of the decrypted secret are kept as the key for the digest after the
        // request is built.
        byte[] proofOfPossession = new byte[20];
        System.arraycopy(decryptSecret(secret),
                0, proofOfPossession, 0, 20);
        byte[] sig = null;
        // The proof carries the same time and request id as the XML around it.
        sig = buildProofOfPossession(time);
        none = cp.toBase64(sig);

        ext.append(none).append("</ProofOfPossession>");
        none = null;
        ext.append("</GetSharedSecret>");
        // sig is reassigned: a 32-byte digest of the sent proof keyed by the secret prefix, and
        // this value, not the proof itself, is what decryptVerified receives with the parsed
        // response.
        sig = cp.digest(proofOfPossession, sig, 32);
        proofOfPossession = null;

        SharedSecretResponseParser sparse =
                new SharedSecretResponseParser(requestId, "");
        try {
            String ssUrl = null;

            // A null provUrl is replaced in the field, so later exports record the default URL.
            if (provUrl == null) {
                provUrl = ServiceUrls.provisioningUrl;
            }
            ssUrl = provUrl;

            // The body is tokenSpec followed by ext, which also carries the closing
            // GetSharedSecret tag.
            VipHttpsClient client = new VipHttpsClient(ssUrl,
                    tokenSpec.toString()
                            + ext.toString(), false);

            Reader reader = client.sendRequest();
            // The encryption method is set before parsing.
            sparse.setEncryptionMethod("cert");
            sparse.parse(reader, credentialType);

            // The recovered value is re-encrypted under the same device password, salt and iv as
            // secret and stored as cert, which registerPush requires.
            byte[] ps =
                    cp.decryptVerified(sig, sparse);

            byte[] pass =
                    null;
            DeviceIdentity devId2 = new DeviceIdentity(appContext);
            String[] dat = devId2.buildIdentity(salt);
            pass = new byte[salt.length
                    + dat[1].getBytes().length];
            System.arraycopy(dat[1].getBytes(), 0, pass, 0,
                    dat[1].getBytes().length);
            for (int i = 0; i < salt.length; i++) {
                pass[i + dat[1].getBytes().length] = salt[i];
            }

            byte tsecret[] = cp.encryptSecret(ps, pass, iv);
            cert = new byte[tsecret.length];
            System.arraycopy(tsecret, 0, cert, 0,
                    tsecret.length);
            // Returns true or throws; it never returns false.
            return true;
        } catch (IOException e) {
            throw new VipException(VipException.ErrorCode.E_NET_IO, e);
        } catch (VipException e) {
            // Rethrown unchanged; any other failure becomes E_CRYPTO_NEW_PUSHCREDENTIAL_GENERAL.
            throw e;
        } catch (Exception e) {
            throw new VipException(
                    VipException.ErrorCode.E_CRYPTO_NEW_PUSHCREDENTIAL_GENERAL,
                    e);
        }
    }

    /**
     * Rebuilds the device password from salt and decrypts with iv; returns null when appContext is
     * null. salt must be set, so tokens stored without encryption never pass through here from
     * generateOtp.
     */
    private byte[] decryptSecret(byte[] tsecret) throws VipException {
        CryptoProvider cp = new CipherService();
        byte[] pass = null;
        if (appContext != null) {

            DeviceIdentity devId = new DeviceIdentity(appContext);
            String[] data = devId.buildIdentity(salt);
            pass = new byte[salt.length
                    + data[1].getBytes().length];
            System.arraycopy(data[1].getBytes(), 0, pass, 0,
                    data[1].getBytes().length);
            for (int i = 0; i < salt.length; i++) {
                pass[i + data[1].getBytes().length] = salt[i];
            }

            byte secret[] = cp.decryptSecret(tsecret, pass,
                    iv);
            // The password is wiped here; the returned plaintext belongs to the caller, and
            // generateOtp wipes its copy after use.
            wipe(pass);
            pass =
                    null;

            return secret;
        }
        return null;

    }

    private void init() throws VipException
    {
        // registerPush needs cert, which only a returning requestSharedSecret sets; since that
        // method returns true or throws, push registration always follows a successful request.
        if (requestSharedSecret())
            pushEnabled = registerPush(null);
    }

    /**
     * Enables push for this credential.
     * @param clientVersion the client version
     * @return true on success
     */
    private synchronized boolean registerPush(String clientVersion)
            throws VipException {
        // cert is set only by requestSharedSecret or by import.
        if (cert == null) // not already enrolled
            throw new VipException(VipException.ErrorCode.E_PUSH_NOT_ENABLED);
        // Fixed attributes plus locale and OS release; CLIENT_VERSION is added only when supplied,
        // and both callers pass null.
        Map<String, String> arguments = new HashMap<String, String>();
        arguments.put("EMBEDDED_CLIENT", "true");
        arguments.put("FIRST_FACTOR_CAPABLE", "false");
        arguments.put("BIO_FINGERPRINT_ENABLED", "false");
        arguments.put("BIO_FINGERPRINT_CAPABLE", "false");
        arguments.put("PUSH_ENCRYPTION_ENABLED", "true");
        arguments.put("PUSH_PLATFORM", "ANDROID");

        String languageCode = Locale.getDefault().getLanguage();
        arguments.put("LOCALE", languageCode);
        arguments.put("SDK_VERSION", "VIP CDK Android 4.0.0");
        arguments.put("OS_VERSION", android.os.Build.VERSION.RELEASE);
        if (clientVersion != null) {
            arguments.put("CLIENT_VERSION", clientVersion);
        }

        StringBuffer attrs = new StringBuffer();

        CryptoProvider cp = new CipherService();
        // A fresh request id is set before the proof is built, so the proof and the Id attribute
        // carry the same id.
        long time = (System.currentTimeMillis() - serverTimeOffset) / 1000;
        requestId = generateId();
        byte[] pop = null;
        try {
            pop = buildProofOfPossession(time);
            if (pop == null) {
                throw new VipException(
                        VipException.ErrorCode.E_PUSH_POPCREATION_FAILURE);
            }

            attrs.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                    .append("<SetTokenAttributes xmlns=\"https://schemas.vip.symantec.com/2006/08/vipservice\"")
                    .append("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ")
                    .append("xsi:schemaLocation=\"https://schemas.vip.symantec.com/2006/08/vipservice\" ")
                    .append("Version=\"3.0\" ")
                    .append("Id=\"").append(requestId).append("\">\n")
                    .append("<TokenId>").append(credentialId).append("</TokenId>")
                    .append("<ProofOfPossession algorithm=\"HMAC-SHA256\">")
                    .append(cp.toBase64(pop))
                    .append("</ProofOfPossession>");
            String key;
            // The body assigns key and the update clause appends its Attribute element, so each
            // map entry yields one element, in HashMap iteration order, which is unspecified.
            for (Iterator iterator = arguments.keySet().iterator();
                    iterator.hasNext();
                    attrs.append("<Attribute name=\"").append(key)
                            .append("\">")
                            .append(arguments.get(key)).append(
                                    "</Attribute>")) {
                key = (String) iterator.next();
            }

            attrs.append("</SetTokenAttributes>");

            SetTokenAttributesResponseParser saparse =
                    new SetTokenAttributesResponseParser(requestId);
            String pushUpdateUrl = null;

            // Push updates always go to the management URL, independent of provUrl.
            pushUpdateUrl = ServiceUrls.managementUrl;

            VipHttpsClient client = new VipHttpsClient(pushUpdateUrl, attrs
                    .toString(),
                    false);
            Reader reader = client.sendRequest();

            saparse.parse(reader);
            // Versions are saved only once the response parses without exception, so after a
            // failure needsUpgrade stays true and the next OTP starts another attempt.
            this.saveVersion();
            return true;
        } catch (IOException e) {
            throw new VipException(VipException.ErrorCode.E_NET_IO, e);
        } catch (VipException e) {
            throw e;
        } catch (Exception e) {
            throw new VipException(
                    VipException.ErrorCode.E_SETTOKEN_FAILURE, e);
        }

    }

    private String generateId() {
        // A random long made non-negative and cut to its first 8 decimal digits, e.g.
        // 4821937465012 gives "48219374"; the value is also stored in requestId.
        long id = new SecureRandom().nextLong();
        if (id < 0L) {
            id = -1L * id;
        }
        requestId =
                new String(Long.toString(id).substring(0, 8));

        return requestId;
    }

    /**
     * Wall-clock milliseconds since the epoch.
     */
    private static long currentTime() {
        return Calendar.getInstance().getTime().getTime();
    }

    private boolean needsUpgrade() {
        // Keys are prefixed with the SHA-256 hex of credentialId so each token tracks its own
        // versions; the result is true when the stored client version is not "4.0.0" or the stored
        // OS release differs from the running one.
        String cdkKey = DeviceIdentity.sha256Hex(credentialId) + "cdk_version";
        String cdkVersion = PreferenceStore.read(appContext, cdkKey);
        boolean cdkNeedsUpgrade = cdkVersion == null || cdkVersion == ""
                || !(cdkVersion.equalsIgnoreCase("4.0.0"));

        String osKey = DeviceIdentity.sha256Hex(credentialId) + "os_version";
        String osVersion = PreferenceStore.read(appContext, osKey);
        boolean osNeedsUpgrade = osVersion == null || osVersion == ""
                || !(osVersion.equalsIgnoreCase(android.os.Build.VERSION.RELEASE));
        return cdkNeedsUpgrade ? true : osNeedsUpgrade;
    }

    /**
     * Writes the two values needsUpgrade compares against, under the same keys.
     */
    private void saveVersion() {
        String cdkKey = DeviceIdentity.sha256Hex(credentialId) + "cdk_version";
        PreferenceStore.write(appContext,
                cdkKey,
                "4.0.0");
        String osKey = DeviceIdentity.sha256Hex(credentialId) + "os_version";
        PreferenceStore.write(appContext,
                osKey,
                android.os.Build.VERSION.RELEASE);
    }

    /**
     * Fire-and-forget: exceptions and Errors are swallowed so OTP generation never fails because
     * of it, and each call starts a new thread while needsUpgrade is true; registerPush is
     * synchronized, so overlapping refreshes run one after another.
     */
    private void refreshPushAsync() {
        try {
            if (needsUpgrade()) {
                Runnable worker = new Runnable() {
                    @Override
                    public void run()
                    {
                        try {
                            registerPush(null);
                        } catch (VipException ve) {
                            return;
                        } catch (Error error) {
                            return;
                        }
                    }

                };
                new Thread(worker).start();
            }
        } catch (Exception e) {
            return;
        } catch (Error e) {
            return;
        }
    }

    @Override
    public String getCredentialType() {
        return credentialType;
    }

    /**
     * Exports a protected version of this credential that can be safely
     * persisted for later re-import under the same device.
     * @param context Application context required to generate the key for encrypting the security secret
     * @return A JSONObject with the serialized credential.
     * @throws VipException If there is an error or unexpected behavior in attempting to export
     *                      the credential
     */
    @Override
    public JSONObject export(Context context) throws VipException {
        if (context == null) {
            throw new VipException(
                    VipException.ErrorCode.E_GENERAL_PARAMETER_INVALID);
        }
        // update the context while exporting
        appContext = context;
        this.version = "4.0.0";
        JSONObject jsonCred = new JSONObject();
        try {
            JSONObject cred = new JSONObject();
            cred.put("credentialId", credentialId);

            cred.put("credentialType", this.credentialType);

            cred.put("version", version);
            cred.put("securityCodeLength", securityCodeLength);

            // secret is exported as stored, ciphertext whenever salt is set, together with salt
            // and iv, so later decryption still depends on the same device identity.
            cred.put("secret", DeviceIdentity.toHex(secret));
            cred.put("serverTimeOffset", serverTimeOffset);
            cred.put("timeStep", timeStep);

            cred.put("str_val", DeviceIdentity.toHex(salt));
            cred.put("str_sval", DeviceIdentity.toHex(iv));

            cred.put("prov_url", provUrl);

            cred.put("cert", DeviceIdentity.toHex(cert));
            cred.put("isPushEnabled", pushEnabled);

            if (privKey != null) {
                cred.put("privKey", DeviceIdentity.toHex(
                                privKey));
            }

            if (pubKey != null) {
                cred.put("pubKey",
                        DeviceIdentity.toHex(pubKey));
            }

            if (deviceCert != null) {
                cred.put("deviceCert",
                        DeviceIdentity.toHex(deviceCert));
            }

            // The outer id is the SHA-256 hex of credentialId; deriveId adds the device id prefix,
            // and the import constructor derives the same key from this "id" value.
            String key = DeviceIdentity.sha256Hex(credentialId);
            byte[] id = deriveId(key);

            CryptoProvider cp = new CipherService();

            // The inner JSON is encrypted with the token's own iv, which is also published as
            // "sval".
            byte[] encryptedBytes = cp.encryptSecret(cred.toString().getBytes(
                    "UTF-8"), id, iv);

            jsonCred.put("id", key);
            jsonCred.put("type", this.credentialType);
            jsonCred.put("sval",
                    DeviceIdentity.toHex(iv));
            jsonCred.put("data",
                    DeviceIdentity.toHex(encryptedBytes));
        } catch (JSONException e) {
            throw new VipException(
                    VipException.ErrorCode.E_GENERAL_JSON_PARSE_INVALID_FIELD,
                    e); //thrown when the JSON object data is missing or invalid
        } catch (VipException e) {
            throw e;
        } catch (UnsupportedEncodingException e) {
            throw new VipException(
                    VipException.ErrorCode.E_CRYPTO_ENCRYPT_SECRET_GENERAL, e);
        } catch (Exception e) {
            throw new VipException(
                    VipException.ErrorCode.E_GENERAL_CREDENTIAL_ENCODE, e);
        }

        return jsonCred;
    }

    /**
     * Generates a time-based OTP with the associated credential.
     * @param context Application context required to get key for decrypting the security secret
     * @return The OTP string, securityCodeLength characters long.
     * @throws VipException If there is an error or unexpected behavior in generating the OTP.
     */
    @Override
    public String generateOtp(Context context) throws VipException {
        if (context == null) {
            throw new VipException(
                    VipException.ErrorCode.E_CRYPTO_DECRYPT_SECRET_CONTEXT_NULL);
        }
        byte[] secretByteArray;
        // The context is refreshed here because decryptSecret and the push refresh both read
        // appContext.
        appContext = context;
        // Server-adjusted milliseconds are turned into a counter by Otp.timeCounter with timeStep.
        long time = currentTime() -
                serverTimeOffset;
        long seq = Otp.timeCounter(time, timeStep);
        // A null salt marks a secret stored without encryption, which is copied rather than
        // decrypted.
        if (salt == null) {
            secretByteArray = new byte[secret.length];
            System.arraycopy(secret, 0,
                    secretByteArray, 0, secret.length);
        } else {
            try {
                secretByteArray = decryptSecret(secret);
                // Only the first 20 decrypted bytes serve as the OTP key.
                byte[] secretKey = new byte[20];
                System.arraycopy(secretByteArray, 0,
                        secretKey, 0, 20);
                secretByteArray = secretKey;
            } catch (VipException ve) {
                throw ve;
            }

        }
        String otp = Otp.generate(secretByteArray,
                seq, securityCodeLength, false, 16);
        // The plaintext key is zeroed once the code is produced.
        wipe(secretByteArray);
        secretByteArray = null; //dereference token secret
        // May start the background push re-registration before the code is returned.
        refreshPushAsync();
        return otp;
    }

    @Override
    public String getCredentialId() {
        return credentialId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact class, so instances of a subclass are never equal to a
        // TokenCredential.
        if (TokenCredential.class != obj.getClass())
            return false;
        TokenCredential other = (TokenCredential) obj;
        if (credentialId == null) {
            if (other.credentialId != null)
                return false;
        } else if (!credentialId.equals(other.credentialId))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Built only from credentialId, matching equals.
        result = prime * result
                + ((credentialId == null) ? 0 : credentialId.hashCode());
        return result;
    }

}
