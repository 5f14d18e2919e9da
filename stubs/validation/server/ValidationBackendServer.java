// Stand-in for the SafetyNet validation backend that the device data SDK calls (its validation base URL):
// on 127.0.0.1, POST {base}getNonce issues a random single-use nonce for the device (androidId), app package
// and signing-certificate digests in the request; POST {base}validateSafetynetResponse checks the JWS the
// device got from SafetyNet against that issue: RS256 signature with the key in its header, nonce, package,
// certificate digests and age. Requests need the AccessKey header (Base64 of the configured key) and, when a
// tenant is configured, the TenantId header (Base64 of it); otherwise 401. Other paths 404, other methods 405.
// responseValidation carries one bit per failed check: 1 signature, 2 nonce, 4 package, 8 certificate
// digests, 16 age, 32 unreadable JWS.
package validation.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ValidationBackendServer {
    private static final long MAX_AGE_MS = 10 * 60 * 1000L;

    private final HttpServer server;
    private final String accessKey;
    private final String tenantId;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Issued> issued = new ConcurrentHashMap<String, Issued>();
    private final AtomicInteger requests = new AtomicInteger();

    private static final class Issued {
        final String nonce;
        final String packageName;
        final JsonArray digests;

        Issued(String nonce, String packageName, JsonArray digests) {
            this.nonce = nonce;
            this.packageName = packageName;
            this.digests = digests;
        }
    }

    /** @param tenantId null when the backend serves no tenants */
    public ValidationBackendServer(String accessKey, String tenantId) throws IOException {
        this.accessKey = accessKey;
        this.tenantId = tenantId;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base URL to configure as the validation URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Requests received so far, refused ones included. */
    public int requestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/getNonce") && !path.equals("/validateSafetynetResponse")) {
                send(exchange, 404, null);
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, null);
            } else if (!matches(exchange.getRequestHeaders().getFirst("AccessKey"), accessKey)
                    || (tenantId != null && !matches(exchange.getRequestHeaders().getFirst("TenantId"), tenantId))) {
                send(exchange, 401, null);
            } else {
                JsonObject body;
                try {
                    body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    send(exchange, 200, status(false, 400, "Request is not a JSON object"));
                    return;
                }
                send(exchange, 200, path.equals("/getNonce") ? nonce(body) : validate(body));
            }
        } finally {
            exchange.close();
        }
    }

    private JsonObject nonce(JsonObject body) {
        String androidId = string(body, "androidId");
        String packageName = string(body, "apkPackageName");
        if (androidId == null || packageName == null || !body.has("apkCertificateDigests") || !body.get("apkCertificateDigests").isJsonArray()) {
            return status(false, 400, "androidId, apkPackageName and apkCertificateDigests are required");
        }
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String nonce = Base64.getEncoder().encodeToString(bytes);
        issued.put(androidId, new Issued(nonce, packageName, body.getAsJsonArray("apkCertificateDigests")));
        JsonObject response = status(true, 200, "OK");
        response.addProperty("nonce", nonce);
        return response;
    }

    private JsonObject validate(JsonObject body) {
        String androidId = string(body, "androidId");
        String jws = string(body, "jwsResponse");
        if (androidId == null || jws == null) {
            return status(false, 400, "androidId and jwsResponse are required");
        }
        Issued issue = issued.remove(androidId);
        if (issue == null) {
            return status(false, 404, "No nonce was issued to this device");
        }
        JsonObject payload;
        int failed = 0;
        try {
            String[] parts = jws.split("\\.");
            JsonObject header = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8)).getAsJsonObject();
            payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!verifies(header, parts[0] + "." + parts[1], Base64.getUrlDecoder().decode(parts[2]))) failed |= 1;
        } catch (RuntimeException e) {
            JsonObject response = status(false, 422, "JWS could not be read");
            response.addProperty("responseValidation", 32);
            return response;
        }
        if (!issue.nonce.equals(string(payload, "nonce"))) failed |= 2;
        if (!issue.packageName.equals(string(payload, "apkPackageName"))) failed |= 4;
        if (!issue.digests.equals(payload.get("apkCertificateDigestSha256"))) failed |= 8;
        JsonElement timestamp = payload.get("timestampMs");
        if (timestamp == null || Math.abs(System.currentTimeMillis() - timestamp.getAsLong()) > MAX_AGE_MS) failed |= 16;
        JsonObject response = status(true, 200, "OK");
        response.addProperty("responseValidation", failed);
        response.addProperty("ctsProfileMatch", String.valueOf(payload.has("ctsProfileMatch") && payload.get("ctsProfileMatch").getAsBoolean()));
        response.addProperty("basicIntegrity", String.valueOf(payload.has("basicIntegrity") && payload.get("basicIntegrity").getAsBoolean()));
        return response;
    }

    private static boolean verifies(JsonObject header, String signingInput, byte[] signature) {
        try {
            JsonObject jwk = header.getAsJsonObject("jwk");
            if (!"RS256".equals(string(header, "alg")) || jwk == null || !"RSA".equals(string(jwk, "kty"))) {
                return false;
            }
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, Base64.getUrlDecoder().decode(string(jwk, "n"))),
                    new BigInteger(1, Base64.getUrlDecoder().decode(string(jwk, "e")))));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean matches(String header, String expected) {
        return header != null && header.equals(Base64.getEncoder().encodeToString(expected.getBytes(StandardCharsets.UTF_8)));
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject status(boolean status, int code, String description) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("statusCode", code);
        json.addProperty("statusDescription", description);
        return json;
    }

    private static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
