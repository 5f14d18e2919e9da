// Stand-in for the OTP credential provisioning and management service (ServiceUrls.provisioningUrl and
// managementUrl): an HTTPS server on 127.0.0.1 with its own self-signed certificate (clientContext() trusts it).
// GetSharedSecret with an issued activation code creates a token of the requested model and returns a fresh
// 20-byte secret encrypted under PBE-AES128-CBC (PBKDF2-HMAC-SHA1 of the activation code); GetSharedSecret with a
// TokenId and proof of possession returns a fresh protected secret AES-encrypted under the proof's HMAC;
// GetServerTime returns the clock; SetTokenAttributes checks the proof of possession and keeps the attributes.
package otpservice.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.spongycastle.asn1.x509.Time;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.macs.HMac;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.util.encoders.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import tls.LoopbackCertificate;

public final class OtpServiceServer {
    private static final String NS = "https://schemas.vip.symantec.com/2006/08/vipservice";
    private static final int ITERATIONS = 1000;
    /** Accepted distance in seconds between a proof's timestamp and the server clock. */
    private static final long MAX_SKEW = 300;

    private final HttpsServer server;
    private final X509Certificate certificate;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> activationCodes = ConcurrentHashMap.newKeySet();
    private final Map<String, Boolean> tokenModels = new ConcurrentHashMap<String, Boolean>();
    private final Map<String, byte[]> secrets = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Map<String, String>> attributes = new ConcurrentHashMap<String, Map<String, String>>();

    public OtpServiceServer() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair keys = kpg.generateKeyPair();
        certificate = LoopbackCertificate.create(keys);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LoopbackCertificate.serverContext(keys, certificate)));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base address, e.g. url("prov") for the provisioning service and url("mgmt") for management. */
    public String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** A TLS context that trusts this server's certificate. */
    public SSLContext clientContext() throws Exception {
        return LoopbackCertificate.clientContext(certificate);
    }

    /** Adds a token model (credential id prefix); event models count events, others time steps. */
    public void addTokenModel(String model, boolean eventBased) {
        tokenModels.put(model, eventBased);
    }

    /** Issues a single-use activation code. */
    public String issueActivationCode() {
        String code = Long.toString(Math.abs(random.nextLong() % 1_000_000_000_000L), 36).toUpperCase();
        activationCodes.add(code);
        return code;
    }

    /** The shared secret issued to a token, or null. */
    public byte[] secret(String tokenId) {
        return secrets.get(tokenId);
    }

    /** Attributes last set for a token, or null. */
    public Map<String, String> attributes(String tokenId) {
        return attributes.get(tokenId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(in.readAllBytes())).getDocumentElement();
            String id = root.getAttribute("Id");
            switch (root.getTagName()) {
                case "GetServerTime":
                    body = "<GetServerTimeResponse xmlns=\"" + NS + "\" RequestId=\"" + id + "\" Version=\"2.0\">"
                            + status(0, "Success") + "<Timestamp>" + new Date() + "</Timestamp>"
                            + "<UTCTimestamp>" + now() + "</UTCTimestamp></GetServerTimeResponse>";
                    break;
                case "GetSharedSecret":
                    body = text(root, "TokenId") == null ? provision(root, id) : protectedSecret(root, id);
                    break;
                case "SetTokenAttributes":
                    body = setAttributes(root, id);
                    break;
                default:
                    body = null;
            }
        } catch (Exception e) {
            body = null;
        }
        byte[] bytes = body == null ? new byte[0] : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(body == null ? 400 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String provision(Element root, String id) throws Exception {
        String code = text(root, "ActivationCode");
        String model = text(root, "TokenModel");
        NodeList ocra = root.getElementsByTagName("OCRASuite");
        String suite = ocra.getLength() > 0 ? ((Element) ocra.item(0)).getAttribute("type") : null;
        if (code == null || !activationCodes.remove(code)) {
            return secretError(id, 0x4E02, "Invalid activation code");
        }
        Boolean event = tokenModels.get(model);
        if (event == null) {
            return secretError(id, 0x4E05, "Unknown token model");
        }
        String tokenId = model + String.format("%08d", random.nextInt(100_000_000));
        byte[] secret = bytes(20);
        secrets.put(tokenId, secret);

        byte[] salt = bytes(16);
        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator();
        gen.init(code.getBytes(StandardCharsets.UTF_8), salt, ITERATIONS);
        byte[] cipher = aes(true, (ParametersWithIV) gen.generateDerivedParameters(128, 128), secret);

        String usage = suite != null ? "<CR type=\"" + suite + "\"/>"
                : "<AI type=\"HMAC-SHA1-TRUNC-6DIGITS\"/>" + (event ? "<Counter>0</Counter>"
                : "<TimeStep>30</TimeStep><Time>" + now() + "</Time><ClockDrift>4</ClockDrift>");
        return "<GetSharedSecretResponse xmlns=\"" + NS + "\" RequestId=\"" + id + "\" Version=\"2.0\">"
                + status(0, "Success") + "<SharedSecretDeliveryMethod>HTTPS</SharedSecretDeliveryMethod>"
                + "<SecretContainer Version=\"1.0\"><EncryptionMethod>"
                + "<EncryptionAlgorithm>PBE-AES128-CBC</EncryptionAlgorithm>"
                + "<PBESalt>" + b64(salt) + "</PBESalt><PBEIterationCount>" + ITERATIONS + "</PBEIterationCount>"
                + "</EncryptionMethod>" + device(tokenId, usage, cipher, hmac(new SHA1Digest(), code.getBytes(StandardCharsets.UTF_8), secret))
                + "</SecretContainer><UTCTimestamp>" + now() + "</UTCTimestamp>"
                + "</GetSharedSecretResponse>";
    }

    private String protectedSecret(Element root, String id) throws Exception {
        String tokenId = text(root, "TokenId");
        byte[] pop = proof(root, id, tokenId);
        if (pop == null) {
            return secretError(id, 0x4E10, "Proof of possession rejected");
        }
        byte[] key = hmac(new SHA256Digest(), Arrays.copyOf(secrets.get(tokenId), 20), pop);
        byte[] iv = bytes(16);
        byte[] plain = bytes(32);
        byte[] cipher = aes(true, new ParametersWithIV(new KeyParameter(key, 0, 16), iv), plain);
        String usage = "<AI type=\"HMAC-SHA1-TRUNC-6DIGITS\"/><TimeStep>30</TimeStep><Time>" + now()
                + "</Time><ClockDrift>4</ClockDrift>";
        return "<GetSharedSecretResponse xmlns=\"" + NS + "\" RequestId=\"" + id + "\" Version=\"2.0\">"
                + status(0, "Success") + "<SecretContainer Version=\"1.0\"><EncryptionMethod>"
                + "<PBESalt>" + b64(bytes(16)) + "</PBESalt><IV>" + b64(iv) + "</IV></EncryptionMethod>"
                + device(tokenId, usage, cipher, hmac(new SHA1Digest(), key, plain))
                + "</SecretContainer></GetSharedSecretResponse>";
    }

    private String setAttributes(Element root, String id) {
        String tokenId = text(root, "TokenId");
        String result;
        if (proof(root, id, tokenId) == null) {
            result = status(0x4E10, "Proof of possession rejected");
        } else {
            Map<String, String> attrs = new LinkedHashMap<String, String>();
            NodeList list = root.getElementsByTagName("Attribute");
            for (int i = 0; i < list.getLength(); i++) {
                Element a = (Element) list.item(i);
                attrs.put(a.getAttribute("name"), a.getTextContent());
            }
            attributes.put(tokenId, attrs);
            result = status(0, "Success");
        }
        return "<SetTokenAttributesResponse xmlns=\"" + NS + "\" RequestId=\"" + id + "\" Version=\"3.0\">"
                + result + "</SetTokenAttributesResponse>";
    }

    /**
     * The proof is timestamp (8 bytes), the request id and HMAC-SHA256 under the token's secret of
     * timestamp, request id and token id. Returns the proof when it holds, else null.
     */
    private byte[] proof(Element root, String requestId, String tokenId) {
        byte[] secret = tokenId == null ? null : secrets.get(tokenId);
        String encoded = text(root, "ProofOfPossession");
        if (secret == null || encoded == null) {
            return null;
        }
        byte[] pop = Base64.decode(encoded.trim());
        byte[] rid = requestId.getBytes(StandardCharsets.UTF_8);
        if (pop.length != 8 + rid.length + 32
                || !Arrays.equals(Arrays.copyOfRange(pop, 8, 8 + rid.length), rid)
                || Math.abs(ByteBuffer.wrap(pop, 0, 8).getLong() - now()) > MAX_SKEW) {
            return null;
        }
        byte[] signed = ByteBuffer.allocate(8 + rid.length + tokenId.length()).put(pop, 0, 8 + rid.length)
                .put(tokenId.getBytes(StandardCharsets.UTF_8)).array();
        byte[] mac = hmac(new SHA256Digest(), secret, signed);
        return Arrays.equals(mac, Arrays.copyOfRange(pop, 8 + rid.length, pop.length)) ? pop : null;
    }

    private static String device(String tokenId, String usage, byte[] cipher, byte[] digest) {
        return "<Device><Secret type=\"HOTP\" Id=\"" + tokenId + "\"><Issuer>OTP Service</Issuer>"
                + "<Usage otp=\"true\">" + usage + "</Usage><FriendlyName>" + tokenId + "</FriendlyName>"
                + "<Data><Cipher>" + b64(cipher) + "</Cipher><Digest algorithm=\"HMAC-SHA1\">" + b64(digest)
                + "</Digest></Data><Expiry>2040-01-01T00:00:00Z</Expiry></Secret></Device>";
    }

    private static String secretError(String id, int code, String message) {
        return "<GetSharedSecretResponse xmlns=\"" + NS + "\" RequestId=\"" + id + "\" Version=\"2.0\">"
                + status(code, message) + "</GetSharedSecretResponse>";
    }

    private static String status(int code, String message) {
        return "<Status><ReasonCode>" + String.format("%04X", code) + "</ReasonCode><StatusMessage>" + message
                + "</StatusMessage></Status>";
    }

    private static String text(Element root, String tag) {
        NodeList list = root.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String b64(byte[] b) {
        return Base64.toBase64String(b);
    }

    private static byte[] hmac(org.spongycastle.crypto.Digest digest, byte[] key, byte[] data) {
        HMac mac = new HMac(digest);
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] aes(boolean encrypt, ParametersWithIV params, byte[] data) throws Exception {
        PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
        c.init(encrypt, params);
        byte[] out = new byte[c.getOutputSize(data.length)];
        int n = c.processBytes(data, 0, data.length, out, 0);
        n += c.doFinal(out, n);
        return Arrays.copyOf(out, n);
    }

}
