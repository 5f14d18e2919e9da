/*
 * Static helpers only; the private constructor prevents instances.
 */
package app.security.guard;

/**
 * Byte and error helpers of the guard library.
 */
final class CryptoUtil {
    private CryptoUtil() {
    }

    /** Compares the first length bytes as unsigned values: negative, 0 or positive. */
    static int compare(byte[] a, byte[] b, int length) {
        for (int i = 0; i < length; i++) {
            // Masking makes 0x80 count as 128, not -128, so it orders above 0x01. length must not
            // exceed either array.
            int diff = (a[i] & 0xff) - (b[i] & 0xff);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    static String describe(Exception e) {
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }
}
