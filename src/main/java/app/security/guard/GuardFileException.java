/*
 * Raised by Sha1Digest.computeFromFile with the path and the I/O error as cause.
 */
package app.security.guard;

/**
 * A file to check could not be read.
 */
public class GuardFileException extends Exception {
    public GuardFileException(String message) {
        super(message);
    }

    public GuardFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
