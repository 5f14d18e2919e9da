// Stand-in for the sign-in API server (the host PREF_API_SERVER_OVERRIDE points at): a plain HTTP server on
// 127.0.0.1 holding the accounts a test registers. rest/participant/v4/auth/tokens signs in with CREDENTIALS (with a
// TOTP second step for accounts that have a TOTP secret: RFC 6238, HMAC-SHA1, 30 s, 6 digits), ID_TOKEN (checked by
// the verifier the test gives, e.g. the OpenID provider stand-in), REFRESH_TOKEN and ACCESS_TOKEN, and revokes with
// LOGOUT; errors answer {code} like the real API, MSO_USER_MUST_CHANGE_PASSWORD for an account whose password must
// change. It also serves the identity-provider lookup, the biometric
// refresh-token endpoints (issuing and checking refresh tokens) and the supported app version.
package signin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SignInApiServer implements AutoCloseable {
    /** Invalid codes in one TOTP transaction before the account locks. */
    public static final int MAX_TOTP_ATTEMPTS = 3;

    public static final class Account {
        final String login;
        final String password;
        final String employeeId;
        final String companyName;
        final byte[] totpSecret;
        boolean locked;

        Account(String login, String password, String employeeId, String companyName, byte[] totpSecret, boolean locked) {
            this.login = login;
            this.password = password;
            this.employeeId = employeeId;
            this.companyName = companyName;
            this.totpSecret = totpSecret;
            this.locked = locked;
        }
    }

    private static final class Session {
        final Account account;
        final long expiresAt;

        Session(Account account, long expiresAt) {
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Session> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> totpTransactions = new ConcurrentHashMap<>();
    private final Map<String, Integer> totpFailures = new ConcurrentHashMap<>();
    /** Refresh token → employeeId + "/" + deviceId. */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> identityProviders = new ConcurrentHashMap<>();
    private final Set<String> passwordChangeRequired = ConcurrentHashMap.newKeySet();
    private final List<JsonObject> tokenRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> identityProviderLookups = Collections.synchronizedList(new ArrayList<>());
    private volatile Function<String, String> idTokenVerifier = token -> null;
    private volatile String minimumAppVersion;
    private volatile long tokenLifetimeSeconds = 3600;

    public SignInApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for PREF_API_SERVER_OVERRIDE. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void addAccount(String login, String password, String employeeId, String companyName) {
        accounts.put(login, new Account(login, password, employeeId, companyName, null, false));
    }

    public void addTotpAccount(String login, String password, String employeeId, String companyName, byte[] totpSecret) {
        accounts.put(login, new Account(login, password, employeeId, companyName, totpSecret, false));
    }

    public void addLockedAccount(String login, String password, String employeeId, String companyName) {
        accounts.put(login, new Account(login, password, employeeId, companyName, null, true));
    }

    /** The account signs in no more, by any means, until its password is changed elsewhere. */
    public void requirePasswordChange(String login) {
        passwordChangeRequired.add(login);
    }

    public void addIdentityProvider(String emailDomain, String idpId) {
        identityProviders.put(emailDomain, idpId);
    }

    /** Maps an id token to the login of the account it signs in, or null when it is not valid. */
    public void setIdTokenVerifier(Function<String, String> verifier) {
        idTokenVerifier = verifier;
    }

    public void setMinimumAppVersion(String version) {
        minimumAppVersion = version;
    }

    public void setTokenLifetimeSeconds(long seconds) {
        tokenLifetimeSeconds = seconds;
    }

    public boolean isAccessTokenLive(String token) {
        Session session = accessTokens.get(token);
        return session != null && session.expiresAt > System.currentTimeMillis();
    }

    /** The bodies of the auth/tokens requests received, oldest first. */
    public List<JsonObject> tokenRequests() {
        synchronized (tokenRequests) {
            return new ArrayList<>(tokenRequests);
        }
    }

    /** The email domains looked up at the identity-provider endpoint, oldest first. */
    public List<String> identityProviderLookups() {
        synchronized (identityProviderLookups) {
            return new ArrayList<>(identityProviderLookups);
        }
    }

    /** The code an authenticator app shows for the secret at the given time (RFC 6238). */
    public static String totp(byte[] secret, long timeMillis) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30000).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%06d", binary % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("POST") && path.equals("/rest/participant/v4/auth/tokens")) {
                JsonObject body = readJson(exchange);
                tokenRequests.add(body);
                tokens(exchange, body);
            } else if (method.equals("GET") && path.startsWith("/rest/participant/v2/identity-providers/")) {
                String domain = path.substring(path.lastIndexOf('/') + 1);
                identityProviderLookups.add(domain);
                String idp = identityProviders.get(domain);
                if (idp == null) {
                    error(exchange, 404, "IDENTITY_PROVIDER_NOT_FOUND");
                } else {
                    JsonObject data = new JsonObject();
                    data.addProperty("idpId", idp);
                    JsonObject result = new JsonObject();
                    result.add("data", data);
                    send(exchange, 200, result);
                }
            } else if (method.equals("POST") && path.equals("/rest/participant/v2/auth/refresh-tokens")) {
                issueRefreshToken(exchange, readJson(exchange));
            } else if ((method.equals("DELETE") && path.startsWith("/rest/participant/v2/auth/refresh-tokens/"))
                    || (method.equals("POST") && path.startsWith("/rest/participant/v2/auth/delete-refresh-token/"))) {
                deleteRefreshTokens(exchange, path.substring(path.lastIndexOf('/') + 1));
            } else if (method.equals("GET") && path.startsWith("/rest/participant/v2/app-versions/")) {
                if (minimumAppVersion == null) {
                    error(exchange, 404, "NOT_FOUND");
                } else {
                    JsonObject result = new JsonObject();
                    result.addProperty("minimumSupportedVersion", minimumAppVersion);
                    result.addProperty("cdnPath", "/apps/" + path.substring(path.lastIndexOf('/') + 1) + "/" + minimumAppVersion);
                    send(exchange, 200, result);
                }
            } else {
                error(exchange, 404, "NOT_FOUND");
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "BAD_REQUEST");
        } finally {
            exchange.close();
        }
    }

    private void tokens(HttpExchange exchange, JsonObject body) throws IOException {
        String authType = string(body, "authType");
        switch (authType == null ? "" : authType) {
            case "CREDENTIALS": {
                Account account = accounts.get(string(body, "accountNumber"));
                if (account == null || !account.password.equals(string(body, "password"))) {
                    error(exchange, 401, "INVALID_CREDENTIALS");
                } else if (account.locked) {
                    error(exchange, 403, "LOCKED_ACCOUNT");
                } else if (account.totpSecret != null) {
                    checkTotp(exchange, body, account);
                } else {
                    signIn(exchange, account);
                }
                return;
            }
            case "ID_TOKEN": {
                String login = idTokenVerifier.apply(string(body, "idToken"));
                Account account = login == null ? null : accounts.get(login);
                if (account == null) {
                    error(exchange, 401, "INVALID_CREDENTIALS");
                } else {
                    signIn(exchange, account);
                }
                return;
            }
            case "REFRESH_TOKEN": {
                String owner = refreshTokens.get(String.valueOf(string(body, "refreshToken")));
                Account account = owner == null ? null : byEmployeeId(owner.substring(0, owner.indexOf('/')));
                if (account == null || !owner.equals(employeeId(body) + "/" + string(body, "deviceId"))) {
                    error(exchange, 401, "INVALID_REFRESH_TOKEN");
                } else {
                    signIn(exchange, account);
                }
                return;
            }
            case "ACCESS_TOKEN": {
                String token = bare(string(body, "accessToken"));
                if (!isAccessTokenLive(token)) {
                    error(exchange, 401, "INVALID_ACCESS_TOKEN");
                } else {
                    Account account = accessTokens.remove(token).account;
                    signIn(exchange, account);
                }
                return;
            }
            case "LOGOUT":
                if (accessTokens.remove(bare(string(body, "accessToken"))) == null) {
                    error(exchange, 401, "INVALID_ACCESS_TOKEN");
                } else {
                    exchange.sendResponseHeaders(204, -1);
                }
                return;
            default:
                error(exchange, 400, "UNSUPPORTED_AUTH_TYPE");
        }
    }

    private void checkTotp(HttpExchange exchange, JsonObject body, Account account) throws IOException {
        String code = string(body, "totp");
        String transactionId = string(body, "rsaTransactionId");
        if (code == null || transactionId == null || !account.login.equals(totpTransactions.get(transactionId))) {
            String newTransaction = newToken();
            totpTransactions.put(newTransaction, account.login);
            totpError(exchange, "TOTP_REQUIRED", newTransaction);
            return;
        }
        long now = System.currentTimeMillis();
        for (long drift = -1; drift <= 1; drift++) {
            if (totp(account.totpSecret, now + drift * 30000).equals(code)) {
                totpTransactions.remove(transactionId);
                totpFailures.remove(transactionId);
                signIn(exchange, account);
                return;
            }
        }
        int failures = totpFailures.merge(transactionId, 1, Integer::sum);
        if (failures >= MAX_TOTP_ATTEMPTS) {
            totpTransactions.remove(transactionId);
            account.locked = true;
            error(exchange, 403, "LOCKED_ACCOUNT");
        } else {
            totpError(exchange, "INVALID_TOTP", transactionId);
        }
    }

    private void signIn(HttpExchange exchange, Account account) throws IOException {
        if (passwordChangeRequired.contains(account.login)) {
            error(exchange, 403, "MSO_USER_MUST_CHANGE_PASSWORD");
            return;
        }
        String token = newToken();
        accessTokens.put(token, new Session(account, System.currentTimeMillis() + tokenLifetimeSeconds * 1000));
        JsonObject entry = new JsonObject();
        entry.addProperty("accountId", Math.abs((long) account.employeeId.hashCode()));
        entry.addProperty("employeeId", account.employeeId);
        entry.addProperty("companyId", Math.abs((long) account.companyName.hashCode()));
        entry.addProperty("companyName", account.companyName);
        entry.addProperty("accountNumber", account.login);
        entry.addProperty("employeeName", account.login);
        entry.addProperty("allowedToChangeDisplayCurrency", false);
        entry.addProperty("isCompanyPrivate", false);
        entry.addProperty("isIdpParticipant", false);
        JsonArray list = new JsonArray();
        list.add(entry);
        JsonObject result = new JsonObject();
        result.addProperty("accessToken", token);
        result.addProperty("expiresIn", tokenLifetimeSeconds);
        result.addProperty("employeeId", account.employeeId);
        result.add("accounts", list);
        result.addProperty("uuid", newToken());
        result.addProperty("msSessionId", newToken());
        send(exchange, 200, result);
    }

    private void issueRefreshToken(HttpExchange exchange, JsonObject body) throws IOException {
        Session session = accessTokens.get(bare(exchange.getRequestHeaders().getFirst("Authorization")));
        String deviceId = string(body, "deviceId");
        if (session == null || session.expiresAt <= System.currentTimeMillis() || deviceId == null) {
            error(exchange, 401, "INVALID_ACCESS_TOKEN");
            return;
        }
        String refreshToken = newToken();
        refreshTokens.put(refreshToken, session.account.employeeId + "/" + deviceId);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject data = new JsonObject();
        data.addProperty("refreshToken", refreshToken);
        data.addProperty("expiresOn", format.format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)));
        data.addProperty("scope", "biometric");
        JsonObject result = new JsonObject();
        result.add("data", data);
        send(exchange, 200, result);
    }

    private void deleteRefreshTokens(HttpExchange exchange, String deviceId) throws IOException {
        Session session = accessTokens.get(bare(exchange.getRequestHeaders().getFirst("Authorization")));
        if (session == null) {
            error(exchange, 401, "INVALID_ACCESS_TOKEN");
            return;
        }
        String owner = session.account.employeeId + "/" + deviceId;
        refreshTokens.values().removeIf(owner::equals);
        exchange.sendResponseHeaders(204, -1);
    }

    private Account byEmployeeId(String employeeId) {
        for (Account account : accounts.values()) {
            if (account.employeeId.equals(employeeId)) {
                return account;
            }
        }
        return null;
    }

    private static String employeeId(JsonObject body) {
        // The app sends the employee id as a JSON number.
        return body.has("employeeId") ? body.get("employeeId").getAsBigDecimal().toBigInteger().toString() : null;
    }

    private static String bare(String token) {
        return token != null && token.startsWith("Bearer ") ? token.substring(7) : token;
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String string(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private void totpError(HttpExchange exchange, String code, String transactionId) throws IOException {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("rsaTransactionId", transactionId);
        send(exchange, 401, result);
    }

    private static void error(HttpExchange exchange, int status, String code) throws IOException {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        send(exchange, status, result);
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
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
