/*
 * Provides one shared local OTP provisioning and management server for tests, plus helpers to
 * provision synchronously and to compute expected HOTP codes. start builds the server once, with a
 * time model and an event model, then on every call points the default SSL context and ServiceUrls
 * at it. provision waits on the asynchronous loader by pumping the main looper through await, and
 * turns a listener error back into a thrown exception. hotp recomputes codes so tests can compare
 * them with generated ones.
 */
package app.credential2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import otpservice.server.OtpServiceServer;

/** One provisioning/management server per sandbox, trusted and set in ServiceUrls. */
public final class OtpServiceFixture {
    public static final String TIME_MODEL = "VSMT";
    public static final String EVENT_MODEL = "SYMC";
    /**
     * Static, so every test class in the process shares one server and its issued secrets.
     */
    private static OtpServiceServer server;
    private static SSLContext trust;

    public static synchronized OtpServiceServer start() throws Exception {
        // The server and its client trust context are created only on the first call; later calls
        // reuse them.
        if (server == null) {
            server = new OtpServiceServer();
            server.addTokenModel(TIME_MODEL, false);
            server.addTokenModel(EVENT_MODEL, true);
            trust = server.clientContext();
        }
        // Reapplied on every call, so the default trust and URLs point at this server even if a
        // test changed them after the first start.
        SSLContext.setDefault(trust);
        ServiceUrls.provisioningUrl = server.url("prov");
        ServiceUrls.managementUrl = server.url("mgmt");
        return server;
    }

    /** Provisions through CredentialLoader and waits for the listener. */
    public static Credential provision(Context context, OtpFormat format, String model) throws Exception {
        // Slot 0 holds the listener's error and slot 1 its credential.
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        CredentialLoader.requestCredentialAsync(context, (e, c) -> {
            result[0] = e;
            result[1] = c;
            done.countDown();
        }, start().issueActivationCode(), model, ServiceUrls.provisioningUrl, format);
        await(done);
        // An error from the listener is rethrown as VipException, so callers see provisioning
        // failures as exceptions.
        if (result[0] != null) {
            throw (VipException) result[0];
        }
        return (Credential) result[1];
    }

    /** Runs the main looper until the latch opens (30 s at most). */
    public static void await(CountDownLatch latch) throws InterruptedException {
        // After 30 s the loop just returns with the latch still closed; the caller's assertions
        // then report the failure.
        long end = System.currentTimeMillis() + 30000;
        while (latch.getCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** RFC 4226 HOTP, 6 digits, dynamic truncation. */
    public static String hotp(byte[] key, long counter) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "RAW"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        // The offset is the low four bits of the last HMAC byte; for example a last byte of 0x5A
        // gives offset 10, so bytes 10 to 13 are read.
        int o = h[h.length - 1] & 0xf;
        // The top bit is masked off so the 31-bit value stays non-negative before the modulo.
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        // Keeps the low six decimal digits, zero-padded, so 1234 becomes "001234".
        return String.format("%06d", bin % 1000000);
    }
}
