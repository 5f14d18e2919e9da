/*
 * GuardVerifier's error for refused roots, signatures and chains; the cause form keeps the
 * underlying error.
 */
package app.security.guard;

/**
 * A guard/signature pair or a certificate failed authentication.
 */
public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
