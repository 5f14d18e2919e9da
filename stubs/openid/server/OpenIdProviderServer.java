// Stand-in for the OpenID Connect provider used for SSO (the brand configuration's pingFederateHost): an HTTPS
// server on 127.0.0.1 with its own self-signed certificate (clientContext() and certificate() let a test trust it).
// It serves discovery, the authorization endpoint (a redirect with a code for the user the test registered for the
// requested idp) and the token endpoint, which checks the code, client, redirect URI and PKCE verifier and issues an
// RS256 id_token (aud = client, nonce echoed, iss = the discovery issuer). verifyIdToken checks tokens it issued.
package openid.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import tls.LoopbackCertificate;

public final class OpenIdProviderServer implements AutoCloseable {
    private final HttpsServer server;
    private final KeyPair keys;
    private final X509Certificate certificate;
    private final SecureRandom random = new SecureRandom();
    /** idp → the user who signs in there. */
    private final Map<String, String> users = new ConcurrentHashMap<>();
    /** code → the authorization request's parameters plus the user. */
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();

    public OpenIdProviderServer() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        keys = kpg.generateKeyPair();
        certificate = LoopbackCertificate.create(keys);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LoopbackCertificate.serverContext(keys, certificate)));
        server.createContext("/", this::handle);
        server.start();
    }

    public String issuer() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public X509Certificate certificate() {
        return certificate;
    }

    /** A TLS context that trusts this server's certificate. */
    public SSLContext clientContext() throws Exception {
        return LoopbackCertificate.clientContext(certificate);
    }

    /** The user who signs in when the authorization request names this idp. */
    public void addUser(String idp, String user) {
        users.put(idp, user);
    }

    /** The subject of an id_token this provider issued and that is still valid, or null. */
    public String verifyIdToken(String idToken) {
        try {
            String[] parts = idToken.split("\\.");
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(keys.getPublic());
            verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            boolean live = claims.get("exp").getAsLong() * 1000 > System.currentTimeMillis();
            return live && issuer().equals(claims.get("iss").getAsString()) ? claims.get("sub").getAsString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/.well-known/openid-configuration")) {
                JsonObject doc = new JsonObject();
                doc.addProperty("issuer", issuer());
                doc.addProperty("authorization_endpoint", issuer() + "/as/authorization.oauth2");
                doc.addProperty("token_endpoint", issuer() + "/as/token.oauth2");
                // Nothing is served at this jwks_uri, since the path falls to the 404 branch. A
                // real OpenID provider publishes its signing keys there, so here tokens can be
                // checked only through verifyIdToken.
                doc.addProperty("jwks_uri", issuer() + "/pf/JWKS");
                doc.add("response_types_supported", array("code"));
                doc.add("subject_types_supported", array("public"));
                doc.add("id_token_signing_alg_values_supported", array("RS256"));
                doc.add("code_challenge_methods_supported", array("S256"));
                send(exchange, 200, doc);
            } else if (path.equals("/as/authorization.oauth2")) {
                authorize(exchange, query(exchange.getRequestURI().getRawQuery()));
            } else if (path.equals("/as/token.oauth2") && exchange.getRequestMethod().equals("POST")) {
                token(exchange, query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else {
                send(exchange, 404, error("not_found"));
            }
        } catch (Exception e) {
            send(exchange, 400, error("invalid_request"));
        } finally {
            exchange.close();
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> request) throws IOException {
        // Neither client_id nor redirect_uri is matched against any registration, whereas an
        // OpenID provider accepts only a redirect URI registered for that client. The user is
        // chosen by the idp parameter alone, with no sign-in page.
        String user = users.get(String.valueOf(request.get("idp")));
        String redirect = request.get("redirect_uri");
        if (user == null || redirect == null || !"code".equals(request.get("response_type"))) {
            // Authorization errors come back here as a 400 JSON body, while OAuth 2.0 reports them
            // to the client by redirecting to redirect_uri with an error parameter.
            send(exchange, 400, error("access_denied"));
            return;
        }
        String code = token();
        Map<String, String> grant = new HashMap<>(request);
        grant.put("user", user);
        // Codes here never expire and stay valid until they are redeemed, whereas OAuth 2.0
        // requires an authorization code to expire shortly after it is issued.
        codes.put(code, grant);
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + (request.containsKey("state") ? "&state=" + request.get("state") : "");
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange, Map<String, String> request) throws Exception {
        Map<String, String> grant = codes.remove(String.valueOf(request.get("code")));
        if (grant == null || !"authorization_code".equals(request.get("grant_type"))
                || !grant.get("client_id").equals(request.get("client_id"))
                || !grant.get("redirect_uri").equals(request.get("redirect_uri"))
                || !pkceMatches(grant, request.get("code_verifier"))) {
            send(exchange, 400, error("invalid_grant"));
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", issuer());
        claims.addProperty("sub", grant.get("user"));
        claims.addProperty("aud", grant.get("client_id"));
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + 300);
        if (grant.containsKey("nonce")) {
            claims.addProperty("nonce", grant.get("nonce"));
        }
        JsonObject result = new JsonObject();
        result.addProperty("access_token", token());
        result.addProperty("token_type", "Bearer");
        result.addProperty("expires_in", 300);
        result.addProperty("id_token", sign(claims));
        send(exchange, 200, result);
    }

    private static boolean pkceMatches(Map<String, String> grant, String verifier) throws Exception {
        String challenge = grant.get("code_challenge");
        if (challenge == null) {
            return true;
        }
        if (verifier == null) {
            return false;
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        String expected = "S256".equals(grant.get("code_challenge_method"))
                ? Base64.getUrlEncoder().withoutPadding().encodeToString(hash) : verifier;
        return expected.equals(challenge);
    }

    private String sign(JsonObject claims) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String body = b64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(body.getBytes(StandardCharsets.US_ASCII));
        return body + "." + b64.encodeToString(signer.sign());
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static JsonArray array(String value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }

    private static JsonObject error(String code) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
