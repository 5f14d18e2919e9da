/*
 * Declares what a parsed shared-secret response exposes to callers: key material, salt, iteration
 * count, OTP digits, counter or time step, and timestamps, together with parse, clear and two
 * setters.
 */
package app.otp.xml;

import java.io.IOException;
import java.io.Reader;

import app.credential2.VipException;

public interface SharedSecretRecord {
    String getAuthInfo();
    void setTime(long t);
    void setCipher(byte[] cipher);
    void parse(Reader r, String authInfo) throws IOException, VipException;
    void clear();
    String getKeyId();
    byte[] getCipher();
    String getSecretId();
    long getTime();
    int getTimeStep();
    int getIterationCount();
    int getKeyLength();
    long getCounter();
    int getDigits();
    String getUtcTimestamp();
    byte[] getSalt();
}
