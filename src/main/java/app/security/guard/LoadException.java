/*
 * Joins the parts with ": ", e.g. ("GuardVerifier()", "SHA-1", "self-test failed") gives
 * "GuardVerifier(): SHA-1: self-test failed".
 */
package app.security.guard;

/**
 * The security library could not load or compute what it needs.
 */
public class LoadException extends Exception {
    public LoadException(String where, String item, String reason) {
        super(where + ": " + (item.isEmpty() ? "" : item + ": ") + reason);
    }
}
