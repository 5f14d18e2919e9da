/*
 * Maps each constant to a fixed colon-separated format string, and toString returns that string
 * instead of the constant's name, e.g. OCRA_6_8 prints as OCRA-1:HOTP-SHA1-8:QN06.
 */
package app.credential2;

public enum OtpFormat {
    EVENT("EVENT:HOTP:SHA1:6"),
    AUTH("AUTH:HOTP:SHA1:6"),
    AUTH_SIGN("AUTH:HOTP:SHA1:6:SIGN"),
    OCRA_6_6("OCRA-1:HOTP-SHA1-6:QN06"),
    OCRA_8_6("OCRA-1:HOTP-SHA1-6:QN08"),
    OCRA_6_8("OCRA-1:HOTP-SHA1-8:QN06"),
    OCRA_8_8("OCRA-1:HOTP-SHA1-8:QN08"),
    OCRA_40_6("OCRA-1:HOTP-SHA1-6:QH40"),
    OCRA_40_8("OCRA-1:HOTP-SHA1-8:QH40");

    private final String format;

    OtpFormat(String format) {
        this.format = format;
    }

    @Override
    public String toString() {
        return format;
    }
}
