/*
 * Thrown by Sha1Digest.parse; its message joins where and reason with ": ".
 */
package app.security.guard;

/**
 * A value is not in the expected form (a SHA-1 hex string, a key usage index).
 */
public class Sha1FormatException extends Exception {
    public Sha1FormatException(String where, String reason) {
        super(where + ": " + reason);
    }
}
