/*
 * Thrown by GuardVerifier.verifyFile when no authenticated guard file lists the file, with the
 * path in the message.
 */
package app.security.guard;

/**
 * A file's SHA-1 is not listed, or differs from the listed one.
 */
public class ChecksumMismatchException extends Exception {
    public ChecksumMismatchException(String message) {
        super(message);
    }

    public ChecksumMismatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
