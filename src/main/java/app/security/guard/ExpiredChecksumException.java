/*
 * A separate type from ChecksumMismatchException, so callers can catch an expired listing on its
 * own.
 */
package app.security.guard;

/**
 * A file's SHA-1 matches an expired listing.
 */
public class ExpiredChecksumException extends Exception {
    public ExpiredChecksumException(String message) {
        super(message);
    }

    public ExpiredChecksumException(String message, Throwable cause) {
        super(message, cause);
    }
}
